/*
 * Describes one broken reference: the referring entity, the path and property inside it, and the
 * target entity id with an optional inner id. Its fields are set only through the package-private
 * constructor, and the class is Serializable.
 */
package dravedor.designer.got.ref;

import java.io.Serializable;

/**
 * 一处无效的引用：被引用的实体或内部节点不存在
 */
public class RefErrorNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private String entityId;
	private String entityName;
	private String path;
	private String property;
	private String refEntityId;
	private String refInnerId;

	RefErrorNode(String entityId, String entityName, String path, String property, String refEntityId, String refInnerId) {
		this.entityId = entityId;
		this.entityName = entityName;
		this.path = path;
		this.property = property;
		this.refEntityId = refEntityId;
		this.refInnerId = refInnerId;
	}

	/**
	 * 引用方实体Id
	 */
	public String getEntityId() {
		return entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	/**
	 * 引用方节点在实体中的路径
	 */
	public String getPath() {
		return path;
	}

	/**
	 * 引用方Property的名称
	 */
	public String getProperty() {
		return property;
	}

	public String getRefEntityId() {
		return refEntityId;
	}

	public String getRefInnerId() {
		return refInnerId;
	}

	@Override
	public String toString() {
		// Example: entity name Foo, path /Fields, property Type, target E1 and inner I2 print as
		// "Foo/Fields [Type] -> E1.I2"; when refInnerId is null the dot and inner id are left off.
		return String.format("%s%s [%s] -> %s%s", entityName, path, property, refEntityId, refInnerId == null ? "" : "." + refInnerId);
	}
}
