/*
 * Turns an entity XML document into an Entity by walking its elements depth-first, making one Node
 * per element other than Properties. Each node gets its attributes, its properties from a
 * Properties child, and an identifier built from element name and id attribute. For the listed
 * element names, that identifier is prefixed by the parent's identifier. A single shared instance
 * is reached through getInstance.
 */
package dravedor.designer.compare.entity;

import core.util.Dom4jUtil;

import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Entity构造
 */
public class EntityBuilder 
{	
	/**
	 * Element names whose identifiers get the parent's identifier as a prefix, so equal
	 * identifiers under different parents stay distinct in the entity's node map.
	 */
	private List<String> identifierFilterElementName;
	
	private EntityBuilder(){
		identifierFilterElementName = new ArrayList<String>();
		identifierFilterElementName.add("TableIndexItem");
		identifierFilterElementName.add("TableRelationItem");
		identifierFilterElementName.add("TableFieldGroupItem");
		identifierFilterElementName.add("FormDataSourceFields");
		identifierFilterElementName.add("FormDataSourceField");
		identifierFilterElementName.add("FormDataSourceFieldGroups");
		identifierFilterElementName.add("FormDataSourceFieldGroup");
		identifierFilterElementName.add("FormDataSourceRelation");
		identifierFilterElementName.add("FormDataSourceRelationItem");
		identifierFilterElementName.add("MapRelationItem");
		identifierFilterElementName.add("QueryRelation");
		identifierFilterElementName.add("QueryRelationItem");
		identifierFilterElementName.add("QueryFields");
		identifierFilterElementName.add("QueryField");
		identifierFilterElementName.add("QueryGroupBy");
		identifierFilterElementName.add("QueryGroupByItem");
		identifierFilterElementName.add("QueryOrderBy");
		identifierFilterElementName.add("QueryOrderByItem");
		identifierFilterElementName.add("QueryWhere");
		identifierFilterElementName.add("QueryWhereItem");
		identifierFilterElementName.add("QueryAggregations");
		identifierFilterElementName.add("QueryAggregation");
		identifierFilterElementName.add("QueryJoins");
	}
	
	/**
	 * The holder class is initialised on the first getInstance call, and JVM class initialisation
	 * makes that creation happen once.
	 */
	private static class SigletonContainer{
		private static EntityBuilder builder = new EntityBuilder();
	}
	
	public static EntityBuilder getInstance()
	{
		return SigletonContainer.builder;
	}
	
	public IEntity builder(File entityFile)
	{
		try{
			return this.builder(Dom4jUtil.loadDocument(entityFile).getRootElement());
		}catch(Exception e){
			throw new RuntimeException("解析出错：", e);
		}		
	}
	
	public IEntity builder(Element entityRoot)
	{
		try{
			Entity entity = new Entity();		
			
			// The root element's name must be an EntityType constant; otherwise valueOf throws,
			// and the error is rethrown with the element name.
			entity.setEntityType(EntityType.valueOf(entityRoot.getName()));
			entity.setEntityId(entityRoot.attributeValue("id"));
			entity.setEntityName(entityRoot.attributeValue("name"));		
			this.parser(entityRoot, entity, null);	
			
			return entity;
		}catch(Exception e){
			throw new RuntimeException("解析出错："+entityRoot.getName(), e);
		}		
	}
	@SuppressWarnings("unchecked")
	private void parser(Element element, IEntity entity, String parentIdentifier)
	{
		Node node = new Node();
		node.setNodeType(element.getName());
		// Any element named like the entity type is flagged root, not just the document root.
		node.setRoot(element.getName().equals(entity.getEntityType().name()));
		node.setParentIdentifier(parentIdentifier);
		//节点属性
		node.setAttributes(this.parserAttribute(element.attributes()));
		//节点标识
		node.setIdentifier(this.computeIdentifier(node, entity));	
		node.setElement(element);
		//属性
		Element properties_element = element.element("Properties");
		if(properties_element != null)
		{
			node.setPropertys(this.parserProperty(properties_element));
		}
		// The node is added before its children are parsed, because computeIdentifier for a listed
		// child looks up its parent by identifier in the entity.
		entity.addNode(node);
		//子节点
		for(Iterator<Element> it = element.elementIterator();it.hasNext();)
		{
			Element e = it.next();
			if(!e.getName().equals("Properties"))
			{
				this.parser(e, entity, node.getIdentifier());
			}		
		}
	}
	
	private List<Attribute> parserAttribute(List<?> attributes)
	{
		List<Attribute> attributeList = new ArrayList<Attribute>();
		for(int i=0;i<attributes.size();i++)
		{
			Object obj = attributes.get(i);
			// Only dom4j attributes are kept; other list entries are ignored.
			if(obj instanceof org.dom4j.Attribute)
			{
				org.dom4j.Attribute attribute_element = (org.dom4j.Attribute)obj;
				attributeList.add(new Attribute(attribute_element.getName(),attribute_element.getValue()));
			}			
		}
		return attributeList;
	}
	

	private List<Property> parserProperty(Element properties)
	{
		List<Property> propertys = new ArrayList<Property>();
		@SuppressWarnings("unchecked")
		List<Element> propertyElements = properties.elements("Property");
		for(Element property_element: propertyElements)
		{
			// Name and Value are read as trimmed child text, and the Property element's own XML
			// attributes become its attributes.
			propertys.add(new Property(property_element.elementTextTrim("Name"),property_element.elementTextTrim("Value"),this.parserAttribute(property_element.attributes())));
		}
		return propertys;
	}
	
	/**
	 * Example: a non-root Field with id "12" becomes "Field_12", while the root or a node without
	 * id keeps its bare element name. A listed QueryField with id "12" under a parent identified
	 * "Query_7" becomes "Query_7_QueryField_12".
	 */
	private String computeIdentifier(Node node, IEntity entity)
	{
		String identifier = null;
		switch(this.computeIdentifierType(node))
		{
		case Node.IdentifierType_NodeName:
			identifier = node.getNodeType();
			break;
		case Node.IdentifierType_NodeNameId:
			identifier = node.getNodeType()+"_"+node.getId();
			break;
		default:
				throw new RuntimeException("计算唯一标识失败");
		}
		if(identifierFilterElementName.contains(node.getNodeType())){
			identifier = entity.findNode(node.getParentIdentifier()).getIdentifier().concat("_").concat(identifier);
		}
		return identifier;
	}
	
	private int computeIdentifierType(Node node)
	{
		if(!node.isRoot() && node.existId())
		{
			return Node.IdentifierType_NodeNameId;
		}
		return Node.IdentifierType_NodeName;
	}
	
	
}
