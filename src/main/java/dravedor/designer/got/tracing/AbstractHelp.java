/*
 * Shared base for the tracing helpers. It reads named properties from model XML elements and fills
 * one tree node element with the display attributes of one model item. Properties sit under a
 * Properties child as Property elements keyed by a Name child. Subclasses call findSingleNode
 * right after adding each new "node" element. It fetches the owning entity from the GOTManager
 * held in ObjectContainer, finds the inner element by innerId for the given node type, and writes
 * name, entityId, innerId, nodeType and sometimes type and relation attributes onto the node.
 */
package dravedor.designer.got.tracing;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;

import org.dom4j.Element;

public abstract class AbstractHelp {

	/**
	 * Returns the first Property whose Name child text equals propertyName, or null if none
	 * matches. The name is placed between single quotes in the XPath predicate, so "Extends"
	 * becomes Properties/Property[Name='Extends'].
	 */
	protected Element getProperty(Element node, String propertyName) {
		return (Element) node.selectSingleNode(String.format("Properties/Property[Name='%s']", propertyName));
	}

	/**
	 * Uses the same lookup as getProperty. It returns null when the property is absent, and
	 * otherwise the text of its Value child, which dom4j's elementText gives as null when there is
	 * no Value child.
	 */
	protected String getPropertyValue(Element node, String propertyName) {
		Element property = (Element) node.selectSingleNode(String.format("Properties/Property[Name='%s']", propertyName));
		if (property == null)
			return null;
		return property.elementText("Value");
	}

	/** 
	 * 查看单个节点的信息
	 * @param node 要填充信息的树节点
	 * @param nodeType 节点类型
	 * @param entityId 模型id
	 * @param innerId 模型节点id
	 */
	protected void findSingleNode(Element node, String nodeType, String entityId, String innerId) {
		// Holds the located model element so the last step can copy its type attribute. It stays
		// null when nodeType matches no branch.
		Element ref = null;
		// Entity-level types (Table, DataType, Enum, MenuItem, Class, Form, Report) use the entity
		// root as ref and take its name. Inner types search the entity by innerId and build a
		// dotted name; for example, table "Customer" with field "Code" gives "Customer.Code".
		if (nodeType.equals("Table")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if (nodeType.equals("TableField")) {
			Element table = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			// Only direct TableField children of the TableFields element are searched.
			ref = (Element) table.element("TableFields").selectSingleNode(String.format("TableField[@id='%s']", innerId));
			node.addAttribute("name", table.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("TableIndex")) {
			Element table = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) table.selectSingleNode(String.format("TableIndexes/TableIndex[@id='%s']", innerId));
			node.addAttribute("name", table.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("TableFieldGroup")) {
			Element table = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) table.selectSingleNode(String.format("TableFieldGroups/TableFieldGroup[@id='%s']", innerId));
			node.addAttribute("name", table.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("DataType")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
			// The type is set here from the entity itself, so the final copy from ref is skipped
			// for data types.
			node.addAttribute("type", ref.attributeValue("type"));
			// Only String data types that have a DataTypeRelation child get a relation attribute.
			// It is taken from that relation's Table property and left out when null or empty.
			if (ref.attributeValue("type").equals("String") && ref.element("DataTypeRelation") != null) {
				String relation = getPropertyValue(ref.element("DataTypeRelation"), "Table");
				if (relation != null && !relation.equals(""))
					node.addAttribute("relation", relation);
			}
		} else if (nodeType.equals("DataTypeArrayItem")) {
			Element dataType = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) dataType.element("DataTypeArray").selectSingleNode(String.format("DataTypeArrayItem[@id='%s']", innerId));
			node.addAttribute("name", dataType.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("DataTypeRelation")) {
			Element datatype = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = datatype.element("DataTypeRelation");
			// A data type without a DataTypeRelation child gets no name attribute, but still gets
			// the id attributes below.
			if (ref != null) {
				node.addAttribute("name", datatype.attributeValue("name") + "." + ref.attributeValue("name"));
			}
		} else if (nodeType.equals("Enum")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if (nodeType.equals("FormDataSource")) {
			Element form = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) form.selectSingleNode(String.format("FormDataSources/FormDataSource[@id='%s']", innerId));
			node.addAttribute("name", form.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("FormDataSourceField")) {
			Element form = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			// The field is searched across all data sources of the form, not one given data
			// source.
			ref = (Element) form.element("FormDataSources").selectSingleNode(String.format("FormDataSource/FormDataSourceFields/FormDataSourceField[@id='%s']", innerId));
			// A field sits under FormDataSource/FormDataSourceFields, so two getParent steps reach
			// its data source. That source's name becomes the middle part of "form.source.field".
			Element formDataSource = ref.getParent().getParent();
			node.addAttribute("name", form.attributeValue("name") + "." + formDataSource.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("FormItem")) {
			Element form = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			// The "//" step matches a FormItem at any depth below FormDesign.
			ref = (Element) form.selectSingleNode(String.format("FormDesign//FormItem[@id='%s']", innerId));
			node.addAttribute("name", form.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("ReportField")) {
			Element report = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) report.selectSingleNode(String.format("ReportFields/ReportField[@id='%s']", innerId));
			node.addAttribute("name", report.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("MenuItem")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if (nodeType.equals("Class")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if (nodeType.equals("MenuRefMenuItem")) {
			Element menu = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			// A path starting with "//" searches from the document root that contains the menu
			// element, not only beneath that element.
			ref = (Element) menu.selectSingleNode(String.format("//MenuRefMenuItem[@id='%s']", innerId));
			node.addAttribute("name", menu.attributeValue("name") + "." + ref.attributeValue("name"));
		} else if (nodeType.equals("Form")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if (nodeType.equals("Report")) {
			ref = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			node.addAttribute("name", ref.attributeValue("name"));
		} else if ("FormDataSourceRelationItem".equals(nodeType)) {
			Element form = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) form.selectSingleNode(String.format("./FormDataSources/FormDataSource/FormDataSourceRelation/FormDataSourceRelationItem[@id='%s']", innerId));
			// The name is the form plus the FormDataSource two levels above the relation item. The
			// item's own name is not included.
			node.addAttribute("name", form.attributeValue("name") + "." + ref.getParent().getParent().attributeValue("name"));
		} else if ("Menu".equals(nodeType)) {
			Element menu = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			ref = (Element) menu.selectSingleNode(String.format("//MenuRefMenuItem[@id='%s']", innerId));
			// The node is named after the menu entity alone. The ref found by innerId only feeds
			// the type copy below.
			node.addAttribute("name", menu.attributeValue("name"));
		}
		// These identifying attributes are written for every node type, including types that match
		// no branch above.
		node.addAttribute("entityId", entityId);
		node.addAttribute("innerId", innerId);
		node.addAttribute("nodeType", nodeType);

		// A type is copied from ref only when none was set earlier, so the value written in the
		// DataType branch is kept.
		if (ref != null && ref.attribute("type") != null && node.attribute("type") == null)
			node.addAttribute("type", ref.attributeValue("type"));
	}
}
