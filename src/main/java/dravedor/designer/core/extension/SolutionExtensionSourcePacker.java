package dravedor.designer.core.extension;

import java.io.File;

/**
 * 方案扩展包源代码打包器，该组件负责将方案扩展包的源代码打包为类以及描述信息
 */
public interface SolutionExtensionSourcePacker {

	/**
	 * 打包指定方案扩展包的源代码为Java类以及描述文件，并输出到指定目录中
	 * @param solutionName 标识了方案扩展包的方案名称，该方案扩展包必须存在
	 * @param targetPath 需要将打包结果输出到的文件
	 * @throws ERPException 打包过程抛出的异常信息
	 */
	void packSolutionExtensionSource(String solutionName, File targetPath);
	
}
