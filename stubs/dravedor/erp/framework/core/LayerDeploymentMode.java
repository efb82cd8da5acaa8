// Stand-in for the maker's dravedor.erp.framework.core.LayerDeploymentMode: how a layer is installed (source or binary package).
package dravedor.erp.framework.core;

/**
 * 层的部署形式：源码形式、二进制包形式
 */
public enum LayerDeploymentMode {
	Source, Package
}
