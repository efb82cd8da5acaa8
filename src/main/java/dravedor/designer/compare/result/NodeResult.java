/*
 * Collects the comparison outcome for one node: its identifier and identifier type code, a result
 * type, a grade, the parent identifier on each side, and lists of PropertyResult and
 * AttributeResult. Every field is public and also has accessors, so direct access and accessors
 * read and write the same state. The add methods append to the current lists, and the setters swap
 * the lists out entirely.
 */
package dravedor.designer.compare.result;

import java.util.ArrayList;
import java.util.List;

public class NodeResult implements IResult {
	public String identifier;
	public int identifierType;
	public int resultType;
	public Grade grade;
	public String nowParentIdentifier;
	public String origParentIdentifier;

	/**
	 * Both lists start empty, so the add methods work without calling a setter first. After a
	 * setter runs, later adds go into the list that was passed in.
	 */
	public List<PropertyResult> propertyResults = new ArrayList<PropertyResult>();
	public List<AttributeResult> attributeResults = new ArrayList<AttributeResult>();

	/**
	 * Leaves identifier null and identifierType 0.
	 */
	public NodeResult(int resultType, Grade grade) {
		setResultType(resultType);
		setGrade(grade);
	}

	public NodeResult(int resultType, Grade grade, String identifier, int identifierType) {
		setResultType(resultType);
		setGrade(grade);
		setIdentifier(identifier);
		setIdentifierType(identifierType);
	}
	
	/**
	 * Leaves every field at its default: resultType 0, which matches no IResult constant, and
	 * grade null.
	 */
	public NodeResult() {
	}

	/**
	 * Appends every element in order; a null argument makes ArrayList.addAll throw
	 * NullPointerException.
	 */
	public void addAttributeResults(List<AttributeResult> attributeResults) {
		this.attributeResults.addAll(attributeResults);
	}
	/**
	 * The list overload appends the whole list, while the overload further down adds a single
	 * PropertyResult.
	 */
	public void addPropertyResult(List<PropertyResult> propertyResults) {
		this.propertyResults.addAll(propertyResults);
	}

	public List<PropertyResult> getPropertyResults() {
		return propertyResults;
	}

	public void setPropertyResults(List<PropertyResult> propertyResults) {
		this.propertyResults = propertyResults;
	}

	public List<AttributeResult> getAttributeResults() {
		return attributeResults;
	}

	public void setAttributeResults(List<AttributeResult> attributeResults) {
		this.attributeResults = attributeResults;
	}

	public void addAttributeResult(AttributeResult attributeResult) {
		this.attributeResults.add(attributeResult);
	}
	public void addPropertyResult(PropertyResult propertyResult) {
		this.propertyResults.add(propertyResult);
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

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public Grade getGrade() {
		return grade;
	}

	public void setGrade(Grade grade) {
		this.grade = grade;
	}

	public String getNowParentIdentifier() {
		return nowParentIdentifier;
	}

	public void setNowParentIdentifier(String nowParentIdentifier) {
		this.nowParentIdentifier = nowParentIdentifier;
	}

	public String getOrigParentIdentifier() {
		return origParentIdentifier;
	}

	public void setOrigParentIdentifier(String origParentIdentifier) {
		this.origParentIdentifier = origParentIdentifier;
	}
}
