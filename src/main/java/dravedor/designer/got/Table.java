/*
 * Maintains one database table definition held as XML in the designer. Saving writes a generated
 * Base Java class and the concrete table class, then alters the physical table through
 * DatabaseHelper.alterTable. Before a save, it checks the planned change against rows already in
 * the database. After a save, it rewrites the Forms and data-type relations that point at the
 * table's fields, field groups or indexes. All steps read the inherited `entity` (the edited XML),
 * `orig` (the previous XML, null for a new table), `name`, `id` and `operation`, so the base class
 * must set these before any hook runs.
 */
package dravedor.designer.got;

import dravedor.designer.core.DesignerContext;
import dravedor.designer.core.GOTEntityAuthorizationManager;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.got.ref.RefEntity;
import dravedor.designer.got.ref.RefGOT;
import dravedor.designer.got.ref.RefInner;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.GOTTemplate;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_TableType;
import dravedor.erp.gotmodel.table.DravedorRecord;

import info.dravedor.got.database.Database;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Table-specific hooks for the Entity save/delete/revert pipeline. Most string-returning hooks
 * report success with the literal "true" and failure with a message, and callers test against that
 * literal.
 */
public class Table extends Entity {

	private Logger log = Logger.getLogger(Table.class);

	/**
	 * Builds the entity from an already parsed XML document; the base class decides how the root
	 * element becomes `entity`.
	 */
	public Table(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	/**
	 * Builds the entity by id, always tagging it as EntityType.Table so the base class looks it up
	 * in the table store.
	 */
	public Table(EntityOperation _opr, String _id) {
		super(_opr, EntityType.Table, _id);
	}

	@Override
	protected String getPathXml(String _name) {
		// Table XML files live under datadictionary/tables; the base class adds the layer/project
		// root and extension.
		return super.getPathXml("datadictionary/tables/" + _name);
	}

	/**
	 * Java files are named by the entity's simple name, not its raw name, so the GOTEntityManager
	 * mapping must be applied before building the tables/ path.
	 */
	@Override
	protected String getPathJava(String _name, String suffix) {
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class)
				.getEntitySimpleName(_name);
		return super.getPathJava("tables/" + simpleName, suffix);
	}

	/**
	 * Reverts to the version in the layer below by swapping `this.entity` between two elements.
	 * Validation and the schema change run against the lower-layer version. The current-layer
	 * version is then used so file deletion finds the current layer's names. Finally the
	 * lower-layer version is re-registered. Reordering these swaps would delete or alter the wrong
	 * files or columns.
	 */
	@Override
	protected String revertEntity(boolean force) {

		Element revertableEntity = ObjectContainer.getInstance(LayeredEntityManager.class)
				.getRevertalbeEntity(this.entityType, this.id);
		Element currentLayerEntity = this.entity;
		this.entity = revertableEntity;
		// With force set, the relation and cross-layer checks in validateRevert are skipped
		// entirely.
		if (!force) {
			String validateMsg = this.validateRevert();
			if (!"true".equals(validateMsg))
				return validateMsg;
		}
		// The database is altered first, while `this.entity` is still the lower-layer element.
		// alterTable therefore compares that element against `orig` and moves the physical table
		// back to the lower-layer columns.
		if (!this.revertDatabase())
			return ProjectConst.FALSE("回滚至下层可回退版本时出现错误！");

		// remove current layer entity:
		this.entity = currentLayerEntity;
		// Deletes only the current layer's Java and XML files; the physical table stays, since it
		// was already reshaped above.
		String strDelete = this.removeEntityInCurrentLayer();
		if (!strDelete.equals("true"))
			return strDelete;

		// add Revertable Entity to GOTStore;
		this.entity = revertableEntity;
		// Puts the lower-layer element back into the entity store as the live definition.
		if (!addEntity())
			return ProjectConst.ERROR("add entity");
		// Reference bookkeeping depends on whether a previous version exists: with no `orig` the
		// references are registered fresh, otherwise they are diffed against `orig`.
		if (orig == null) {
			RefGOT.addEntity(entity);
		} else {
			RefGOT.updateEntity(this.entity, this.orig);
		}
		// save relation:
		String strSaveRelation = this.saveRelation();
		// Runs after saveRelation so that inner references dropped by the reverted structure are
		// pruned only once dependent entities have been rewritten.
		RefGOT.removeNotExistInner(this.entity);
		// The caller receives the restored XML followed by whatever the dependent-entity saves
		// returned.
		return this.entity.asXML() + strSaveRelation;
	}

	/**
	 * Writes the generated sources and then syncs the schema. It runs in the order Base class,
	 * concrete class, database, so a failure stops the later steps and leaves the schema
	 * untouched. Checked exceptions are wrapped in RuntimeException; runtime ones pass through
	 * unchanged.
	 */
	@Override
	protected boolean saveOther() {
		try {
			// The XSLT prefix is completed with "Java.xslt" below to locate the template on the
			// classpath.
			String pathXslt = "/Xslt/GOT/Table_";
			String pathXml = getPathXml(name);
			String currentLayer = ObjectContainer.getInstance(DesignerContext.class)
					.getEditLayer();
			// The layer under this entity decides which class the generated Base class extends
			// (see saveBaseTable).
			String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class)
					.getEntityUnderlyingLayer(this.entityType, this.id);
			// The Base class is generated first because the concrete class extends it.
			if (!saveBaseTable(lowerLayer, pathXslt, pathXml))
				return false;

			// entity filePathJava:
			String origName;
			// A new table has no earlier name, so the "original" Java path is built from an empty
			// name.
			if (orig == null) {
				origName = "";
			} else {
				origName = orig.attributeValue("name");
			}
			// Comparing the old and new paths lets a rename keep any hand-edited code in the
			// concrete class instead of regenerating it.
			String filePathJavaOrig = getPathJava(origName, "java");
			String filePathJavaNew = getPathJava(name, "java");

			Map<String, Object> params = new HashMap<>();
			params.put("Layer", currentLayer);
			params.put("PackagePrefix", getLayerPackage());
			params.put("EntitySimpleName",
					ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name));

			// Only when no concrete class exists yet is one generated from the XSLT template. The
			// transform receives the current layer, package prefix and simple name as parameters.
			if (!FileIO.exists(filePathJavaOrig)) {
				if (!XMLHelper.transform(Table.class.getResource(pathXslt + "Java.xslt"), pathXml, filePathJavaNew,
						params)) {
					return false;
				}
			} else {
				// 如果entity文件存在，只重命名文件的内容
				if (!FileIO.rename(filePathJavaOrig, filePathJavaNew)) {
					return false;
				}
				// replaceFirst treats its first argument as a regular expression, so dots in the
				// package prefix match any character. Example: renaming simple name Foo to Bar
				// turns "public class Foo extends BaseFoo" into "public class Bar extends
				// BaseBar". Only the first match of each pattern is changed.
				String serverPackagePrefix = getEntityPackage(this.getSimpleName());
				String origSimpleName = ObjectContainer.getInstance(GOTEntityManager.class)
						.getEntitySimpleName(origName);
				String simpleName = ObjectContainer.getInstance(GOTEntityManager.class)
						.getEntitySimpleName(name);

				String codeText = FileIO.load(filePathJavaNew);
				codeText = codeText.replaceFirst(
						"import " + serverPackagePrefix + ".base.Base" + origSimpleName,
						"import " + serverPackagePrefix + ".base.Base" + simpleName);
				codeText = codeText.replaceFirst(
						"public class " + origSimpleName + " extends Base" + origSimpleName,
						"public class " + simpleName + " extends Base" + simpleName);

				if (!FileIO.save(filePathJavaNew, codeText)) {
					return false;
				}
			}

