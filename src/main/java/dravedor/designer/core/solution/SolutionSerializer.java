package dravedor.designer.core.solution;

import java.io.File;

/**
 * 方案序列化组件，将方案序列化为私有协议二进制包
 */
public interface SolutionSerializer {

	/**
	 * 将一个方案序列化为私有协议二进制包
	 * @param solutionName 方案名称
	 * @param targetDir 二进制包输出目录
	 * @throws ERPException 操作失败将抛出异常
	 */
	void packSolution(String solutionName, File targetDir);

}
