package dravedor.designer.core;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * Issues a new entity id for the edit layer, solution or plugin and entity type.
 */
public interface GOTIdGenerator {
	/**
	 * 获取Id
	 * @param entityType 实体类型
	 * @return 实体Id
	 */
	public String getId(String editLayerName,String editSolutionName,String editSolutionPlugin,EntityType entityType);
}
