// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager: the installed solution plug-ins, read afresh from their ApplicationPlugin.xml files.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 方案插件定义管理：每次查询都重新读取solutionPlugins/&lt;方案&gt;/&lt;插件&gt;/ApplicationPlugin.xml
 * （根元素的deploymentMode属性，缺省为Source）；插件以插件名区分
 */
public class SolutionPluginDefinitionManager {

	public SolutionPluginDefinitionManager() {
	}

	public boolean solutionPluginExists(String pluginName) {
		return getSolutionPlugin(pluginName) != null;
	}

	/**
	 * 指定名称的方案插件，不存在时为null
	 */
	public SolutionPluginDefinition getSolutionPlugin(String pluginName) {
		for (SolutionPluginDefinition plugin : getSolutionPlugins()) {
			if (plugin.getName().equals(pluginName)) {
				return plugin;
			}
		}
		return null;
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
				plugins.add(new SolutionPluginDefinition(pluginName, solutionName,
						deploymentMode == null ? SolutionPluginDeploymentMode.Source : SolutionPluginDeploymentMode.valueOf(deploymentMode),
						pluginLocator.getSolutionPluginModelDir(solutionName, pluginName),
						pluginLocator.getSolutionPluginBinaryDir(solutionName, pluginName)));
			}
		}
		return plugins;
	}
}
