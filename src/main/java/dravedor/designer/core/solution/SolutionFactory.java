package dravedor.designer.core.solution;

import dravedor.erp.framework.core.solution.SolutionDefinition;

/**
 * 方案工厂，负责方案的创建与销毁（回收）
 */
public interface SolutionFactory {

	/**
	 * 创建一个新方案
	 * @param solution 新方案的定义
	 * @throws ERPException 操作失败将抛出异常
	 */
	void createSolution(SolutionDefinition solution);

	/**
	 * 销毁（回收）指定的方案
	 * @param solutionName 方案名称
	 * @throws ERPException 操作失败将抛出异常
	 */
	void recycleSolution(String solutionName);

}
