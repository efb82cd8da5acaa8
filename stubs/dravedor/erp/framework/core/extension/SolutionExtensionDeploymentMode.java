// Stand-in for the maker's dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode: how a solution extension is installed (source or binary package).
package dravedor.erp.framework.core.extension;

/**
 * 方案扩展包的部署形式：源码形式、二进制包形式
 */
public enum SolutionExtensionDeploymentMode {
	Source, Package
}
