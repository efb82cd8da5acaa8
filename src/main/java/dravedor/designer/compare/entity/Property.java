/*
 * Holds one named property with a string value and a list of key/value attributes, and finds
 * attributes by a linear scan over that list. Attributes can be supplied at construction, replaced
 * as a whole through setAttributes, or appended one at a time with addAttribute, so the list must
 * stay growable for addAttribute to work.
 */
package dravedor.designer.compare.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Property {
	private String name;
	private String value;
	/**
	 * Starts as an empty growable list, so addAttribute works even when the object was built
	 * without attributes.
	 */
	private List<Attribute> attributes=new ArrayList<Attribute>();

	public Property() {
	}
	public Property(String name) {
		this.name=name;
	}
	public Property(String name, String value) {
		setName(name);
		setValue(value);
	}
	public Property(String name, String value, Attribute... attributes) {
		// The varargs array is copied into a new ArrayList because the list from Arrays.asList is
		// fixed-size, and addAttribute on it would throw UnsupportedOperationException.
		this(name,value, new ArrayList<Attribute>(Arrays.asList(attributes)));
	}
	public Property(String name, String value, List<Attribute> attributes) {
		setName(name);
		setValue(value);
		setAttributes(attributes);
	}
	
	/**
	 * Returns the first attribute in list order whose key equals the given key, or null when none
	 * matches; findAttributeByKey below does the same scan.
	 */
	public Attribute getAttribute(String key){
		for(Attribute attribute : attributes){
			if(attribute.getKey().equals(key)){
				return attribute;
			}
		}
		return null;
	}
	public Attribute findAttributeByKey(String key) {
		for(Attribute attribute : attributes){
			if(attribute.getKey().equals(key)){
				return attribute;
			}
		}
		return null;
	}
	public String findAttributeValueByKey(String key) {
		for(Attribute attribute : attributes){
			if(attribute.getKey().equals(key)){
				return attribute.getValue();
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}
	/**
	 * Stores the given list itself rather than a copy, so later addAttribute calls also change the
	 * caller's list.
	 */
	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}
	
	public void addAttribute(Attribute attribute){
		attributes.add(attribute);
	}
	
	/**
	 * Yields "name=value"; an object built with only a name, such as "width", prints as
	 * "width=null".
	 */
	@Override
	public String toString() {
		return name+"="+value;
	}
}
