/*
 * Declares four adjustments keyed by data type Id, two also by array item Id.
 */
package dravedor.designer.services;

/**
 * 组合数据类型变更后的调整服务
 */
public interface ComponentDataTypeService {

	void addItem(String dataTypeId, String arrayItemId);

	void changeItemOrder(String dataTypeId);

	void rename(String dataTypeId);

	void renameItem(String dataTypeId, String arrayItemId, String origName);

}
