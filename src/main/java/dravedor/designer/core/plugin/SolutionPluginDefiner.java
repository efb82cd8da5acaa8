package dravedor.designer.core.plugin;

/**
 * 方案插件定义组件，在方案插件的根目录下生成方案插件定义文件ApplicationPlugin.xml
 */
public interface SolutionPluginDefiner {

	/**
	 * 生成方案插件定义文件
	 * @param solutionName 所属方案名称
	 * @param solutionVersion 所属方案版本
	 * @param solutionPluginId 方案插件Id
	 * @param solutionPluginName 方案插件名称
	 * @param solutionPluginVersion 方案插件版本
	 * @param description 方案插件描述
	 * @param solutionPluginModelDir 方案插件模型根目录
	 * @throws ERPException 操作失败将抛出异常
	 */
	void defineSolution(String solutionName, String solutionVersion, String solutionPluginId,
			String solutionPluginName, String solutionPluginVersion, String description, String solutionPluginModelDir);

}
