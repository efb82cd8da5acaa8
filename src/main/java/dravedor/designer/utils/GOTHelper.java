/*
 * Static helpers that work on raw entity XML. Some climb to an entity root or build an XPath back
 * to a node. Others fetch entities from GOTManager by Id and read Property values by their Name
 * child. The file locators pick a subdirectory from the element tag, then a base directory from
 * modifiedLayer. For app, plg and ext that directory comes from the solution, plugin and extension
 * locators, keyed by a prefix taken from the Id; any other value is a layer name.
 */
package dravedor.designer.utils;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * GOT实体XML的辅助方法：节点与实体、属性、实体文件及Java源码位置
 */
public class GOTHelper {

	/**
	 * 实体内任一节点所在的实体根节点
	 */
	public static Element getEntityElement(Element element) {
		// Returns the topmost element, which is the entity root only when the node belongs to an
		// entity document.
		while (element.getParent() != null) {
			element = element.getParent();
		}
		return element;
	}

	/**
	 * 属性节点（或非Property的实体内节点，如FormItem）相对于实体根节点的XPath，可在同一实体的副本上选中同一节点
	 */
	public static String getPropertyPath(Element property) {
		// For a Property the path starts two levels up, at the node owning its Properties. Each
		// step uses the id attribute, or else a 1-based position among same-named siblings.
		// Example: StringSize in TableField id=70001 gives
		// TableFields[1]/TableField[@id='70001']/Properties/Property[Name='StringSize'].
		boolean isProperty = "Property".equals(property.getName());
		StringBuilder path = new StringBuilder();
		Element node = isProperty ? property.getParent().getParent() : property;
		while (node.getParent() != null) {
			String step;
			if (node.attributeValue("id") != null) {
				step = String.format("%s[@id='%s']", node.getName(), node.attributeValue("id"));
			} else {
				step = String.format("%s[%d]", node.getName(), node.getParent().elements(node.getName()).indexOf(node) + 1);
			}
			path.insert(0, step + "/");
			node = node.getParent();
		}
		// The trailing slash is cut, so the path selects the node itself.
		if (!isProperty)
			return path.substring(0, path.length() - 1);
		path.append(String.format("Properties/Property[Name='%s']", property.elementText("Name")));
		return path.toString();
	}

	public static Element getProperty(Element node, String propertyName) {
		// Returns the first Property under the node's own Properties whose Name child equals
		// propertyName, or null.
		return (Element) node.selectSingleNode(String.format("Properties/Property[Name='%s']", propertyName));
	}

	public static String getPropertyValue(Element node, String propertyName) {
		Element property = getProperty(node, propertyName);
		if (property == null)
			return null;
		// Null both when the property is missing and, per dom4j elementText, when it has no Value
		// child.
		return property.elementText("Value");
	}

	public static Element getDataType(String dataTypeId) {
		return ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
	}

	public static Element getTable(String tableId) {
		return ObjectContainer.getInstance(GOTManager.class).getEntity(tableId);
	}

	public static Element getForm(String formId) {
		return ObjectContainer.getInstance(GOTManager.class).getEntity(formId);
	}

	/**
	 * 组合数据类型的数据子项，非组合类型时返回空列表
	 */
	public static List<Element> getComponentArrayItems(String dataTypeId) {
		Element dataType = getDataType(dataTypeId);
		// A missing entity, or one whose type is not Component, yields a fresh empty list; a
		// Component needs a DataTypeArray child.
		if (dataType == null || !"Component".equals(dataType.attributeValue("type")))
			return new ArrayList<Element>();
		return dataType.element("DataTypeArray").elements("DataTypeArrayItem");
	}

	/**
	 * 仅根据实体节点本身（modifiedLayer、id、name）计算实体XML文件
	 */
	public static File getEntityXmlPath(Element entityElement) {
		String subDir;
		// EntityType.valueOf throws for a tag that is not an EntityType constant, and listed-out
		// types fall to classes. Example: Table CustTable in layer dev resolves to
		// datadictionary/tables/CustTable.xml under dev's GOT dir.
		switch (EntityType.valueOf(entityElement.getName())) {
		case Enum:
			subDir = "datadictionary/enums";
			break;
		case DataType:
			subDir = "datadictionary/datatypes";
			break;
		case Table:
			subDir = "datadictionary/tables";
			break;
		case Form:
			subDir = "forms";
			break;
		case MenuItem:
			subDir = "menuitems";
			break;
		case Menu:
			subDir = "menus";
			break;
		case Report:
			subDir = "reports";
			break;
		default:
			subDir = "classes";
			break;
		}
		// For plg the plugin's solution name is looked up first, because plugin directories are
		// located per solution.
		String layer = entityElement.attributeValue("modifiedLayer");
		String prefix = getHostingPrefix(entityElement);
		File gotDir;
		if ("app".equals(layer)) {
			gotDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(prefix);
		} else if ("plg".equals(layer)) {
			String solutionName = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(prefix).getSolutionName();
			gotDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginGOTDir(solutionName, prefix);
		} else if ("ext".equals(layer)) {
			gotDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(prefix);
		} else {
			gotDir = ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(layer);
		}
		return new File(gotDir, subDir + "/" + entityElement.attributeValue("name") + ".xml");
	}

