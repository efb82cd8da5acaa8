package dravedor.designer.core.solution;

import java.io.File;

/**
 * 方案源代码打包器，该组件负责将方案的源代码打包为类以及描述信息
 */
public interface SolutionSourcePacker {

	/**
	 * 打包指定方案的源代码为Java类以及描述文件，并输出到指定目录中
	 * @param solutionName 方案名称，该方案必须存在
	 * @param targetPath 需要将打包结果输出到的目录
	 * @throws ERPException 打包过程抛出的异常信息
	 */
	void packSolutionSource(String solutionName, File targetPath);

}
