/*
 * Holds one XML attribute's key and value, both set once by the constructor and only read
 * afterwards.
 */
package dravedor.designer.compare.entity;

/**
 * 节点属性（xml属性的键值）
 */
public class Attribute {
	private String key;
	private String value;

	public Attribute(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
