// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager: the installed solution plug-ins, read afresh from their ApplicationPlugin.xml files; a plug-in read in this run stays known after its files are gone.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 方案插件定义管理：每次查询都重新读取solutionPlugins/&lt;方案&gt;/&lt;插件&gt;/ApplicationPlugin.xml
 * （根元素的deploymentMode属性，缺省为Source）；插件以插件名区分。
 * 本次运行中读到过的插件定义仍可按名称取得，即使其定义文件已被删除（回收方案插件时，先删除模型目录，再按插件定义删除源码与class目录）；
 * 插件是否存在只看定义文件
 */
public class SolutionPluginDefinitionManager {

	private final Map<String, SolutionPluginDefinition> knownPlugins = new ConcurrentHashMap<String, SolutionPluginDefinition>();

	public SolutionPluginDefinitionManager() {
	}

	public boolean solutionPluginExists(String pluginName) {
		for (SolutionPluginDefinition plugin : getSolutionPlugins()) {
			if (plugin.getName().equals(pluginName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 指定名称的方案插件；定义文件已不存在时为本次运行中最后读到的定义，从未读到过时为null
	 */
	public SolutionPluginDefinition getSolutionPlugin(String pluginName) {
		for (SolutionPluginDefinition plugin : getSolutionPlugins()) {
			if (plugin.getName().equals(pluginName)) {
				return plugin;
			}
		}
		return pluginName == null ? null : knownPlugins.get(pluginName);
	}

	public List<SolutionPluginDefinition> getSolutionPlugins() {
		SolutionPluginLocator pluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		List<SolutionPluginDefinition> plugins = new ArrayList<SolutionPluginDefinition>();
		File[] solutionDirs = pluginLocator.getSolutionPluginsDir().listFiles();
		if (solutionDirs == null) {
			return plugins;
		}
		for (File solutionDir : solutionDirs) {
			File[] pluginDirs = solutionDir.listFiles();
			if (pluginDirs == null) {
				continue;
			}
			for (File pluginDir : pluginDirs) {
				File pluginFile = new File(pluginDir, "ApplicationPlugin.xml");
				if (!pluginFile.isFile()) {
					continue;
				}
				String deploymentMode = FileUtils.readFileToDocument(pluginFile).getRootElement().attributeValue("deploymentMode");
				String solutionName = solutionDir.getName();
				String pluginName = pluginDir.getName();
				SolutionPluginDefinition plugin = new SolutionPluginDefinition(pluginName, solutionName,
						deploymentMode == null ? SolutionPluginDeploymentMode.Source : SolutionPluginDeploymentMode.valueOf(deploymentMode),
						pluginLocator.getSolutionPluginModelDir(solutionName, pluginName),
						pluginLocator.getSolutionPluginBinaryDir(solutionName, pluginName));
				knownPlugins.put(pluginName, plugin);
				plugins.add(plugin);
			}
		}
		return plugins;
	}
}
