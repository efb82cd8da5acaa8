/*
 * Records one property-level difference: the property name, a result type code, the value on each
 * side, a Grade, and nested AttributeResults for that property's attributes.
 */
package dravedor.designer.compare.result;

import java.util.ArrayList;
import java.util.List;

public class PropertyResult implements IResult {
	/**
	 * Starts empty so addAttributeResult works at once. setAttributeResults replaces the list
	 * reference rather than copying its contents.
	 */
	public List<AttributeResult> attributeResults=new ArrayList<AttributeResult>();
	public String name;
	public int resultType;
	public String nowValue;
	public String origValue;
	public Grade grade;
	
	/**
	 * Sets only the name, leaving resultType 0 and grade and both values null.
	 */
	public PropertyResult(String name) {
		setName(name);
	}
	/**
	 * For differences with no values, this delegates with nowValue and origValue set to null.
	 */
	public PropertyResult(String name,int type,Grade grade) {
		this(name, type, null, null, grade);
	}
	public PropertyResult(String name,int type,String nowValue,String origValue,Grade grade) {
		setName(name);
		setResultType(type);
		setNowValue(nowValue);
		setOrigValue(origValue);
		setGrade(grade);
	}
	
	public List<AttributeResult> getAttributeResults() {
		return attributeResults;
	}

	public void setAttributeResults(List<AttributeResult> attributeResults) {
		this.attributeResults = attributeResults;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int type) {
		this.resultType = type;
	}

	public String getNowValue() {
		return nowValue;
	}

	public void setNowValue(String nowValue) {
		this.nowValue = nowValue;
	}

	public String getOrigValue() {
		return origValue;
	}

	public void setOrigValue(String origValue) {
		this.origValue = origValue;
	}

	public void addAttributeResults(List<AttributeResult> attributeResults) {
		this.attributeResults.addAll(attributeResults);
	}
	public void addAttributeResult(AttributeResult attributeResult) {
		this.attributeResults.add(attributeResult);
	}
	public Grade getGrade() {
		return grade;
	}
	public void setGrade(Grade grade) {
		this.grade = grade;
	}
}
