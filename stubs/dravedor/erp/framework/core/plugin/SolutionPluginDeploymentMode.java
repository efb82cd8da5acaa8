// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode: how a solution plug-in is installed (source or binary package).
package dravedor.erp.framework.core.plugin;

/**
 * 方案插件的部署形式：源码形式、二进制包形式
 */
public enum SolutionPluginDeploymentMode {
	Source, Package
}
