/*
 * Records one attribute-level difference: the attribute key, a result type code, the value on each
 * side (nowValue and origValue) and a Grade. The three-argument constructor is for cases that
 * carry no values and leaves both values null.
 */
package dravedor.designer.compare.result;

public class AttributeResult implements IResult {
	/**
	 * Meant to hold one of the IResult ResultType_ constants; it stays 0 when the no-argument
	 * constructor is used.
	 */
	private int resultType;
	private String key;
	private String nowValue;
	private String origValue;
	private Grade grade;
	
	public AttributeResult() {
	}
	
	public AttributeResult(int resultType, String key, Grade grade) {
		this(resultType, key, null, null, grade);
	}
	public AttributeResult(int resultType, String key, String nowValue, String origValue, Grade grade) {
		setResultType(resultType);
		setKey(key);
		setNowValue(nowValue);
		setOrigValue(origValue);
		setGrade(grade);
	}
	
	public int getResultType() {
		return resultType;
	}
	public void setResultType(int resultType) {
		this.resultType = resultType;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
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

	public Grade getGrade() {
		return grade;
	}

	public void setGrade(Grade grade) {
		this.grade = grade;
	}
}
