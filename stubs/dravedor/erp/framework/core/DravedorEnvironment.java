// Stand-in for the maker's dravedor.erp.framework.core.DravedorEnvironment: the installation's directories, under the g3.dir property.
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 公启安装目录及其下的容器、基础、类库目录
 */
public class DravedorEnvironment {

	public DravedorEnvironment() {
	}

	/**
	 * 公启安装目录（系统属性g3.dir）
	 */
	public File getDravedorDir() {
		return FrameworkEnvironment.getDravedorDir();
	}

	/**
	 * Web应用容器目录（含WEB-INF）：&lt;安装目录&gt;/Container
	 */
	public File getContainerDir() {
		return new File(getDravedorDir(), "Container");
	}

	/**
	 * 基础目录，其下lib目录存放应用的jar包：即安装目录
	 */
	public File getBaseDir() {
		return getDravedorDir();
	}

	/**
	 * 类库目录，其下framework、tomcat目录存放框架与容器的jar包：&lt;安装目录&gt;/lib
	 */
	public File getLibDir() {
		return new File(getDravedorDir(), "lib");
	}
}
