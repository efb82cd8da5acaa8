package dravedor.designer.core.plugin;

/**
 * 方案插件工厂，负责方案插件的创建与销毁（回收）
 */
public interface SolutionPluginFactory {

	/**
	 * 为指定方案创建一个新方案插件
	 * @param solutionName 方案名称，该方案必须为二进制形式部署
	 * @param solutionPluginName 方案插件名称
	 * @param description 方案插件描述
	 * @throws ERPException 操作失败将抛出异常
	 */
	void createSolutionPlugin(String solutionName, String solutionPluginName, String description);

	/**
	 * 销毁（回收）指定的方案插件
	 * @param solutionPluginName 方案插件名称
	 * @throws ERPException 操作失败将抛出异常
	 */
	void recycleSolutionPlugin(String solutionPluginName);

}
