package dravedor.designer.core.extension;

/**
 * 方案扩展包定义组件，在方案扩展包的根目录下生成方案扩展包定义文件Extension.xml
 */
public interface SolutionExtensionDefiner {

	/**
	 * 生成方案扩展包定义文件
	 * @param solutionName 被扩展的方案名称
	 * @param solutionExtensionModelDir 方案扩展包模型根目录
	 * @throws ERPException 操作失败将抛出异常
	 */
	void defineSolutionExtension(String solutionName, String solutionExtensionModelDir);

}
