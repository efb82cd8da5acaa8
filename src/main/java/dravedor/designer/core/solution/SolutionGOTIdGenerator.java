package dravedor.designer.core.solution;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案GOT实体ID生成器
 */
public interface SolutionGOTIdGenerator {
	/**
	 * 实体ID生成
	 * @param solutionName 方案名
	 * @param entityType 实体类型
	 * @return 实体ID
	 */
	public String getId(String solutionName,EntityType entityType);
}
