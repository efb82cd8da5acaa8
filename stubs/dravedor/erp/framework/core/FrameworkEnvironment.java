// Stand-in for the maker's dravedor.erp.framework.core.FrameworkEnvironment: the installation dir from the g3.dir property.
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 框架运行环境
 */
public final class FrameworkEnvironment {

	/**
	 * 公启安装目录（系统属性g3.dir，由DesignerServer.start设定）
	 */
	public static File getDravedorDir() {
		return new File(System.getProperty("g3.dir"));
	}
}
