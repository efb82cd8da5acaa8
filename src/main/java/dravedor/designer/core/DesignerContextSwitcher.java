package dravedor.designer.core;

/**
 * {@link DesignerContextSwitcher}用于设计器切换切换编辑的环境
 * 
 */
public interface DesignerContextSwitcher {

	/**
	 * 切换将要编辑的解决方案
	 */
	public void switchEditSolution(String editSolutionId,String editUserId);

	/**
	 * 切换将要编辑的解决方案里的组件
	 */
	public void switchEditSolutionPlugin(String editSolutionPluginId,String editSolutionId,String editUserId);

	/**
	 * 切换将要编辑的解决方案中扩展设计
	 */
	public void switchEditExtension(String editExtensionId,String editUserId);

	/**
	 * 切换将要编辑的层级
	 */
	public void switchEditLayer(String editLayerId,String editUserId);
	
	
	
	
	
	
}
