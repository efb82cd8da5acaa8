package dravedor.designer.core;

/**
 * {@link DesignerContext}记录设计器运行的状态信息
 * 
 * 
 */
public interface DesignerContext {

	/**
	 * 取得指定的正在编辑的解决方案Id
	 * 
	 * @return
	 */
	public String getEditSolution();

	/**
	 * 取得指定的正在编辑的解决方案‘的组件’Id
	 * 
	 * @return
	 */
	public String getEditSolutionPlugin();


	/**
	 * 取得指定的正在编辑的层级Id
	 * 
	 * @return
	 */
	public String getEditLayer();


	/**
	 * 取得当前设计器使用者的用户Id
	 * 
	 * @return
	 */
	public String getEditUserId();

}