	/**
	 * 实体生成的主Java源码文件（Menu不生成Java，返回null）
	 */
	public static File getEntityJavaPath(Element entityElement) {
		// Form and Report get a subdirectory named after the entity, e.g.
		// forms/CustForm/Form_CustForm.java. DataType files get a DataType_ prefix. Unlisted types
		// such as Menu return null before any directory lookup.
		String simpleName = getSimpleName(entityElement);
		String path;
		switch (EntityType.valueOf(entityElement.getName())) {
		case Class:
			path = "classes/" + simpleName;
			break;
		case DataType:
			path = "datatypes/DataType_" + simpleName;
			break;
		case Enum:
			path = "enums/" + simpleName;
			break;
		case Table:
			path = "tables/" + simpleName;
			break;
		case Form:
			path = "forms/" + simpleName + "/Form_" + simpleName;
			break;
		case MenuItem:
			path = "menuitems/" + simpleName;
			break;
		case Report:
			path = "reports/" + simpleName + "/Report_" + simpleName;
			break;
		default:
			return null;
		}
		String layer = entityElement.attributeValue("modifiedLayer");
		String prefix = getHostingPrefix(entityElement);
		File sourceDir;
		if ("app".equals(layer)) {
			sourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(prefix);
		} else if ("plg".equals(layer)) {
			String solutionName = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(prefix).getSolutionName();
			sourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(solutionName, prefix);
		} else if ("ext".equals(layer)) {
			sourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(prefix);
		} else {
			sourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layer);
		}
		return new File(sourceDir, path + ".java");
	}

	/**
	 * 实体主Java源码的包名，同got.Entity.getEntityPackage
	 */
	public static String getEntityJavaPackage(Element entityElement) {
		// Example: a Table in layer dev gives dravedor.erp.layers.dev.tables, and Form CustForm
		// gives dravedor.erp.layers.dev.forms.CustForm.
		String simpleName = getSimpleName(entityElement);
		String typePackage;
		switch (EntityType.valueOf(entityElement.getName())) {
		case Class:
			typePackage = "classes";
			break;
		case DataType:
			typePackage = "datatypes";
			break;
		case Enum:
			typePackage = "enums";
			break;
		case Table:
			typePackage = "tables";
			break;
		case Form:
			typePackage = "forms." + simpleName;
			break;
		case MenuItem:
			typePackage = "menuitems";
			break;
		case Report:
			typePackage = "reports." + simpleName;
			break;
		default:
			return null;
		}
		return String.format("%s.layers.%s.%s", getHostingPrefix(entityElement), entityElement.attributeValue("modifiedLayer"), typePackage);
	}

	/**
	 * 包名前缀：层实体为dravedor.erp；方案实体为方案名（plg层为插件名；插件实体在ext层时为插件所属方案名）
	 */
	private static String getHostingPrefix(Element entityElement) {
		// For app, plg and ext the Id must contain a dot; the prefix is the part before its last
		// dot.
		String layer = entityElement.attributeValue("modifiedLayer");
		if (!"app".equals(layer) && !"plg".equals(layer) && !"ext".equals(layer))
			return "dravedor.erp";
		String id = entityElement.attributeValue("id");
		String hosting = id.substring(0, id.lastIndexOf("."));
		// An ext entity created in plg has a plugin name in its Id, so that plugin's solution name
		// is used instead.
		if ("ext".equals(layer) && "plg".equals(entityElement.attributeValue("createdLayer")))
			return ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(hosting).getSolutionName();
		return hosting;
	}

	private static String getSimpleName(Element entityElement) {
		// Text after the last dot, or the whole name when there is none, since lastIndexOf then
		// gives -1.
		String name = entityElement.attributeValue("name");
		return name.substring(name.lastIndexOf(".") + 1);
	}
}
