package dravedor.designer.core.extension;

/**
 * 方案扩展包工厂，负责方案扩展包的创建与销毁（回收）
 */
public interface SolutionExtensionFactory {

	/**
	 * 为指定方案创建方案扩展包
	 * @param solutionName 方案名称，该方案必须为二进制形式部署
	 * @throws ERPException 操作失败将抛出异常
	 */
	void createSolutionExtension(String solutionName);

	/**
	 * 销毁（回收）指定方案的方案扩展包
	 * @param solutionName 方案名称
	 * @throws ERPException 操作失败将抛出异常
	 */
	void recycleSolutionExtension(String solutionName);

}