			// The schema is altered last, after both source files are in place.
			if (!syncDatabase()) {
				return false;
			}
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes generated sources and, for a real delete, the physical table. The old name is
	 * preferred because the files on disk still carry the name they were saved under.
	 */
	@Override
	protected boolean deleteOther() {
		try {
			String _name;
			if (orig == null) {
				_name = name;
			} else {
				_name = orig.attributeValue("name");
			}

			// The Base class is deleted for every operation that reaches this hook. A failed
			// delete returns false before anything else is touched.
			if (!FileIO.delete(getPathJavaBase(_name)))
				return false;
			// The concrete class, which may hold hand-written code, is only removed on an explicit
			// Delete operation.
			if (operation == EntityOperation.Delete) {
				if (!FileIO.delete(getPathJava(_name, "java"))) {
					return false;
				}
			}
			// Dropping is guarded by the existence check (the method name exitTable is as in the
			// Database API). It uses the table name DatabaseHelper derives from the original XML
			// name.
			if (operation == EntityOperation.Delete) {
				String origTableName = DatabaseHelper.getTableName(this.orig.attributeValue("name"));
				if (ObjectContainer.getInstance(Database.class).exitTable(origTableName)) {
					ObjectContainer.getInstance(Database.class).dropTable(origTableName);
				}
			}
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Refuses a revert when the relation check fails or when a field's Extends target was created
	 * in another layer but modified in the current one. Error texts from all such fields are
	 * collected into one message. If neither check fails, the base class checks run last.
	 */
	@Override
	protected String validateRevert() {
		String validateRelationMsg = this.validateSaveRelation();
		if (!"true".equals(validateRelationMsg))
			return validateRelationMsg;

		StringBuffer msgBuffer = new StringBuffer();
		LayerDefinationManager layerDefinationManager = ObjectContainer
				.getInstance(LayerDefinationManager.class);
		LayerDefination currentLayer = layerDefinationManager.getCurrentLayer();

		// Each TableField is inspected through its Extends property to find the entity it inherits
		// from.
		List<Element> tableFields = (List) this.entity.selectNodes("TableFields/TableField");
		for (Element tableField : tableFields) {
			Element extendsProperty = GOTHelper.getProperty(tableField, "Extends");
			String refentityid = extendsProperty.attributeValue("refentityid");
			// A field with no Extends target inherits nothing, so it cannot depend on a
			// current-layer change.
			if (refentityid == null) {
				continue;
			}
			EntityType entityType = ObjectContainer.getInstance(GOTEntityManager.class)
					.getEntityType(refentityid);
			// Enum targets are exempt from the layer check.
			if (entityType == EntityType.Enum) {
				continue;
			}

			Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(refentityid);
			// The rule fires only when both attributes line up: createdLayer differs from the
			// current layer while modifiedLayer equals it. Example: current layer "ext", target
			// created in "sys" and modified in "ext" gives an error line; created and modified in
			// "ext" gives none.
			if (!currentLayer.getLayerName().equals(entityElement.attributeValue("createdLayer"))
					&& currentLayer.getLayerName().equals(entityElement.attributeValue("modifiedLayer"))) {
				msgBuffer.append(entityType.name() + "在当前层被修改："
						+ entityElement.attributeValue("name") + "\n");
			}
		}
		// Any collected line turns the whole result into one ERROR string listing every offending
		// field.
		if (msgBuffer.length() > 0) {
			return ProjectConst.ERROR(msgBuffer.toString());
		}
		return super.validateRevert();
	}

	@Override
	protected boolean validateDeleteOther() {
		// Table deletion adds no checks of its own beyond the base class.
		return true;
	}

	/**
	 * Validation messages are concatenated into one string; an empty result means every check
	 * passed. Name clashes return at once with only that message. The Blob/Clob rule does not
	 * return a message at all; it throws a WARN ERPException.
	 */
	@Override
	protected String validateSaveOther() {
		String result = "";
		String newTableName = entity.attributeValue("name");
		// The name-clash checks run only for a new table or a rename; saving an unchanged name
		// skips them.
		if (orig == null || (newTableName.equals(orig.attributeValue("name")) == false)) {
			// 如果是新建节点或者重命名操作
			if (ObjectContainer.getInstance(Database.class).exitTable(DatabaseHelper.getTableName(newTableName))) {
				log.info(String.format("Table(%s) already exists!", newTableName));
				return String.format("Table(%s) already exists!", newTableName);
			}
			if (FileIO.exists(getPathJava(newTableName, "java"))) {
				return "newTableName.java already exists";
			}
		}

		// stringSize不允许小于数据库中的最大长度
		result += this.validateStringSize();

		// NumOfDecimals不允许小于数据库中的实际精度
		result += this.validateNumOfDecimals();

		// Unique indexes are checked against existing data so the ALTER does not fail on
		// duplicates already stored.
		result += this.validateUniqueIndex();

		// Unlike the other data checks, this one also runs for new tables, since it only reads the
		// new definition.
		result += this.validateIndexLength();

		// Selects every field whose type attribute is Blob or Clob. A single match is enough to
		// require the Form check below.
		List<Element> largeTableFieldElements = (List) this.entity.selectNodes("./TableFields/TableField[@type='Blob' or @type='Clob']");
		if (largeTableFieldElements.size() > 0) {
			// 存在大字段, 需要验证该表是否已被Form引用
			RefEntity refEntity = RefGOT.getRefEntity(this.id);
			if (refEntity != null) {
				List<Element> refElements = refEntity.getRefElements();
				for (Element refElement : refElements) {
					// Each referring Property is mapped to its owning top-level entity; the
					// element name of that owner identifies the entity type.
					Element refEntityElement = GOTHelper.getEntityElement(refElement);
					if (EntityType.Form.name().equals(refEntityElement.getName())) {
						// 表存在Blob大字段，不允许Form进行引用
						throw new ERPException(ERPExceptionType.WARN,
								String.format("表%s存在大字段Blob/Clob，不允许Form进行引用", this.id));
					}
				}
				// Second pass: Forms that reference a field, group or index of the table rather
				// than the table itself.
				Collection<RefInner> refInners = refEntity.getRefInners().values();
				for (RefInner refInner : refInners) {
					refElements = refInner.getRefElements();
					for (Element refElement : refElements) {
						Element refEntityElement = GOTHelper.getEntityElement(refElement);
						if (EntityType.Form.name().equals(refEntityElement.getName())) {
							// 表存在Blob大字段，不允许Form进行引用
							throw new ERPException(ERPExceptionType.WARN,
									String.format("表%s存在大字段Blob/Clob，不允许Form进行引用", this.id));
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	protected boolean validateSyncOther() {
		return true;
	}

	/**
	 * Lists every referenced TableField, TableFieldGroup or TableIndex whose id is missing from
	 * the new definition and is still used somewhere. It returns "true" when nothing is referenced
	 * or nothing is lost. Form data-source fields and field groups are exempt; index references
	 * have no exemption.
	 */
	@Override
	protected String validateSaveRelation() {
		if (ObjectContainer.getInstance(GOTManager.class).isSafeMode()) {
			// 安全模式, 不需要校验
			return "true";
		}
		// 建立table的引用关系
		if (orig == null)
			return "true";
		// When the element equals its previous version there is no structural change to check.
		if (entity.equals(orig))
			return "true";
		if (!RefGOT.ifRefExists(this.id))
			return "true";

		StringBuffer buffer = new StringBuffer(200);
		RefEntity refEntity = RefGOT.getRefEntity(this.id);
		// References to the table as a whole survive any field edit, so only inner references need
		// this check.
		if (refEntity.getRefInners().isEmpty()) {
			return "true";
		}

		// 验证 表字段引用的合法性
		String nodeName, eName;
		// Each RefInner pairs one inner element of this table with the Property elements elsewhere
		// that point at it.
		for (RefInner refInner : refEntity.getRefInners().values()) {
			nodeName = refInner.getElement().getName();
			if (nodeName.equals("TableField")) {
				List<Element> refElements = refInner.getRefElements();
				if (refElements.size() > 0) {
					for (Element e : refElements) {
						// A referring Property sits under Properties under its owning item, so the
						// grandparent is the item whose type decides the exemption.
						eName = e.getParent().getParent().getName();
						// 不校验报表字段的引用缺失, 因为允许报表字段出现引用缺失的现象
						if (eName.equals("FormDataSourceField")) {
							continue;
						}
						// A lost reference is an inner id that no longer exists in the new
						// TableFields. Each one adds a "source -> referrer" pair with both paths.
						if (this.entity
								.selectSingleNode(String.format("TableFields/TableField[@id='%s']",
										refInner.getElement().attributeValue("id")))
								== null) {
							buffer.append("\nrefinnerid loss: \n");
							buffer.append(getPathInfo(refInner.getElement()));
							buffer.append("\n->");
							buffer.append(getPathInfo(e.getParent().getParent()));
						}
					}
				}
			} else if (nodeName.equals("TableFieldGroup")) {
				List<Element> refElements = refInner.getRefElements();
				if (refElements.size() > 0) {
					for (Element e : refElements) {
						eName = e.getParent().getParent().getName();
						// 不校验报表字段组的引用缺失, 因为允许报表字段组出现引用缺失的现象
						if (eName.equals("FormDataSourceFieldGroup")) {
							continue;
						}

						if (this.entity.selectSingleNode(String.format(
								"TableFieldGroups/TableFieldGroup[@id='%s']", refInner.getElement().attributeValue("id")))
								== null) {
							buffer.append("\nrefinnerid loss: \n");
							buffer.append(getPathInfo(refInner.getElement()));
							buffer.append("\n->");
							buffer.append(getPathInfo(e.getParent().getParent()));
						}
					}
				}
			} else if (nodeName.equals("TableIndex")) {
				List<Element> refElements = refInner.getRefElements();
				if (refElements.size() > 0) {
					for (Element e : refElements) {
						if (this.entity.selectSingleNode(String.format("TableIndexes/TableIndex[@id='%s']",
								refInner.getElement().attributeValue("id"))) == null) {
							buffer.append("\nrefinnerid loss:\n ");
							buffer.append(getPathInfo(refInner.getElement()));
							buffer.append("\n->");
							buffer.append(getPathInfo(e.getParent().getParent()));
						}
					}
				}
			}
		}

		// An empty buffer means no reference was lost.
		String result = buffer.toString();
		if (!result.equals(""))
			return ProjectConst.ERROR(result);
		return "true";
	}

	/**
	 * Updates every entity that references this table after a structural change. It computes what
	 * changed (new fields, new groups, members added to or removed from groups), collects every
	 * referring Property, and groups them by owning entity. It then rewrites values and item names
	 * in place, and for Forms it also inserts new data-source entries and syncs field-group
	 * layouts. Each changed entity is saved, and the results are concatenated.
	 */
	@Override
	protected String saveRelation() {
		// needRelation returns false for safe mode, new tables, no references, or changes no
		// referrer can notice; nothing is collected or saved then.
		if (!needRelation())
			return "";

		// 计算新添加的TableFields的clone-map, map的key为前一个(同级)field的name
		Map<String, Element> newFields = prepareNewFields();
		// 计算新添加的TableFieldGroups的clone-map, map的key为前一个(同级)fieldGroup的name
		Map<String, Element> newFieldGroups = prepareNewFieldGroups();

		// 计算改变了组成成员的TableFieldGroups, HashMap的key为FieldGroup的Id, key的值为LinkedHashMap<前一个成员field的Id, 新的当前成员field的Id>
		Map<String, LinkedHashMap<String, String>> changedFieldGroups = prepareChangedFieldGroups();

		// The original name is compared with `this.name` below to detect a table rename.
		String origName = orig.attributeValue("name");
		List<Element> refPropertyList = new ArrayList<>();
		// needRelation has already confirmed that references exist, so a RefEntity is expected
		// here.
		RefEntity refEntity = RefGOT.getRefEntity(id);

		// References to the table itself and to every inner element are merged into one list so
		// each referring entity is handled once.
		refPropertyList.addAll(refEntity.getRefElements());
		if (refEntity.getRefInners().size() > 0) {
			for (RefInner refInner : refEntity.getRefInners().values()) {
				refPropertyList.addAll(refInner.getRefElements());
			}
		}

		StringBuffer buffer = new StringBuffer();
		// getEntityMap groups the Properties by owning entity. Each ComplexElement carries the
		// owner element and the Properties of that owner that point at this table.
		Map<String, ComplexElement> entityMap = getEntityMap(refPropertyList.iterator());

		Iterator<ComplexElement> it = entityMap.values().iterator();

		while (it.hasNext()) {
			// Any failure while rewriting one entity is wrapped and stops the whole loop; entities
			// already saved stay saved.
			try {
				boolean changed = false;
				ComplexElement complexElement = it.next();
				for (Element property : complexElement.propertyList) {
					String propertyName = property.elementText("Name");
					// The value before rewriting; each branch compares it with the current inner
					// name to decide whether anything changed.
					String origPropertyValue = property.element("Value").getText();

					// The item owning the property (Properties' parent); its element name plus the
					// property name selects the rewrite rule below.
					Element item = property.getParent().getParent();
					String itemName = item.getName();
					Element eInner;
					if (property.attribute("refinnerid") == null) {
						// 找不到表字段, 此表字段为数组类型规格裁剪的反向引用
						eInner = null;
					} else {
						// 如果引用的是TableFieldGroup, 需到TableFieldGroup中查找
						if (propertyName.equals("FieldGroup")) {
							eInner = (Element) entity.selectSingleNode(String.format(
									"TableFieldGroups/TableFieldGroup[@id='%s']", property.attributeValue("refinnerid")));
						} else {
							if (propertyName.equals("DefaultOrderBy")) {
								eInner = (Element) entity.selectSingleNode(String.format(
										"TableIndexes/TableIndex[@id='%s']", property.attributeValue("refinnerid")));
							} else {
								eInner = (Element) entity.selectSingleNode(String.format(
										"TableFields/TableField[@id='%s']", property.attributeValue("refinnerid")));
							}
						}
					}
					// 找到表字段, 则记录最新的字段名称
					// 找不到表字段, 则newName = null
					String newInnerName;
					// newInnerName is the inner element's current name, or null when it was
					// deleted or the reference has no refinnerid.
					if (eInner != null) {
						newInnerName = eInner.attributeValue("name");
					} else {
						newInnerName = null;
					}

					// Direct table references only change on a rename; their value becomes the new
					// table name.
					if (itemName.equals("DataTypeRelation") && propertyName.equals("Table")
							|| itemName.equals("FormDataSource") && propertyName.equals("Table")) {
						if (!origName.equals(this.name)) {
							property.element("Value").setText(this.name);
							changed = true;
						}
					} else if (itemName.equals("DataTypeRelation")
							&& (propertyName.equals("FilterField") || "Field".equals(propertyName))) {// 更新值
						if (!origPropertyValue.equals(newInnerName)) {
							property.element("Value").setText(newInnerName);
							changed = true;
						}
					} else if (itemName.equals("DataTypeRelationItem") && propertyName.equals("Field")) {
						if (origName.equals(this.name) && origPropertyValue.equals(newInnerName)) {
							continue;
						}
						property.element("Value").setText(newInnerName);
						if (item.attributeValue("type").equals("Fixed")) {
							item.attribute("name").setValue(String.format("%s.%s==%s", this.name, newInnerName,
									item.attributeValue("name").split("==")[1]));
						}

						changed = true;
					} else if (itemName.equals("FormDataSources") && propertyName.equals("RelatedField")
							|| itemName.equals("FormDataSource") && propertyName.equals("DefaultOrderBy")) {
						// 更新值

						if (!origPropertyValue.equals(newInnerName)) {
							property.element("Value").setText(newInnerName);
							changed = true;
						}
					} else if (itemName.equals("FormDataSourceField") && propertyName.equals("Field")
							|| itemName.equals("FormDataSourceFieldGroup") && propertyName.equals("FieldGroup")) {
						// 说明table中找不到需要替换的字段, 而标识为 XXX.X 的字段组/字段为数组类型规格裁剪，需要删除
						if (newInnerName == null) {
							Element node = property.getParent().getParent();
							node.getParent().remove(node);
							changed = true;
						} else {
							if (origPropertyValue.indexOf(".") == -1) { // 更新值
								if (!origPropertyValue.equals(newInnerName)) {
									property.element("Value").setText(newInnerName);
									item.attribute("name").setValue(newInnerName);
									changed = true;
								}
							} else {
								String[] ss = origPropertyValue.split("[.]");
								if (!ss[0].equals(newInnerName)) {
									String newValue = newInnerName + "." + ss[1];
									property.element("Value").setText(newValue);
									item.attribute("name").setValue(newValue);
									changed = true;
								}
							}
						}
					} else if (itemName.equals("FormDataSourceRelationItem") && propertyName.equals("Field")
							|| itemName.equals("FormDataSourceRelationItem") && propertyName.equals("ParentField")) {
						// 更新值

						if (origPropertyValue.indexOf(".") == -1) {
							if (!origPropertyValue.equals(newInnerName)) {
								property.element("Value").setText(newInnerName);

								String[] ss = item.attributeValue("name").split("=");
								if (propertyName.equals("Field")) {
									String[] sss = ss[0].split("[.]");
									item.attribute("name")
											.setValue(String.format("%s.%s=%s", sss[0], newInnerName, ss[1]));
								} else if (propertyName.equals("ParentField")) {
									String[] sss = ss[1].split("[.]");
									item.attribute("name")
											.setValue(String.format("%s=%s.%s", ss[0], sss[0], newInnerName));
								}

								changed = true;
							}
						} else {
							String[] ss0 = origPropertyValue.split("[.]");
							if (!ss0[0].equals(newInnerName)) {
								String newValue = newInnerName + "." + ss0[1];
								property.element("Value").setText(newValue);

								String[] ss = item.attributeValue("name").split("=");
								if (propertyName.equals("Field")) {
									String[] sss = ss[0].split("[.]");
									item.attribute("name").setValue(String.format("%s.%s=%s", sss[0], newValue, ss[1]));
								} else if (propertyName.equals("ParentField")) {
									String[] sss = ss[1].split("[.]");
									item.attribute("name").setValue(String.format("%s=%s.%s", ss[0], sss[0], newValue));
								}

								changed = true;
							}
						}
					} else if (itemName.equals("FormItem")
							&& (propertyName.equals("Extends") || propertyName.equals("QueryField"))) {
						if (origPropertyValue.indexOf(".") == -1) {
							if (!origPropertyValue.equals(newInnerName)) {
								property.element("Value").setText(newInnerName);
								changed = true;
							}
						} else {
							String[] ss = origPropertyValue.split("[.]");
							if (!ss[0].equals(newInnerName)) {
								property.element("Value").setText(newInnerName + "." + ss[1]);
								changed = true;
							}
						}
					} else if (itemName.equals("FormItem") && propertyName.equals("FieldGroup")) {
						// 更新值
						if (!origPropertyValue.equals(newInnerName)) {
							property.element("Value").setText(newInnerName);
							changed = true;
						}
					}
				}

				// Only Forms get structural updates: new fields and groups are added to data
				// sources bound to this table, and FieldGroup items are resynced.
				if (complexElement.entity.getName().equals("Form")) {
					// The XPath keeps only data sources whose Table property refers to this
					// table's id. A Form may have several such sources, and each gets its own
					// copies.
					if (!newFields.isEmpty()) {
						// 将新建的Table字段添加到Form的引用处(数据源)
						List<Element> listFormDataSourceFields = (List) complexElement.entity
								.selectNodes(String.format("FormDataSources/FormDataSource[Properties/Property[Name='Table' and @refentityid='%s']]/FormDataSourceFields", this.id));

						for (Element formDataSourceFields : listFormDataSourceFields) {
							Iterator<String> iterator = newFields.keySet().iterator();
							while (iterator.hasNext()) {
								String key = iterator.next();
								// Key "" marks a field that is first in the table, so it goes in
								// at the front of the child list.
								if (key.equals("")) {
									this.addFormDataSourceField(complexElement.entity, newFields, key,
											formDataSourceFields, 0);
								} else {
									// The index counts positions after the leading Properties
									// child. When a child's name equals the key, the copies are
									// inserted at the running index. Adding the returned count
									// keeps later positions in step with the inserted elements.
									int index = 1;
									for (Element formDataSourceField : formDataSourceFields.elements()) {
										if (formDataSourceField.getName().equals("Properties")) {
											continue;
										}
										if (formDataSourceField.attributeValue("name").equals(key)) {
											index += this.addFormDataSourceField(complexElement.entity, newFields, key,
													formDataSourceFields, index);
										} else {
											index++;
										}
									}
								}
							}
						}
						// The Form is marked changed once new fields exist, even if no data source
						// in it matched this table.
						changed = true;
					}

					// Same insertion scheme as for fields, applied to FormDataSourceFieldGroups.
					// Each new group adds exactly one element.
					if (!newFieldGroups.isEmpty()) {
						// 将新建的TableFieldGroups添加到Form的引用处(数据源)
						List<Element> listFormDataSourceFieldGroups = (List) complexElement.entity
								.selectNodes(String.format("FormDataSources/FormDataSource[Properties/Property[Name='Table' and @refentityid='%s']]/FormDataSourceFieldGroups", this.id));
						for (Element formDataSourceFieldGroups : listFormDataSourceFieldGroups) {
							Iterator<String> iterator = newFieldGroups.keySet().iterator();
							while (iterator.hasNext()) {
								String key = iterator.next();
								if (key.equals("")) {
									this.addFormDataSourceFieldGroup(complexElement.entity, newFieldGroups, key,
											formDataSourceFieldGroups, 0);
								} else {
									int index = 1;
									for (Element formDataSourceFieldGroup : formDataSourceFieldGroups.elements()) {
										if (formDataSourceFieldGroup.getName().equals("Properties")) {
											continue;
										}
										if (formDataSourceFieldGroup.attributeValue("name").equals(key)) {
											index += this.addFormDataSourceFieldGroup(complexElement.entity,
													newFieldGroups, key, formDataSourceFieldGroups, index);
										} else {
											index++;
										}
									}
								}
							}
						}
						changed = true;
					}

					// The map is null when no field group gained or lost members.
					if (changedFieldGroups != null) {
						// 将改变的TableFieldGroups同步到Form的引用处(FormDesigner)
						Iterator<String> iteratorS = changedFieldGroups.keySet().iterator(); // iteratorS的值为TableFieldGroup的Id
						while (iteratorS.hasNext()) {
							// step1 : 获取该fieldGroup内发生变化的成员
							String fieldGroupId = iteratorS.next();

							// For each changed group the inner map holds "previous member field id
							// → new member field id", or "deleted field id → -".
							LinkedHashMap<String, String> fieldGroupItems = changedFieldGroups.get(fieldGroupId); // fieldGroupItems的内容为
																													// LinkedHashMap<前一个成员field的Id,
																													// 新的当前成员field的Id>

							// 找出所有引用该fieldGroup的FormItem
							List<Element> formFieldGroups = (List) complexElement.entity.selectNodes(String.format(
									"FormDesign//FormItem[@type='FieldGroup' and Properties/Property[Name='FieldGroup' and @refentityid and @refentityid='%s' and @refinnerid='%s']]",
									this.id, fieldGroupId));

							// Only FormItems of type FieldGroup whose FieldGroup property points
							// at this table and this group id are resynced.
							for (Element formFieldGroup : formFieldGroups) {
								changed = true;

								// step2 : 从该formFieldGroup移除已删除的成员
								Iterator<String> iteratorItems = fieldGroupItems.keySet().iterator();
								while (iteratorItems.hasNext()) {
									// 如果newFieldId="-", 则表示修改后的该fieldItem被删除了
									String prevFieldId = iteratorItems.next();
									String newFieldId = fieldGroupItems.get(prevFieldId);
									if (newFieldId.equals("-")) {
										// 从fieldGroup中移除该fieldItem
										for (Element formFieldGroupItem : formFieldGroup.elements("FormItem")) {
											Element innerProperty = (Element) formFieldGroupItem
													.selectSingleNode("Properties/Property[Name='Extends']");
											String refInnerId = innerProperty.attributeValue("refinnerid");
											if (refInnerId.equals(prevFieldId)) {
												formFieldGroup.remove(formFieldGroupItem);
											}
										}
									}
								}
								// step3 : 为该formFieldGroup添加新的成员(newFieldId为"-"的item除外)
								iteratorItems = fieldGroupItems.keySet().iterator();
								while (iteratorItems.hasNext()) {
									// 如果newFieldId="-", 则表示修改后的该fieldItem被删除了
									String prevFieldId = iteratorItems.next();
									String newFieldId = fieldGroupItems.get(prevFieldId);
									if (newFieldId.equals("-")) {
										continue;
									}

									if (prevFieldId.equals("")) {
										// 新成员的前一个成员为""(原为FieldGroups的第一个成员), 则为formFieldGroup添加的新成员应该为第1个元素
										this.addFormItemUnderFieldGroup(complexElement.entity, formFieldGroup,
												newFieldId, 1);
									} else {
										// 刚好不考虑Properties
										// 如果formFieldGroup原有成员中为组件数组字段的引用, 则其表达式应为"XXX.X"格式, 其"XXX"部分与refinnerid指向的成员的name值是相同的
										// 例如原有成员的前一个成员的refinnerid指向的是XXX_Component, 那么原有"XXX_Component.X"等"XXX.X"格式的字段都应当排除掉数组字段的影响
										int index = 2;
										boolean recordComponent = false;
										for (Element formFieldGroupItem : formFieldGroup.elements()) {
											if (formFieldGroupItem.getName().equals("Properties")) {
												continue;
											}
											Element innerProperty = (Element) formFieldGroupItem
													.selectSingleNode("Properties/Property[Name='Extends']");
											String refInnerId = innerProperty.attributeValue("refinnerid");
											if (refInnerId.equals(prevFieldId)) {
												Element innerPropertyValue = (Element) formFieldGroupItem.selectSingleNode("Properties/Property[Name='Extends']/Value");
												String fieldText = innerPropertyValue.getText();
												if (fieldText.indexOf(".") != -1) {
													recordComponent = true;
													index++;
													continue;
												}
											} else {
												if (!recordComponent) {
													index++;
													continue;
												}
												recordComponent = false;
												index--;
											}
											break;
										}
										// If the component run reaches the end of the list, one
										// step is taken back so the insert lands right after it.
										// For [Properties, C.1, C.2] the index is 3, the end of
										// the list.
										if (recordComponent) {
											index--;
										}

										this.addFormItemUnderFieldGroup(complexElement.entity, formFieldGroup,
												newFieldId, index);
									}
								}
							}
						}
					}
				}

				// A changed owner is saved through its own Entity type, so its own validation and
				// generation run too. The returned text is appended to the result.
				if (changed) {
					Entity relationEntity = ObjectContainer.getInstance(GOTEntityManager.class)
							.getEntity(EntityOperation.Save, EntityType.valueOf(complexElement.entity.getName()),
									complexElement.entity.getDocument());
					buffer.append(relationEntity.save());
				}
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}

		return buffer.toString();
	}

	/**
	 * Collects "old|new" path pairs for a rename so the files can be moved under version control
	 * rather than deleted and added. The list is reset on every call, so a non-rename save leaves
	 * it empty.
	 */
	@Override
	protected void beforeSaveForSVN() {
		listFilesForSVN = new ArrayList<>();
		if (this.orig != null && !this.orig.attributeValue("name").equals(entity.attributeValue("name"))) {
			// 重命名
			String origName = this.orig.attributeValue("name");
			String newName = this.name;

			// datadictionary/tables
			String origPathXML = this.getPathXml(origName);
			String newPathXML = this.getPathXml(newName);
			// A pair is added only for files that exist under the old name: the XML, the concrete
			// class and the Base class.
			if (FileIO.exists(origPathXML)) {
				listFilesForSVN.add(origPathXML + "|" + newPathXML);
			}
			// Model/tables/
			String origPathJava = this.getPathJava(origName, "java");
			String newPathJava = this.getPathJava(newName, "java");
			if (FileIO.exists(origPathJava)) {
				listFilesForSVN.add(origPathJava + "|" + newPathJava);
			}
			String origPathJavaBase = this.getPathJavaBase(origName);
			String newPathJavaBase = this.getPathJavaBase(newName);
			if (FileIO.exists(origPathJavaBase)) {
				listFilesForSVN.add(origPathJavaBase + "|" + newPathJavaBase);
			}
		}
	}

	/**
	 * Reuses syncDatabase so a revert alters the schema exactly as a save would. Checked
	 * exceptions are wrapped as ERPException.
	 */
	private boolean revertDatabase() {
		try {
			if (!syncDatabase()) {
				return false;
			}
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ERPException(e);
		}
	}

	/**
	 * Order matters: the Java files go first, then the XML, and only then is `orig` cleared. This
	 * works because deleteOtherExceptDatabase resolves file names from `orig`.
	 */
	private String removeEntityInCurrentLayer() {
		if (!this.deleteOtherExceptDatabase()) {
			return ProjectConst.FALSE("delete other except database");
		}
		if (!this.deleteXML()) {
			return ProjectConst.FALSE("delete xml");
		}
		this.removeOrig();
		return "true";
	}

	/**
	 * Same as deleteOther without dropping the table. A revert keeps the rows and reshapes the
	 * table instead.
	 */
	private boolean deleteOtherExceptDatabase() {// 删除java文件, 不处理数据库表
		try {
			String _name;
			if (orig == null) {
				_name = name;
			} else {
				_name = orig.attributeValue("name");
			}

			// The concrete class is still only removed for Delete, so a revert keeps the
			// hand-edited class of the current layer.
			if (!FileIO.delete(getPathJavaBase(_name)))
				return false;
			if (operation == EntityOperation.Delete) {
				if (!FileIO.delete(getPathJava(_name, "java"))) {
					return false;
				}
			}
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 获取javabase路径
	private String getPathJavaBase(String _name) {
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class)
				.getEntitySimpleName(_name);
		return super.getPathJava("tables/base/Base" + simpleName, "java");
	}

	/**
	 * Delegates the whole diff to alterTable with the new and previous XML; a null `orig` is
	 * passed through unchanged. This implementation always returns true, so failures can only
	 * surface as exceptions.
	 */
	protected boolean syncDatabase() {
		DatabaseHelper.alterTable(this.entity, this.orig);
		return true;
	}

	/**
	 * 验证小数精度的有效性
	 */
	private String validateNumOfDecimals() {
		// Only Decimal fields that existed before and whose scale shrank are checked. The largest
		// scale actually stored must fit the new value. Example: scale 4 reduced to 2 with stored
		// values using 3 decimals gives a message; stored 2 gives none.
		try {
			String result = "";

			if (orig == null) {
				return result;
			}
			List<Element> fields = this.entity.element("TableFields").elements("TableField");
			for (Element field : fields) {
				if (field.attributeValue("type").equals("Decimal") == false) {
					continue;
				}
				String fieldId = field.attributeValue("id");
				// Fields are matched by id, so a renamed field is still compared with its old
				// definition. The database is queried under the old table and field names, since
				// it has not been altered yet.
				Node origField = orig.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldId));
				if (origField == null) {
					continue;
				}
				int newSize = this.getNumOfDecimals(field);
				int origSize = this.getNumOfDecimals((Element) origField);
				if (newSize >= origSize) {
					continue;
				}

				String tableName = orig.attributeValue("name");
				String fieldName = ((Element) origField).attributeValue("name");
				int maximumScale = ObjectContainer.getInstance(Database.class)
						.maximumScale(DatabaseHelper.getTableName(tableName), fieldName);
				if (maximumScale > newSize) {
					result += tableName + "." + fieldName + ":"
							+ "  数据库中存在数值实际精度为" + maximumScale + "\n";
				}
			}

			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * StringSize不允许小于数据库中的最大长度
	 */
	private String validateStringSize() {
		// Only String fields that existed before and whose size shrank are checked. The longest
		// stored value must fit the new size. Example: size 100 reduced to 50 with a stored value
		// of length 80 produces a message.
		try {
			String result = "";
			if (this.orig == null) {
				return result;
			}

			List<Element> fields = this.entity.element("TableFields").elements("TableField");
			// The label only names the loop target of each continue; every skip moves on to the
			// next field.
			NEW_FIELD: for (Element field : fields) {
				if (field.attributeValue("type").equals("String") == false) {
					continue NEW_FIELD;
				}
				String fieldId = field.attributeValue("id");

				Node origField = this.orig.selectSingleNode(
						String.format("TableFields/TableField[@id='%s']", fieldId));
				if (origField == null) {
					continue NEW_FIELD;
				}
				int newSize = this.getStringSize(field);
				int origSize = this.getStringSize((Element) origField);
				if (newSize >= origSize) {
					continue NEW_FIELD;
				}

				// The database still has the old table and column names at validation time, so
				// both are taken from `orig`.
				String tableName = this.orig.attributeValue("name");
				String fieldName = ((Element) origField).attributeValue("name");
				int maxLength = ObjectContainer.getInstance(Database.class)
						.maximumLength(DatabaseHelper.getTableName(tableName), fieldName);
				if (maxLength > newSize) {
					result += tableName + "." + fieldName + ": 数据库中存在字符串实际长度为"
							+ Integer.toString(maxLength) + "\n";
				}
			}
			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A field that extends a data type takes its size from that type, and a blank size there
	 * throws with the table and field names. Otherwise the field's own StringSize is parsed, and
	 * non-numeric text fails in Integer.parseInt.
	 */
	private int getStringSize(Element tableFieldElement) {
		String extendsRefentityid = GOTPropertyUtils.getProperty(tableFieldElement, "Extends")
				.attributeValue("refentityid");
		if (StringUtils.isNotBlank(extendsRefentityid)) {
			Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class)
					.getEntity(extendsRefentityid);
			if (StringUtils.isBlank(GOTPropertyUtils.getPropertyValue(dataTypeElement, "StringSize"))) {
				throw new ERPException(String.format("TableFeild【%s %s】继承DataTyep的StringSize为空",
						this.name, tableFieldElement.attributeValue("name")));
			}
			return Integer.parseInt(GOTPropertyUtils.getPropertyValue(dataTypeElement, "StringSize"));
		} else {
			return Integer.parseInt(GOTPropertyUtils.getPropertyValue(tableFieldElement, "StringSize"));
		}
	}

	/**
	 * Resolved like getStringSize, with the data type's NumOfDecimals winning whenever the field
	 * extends one.
	 */
	private int getNumOfDecimals(Element tableFieldElement) {
		String extendsRefentityid = GOTPropertyUtils.getProperty(tableFieldElement, "Extends")
				.attributeValue("refentityid");
		if (StringUtils.isNotBlank(extendsRefentityid)) {
			Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class)
					.getEntity(extendsRefentityid);
			if (StringUtils.isBlank(GOTPropertyUtils.getPropertyValue(dataTypeElement, "NumOfDecimals"))) {
				throw new ERPException(String.format("TableFeild【%s %s】继承DataTyep的NumOfDecimals为空",
						this.name, tableFieldElement.attributeValue("name")));
			}
			return Integer.parseInt(GOTPropertyUtils.getPropertyValue(dataTypeElement, "NumOfDecimals"));
		} else {
			return Integer.parseInt(GOTPropertyUtils.getPropertyValue(tableFieldElement, "NumOfDecimals"));
		}
	}

	/**
	 * For each unique index except RecIdx, builds the list of existing columns and asks the
	 * database whether the stored rows are already unique over them. Fields new in this save are
	 * left out because they have no column yet. Component fields map to "name_ArrayItem" columns,
	 * e.g. Price with array item Cny becomes "Price_Cny".
	 */
	private String validateUniqueIndex() {
		String result = "";
		if (orig == null) {
			return result;
		}

		try {
			List<Element> indexes = this.entity.element("TableIndexes").elements("TableIndex");
			for (Element index : indexes) {
				if (index.attributeValue("name").equals("RecIdx")) {
					continue;
				}
				// Only indexes whose Unique property is exactly "true" are checked.
				if (GOTHelper.getPropertyValue(index, "Unique").equals("true")) {
					// 唯一索引
					List<String> listFieldName = new ArrayList<>();
					List<Element> listIndexItem = index.elements("TableIndexItem");
					for (Element indexItem : listIndexItem) {
						String fieldId = GOTHelper.getProperty(indexItem, "Field").attributeValue("innerid");
						Element origField = (Element) orig
								.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldId));
						if (origField == null) {
							continue;
						}
						String arrayItemName = GOTHelper.getPropertyValue(indexItem, "ArrayItem");
						if ("Component".equals(origField.attributeValue("type"))) {
							listFieldName.add(origField.attributeValue("name") + "_" + arrayItemName);
						} else {
							listFieldName.add(origField.attributeValue("name"));
						}
					}

					// If every indexed field is new there is nothing in the database to check yet.
					if (listFieldName.size() > 0) {
						String tableName = orig.attributeValue("name");
						boolean uniqueColumn = ObjectContainer.getInstance(Database.class)
								.isUniqueColumn(DatabaseHelper.getTableName(tableName),
										listFieldName.toArray(new String[listFieldName.size()]));
						if (!uniqueColumn) {
							result += tableName + "索引" + index.attributeValue("name")
									+ "唯一性不满足" + "\n";
						}
					}
				}
			}
			return result;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every String column in a unique index must have a size of at most 255, whether inherited
	 * from a data type or set on the field. One message line is added per offending column.
	 */
	private String validateIndexLength() {
		String result = "";
		try {
			List<Element> indexes = this.entity.element("TableIndexes").elements("TableIndex");
			for (Element index : indexes) {
				if (!GOTHelper.getPropertyValue(index, "Unique").equals("true")) {
					continue;
				}
				// 唯一索引
				List<Element> listIndexItem = index.elements("TableIndexItem");
				for (Element indexItem : listIndexItem) {
					String fieldId = GOTHelper.getProperty(indexItem, "Field").attributeValue("innerid");
					// The field is resolved in the new definition, so both new and existing fields
					// are covered.
					Element field = (Element) this.entity.selectSingleNode(String.format("TableFields/TableField[@id='%s']", fieldId));
					if ("String".equals(field.attributeValue("type"))) {
						int i = this.getStringSize(field);
						if (i > 255) {
							result += "唯一性索引列的StringSize不能大于255\n";
						}
					}
				}
			}
			return result;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decides whether any dependent entity could see the change. True on a rename, a removed,
	 * renamed or added field, a field group added, removed or changed in members, or an index
	 * removed or renamed. False when nothing could be referenced.
	 */
	private boolean needRelation() {
		//安全模式, 不需要保存关联
		if(ObjectContainer.getInstance(GOTManager.class).isSafeMode())
		{
			return false;
		}
		// 建立table的引用关系
		if (orig == null)
			return false;
		if (entity.equals(orig))
			return false;
		if (!RefGOT.ifRefExists(this.id))
			return false;
		if (!this.name.equals(orig.attributeValue("name")))
			return true;

		// Field check in both directions: old ids must still exist under the same name, and every
		// new id must already exist in the old version.
		String xpath = "TableFields/TableField";
		List<Element> list = (List) orig.selectNodes(xpath);
		for (Element item : list) {
			Element newItem = (Element) entity
					.selectSingleNode(String.format("%s[@id='%s']", xpath, item.attributeValue("id")));
			if (newItem == null)
				return true;
			if (newItem.attributeValue("name").equals(item.attributeValue("name")) == false)
				return true;
		}
		list = (List) this.entity.selectNodes(xpath);
		for (Element item : list) {
			Element origItem = (Element) orig
					.selectSingleNode(String.format("%s[@id='%s']", xpath, item.attributeValue("id")));
			if (origItem == null)
				return true;
		}

		xpath = "TableFieldGroups/TableFieldGroup";
		List<Element> listFieldGroup = (List) orig.selectNodes(xpath);
		for (Element item : listFieldGroup) {
			Element newItem = (Element) this.entity
					.selectSingleNode(String.format("%s[@id='%s']", xpath, item.attributeValue("id")));
			if (newItem == null)
				return true;
			// Groups are compared on serialized copies with Properties removed, so only changes to
			// name or members trigger propagation. Cloning keeps the live elements intact.
			Element tmpNew = (Element) newItem.clone();
			Element tmpOrig = (Element) item.clone();
			tmpNew.remove(tmpNew.element("Properties"));
			tmpOrig.remove(tmpOrig.element("Properties"));
			if (tmpNew.asXML().equals(tmpOrig.asXML()) == false)
				return true;
		}
		listFieldGroup = (List) this.entity.selectNodes(xpath);
		for (Element item : listFieldGroup) {
			Element origItem = (Element) orig
					.selectSingleNode(String.format("%s[@id='%s']", xpath, item.attributeValue("id")));
			if (origItem == null)
				return true;
			Element tmpNew = (Element) item.clone();
			Element tmpOrig = (Element) origItem.clone();
			tmpNew.remove(tmpNew.element("Properties"));
			tmpOrig.remove(tmpOrig.element("Properties"));
			if (tmpNew.asXML().equals(tmpOrig.asXML()) == false)
				return true;
		}

		// Only index removal and rename matter, since referrers address indexes by id and show
		// their name.
		xpath = "TableIndexes/TableIndex";
		List<Element> listTableIndex = (List) orig.selectNodes(xpath);
		for (Element item : listTableIndex) {
			Element newItem = (Element) this.entity
					.selectSingleNode(String.format("%s[@id='%s']", xpath, item.attributeValue("id")));
			if (newItem == null)
				return true;
			if (!newItem.attributeValue("name").equals(item.attributeValue("name")))
				return true;
		}

		return false;
	}

	/**
	 * 计算新添加的TableFields的clone-map, map的key为前一个(同级)field的Name值
	 */
	private Map<String, Element> prepareNewFields() {
		List<Element> fields = this.entity.element("TableFields").elements("TableField");
		Map<String, Element> newFields = new LinkedHashMap<>();

		Element origTableFields = orig.element("TableFields");
		String prevFieldName = "";
		for (Element field : fields) {
			if (origTableFields
					.selectSingleNode(String.format("TableField[@id='%s']", field.attributeValue("id"))) == null) {
				// 当前field为新的
				Element element;
				// String fields use their own template; every other type uses the generic template
				// with the type attribute copied from the field.
				if (field.attributeValue("type").equals("String")) {
					element = GOTTemplate.getStringFormDataSourceFieldTemplate().createCopy();
				} else {
					element = GOTTemplate.getFormDataSourceFieldTemplate().createCopy();
					element.attribute("type").setValue(field.attributeValue("type"));
				}

				element.attribute("name").setValue(field.attributeValue("name"));
				Element fieldProperty = (Element) element.selectSingleNode("Properties/Property[Name='Field']");
				fieldProperty.element("Value").setText(field.attributeValue("name"));// TableField的name

				// The copy points back at this table and field by id, so later renames are tracked
				// by saveRelation.
				fieldProperty.attribute("refentityid").setValue(id);
				fieldProperty.attribute("refinnerid").setValue(field.attributeValue("id"));

				newFields.put(prevFieldName, element);
			}
			// The previous name moves on for every field, new or not, so keys always name the
			// immediate predecessor.
			prevFieldName = field.attributeValue("name");
		}
		return newFields;
	}

	/**
	 * 计算新添加的TableFieldGroups的clone-map, map的key为前一个(同级)fieldGroup的Name值
	 */
	private LinkedHashMap<String, Element> prepareNewFieldGroups() {
		List<Element> fieldGroups = this.entity.element("TableFieldGroups").elements("TableFieldGroup");
		LinkedHashMap<String, Element> newFieldGroups = new LinkedHashMap<>();

		Element origTableFieldGroups = orig.element("TableFieldGroups");
		String prevFieldName = "";
		for (Element fieldGroup : fieldGroups) {
			if (origTableFieldGroups
					.selectSingleNode(String.format("TableFieldGroup[@id='%s']", fieldGroup.attributeValue("id"))) == null) {
				// 当前fieldGroup为新的
				Element e = GOTTemplate.getFormDataSourceFieldGroupTemplate().createCopy();
				e.attribute("name").setValue(fieldGroup.attributeValue("name"));
				Element p = (Element) e.selectSingleNode("Properties/Property[Name='FieldGroup']");
				p.element("Value").setText(fieldGroup.attributeValue("name"));
				p.attribute("refentityid").setValue(this.id);
				p.attribute("refinnerid").setValue(fieldGroup.attributeValue("id"));
				newFieldGroups.put(prevFieldName, e);
			}
			prevFieldName = fieldGroup.attributeValue("name");
		}
		return newFieldGroups;
	}

	/**
	 * @param key
	 *            newFields的map中的key值(某个新Field的前一个Field的Name值)
	 * @return 插入的FormDataSourceField个数
	 */
	private int addFormDataSourceField(Element form, Map<String, Element> newFields, String key,
			Element formDataSourceFields, int index) {
		int count = 0;
		Integer nextInnerId = Integer.parseInt(form.attributeValue("nextInnerId"));
		String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class)
				.getLayerLevel(currentLayer);

		// nextInnerId不小于当前层的起始值
		if (nextInnerId < layerLevel * 10000) {
			nextInnerId = layerLevel * 10000;
		}

		Element ee = newFields.get(key);

		// 判断是否为组件, 如果为组件则需分解后作图
		// 组件引用的FormDataSourceField的name为: Component.ArrayItemName
		if (ee.attributeValue("type").equals("Component")) {
			Element p = (Element) ee.selectSingleNode("Properties/Property[Name='Field']");
			Element tableField = (Element) entity
					.selectSingleNode(String.format("TableFields/TableField[@id='%s']", p.attributeValue("refinnerid")));

			String componentId = ((Element) tableField.selectSingleNode("Properties/Property[Name='Extends']"))
					.attributeValue("refentityid");
			List<Element> arrayItems = DataType.getComponentArrayItems(componentId);
			for (Element arrayItem : arrayItems) {
				Element e = ee.createCopy();
				e.attribute("id").setValue(nextInnerId.toString());
				String extendsValue = e.attributeValue("name") + "." + arrayItem.attributeValue("name");// Component.ArrayItemName
				e.attribute("name").setValue(extendsValue);
				((Element) e.selectSingleNode("Properties/Property[Name='Field']")).element("Value")
						.setText(extendsValue);

				String dataTypeId = ((Element) arrayItem.selectSingleNode("Properties/Property[Name='RefDataType']"))
						.attributeValue("refentityid");
				Element dataType = ObjectContainer.getInstance(GOTManager.class)
						.getEntity(dataTypeId);
				String type = dataType.attributeValue("type");
				e.attribute("type").setValue(type);

				nextInnerId++;
				form.attribute("nextInnerId").setValue(nextInnerId.toString());

				// Inserting through elements() places the copy into the element's own child list
				// at that position.
				formDataSourceFields.elements().add(index + count, e);// 必须用这个
				count++;
			}
		}

		Element e = ee.createCopy();
		e.attribute("id").setValue(nextInnerId.toString());

		nextInnerId++;
		form.attribute("nextInnerId").setValue(nextInnerId.toString());

		formDataSourceFields.elements().add(index + count, e);// 必须用这个
		count++;
		return count;
	}

	/**
	 * @param key
	 *            newFieldGroups的map中的key值(某个新FieldGroup的前一个FieldGroup的Name值)
	 * @return 插入的FormDataSourceFieldGroup个数
	 */
	private int addFormDataSourceFieldGroup(Element form, Map<String, Element> newFieldGroups, String key,
			Element formDataSourceFieldGroups, int index) {
		Integer nextInnerId = Integer.parseInt(form.attributeValue("nextInnerId"));
		Element e = newFieldGroups.get(key).createCopy();
		e.attribute("id").setValue(nextInnerId.toString());

		nextInnerId++;
		form.attribute("nextInnerId").setValue(nextInnerId.toString());

		formDataSourceFieldGroups.elements().add(index, e);// 必须用这个

		return 1;
	}

	/**
	 * Builds, per field group id, an ordered map of membership changes against the old version.
	 * Deleted members come first as "field id → -", then additions as "previous member's field id
	 * → new field id" (with "" for the head). Example: members [a,b,c] changed to [a,c,d] give
	 * {b→"-", c→d}. The result is null when no group changed.
	 */
	private HashMap<String, LinkedHashMap<String, String>> prepareChangedFieldGroups() {
		HashMap<String, LinkedHashMap<String, String>> result = null;
		List<Element> list = this.entity.element("TableFieldGroups").elements("TableFieldGroup");
		for (Element fieldGroup : list) {
			// 对每个fieldGroup分别处理
			LinkedHashMap<String, String> map = null;

			// 找出原版本的fieldGroup
			Node node = this.orig.element("TableFieldGroups")
					.selectSingleNode(String.format("TableFieldGroup[@id='%s']", fieldGroup.attributeValue("id")));
			// Groups that are new in this save are skipped; they are handled by
			// prepareNewFieldGroups.
			if (node != null) {
				Element origFieldGroup = (Element) node;
				List<Element> items = fieldGroup.elements("TableFieldGroupItem");
				List<Element> origItems = origFieldGroup.elements("TableFieldGroupItem");

				for (Element origItem : origItems) {
					if (fieldGroup
							.selectSingleNode(
									String.format("TableFieldGroupItem[@id='%s']", origItem.attributeValue("id"))) == null) {
						// 对于每个已经删除的fieldItem
						// 则在result生成一条"{deletedFieldId, -}"这样的记录
						// deletedFieldId为该fieldItem引用的field的Id值
						if (map == null) {
							if (result == null) {
								result = new HashMap<>();
							}

							map = new LinkedHashMap<>();
							result.put(origFieldGroup.attributeValue("id"), map);
						}

						Element innerProperty = (Element) origItem
								.selectSingleNode("Properties/Property[Name='Field']");
						// Members are identified by the field id in their Field property's
						// innerid, which is the same id FormItems use in refinnerid.
						String refInnerId = innerProperty.attributeValue("innerid");
						map.put(refInnerId, "-");// 对于删除了的field,原始表达式为"{X, -}"
					}
				}
				String prevFieldId = ""; // prevFieldId刚开始为""
				for (Element item : items) {
					// 对于新增的item, 在map中记录{前一个成员的field Id, 新成员的field Id}
					if (origFieldGroup
							.selectSingleNode(String.format("TableFieldGroupItem[@id='%s']", item.attributeValue("id"))) == null) {
						if (map == null) {
							if (result == null) {
								result = new HashMap<>(); // result为空则申请空间
							}

							map = new LinkedHashMap<>(); // map为空则申请空间
							result.put(fieldGroup.attributeValue("id"), map); // result的key fieldGroupId得以初始化
						}

						Element innerProperty = (Element) item.selectSingleNode("Properties/Property[Name='Field']");
						String refInnerId = innerProperty.attributeValue("innerid");
						map.put(prevFieldId, refInnerId);
					}

					// The predecessor is updated after every member, new or not, so a new member's
					// key is always the member directly before it.
					Element fieldProperty = (Element) item.selectSingleNode("Properties/Property[Name='Field']");
					prevFieldId = fieldProperty.attributeValue("innerid");
				}
			}
		}
		return result;
	}

	/**
	 * @param form
	 *            FormElement节点
	 * @param formItemFieldGroup
	 *            某个FieldGroupFormItem
	 * @param tableFieldId
	 *            新添加进fieldGroup中的成员的innerid值
	 * @param index
	 *            新Field在fieldGroup中插入的位置
	 * @return 插入的FormItem个数
	 */
	private int addFormItemUnderFieldGroup(Element form, Element formItemFieldGroup, String tableFieldId, int index) {
		int count = 0;
		Integer nextInnerId = Integer.parseInt(form.attributeValue("nextInnerId"));

		Element pDataSource = (Element) formItemFieldGroup
				.selectSingleNode("Properties/Property[Name='DataSource']");
		String dataSourceName = pDataSource.element("Value").getText();
		String dataSourceId = pDataSource.attributeValue("innerid");

		Element tableField = (Element) this.entity
				.selectSingleNode(String.format("TableFields/TableField[@id='%s']", tableFieldId));
		String fieldName = tableField.attributeValue("name");
		String fieldType = tableField.attributeValue("type");

		// 判断是否为组件, 如果为组件则需分解后作图
		// 组件引用的FormItem的name为: DataSourceName_FieldName_ArrayItemName
		Element newItem = getFormItemFromTemplate(fieldType);
		if (fieldType.equals("Component")) {
			String componentId = ((Element) tableField.selectSingleNode("Properties/Property[Name='Extends']"))
					.attributeValue("refentityid");
			List<Element> arrayItems = DataType.getComponentArrayItems(componentId);
			for (Element arrayItem : arrayItems) {
				String arrayItemName = arrayItem.attributeValue("name");
				String refDataTypeId = ((Element) arrayItem
						.selectSingleNode("Properties/Property[Name='RefDataType']")).attributeValue("refentityid");
				Element refDataType = ObjectContainer.getInstance(GOTManager.class)
						.getEntity(refDataTypeId);
				String arrayItemType = refDataType.attributeValue("type");

				newItem = getFormItemFromTemplate(arrayItemType);

				newItem.attribute("id").setValue(nextInnerId.toString());

				nextInnerId++;
				form.attribute("nextInnerId").setValue(nextInnerId.toString());

				newItem.attribute("name")
						.setValue(getUsableFormItemName(form, dataSourceName + "_" + fieldName + "_" + arrayItemName));

				pDataSource = (Element) newItem.selectSingleNode("Properties/Property[Name='DataSource']");
				pDataSource.element("Value").setText(dataSourceName);
				pDataSource.attribute("innerid").setValue(dataSourceId);

				Element pExtends = (Element) newItem.selectSingleNode("Properties/Property[Name='Extends']");
				pExtends.element("Value").setText(fieldName + "." + arrayItemName); // Component.ArrayItemName
				pExtends.attribute("refentityid").setValue(this.id);
				pExtends.attribute("refinnerid").setValue(tableFieldId);

				formItemFieldGroup.elements().add(index + count, newItem);
				count++;
			}
			return count;
		}
		// A plain field becomes one item named "DataSource_Field" (made unique in the Form) with
		// Extends pointing at the table field by id.
		newItem.attribute("id").setValue(nextInnerId.toString());

		nextInnerId++;
		form.attribute("nextInnerId").setValue(nextInnerId.toString());

		newItem.attribute("name").setValue(getUsableFormItemName(form, dataSourceName + "_" + fieldName));

		pDataSource = (Element) newItem.selectSingleNode("Properties/Property[Name='DataSource']");
		pDataSource.element("Value").setText(dataSourceName);
		pDataSource.attribute("innerid").setValue(dataSourceId);

		Element pExtends = (Element) newItem.selectSingleNode("Properties/Property[Name='Extends']");
		pExtends.element("Value").setText(fieldName);
		pExtends.attribute("refentityid").setValue(this.id);
		pExtends.attribute("refinnerid").setValue(tableFieldId);

		formItemFieldGroup.elements().add(index + count, newItem);
		count++;

		return count;
	}

	/**
	 * Returns a fresh copy of the matching type's template. The result is null for any type not
	 * listed (Component, Blob, Clob), so callers must pick a concrete type first.
	 */
	private Element getFormItemFromTemplate(String fieldType) {
		Element newItem = null;

		if (fieldType.equals("String")) {
			newItem = GOTTemplate.getStringFormItemTemplate().createCopy();
		} else if (fieldType.equals("Long")) {
			newItem = GOTTemplate.getLongFormItemTemplate().createCopy();
		} else if (fieldType.equals("Decimal")) {
			newItem = GOTTemplate.getDecimalFormItemTemplate().createCopy();
		} else if (fieldType.equals("Date")) {
			newItem = GOTTemplate.getDateFormItemTemplate().createCopy();
		} else if (fieldType.equals("Time")) {
			newItem = GOTTemplate.getTimeFormItemTemplate().createCopy();
		} else if (fieldType.equals("DateTime")) {
			newItem = GOTTemplate.getDateTimeFormItemTemplate().createCopy();
		} else if (fieldType.equals("Boolean")) {
			newItem = GOTTemplate.getBooleanFormItemTemplate().createCopy();
		} else if (fieldType.equals("Enum")) {
			newItem = GOTTemplate.getEnumFormItemTemplate().createCopy();
		}

		return newItem;
	}

	/**
	 * 获得一个在Form下唯一的FormItem的Name
	 */
	private String getUsableFormItemName(Element form, String baseName) {
		Integer i = 0;
		Element e = form.element("FormDesign");
		Node n = e.selectSingleNode(String.format("*//FormItem[@name='%s']", baseName));

		while (n != null) {
			i = i + 1;
			n = e.selectSingleNode(String.format("*//FormItem[@name='%s']", baseName + i.toString()));
			if (n == null) {
				break;
			}
		}

		if (i == 0) {
			return baseName;
		} else {
			return baseName + i.toString();
		}
	}

	/**
	 * Returns the Java package of a component's data type class with a trailing dot, ready for
	 * "DataType_" plus the name. Solution entities use "<solution>.layers.<layer>.datatypes.",
	 * others the fixed prefix, where the layer is the data type's modifiedLayer.
	 */
	private String getComponentPackagePrefix(Element tableField) {
		Element componentDataType = GOTHelper.getDataType(
				GOTHelper.getProperty(tableField, "Extends").attributeValue("refentityid"));
		String packagePrefix = null;
		if (ObjectContainer.getInstance(GOTEntityManager.class)
				.isSolutionEntityId(componentDataType.attributeValue("id"))) {
			String hostingSolutionName = ObjectContainer
					.getInstance(GOTEntityManager.class)
							.getEntityHostingSolution(componentDataType.attributeValue("id"));
			packagePrefix = String.format("%s.layers.%s.datatypes", hostingSolutionName,
					componentDataType.attributeValue("modifiedLayer")) + ".";
		} else {
			packagePrefix = String.format("dravedor.erp.layers.%s.datatypes",
					componentDataType.attributeValue("modifiedLayer")) + ".";
		}
		return packagePrefix;
	}

	/**
	 * Generates the Base class source for the layer being edited. It emits fields, getters,
	 * setters, defaults, constants and overrides, but only for fields created in that layer;
	 * lower-layer fields come from the superclass. The superclass is DravedorRecord when there is
	 * no lower layer, otherwise the concrete table class of that layer.
	 */
	private boolean saveBaseTable(String lowerLayer, String pathXslt, String pathXml) {
		// The modified layer is updated before it is read, so the package and field filters below
		// use the layer being edited.
		this.updateModifiedLayer();
		// A table created in the layer being edited, or with the marker value for no lower layer,
		// becomes the bottom class and extends DravedorRecord.
		if ("Dravedor_ERP_No_More_Layer".equals(lowerLayer) || getCreatedLayer().equals(getModifiedLayer()))
			lowerLayer = null;

		String tableName = entity.attributeValue("name");
		String tableSimpleName = ObjectContainer.getInstance(GOTEntityManager.class)
				.getEntitySimpleName(tableName);
		String tableType = GOTHelper.getPropertyValue(entity, "TableType");

		String modifiedLayer = getModifiedLayer();
		String tablePackage = null, tableBasePackage = null;
		// app and ext packages are rooted at the solution name, plg at the plugin name, and every
		// other layer at the fixed dravedor.erp.layers prefix.
		if ("app".equals(modifiedLayer)) {
			tablePackage = String.format("%s.layers.%s.tables", getSolutionName(), modifiedLayer);
			tableBasePackage = String.format("%s.layers.%s.tables.base", getSolutionName(), modifiedLayer);
		} else if ("plg".equals(getModifiedLayer())) {
			tablePackage = String.format("%s.layers.%s.tables", getSolutionPluginName(), modifiedLayer);
			tableBasePackage = String.format("%s.layers.%s.tables.base", getSolutionPluginName(), modifiedLayer);
		} else if ("ext".equals(getModifiedLayer())) {
			tablePackage = String.format("%s.layers.%s.tables", getSolutionName(), modifiedLayer);
			tableBasePackage = String.format("%s.layers.%s.tables.base", getSolutionName(), modifiedLayer);
		} else {
			tablePackage = String.format("dravedor.erp.layers.%s.tables", modifiedLayer);
			tableBasePackage = String.format("dravedor.erp.layers.%s.tables.base", modifiedLayer);
		}

		StringBuffer buffer = new StringBuffer(1000);
		// package and imports 引用
		{
			buffer.append("package ").append(tableBasePackage).append(";\n\n");

			// SingleParm tables need the concrete class and helpers for the generated find()
			// method.
			if (GOT_Property_TableType.SingleParm.name().equals(tableType)) {
				buffer.append(String.format("import %s.%s", tablePackage, tableSimpleName)).append(";\n");
				buffer.append("import dravedor.erp.gotmodel.table.SingleParmHelper;\n");
				buffer.append("import dravedor.erp.framework.core.Util;\n");
			}

			// Imports are added only when a field emitted below needs them. The Date and Time
			// filters leave out the audit fields that the body also leaves out, so no unused
			// import is emitted for them.
			String xpath = String.format(
					"TableFields/TableField[@createdLayer='%s' and @type='Date'][@name!='CreatedDate' and @name!='ModifiedDate']",
					modifiedLayer);
			if (entity.selectNodes(xpath).size() > 0) {
				buffer.append("import java.sql.Date;\n");
			}
			xpath = String.format(
					"TableFields/TableField[@createdLayer='%s' and @type='Time'][@name!='CreatedTime' and @name!='ModifiedTime']",
					modifiedLayer);
			if (entity.selectNodes(xpath).size() > 0) {
				buffer.append("import java.sql.Time;\n");
			}
			xpath = String.format("TableFields/TableField[@createdLayer='%s' and @type='DateTime']",
					modifiedLayer);
			if (entity.selectNodes(xpath).size() > 0) {
				buffer.append("import java.sql.Timestamp;\n");
			}
			xpath = String.format("TableFields/TableField[@createdLayer='%s' and @type='Decimal']",
					modifiedLayer);
			if (entity.selectNodes(xpath).size() > 0) {
				buffer.append("import java.math.BigDecimal;\n");
			}
		}

		buffer.append("\n");
		// class define
		buffer.append("public class Base").append(tableSimpleName).append(" extends ");
		String superClassFullName;
		if (lowerLayer == null)
			superClassFullName = DravedorRecord.class.getName();
		else if ("app".equals(lowerLayer))
			superClassFullName = String.format("%s.layers.%s.tables", getSolutionName(), lowerLayer) + "."
					+ tableSimpleName;
		else if ("plg".equals(lowerLayer))
			superClassFullName = String.format("%s.layers.%s.tables", getSolutionPluginName(), lowerLayer) + "."
					+ tableSimpleName;
		else if ("ext".equals(lowerLayer)) {
			String solutionName;
			if (isSolutionPluginEntity()) {
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(getSolutionPluginName());
				solutionName = solutionPluginDefinition.getSolutionName();
			} else {
				solutionName = getSolutionName();
			}
			superClassFullName = String.format("%s.layers.%s.tables", solutionName, lowerLayer) + "."
					+ tableSimpleName;
		} else
			superClassFullName = String.format("dravedor.erp.layers.%s.tables.%s", lowerLayer, tableSimpleName);
		buffer.append(superClassFullName).append("\n{");

		StringBuffer fieldVariableBuffer = new StringBuffer();
		StringBuffer fieldGetMethodBuffer = new StringBuffer();
		StringBuffer fieldSetMethodBuffer = new StringBuffer();
		StringBuffer fieldConstantBuffer = new StringBuffer();
		StringBuffer fieldDefaultBuffer = new StringBuffer();
		StringBuffer castMethodBuffer = new StringBuffer();
		StringBuffer initMethodBuffer = new StringBuffer();
		StringBuffer insertMethodBuffer = new StringBuffer();
		StringBuffer updateMethodBuffer = new StringBuffer();
		StringBuffer deleteMethodBuffer = new StringBuffer();

		// body define
		{
			// System bookkeeping fields (created/modified stamps, RecId, RecVersion) are left out;
			// only this layer's own fields get members.
			String xpath = String.format("TableFields/TableField[@createdLayer='%s'" + " and @name!='CreatedDate'"
					+ " and @name!='CreatedTime'" + " and @name!='CreatedBy'" + " and @name!='CreatedSessionId'"
					+ " and @name!='ModifiedDate'" + " and @name!='ModifiedTime'" + " and @name!='ModifiedBy'"
					+ " and @name!='ModifiedSessionId'" + " and @name!='RecId'" + " and @name!='RecVersion'] ", modifiedLayer);

			List<Element> tableFields = (List) entity.selectNodes(xpath);
			for (Element tableField : tableFields) {
				// Type mapping: String and Clob become String, Long long, Decimal BigDecimal,
				// Date/Time/DateTime the java.sql types, Boolean boolean, Enum int, Blob byte[],
				// and Component the generated data type class. Any other type throws.
				DravedorDataType fieldDataType = DravedorDataType.getEnum(tableField.attributeValue("type"));
				// Dots become underscores before the first letter is capitalised, so "Amount.Cny"
				// yields member amount_Cny and accessors getAmount_Cny/setAmount_Cny.
				String fieldName = getQualifiedFieldName(tableField.attributeValue("name"));
				fieldName = StringHelper.upperFirst(fieldName);
				String firstLowerFieldName = StringHelper.lowerFirst(fieldName);
				String javaType = null;
				if (fieldDataType == DravedorDataType.TypeString) {
					javaType = "String";
				} else if (fieldDataType == DravedorDataType.TypeLong) {
					javaType = "long";
				} else if (fieldDataType == DravedorDataType.TypeDecimal) {
					javaType = "BigDecimal";
				} else if (fieldDataType == DravedorDataType.TypeDate) {
					javaType = "Date";
				} else if (fieldDataType == DravedorDataType.TypeTime) {
					javaType = "Time";
				} else if (fieldDataType == DravedorDataType.TypeDateTime) {
					javaType = "Timestamp";
				} else if (fieldDataType == DravedorDataType.TypeBoolean) {
					javaType = "boolean";
				} else if (fieldDataType == DravedorDataType.TypeEnum) {
					javaType = "int";
				} else if (fieldDataType == DravedorDataType.TypeComponent) {
					String componentDataTypeName = GOTHelper.getPropertyValue(tableField, "Extends");
					javaType = getComponentPackagePrefix(tableField) + "DataType_"
							+ ObjectContainer.getInstance(LayeredGOTEntityManager.class)
							.getEntitySimpleName(componentDataTypeName);
				} else if (fieldDataType == DravedorDataType.TypeBlob) { // 大字段
					javaType = "byte[]";
				} else if (fieldDataType == DravedorDataType.TypeClob) { // 大字段
					javaType = "String";
				} else {
					throw new ERPException(String.format("无效的数据类型%s", fieldDataType));
				}

				fieldVariableBuffer.append("\n\tprivate ").append(javaType).append(" ")
						.append(firstLowerFieldName).append(";");
				fieldGetMethodBuffer.append(String.format("\n\n\tpublic %s get%s() {\n\t\t return %s;\n\t}",
						javaType, fieldName, firstLowerFieldName));
				fieldSetMethodBuffer.append(String.format("\n\n\tpublic void set%s(%s %s) \n\t{", fieldName, javaType,
						firstLowerFieldName));
				// String and Decimal setters pass the field's name constant (the _Field constant
				// emitted below) so formatting can use that field's settings. The date, time and
				// large-field types format by value only.
				if (fieldDataType == DravedorDataType.TypeString) {
					fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
							.append(" = this.doFormat_String(_").append(fieldName).append(", ")
							.append(firstLowerFieldName).append(");");
				} else if (fieldDataType == DravedorDataType.TypeDecimal) {
					fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
							.append(" = this.doFormat_Decimal(_").append(fieldName).append(", ")
							.append(firstLowerFieldName).append(");");
				} else if (fieldDataType == DravedorDataType.TypeDate) {
					fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
							.append(" = this.doFormat_Date(").append(firstLowerFieldName).append(");");
				} else if (fieldDataType == DravedorDataType.TypeTime) {
					fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
							.append(" = this.doFormat_Time(").append(firstLowerFieldName).append(");");
				} else if (fieldDataType == DravedorDataType.TypeDateTime) {
					fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
							.append(" = this.doFormat_DateTime(").append(firstLowerFieldName).append(");");
				} else if (fieldDataType == DravedorDataType.TypeBlob) {// 大字段
					fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
							.append(" = this.doFormat_Blob(").append(firstLowerFieldName).append(");");
				} else if (fieldDataType == DravedorDataType.TypeClob) {// 大字段
					fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName)
							.append(" = this.doFormat_Clob(").append(firstLowerFieldName).append(");");
				} else if (fieldDataType == DravedorDataType.TypeComponent) {
					String extendsEntitySimpleName = ObjectContainer
							.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(GOTHelper.getPropertyValue(tableField, "Extends"));

					String t = String.format(
							"dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.core.LayeredGOTEntityManager.class).getComponentDataType(\"%s\")",
							GOTHelper.getPropertyValue(tableField, "Extends"));

					fieldSetMethodBuffer.append("\n\t\tif(").append(firstLowerFieldName).append("==null) {")
							.append("\n\t\t\tthis.").append(firstLowerFieldName)
							.append(" = (").append(getComponentPackagePrefix(tableField) + "DataType_" + extendsEntitySimpleName).append(")")
							.append(t).append(";").append("\n\t\t}").append("\n\t\telse").append("\n\t\t{")
							.append("\n\t\t\tthis.").append(firstLowerFieldName).append(" = ")
							.append(firstLowerFieldName).append(";").append("\n\t\t}");
				} else if (fieldDataType == DravedorDataType.TypeLong || fieldDataType == DravedorDataType.TypeBoolean
						|| fieldDataType == DravedorDataType.TypeEnum) {
					fieldSetMethodBuffer.append("\n\t\t\tthis.").append(firstLowerFieldName).append(" = ")
							.append(firstLowerFieldName).append(";");
				} else if (fieldDataType == DravedorDataType.TypeComponent) {
					fieldSetMethodBuffer.append("\n\t\tthis.").append(firstLowerFieldName).append(" = ")
							.append(firstLowerFieldName).append(".clone();");
				}
				fieldSetMethodBuffer.append("\n\t}");

				// cast() rebuilds values from a map keyed by the lower-first field name. A
				// component reads a nested map and fills each array item with
				// DravedorRecordHelper.cast<ItemType>. Blob and Clob get no cast line.
				if (fieldDataType == DravedorDataType.TypeComponent) {
					castMethodBuffer.append("\n\t\t@SuppressWarnings(\"unchecked\")");
					castMethodBuffer.append(String.format(
							"\n\t\tjava.util.Map<String, Object> map%s = (java.util.Map<String, Object>) map.get(\"%s\");",
							fieldName, firstLowerFieldName));

					// 获取该DataType的DataTypeArray
					String refId = ((Element) tableField.selectSingleNode("Properties/Property[Name='Extends']"))
							.attributeValue("refentityid");
					DataType component = (DataType) ObjectContainer
							.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Get,
									EntityType.DataType, refId);

					String extendsEntitySimpleName = ObjectContainer
							.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(GOTHelper.getPropertyValue(tableField, "Extends"));

					String t = String.format(
							"dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.core.LayeredGOTEntityManager.class).getComponentDataType(\"%s\")",
							GOTHelper.getPropertyValue(tableField, "Extends"));

					castMethodBuffer.append("\n\t\t").append(getComponentPackagePrefix(tableField) + "DataType_" + extendsEntitySimpleName).append(" ")
							.append(firstLowerFieldName).append(" = (").append(getComponentPackagePrefix(tableField) + "DataType_" + extendsEntitySimpleName).append(")")
							.append(t).append(";");

					List<Element> arrayItems = component.entity.element("DataTypeArray").elements("DataTypeArrayItem");
					for (Element item : arrayItems) {
						String itemName = item.attributeValue("name");

						String itemName_FirstLower = itemName.substring(0, 1).toLowerCase() + itemName.substring(1);
						String refItemId = ((Element) item.selectSingleNode("Properties/Property[Name='RefDataType']")).attributeValue("refentityid");
						DataType refItem = (DataType) ObjectContainer
								.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Get,
										EntityType.DataType, refItemId);
						String itemType = refItem.entity.attributeValue("type");

						castMethodBuffer.append(String.format(
								"\n\t\t%s.set%s(dravedor.erp.gotmodel.table.DravedorRecordHelper.cast%s(map%s, \"%s\"));",
								firstLowerFieldName, itemName, itemType, fieldName, itemName_FirstLower));
					}
					castMethodBuffer.append(String.format("\n\t\tthis.set%s(%s);", fieldName, firstLowerFieldName));
				} else if (fieldDataType != DravedorDataType.TypeBlob && fieldDataType != DravedorDataType.TypeClob) {
					castMethodBuffer.append(String.format(
							"\n\t\tthis.set%s(dravedor.erp.gotmodel.table.DravedorRecordHelper.cast%s(map, \"%s\"));",
							fieldName, fieldDataType.getValue(), firstLowerFieldName));
				}

				// Every field gets a name constant, e.g. _Price = "Price"; each component item
				// adds one more, e.g. _Price_Cny = "Price.Cny".
				fieldConstantBuffer.append(new StringBuffer("\n\tfinal public static String _").append(fieldName)
						.append(" = \"").append(fieldName).append("\";").toString());
				if (fieldDataType == DravedorDataType.TypeComponent) {
					// 获取该DataType的DataTypeArray
					String refId = ((Element) tableField.selectSingleNode("Properties/Property[Name='Extends']"))
							.attributeValue("refentityid");
					DataType component = (DataType) ObjectContainer
							.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Get,
									EntityType.DataType, refId);

					List<Element> arrayItems = component.entity.element("DataTypeArray").elements("DataTypeArrayItem");
					for (Element item : arrayItems) {
						String itemName = item.attributeValue("name");
						fieldConstantBuffer.append(new StringBuffer("\n\tfinal public static String _")
								.append(fieldName).append("_").append(itemName).append(" = \"").append(fieldName)
								.append(".").append(itemName).append("\";").toString());
					}
				}

				// initDefault方法
				boolean initDefaultValue = false;// 是否初始化默认值
				// Components and large fields never get an initDefault method.
				if (fieldDataType == DravedorDataType.TypeComponent) {// 组件不初始化
					// NOP
				} else if (fieldDataType == DravedorDataType.TypeBlob || fieldDataType == DravedorDataType.TypeClob) {// 大字段不初始化
					// NOP
				} else if ("SysUUID".equals(fieldName) && (fieldDataType == DravedorDataType.TypeString)
						&& "SysUUID".equals(GOTHelper.getPropertyValue(tableField, "Extends")))
				{
					// SysUUID, 系统预设的String类型
					fieldDefaultBuffer.append(String.format("\n\n\tpublic void initDefault%s() {\n", fieldName));
					fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));
					fieldDefaultBuffer.append("java.util.UUID.randomUUID().toString();");
					fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
					fieldDefaultBuffer.append("\t}");
					initDefaultValue = true;
				} else if ("SysLineNum".equals(fieldName) && (fieldDataType == DravedorDataType.TypeDecimal)
						&& "SysLineNum".equals(GOTHelper.getPropertyValue(tableField, "Extends"))) {
					// SysLineNum, 系统预设的Decimal类型
					fieldDefaultBuffer.append(String.format("\n\n\tpublic void initDefault%s() {\n", fieldName));
					fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));
					// LineNumFilter names another field, whose constant is passed so line numbers
					// are counted within that field's value; a blank filter passes null.
					String lineNumFilterText = GOTHelper.getPropertyValue(entity, "LineNumFilter");
					if (StringUtils.isBlank(lineNumFilterText)) {
						fieldDefaultBuffer.append(String.format(
								"dravedor.erp.gotmodel.table.DravedorRecordHelper.getNextLineNum(this, _%s, null);", fieldName));
					} else {
						fieldDefaultBuffer.append(String.format(
								"dravedor.erp.gotmodel.table.DravedorRecordHelper.getNextLineNum(this, _%s,  _%s);", fieldName, lineNumFilterText));
					}
					fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
					fieldDefaultBuffer.append("\t}");
					initDefaultValue = true;
				} else if ("SysActive".equals(fieldName) && (fieldDataType == DravedorDataType.TypeBoolean)
						&& "SysActive".equals(GOTHelper.getPropertyValue(tableField, "Extends"))) {
					// SysActive, 系统预设的Boolean类型
					fieldDefaultBuffer.append(String.format("\n\n\tpublic void initDefault%s() {\n", fieldName));
					fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));
					fieldDefaultBuffer.append(String.format(
							"dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.table.SysActiveManager.class).fetchSysActive(\"%s\");",
							this.id));
					fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
					fieldDefaultBuffer.append("\t}");
					initDefaultValue = true;
				} else {
					// gotmodel中设置
					String defaultText = GOTHelper.getPropertyValue(tableField, "Default");
					// Other fields get a default method only when their Default property is
					// non-blank. The text is placed verbatim inside a Java string literal and
					// parsed at runtime. "#today()", "#now()" and "#dateTimeNow()" map to the
					// current date, time or timestamp.
					if (StringUtils.isNotBlank(defaultText)) {
						fieldDefaultBuffer.append(String.format("\n\n\tpublic void initDefault%s() {\n", fieldName));
						fieldDefaultBuffer.append(String.format("\t\t%s value = ", javaType));
						if (fieldDataType == DravedorDataType.TypeString) {
							fieldDefaultBuffer.append(String.format("String.valueOf(\"%s\");", defaultText));
						} else if (fieldDataType == DravedorDataType.TypeLong) {
							fieldDefaultBuffer.append(String.format("Long.valueOf(\"%s\");", defaultText));
						} else if (fieldDataType == DravedorDataType.TypeDecimal) {
							fieldDefaultBuffer.append(String.format("new BigDecimal(\"%s\");", defaultText));
						} else if (fieldDataType == DravedorDataType.TypeEnum) {
							fieldDefaultBuffer.append(String.format("Integer.valueOf(\"%s\");", defaultText));
						} else if (fieldDataType == DravedorDataType.TypeBoolean) {
							fieldDefaultBuffer.append(String.format("Boolean.valueOf(\"%s\");", defaultText));
						} else if (fieldDataType == DravedorDataType.TypeDate) {
							if ("#today()".equals(defaultText)) {
								fieldDefaultBuffer
										.append("dravedor.erp.gotmodel.util.SysDateHelper.simpleDate(System.currentTimeMillis());");
							} else {
								fieldDefaultBuffer.append(String.format(
										"dravedor.erp.gotmodel.util.SysDateHelper.valueOf(\"%s\");", defaultText));
							}
						} else if (fieldDataType == DravedorDataType.TypeTime) {
							if ("#now()".equals(defaultText)) {
								fieldDefaultBuffer
										.append("dravedor.erp.gotmodel.util.SysTimeHelper.now();");
							} else {
								fieldDefaultBuffer.append(String.format(
										"dravedor.erp.gotmodel.util.SysTimeHelper.valueOf(\"%s\");", defaultText));
							}
						} else if (fieldDataType == DravedorDataType.TypeDateTime) {
							if ("#dateTimeNow()".equals(defaultText)) {
								fieldDefaultBuffer
										.append("dravedor.erp.gotmodel.util.SysDateTimeHelper.now();");
							} else {
								fieldDefaultBuffer.append(String.format(
										"dravedor.erp.gotmodel.util.SysDateTimeHelper.valueOf(\"%s\");", defaultText));
							}
						}
						fieldDefaultBuffer.append(String.format("\n\t\tset%s(value);\n", fieldName));
						fieldDefaultBuffer.append("\t}");
						initDefaultValue = true;
					}
				}
				// init() calls each generated initDefault method in field order after
				// super.init().
				if (initDefaultValue) {
					initMethodBuffer.append("\n\t\t").append(String.format("initDefault%s();", fieldName));
				}
			}
		}

		buffer.append(fieldVariableBuffer);
		buffer.append(fieldGetMethodBuffer);
		buffer.append(fieldSetMethodBuffer);
		buffer.append(fieldDefaultBuffer);

		// newInstance() and util() go through ObjectContainer's layered lookup, so callers get the
		// topmost layer's class even though the return type is this layer's.
		String tableFullClass = tablePackage + "." + tableSimpleName;

		buffer.append("\n");
		buffer.append("\n\tpublic static ");
		buffer.append(tableFullClass);
		buffer.append(" newInstance()");
		buffer.append("\n\t{");
		buffer.append("\n\t\treturn (");
		buffer.append(tableFullClass);
		buffer.append(")");
		buffer.append("dravedor.erp.framework.core.ObjectContainer.newLayeredInstance(");
		buffer.append(tableFullClass);
		buffer.append(".class);");
		buffer.append("\n\t}");

		buffer.append("\n");
		buffer.append("\n\tpublic static ");
		buffer.append(tableFullClass);
		buffer.append(" util()");
		buffer.append("\n\t{");
		buffer.append("\n\t\t  return (");
		buffer.append(tableFullClass);
		buffer.append(")").append("dravedor.erp.framework.core.ObjectContainer.getLayeredInstance(");
		buffer.append(tableFullClass);
		buffer.append(".class);");
		buffer.append("\n\t}");

		// if 为SingleParm时, find函数
		if (GOT_Property_TableType.SingleParm.name().equals(tableType)) {
			buffer.append("\n");
			buffer.append("\n\t@Util");
			buffer.append("\n\tpublic ").append(tableSimpleName).append(" find()");
			buffer.append("\n\t{");
			buffer.append("\n\t\treturn (").append(tableSimpleName).append(") SingleParmHelper.getParm(");
			buffer.append(tableFullClass).append(".class);");
			buffer.append("\n\t}");
		}

		// init方法
		{
			buffer.append("\n");
			buffer.append("\n\t@Override");
			buffer.append("\n\tpublic void init() {\n");
			buffer.append("\t\tsuper.init();");
			buffer.append(initMethodBuffer);
			buffer.append("\n\t}");
		}

		// insert方法
		{
			buffer.append("\n");
			buffer.append("\n\t@Override");
			buffer.append("\n\tpublic void insert() {\n");
			buffer.append("\t\tsuper.insert();");
			buffer.append(insertMethodBuffer);
			buffer.append("\n\t}");
		}

		// update方法
		{
			buffer.append("\n");
			buffer.append("\n\t@Override");
			buffer.append("\n\tpublic void update() {\n");
			buffer.append("\t\tsuper.update();");
			buffer.append(updateMethodBuffer);
			buffer.append("\n\t}");
		}

		// delete方法
		{
			buffer.append("\n");
			buffer.append("\n\t@Override");
			buffer.append("\n\tpublic void delete() {\n");
			buffer.append("\t\tsuper.delete();");
			buffer.append(deleteMethodBuffer);
			buffer.append("\n\t}");
		}

		// cast方法
		{
			buffer.append("\n");
			buffer.append("\n\t@Override");
			buffer.append("\n\tpublic void cast(java.util.Map<String, Object> map)");
			buffer.append("\n\t{");
			buffer.append(castMethodBuffer);
			buffer.append("\n\t\tsuper.cast(map);");
			buffer.append("\n\t}");
		}

		// Only the bottom class of the chain declares validateRecordFieldRef, so subclasses in
		// higher layers inherit it instead of redeclaring it.
		if (lowerLayer == null) {
			buffer.append("\n");
			buffer.append("\n\tpublic void validateRecordFieldRef() {");
			buffer.append("\n\t\tdravedor.erp.gotmodel.table.DravedorRecordHelper.validateRecordFieldRef(this);");
			buffer.append("\n\t}");
		}

		buffer.append("\n");
		buffer.append("\n");
		// __EntityName is emitted only in the layer that created the table, so there is exactly
		// one declaration along the class chain.
		if (this.getCreatedLayer().equals(this.getModifiedLayer())) {
			buffer.append("\n\t//GOT TableName");
			buffer.append(new StringBuffer("\n\tfinal public static String __EntityName = \"").append(name)
					.append("\";").toString());
		}
		buffer.append("\n\t//TableField");
		buffer.append(fieldConstantBuffer);

		buffer.append("\n}");

		String entitySimpleName = ObjectContainer.getInstance(GOTEntityManager.class)
				.getEntitySimpleName(name);
		// The file is written to the Base class path; a failed write makes saveOther stop before
		// the concrete class and database steps.
		if (!FileIO.save(this.getPathJavaBase(entitySimpleName), buffer.toString())) {
			return false;
		}
		return true;
	}

	/**
	 * Full sync is allowed for a new table, or when the table was last modified in the current
	 * edit layer and both the layer and entity authorization managers allow editing (the &&
	 * operators bind before ||). Otherwise only the schema is synced, and a FALSE message explains
	 * that nothing else was.
	 */
	@Override
	protected String preSync() {
		String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		if (this.orig == null || currentLayer.equals(this.orig.attributeValue("modifiedLayer"))
				 && ObjectContainer
						.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer)
						&& ObjectContainer
								.getInstance(GOTEntityAuthorizationManager.class).canEdit(this)) {
		} else {
			if (!syncDatabase()) {
				return ProjectConst.FALSE("数据库表结构更新失败");
			}
			return ProjectConst.FALSE("非当前层创建的或者未提升到当前层的节点，不允许同步\n但是数据库表结构例外，已被允许同步更新");
		}
		return "true";
	}

	@Override
	protected boolean validateSchema() {
		// Tables add no schema validation of their own; this hook always passes.
		return true;
	}

	/**
	 * Replaces every dot with an underscore so component item names become valid Java identifiers,
	 * e.g. "Price.Cny" to "Price_Cny".
	 */
	private static String getQualifiedFieldName(String fieldName) {
		return fieldName.replace('.', '_');
	}

}
