// Stand-in for the maker's dravedor.erp.framework.core.FrameworkManager: registers the framework's own services in the ObjectContainer.
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;

/**
 * 框架管理：注册框架自身的对象（安装目录环境、层与方案、方案插件、方案扩展包的定义管理与目录定位、层打包）
 */
public final class FrameworkManager {

	private FrameworkManager() {
	}

	public static void registerObjects() {
		ObjectContainer.registerInstance(DravedorEnvironment.class, new DravedorEnvironment());

		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocator());
		ObjectContainer.registerInstance(LayerDefinationManager.class, new LayerDefinationManager());
		ObjectContainer.registerInstance(LayerSerializer.class, new LayerSerializer());

		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocator());
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManager());

		ObjectContainer.registerInstance(SolutionPluginLocator.class, new SolutionPluginLocator());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManager());

		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocator());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager());
	}
}
