/*
 * Tells an entity object which operation it was built for: Get, Save, Delete or Sync.
 */
package dravedor.designer.got;

/**
 * 实体对象的操作类型
 */
public enum EntityOperation {
	Get, Save, Delete, Sync
}
