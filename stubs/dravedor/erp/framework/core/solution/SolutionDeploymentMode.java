// Stand-in for the maker's dravedor.erp.framework.core.solution.SolutionDeploymentMode: how a solution is installed (source or binary package).
package dravedor.erp.framework.core.solution;

/**
 * 方案的部署形式：源码形式、二进制包形式
 */
public enum SolutionDeploymentMode {
	Source, Package
}
