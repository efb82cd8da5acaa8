/*
 * Keeps the hand-written subclass that sits next to each class entity's generated base source.
 * Generated code is sent to classes/base with a Base prefix. The subclass under classes/ is
 * written only once, is renamed when the entity is renamed, and is removed when the entity is
 * deleted. saveOther and deleteOther run after the superclass hooks and stop early when those
 * return false. Both hooks read the previous name from orig and use the current name when orig is
 * null.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

/**
 * Class实体：与Table一样生成一对源码，classes/base/Base&lt;Name&gt;.java 每次保存由Class.xslt生成（即getPathJava），
 * classes/&lt;Name&gt;.java 继承它，只生成一次，供开发人员编写业务代码，重命名时随之改名，删除实体时一并删除。
 */
public class Class extends Entity {

	public Class(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public Class(EntityOperation opr, String _id) {
		super(opr, EntityType.Class, _id);
	}

	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("classes/" + _name);
	}

	@Override
	protected String getPathJava(String _name, String suffix) {
		// Sends the regenerated source to classes/base/Base<simple name>, apart from the subclass
		// path built by getPathJavaClass.
		return super.getPathJava("classes/base/Base" + getEntitySimpleName(_name), suffix);
	}

	private String getPathJavaClass(String _name) {
		return super.getPathJava("classes/" + getEntitySimpleName(_name), "java");
	}

	private String getEntitySimpleName(String _name) {
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
	}

	@Override
	protected boolean saveOther() {
		if (!super.saveOther())
			return false;
		String filePathJava = getPathJavaClass(name);
		String simpleName = getEntitySimpleName(name);
		// orig holds the entity's previous XML; a null orig is treated as an unchanged name.
		String origName = orig == null ? name : orig.attributeValue("name");
		String filePathJavaOrig = getPathJavaClass(origName);
		// A rename is handled only when the name differs and the old subclass file exists.
		// Example: renaming A to B with classes/A.java present moves it to B.java, then rewrites
		// ".base.BaseA;" and "class A extends BaseA" to their B forms and leaves the rest of the
		// developer code as it is.
		if (!origName.equals(name) && FileIO.exists(filePathJavaOrig)) {
			// 重命名时只修改文件名及类名
			String origSimpleName = getEntitySimpleName(origName);
			return FileIO.rename(filePathJavaOrig, filePathJava) && FileIO.save(filePathJava, FileIO.load(filePathJava)
					.replace(".base.Base" + origSimpleName + ";", ".base.Base" + simpleName + ";")
					.replace("class " + origSimpleName + " extends Base" + origSimpleName, "class " + simpleName + " extends Base" + simpleName));
		}
		// An existing subclass is kept as it is, so code written in it survives later saves.
		if (FileIO.exists(filePathJava))
			return true;
		// The package is the layer package plus .layers.<modified layer>.classes, and the template
		// imports the base class from the base subpackage, matching getPathJava.
		String classPackage = getLayerPackage() + ".layers." + getModifiedLayer() + ".classes";
		return FileIO.save(filePathJava, String.format("package %1$s;\n\nimport %1$s.base.Base%2$s;\n\npublic class %2$s extends Base%2$s\n{\n}\n",
				classPackage, simpleName));
	}

	@Override
	protected boolean deleteOther() {
		if (!super.deleteOther())
			return false;
		// Only the Delete operation removes the subclass file; any other operation reports success
		// without touching it.
		return operation != EntityOperation.Delete || FileIO.delete(getPathJavaClass(orig == null ? name : orig.attributeValue("name")));
	}
}
