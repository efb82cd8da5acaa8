/*
 * Models one XML element of an entity: its name as node type, root flag, computed and parent
 * identifiers, XML attributes, named properties and the dom4j element itself. Lookups scan the
 * attribute or property lists linearly and return the first match. existItem searches the stored
 * element's subtree with XPath.
 */
package dravedor.designer.compare.entity;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

/**
 * 节点模型
 */
public class Node
{
	//标识类型
	public static final int IdentifierType_NodeName = 1;
	public static final int IdentifierType_NodeNameId = 2;
	public static final int IdentifierType_NodeNameIdType = 3;

	private String nodeType;
	//是否是根节点
	private boolean root;
	//标识
	private String identifier;
	private int identifierType;
	//父节点标志
	private String parentIdentifier;
	//节点属性
	private List<Attribute> attributes = new ArrayList<Attribute>(); 
	//属性集合
	private List<Property> properties = new ArrayList<Property>();
	
	private Element element;
	
	/**
	 * 获取id
	 * @return
	 */
	public String getId()
	{
		// Returns the value of the first attribute keyed "id", or null; EntityBuilder uses its
		// presence to pick the identifier form.
		for(Attribute attribute : attributes){
			if(attribute.getKey().equals("id")){
				return attribute.getValue();
			}
		}
		return null;
	}
	
	public String getName()
	{
		// Like getId, returns the first "name" attribute value, or null.
		for(Attribute attribute : attributes){
			if(attribute.getKey().equals("name")){
				return attribute.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 是否存在id
	 * @return
	 */
	public boolean existId()
	{
		return this.getId() != null;
	}
	
	/**
	 * 通过key查找属性
	 * @param key
	 * @return
	 */
	public Attribute findAttributeByKey(String key)
	{
		for(Attribute attribute : attributes){
			if(attribute.getKey().equals(key)){
				return attribute;
			}
		}
		return null;
	}
	

	/**
	 * 通过key查找属性值
	 * @param key
	 * @return
	 */
	public String findAttributeValueByKey(String key)
	{
		for(Attribute attribute : attributes){
			if(attribute.getKey().equals(key)){
				return attribute.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 通过name查找属性
	 * @param name
	 * @return
	 */
	public Property findPropertyByName(String name)
	{
		for(Property property : properties){
			if(property.getName().equals(name)){
				return property;
			}
		}
		return null;
	}
	
	
	/**
	 * 通过name查找属性值
	 * @param name
	 * @return
	 */
	public String findPropertyValueByName(String name)
	{
		for(Property property : properties){
			if(property.getName().equals(name)){
				return property.getValue();
			}
		}
		return null;
	}

	/**
	 * 查找节点内是否存在名称为name的项
	 * @param name
	 * @return
	 */
	public boolean existItem(String name){
		//名称作为变量传入，避免引号破坏表达式
		XPath xpath = this.element.createXPath(".//*[@name=$name]");
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("name", String.valueOf(name));
		xpath.setVariableContext(variables);
		List<?> nodes = xpath.selectNodes(this.element);
		if(nodes == null || nodes.isEmpty()){
			return false;
		}else{
			return true;
		}
	}
	
	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeName) {
		this.nodeType = nodeName;
	}

	
	public void addAttribute(Attribute attribute)
	{
		// Appends without checking for an existing key, unlike addProperty, so duplicate keys can
		// build up.
		this.attributes.add(attribute);
	}
	
	
	public void addProperty(Property property)
	{
		// A property with the same name is removed first, so the new one replaces it but moves to
		// the end of the list.
		Property _property = this.findPropertyByName(property.getName());
		if(_property != null){
			this.properties.remove(_property);
		}
		this.properties.add(property);
	}
	
	public List<Property> getPropertys() {
		// Returns the live list, so changes made by callers alter this node.
		return properties;
	}


	public void setPropertys(List<Property> propertys) {
		// Stores the given list itself, so later changes to it show through this node.
		this.properties = propertys;
	}


	public List<Attribute> getAttributes() {
		return attributes;
	}


	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}
	
	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public String getParentIdentifier() {
		return parentIdentifier;
	}

	public void setParentIdentifier(String parentIdentifier) {
		this.parentIdentifier = parentIdentifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public int getIdentifierType() {
		return identifierType;
	}

	public void setIdentifierType(int identifierType) {
		this.identifierType = identifierType;
	}

	/**
	 * @return the element
	 */
	public Element getElement() {
		return element;
	}

	/**
	 * @param element the element to set
	 */
	public void setElement(Element element) {
		this.element = element;
	}

}
