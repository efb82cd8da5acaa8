/*
 * Holds the designer's edit scope: the layer, solution, solution plugin and user being edited.
 * DesignerContext reads the scope and DesignerContextSwitcher changes it. Every switch method goes
 * through switchTo, which overwrites all four fields at once, so any field the new scope does not
 * use becomes null.
 */
package dravedor.designer.core;

/**
 * 设计器的编辑环境：正在编辑的层、方案、方案插件及用户
 */
class DynamicDesignerContext implements DesignerContext, DesignerContextSwitcher {

	private String editLayer;

	private String editSolution;

	private String editSolutionPlugin;

	private String editUserId;

	@Override
	public String getEditSolution() {
		return editSolution;
	}

	@Override
	public String getEditSolutionPlugin() {
		return editSolutionPlugin;
	}

	@Override
	public String getEditLayer() {
		return editLayer;
	}

	@Override
	public String getEditUserId() {
		return editUserId;
	}

	@Override
	public void switchEditSolution(String editSolutionId, String editUserId) {
		switchTo("app", editSolutionId, null, editUserId);
	}

	@Override
	public void switchEditSolutionPlugin(String editSolutionPluginId, String editSolutionId, String editUserId) {
		// Plugin scope keeps the owning solution and the plugin name together under the virtual
		// layer "plg".
		switchTo("plg", editSolutionId, editSolutionPluginId, editUserId);
	}

	@Override
	public void switchEditExtension(String editExtensionId, String editUserId) {
		// 扩展包以其扩展的方案名称标识
		switchTo("ext", editExtensionId, null, editUserId);
	}

	@Override
	public void switchEditLayer(String editLayerId, String editUserId) {
		// An ordinary layer has no solution or plugin, so both are cleared to null.
		switchTo(editLayerId, null, null, editUserId);
	}

	private void switchTo(String layer, String solution, String solutionPlugin, String userId) {
		this.editLayer = layer;
		this.editSolution = solution;
		this.editSolutionPlugin = solutionPlugin;
		this.editUserId = userId;
	}

}
