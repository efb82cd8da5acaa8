/*
 * Mutable holder describing one reference inconsistency: the result type, the entity and node that
 * hold the reference, and the property name. checkNode fills every field except entityId, which
 * RefEntityReferenceUniformityHelp sets afterwards.
 */
package dravedor.designer.reference.result;

/**
 * 节点引用检查结果
 */
public class NodeReferenceResult {
	private ResultType resultType;
	//节点所在实体id
	private String entityId;
	private String nodeType;
	private String nodeName;
	private String innerId;
	//引用属性名称
	private String propertyName;

	public ResultType getResultType() {
		return resultType;
	}

	public void setResultType(ResultType resultType) {
		this.resultType = resultType;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getInnerId() {
		return innerId;
	}

	public void setInnerId(String innerId) {
		this.innerId = innerId;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	@Override
	public String toString() {
		// Example: PropertyValueMismatching for entity E1, a TableField named Qty with id N3, and
		// property Type prints "PropertyValueMismatching: entity=E1, TableField[name=Qty, id=N3],
		// property=Type".
		return String.format("%s: entity=%s, %s[name=%s, id=%s], property=%s", resultType, entityId, nodeType, nodeName, innerId, propertyName);
	}
}
