package dravedor.designer.core.extension;

/**
 * 方案扩展包序列化组件，将方案扩展包序列化为私有协议二进制包编制架构
 */
public interface SolutionExtensionSerializer {

	/**
	 * 将一个方案扩展包序列化为私有协议二进制包
	 * @param solutionName 代表方案扩展包的方案名称
	 * @throws ERPException 操作失败将抛出异常
	 */
	void packSolutionExtension(String solutionName);
	
}
