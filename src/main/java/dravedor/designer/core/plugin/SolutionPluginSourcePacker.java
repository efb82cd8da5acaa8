package dravedor.designer.core.plugin;

import java.io.File;

/**
 * 方案插件源代码打包器，该组件负责将方案插件的源代码打包为类以及描述信息
 */
public interface SolutionPluginSourcePacker {

	/**
	 * 打包指定方案插件的源代码为Java类以及描述文件，并输出到指定目录中
	 * @param solutionName 方案插件所属的方案名称
	 * @param solutionPluginName 方案插件名称，该方案插件必须存在
	 * @param targetPath 需要将打包结果输出到的目录
	 * @throws ERPException 打包过程抛出的异常信息
	 */
	void packSolutionPluginSource(String solutionName, String solutionPluginName, File targetPath);

}
