// Stand-in for the maker's dravedor.erp.framework.core.plugin.SolutionPluginDefinition: one solution plug-in, as read from its ApplicationPlugin.xml.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 方案插件定义：插件名、所属方案、部署形式及插件的模型、二进制目录
 */
public class SolutionPluginDefinition {

	private final String name;
	private final String solutionName;
	private final SolutionPluginDeploymentMode deploymentMode;
	private final File pluginModelDir;
	private final File pluginBinaryDir;

	SolutionPluginDefinition(String name, String solutionName, SolutionPluginDeploymentMode deploymentMode,
			File pluginModelDir, File pluginBinaryDir) {
		this.name = name;
		this.solutionName = solutionName;
		this.deploymentMode = deploymentMode;
		this.pluginModelDir = pluginModelDir;
		this.pluginBinaryDir = pluginBinaryDir;
	}

	/**
	 * 插件名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 所属方案的名称
	 */
	public String getSolutionName() {
		return solutionName;
	}

	/**
	 * 所属方案的定义
	 */
	public SolutionDefinition getSolutionDefinition() {
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public String getPluginModelDir() {
		return pluginModelDir.getAbsolutePath();
	}

	public String getPluginBinaryDir() {
		return pluginBinaryDir.getAbsolutePath();
	}

	/**
	 * 插件got目录下指定类型的实体文件，键为文件名
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		Map<String, File> entityFiles = new HashMap<String, File>();
		LayeredGOTLocatorImpl.addEntityFiles(entityFiles, new File(pluginModelDir, "got"), entityType);
		return entityFiles;
	}
}
