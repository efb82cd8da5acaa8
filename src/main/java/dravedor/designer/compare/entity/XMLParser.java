/*
 * Turns a dom4j element tree into the comparison model, an Entity whose nodes are a depth-first
 * flattening of the tree. Callers go through getParser to reach the single instance, then call
 * parserEntity, which names the entity from the root element and passes it to parserNodes.
 * parserNodes walks the tree and calls parserNode on each element. parserNode gathers the
 * element's name, its XML attributes, a root flag, the source element, the entries of its
 * Properties child and a path-like identifier from computeIdentifier. The parser keeps no per-call
 * state, so one instance can serve every caller.
 */
package dravedor.designer.compare.entity;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class XMLParser {
	/**
	 * The JVM creates the instance the first time InstanceHolder is touched, which happens on the
	 * first getParser call.
	 */
	private static class InstanceHolder{
		private static XMLParser parser=new XMLParser();
	}
	public static XMLParser getParser(){
		return InstanceHolder.parser;
	}
	
	/**
	 * The root element's name must match an EntityType constant exactly, or valueOf throws. That
	 * failure, and any failure while parsing nodes, is rethrown as a RuntimeException whose
	 * message carries the element name.
	 */
	public IEntity parserEntity(Element entityRoot) {
		try {
			Entity entity = new Entity();
			entity.setEntityType(EntityType.valueOf(entityRoot.getName()));
			entity.setEntityId(entityRoot.attributeValue("id"));
			entity.setEntityName(entityRoot.attributeValue("name"));
			entity.addNodes(parserNodes(entityRoot));
			return entity;
		} catch (Exception e) {
			throw new RuntimeException("解析出错："+entityRoot.getName(),e);
		}
	}

	/**
	 * Collects nodes in pre-order: the element first, then each child's subtree in document order.
	 * Properties children are skipped because parserNode reads them as properties rather than
	 * nodes. For example, <Table><Properties/><TableField/></Table> yields [Table, TableField].
	 */
	public List<Node> parserNodes(Element nodeElement) {
		List<Node> nodes=new ArrayList<Node>();
		nodes.add(parserNode(nodeElement));
		
		for (Iterator<?> it = nodeElement.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if (!e.getName().equals("Properties")) {
				nodes.addAll(parserNodes(e));
			}
		}
		return nodes;
	}
	
	public Node parserNode(Element nodeElement) {
		Node node = new Node();
		node.setNodeType(nodeElement.getName());
		node.setRoot(isRoot(nodeElement));
		// Every XML attribute of the element, including id, type and version, becomes a node
		// attribute.
		node.setAttributes(parserAttribute(nodeElement.attributes()));
		node.setIdentifier(computeIdentifier(nodeElement));
		node.setElement(nodeElement);
		
		// element() returns only the first child named Properties, and only that child's direct
		// Property children are read. When there is no such child, setPropertys is never called.
		Element properties_element = nodeElement.element("Properties");
		if (properties_element != null) {
			node.setPropertys(parserPropertys(properties_element));
		}
		return node;
	}

	/**
	 * The attribute list from dom4j is untyped, so the instanceof check keeps only dom4j Attribute
	 * objects before converting them.
	 */
	private List<Attribute> parserAttribute(List<?> attributes) {
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for (int i = 0; i < attributes.size(); i++) {
			Object obj = attributes.get(i);
			if (obj instanceof org.dom4j.Attribute) {
				org.dom4j.Attribute attribute_element = (org.dom4j.Attribute) obj;
				attributeList.add(parserAttribute(attribute_element));
			}
		}
		return attributeList;
	}

	public Attribute parserAttribute(org.dom4j.Attribute attribute) {
		return new Attribute(attribute.getName(), attribute.getValue());
	}

	private List<Property> parserPropertys(Element properties) {
		List<Property> propertys = new ArrayList<Property>();
		// Only direct children named Property count; other children of Properties are ignored.
		List<Element> propertyElements = properties.elements("Property");
		for (Element property_element : propertyElements) {
			propertys.add(parserProperty(property_element));
		}
		return propertys;
	}
	
	/**
	 * The name and value are the trimmed texts of the Name and Value child elements. The Property
	 * element's own XML attributes become the property's attributes.
	 */
	public Property parserProperty(Element property) {
		return new Property(property.elementTextTrim("Name"), property.elementTextTrim("Value"),
				parserAttribute(property.attributes()));
	}

	/* Node */
	private boolean isRoot(Element element) {
		// An element counts as a root when it has a version attribute at all, whatever its value.
		if (element.attribute("version") != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Starts from the element's own identifier. For the listed element names it prefixes the
	 * parent's identifier, and for the item-level names also the grandparent's, so two such
	 * elements with the same name and id under different parents get different identifiers. Any
	 * other element name keeps its own identifier alone.
	 */
	public String computeIdentifier(Element element) {
		StringBuilder identifierBuilder = new StringBuilder(nodeIdentifier(element));
		if ("TableIndexItem".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("TableRelationItem".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("TableFieldGroupItem".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("FormDataSourceFields".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("FormDataSourceField".equals(element.getName())) {
			// Each insert goes at position 0, with the parent inserted first and the grandparent
			// second, so the result reads grandparent_parent_self. For example,
			// FormDataSourceField id="f1" under FormDataSourceFields, under an element Ds id="d1",
			// gives "Ds_d1_FormDataSourceFields_FormDataSourceField_f1".
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_").insert(0,nodeIdentifier(element.getParent().getParent()) + "_");
		} else if ("FormDataSourceFieldGroups".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("FormDataSourceFieldGroup".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_").insert(0,nodeIdentifier(element.getParent().getParent()) + "_");
		} else if ("FormDataSourceRelation".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("FormDataSourceRelationItem".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_").insert(0,nodeIdentifier(element.getParent().getParent()) + "_");
		} else if ("MapRelationItem".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("QueryRelation".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("QueryRelationItem".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_").insert(0,nodeIdentifier(element.getParent().getParent()) + "_");
		} else if ("QueryFields".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("QueryField".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_").insert(0,nodeIdentifier(element.getParent().getParent()) + "_");
		} else if ("QueryGroupBy".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("QueryGroupByItem".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_").insert(0,nodeIdentifier(element.getParent().getParent()) + "_");
		} else if ("QueryOrderBy".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("QueryOrderByItem".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_").insert(0,nodeIdentifier(element.getParent().getParent()) + "_");
		} else if ("QueryWhere".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("QueryWhereItem".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_").insert(0,nodeIdentifier(element.getParent().getParent()) + "_");
		} else if ("QueryAggregations".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		} else if ("QueryAggregation".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_").insert(0,nodeIdentifier(element.getParent().getParent()) + "_");
		} else if ("QueryJoins".equals(element.getName())) {
			identifierBuilder.insert(0,nodeIdentifier(element.getParent()) + "_");
		}
		return identifierBuilder.toString();
	}

	/**
	 * Builds the element name, then "_" plus the id and "_" plus the type when those attributes
	 * exist. For example, <TableIndexItem id="i1" type="u"> gives "TableIndexItem_i1_u", and with
	 * neither attribute it gives just "TableIndexItem".
	 */
	private String nodeIdentifier(Element node) {
		String identifer = node.getName();
		if (node.attribute("id") != null) {
			identifer += "_" + node.attributeValue("id");
		}
		if (node.attribute("type") != null) {
			identifer += "_" + node.attributeValue("type");
		}
		return identifer;
	}
}
