// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginLocator: where a solution plug-in's model, binaries and sources lie in the installation.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

/**
 * 方案插件的目录定位（只计算路径，不要求目录存在）：
 * 模型 Project/Server/DravedorERP/solutionPlugins/&lt;方案&gt;/&lt;插件&gt;，二进制 Project/Server/DravedorERP/lib/solutionPlugins/&lt;方案&gt;/&lt;插件&gt;，
 * 服务端源码根 Project/Server/DravedorERP/src/solutionPlugins/&lt;方案&gt;/&lt;插件&gt;，
 * 客户端源码根 Project/Client/DravedorERP/solutionPlugins/&lt;插件&gt;（插件名在插件与方案中唯一）
 */
public class SolutionPluginLocator {

	public SolutionPluginLocator() {
	}

	/**
	 * 各方案的插件模型目录的上级目录
	 */
	File getSolutionPluginsDir() {
		return new File(getProjectDir(), "solutionPlugins");
	}

	public File getSolutionPluginModelDir(String solution, String plugin) {
		return new File(getSolutionPluginsDir(), solution + "/" + plugin);
	}

	public File getSolutionPluginGOTDir(String solution, String plugin) {
		return new File(getSolutionPluginModelDir(solution, plugin), "got");
	}

	public File getSolutionPluginResourceDir(String solution, String plugin) {
		return new File(getSolutionPluginModelDir(solution, plugin), "resources");
	}

	public File getSolutionPluginBinaryDir(String solution, String plugin) {
		return new File(getProjectDir(), "lib/solutionPlugins/" + solution + "/" + plugin);
	}

	public File getSolutionPluginClassesDir(String solution, String plugin) {
		return new File(getSolutionPluginBinaryDir(solution, plugin), "classes");
	}

	public File getSolutionPluginLibDir(String solution, String plugin) {
		return new File(getSolutionPluginBinaryDir(solution, plugin), "lib");
	}

	public File getSolutionPluginSourceRootDir(String solution, String plugin) {
		return new File(getProjectDir(), "src/solutionPlugins/" + solution + "/" + plugin);
	}

	public File getSolutionPluginSourceDir(String solution, String plugin) {
		return new File(getSolutionPluginSourceRootDir(solution, plugin), plugin.replace(".", "/") + "/layers/plg");
	}

	public File getSolutionPluginClientSourceRootDir(String solution, String plugin) {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Client/DravedorERP/solutionPlugins/" + plugin);
	}

	public File getSolutionPluginClientSourceDir(String solution, String plugin) {
		return new File(getSolutionPluginClientSourceRootDir(solution, plugin), plugin.replace(".", "/") + "/layers/plg");
	}

	private static File getProjectDir() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP");
	}
}
