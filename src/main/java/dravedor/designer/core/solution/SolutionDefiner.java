package dravedor.designer.core.solution;

import dravedor.erp.framework.core.solution.SolutionDefinition;

/**
 * 方案定义组件，在方案的根目录下生成方案定义文件Application.xml
 */
public interface SolutionDefiner {

	/**
	 * 生成方案定义文件
	 * @param solutionModelDir 方案模型根目录
	 * @param solution 方案定义
	 * @throws ERPException 操作失败将抛出异常
	 */
	void defineSolution(String solutionModelDir, SolutionDefinition solution);

}
