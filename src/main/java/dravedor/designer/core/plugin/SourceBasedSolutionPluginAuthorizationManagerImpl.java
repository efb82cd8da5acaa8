/*
 * Authorizes solution plugins that are deployed as source. Creation depends only on the current
 * layer being app, plg, ext or ent; the plugin name is ignored. Editing requires that the plugin
 * exists and the designer is editing the plg layer. The plugin must also be deployed as Source,
 * with its model directory, ApplicationPlugin.xml, GOT directory and source directory present.
 * Recycling reuses the edit check.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.DesignerContext;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

public class SourceBasedSolutionPluginAuthorizationManagerImpl
		implements SolutionPluginAuthorizationManager {

	@Override
	public boolean canCreate(String solutionPlugin) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// The layer here comes from LayerDefinationManager's current layer, not from the
		// DesignerContext edit layer that canEdit uses.
		String currentLayer = layerDefinationManager.getCurrentLayer().getLayerName();
		if (!"app".equals(currentLayer) && !"plg".equals(currentLayer) && !"ext".equals(currentLayer)
				&& !"ent".equals(currentLayer)) {
			return false;
		}
		
		return true;
	}

	@Override
	public boolean canEdit(String solutionPlugin) {
		SolutionPluginDefinitionManager solutionPluginManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		// An unknown plugin throws a WARN-level ERPException instead of returning false, so
		// callers of canEdit and canRecycle must handle that exception.
		if (!solutionPluginManager.solutionPluginExists(solutionPlugin)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在名称为%s的方案插件！", solutionPlugin));
		}
		String editorLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		// Even an existing Source plugin stays read-only unless the edit scope is the plg layer.
		if (!"plg".equals(editorLayer)) {
			return false;
		}
		
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginManager.getSolutionPlugin(solutionPlugin);
		if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
			return false;
		}

		// The owning solution name is needed because plugin directories are located under their
		// solution.
		String solution = solutionPluginDefinition.getSolutionDefinition().getSolutionName();
		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		File solutionPluginDir = solutionPluginLocator.getSolutionPluginModelDir(solution, solutionPlugin);
		// Each on-disk check denies on its own. The order is model directory, then definition
		// file, then GOT directory, then source directory.
		if (!solutionPluginDir.exists()) {
			return false;
		}

		File solutionPluginSignature = new File(solutionPluginDir, "ApplicationPlugin.xml");
		if (!solutionPluginSignature.exists()) {
			return false;
		}

		File solutionPluginGOTDir = solutionPluginLocator.getSolutionPluginGOTDir(solution, solutionPlugin);
		if (!solutionPluginGOTDir.exists()) {
			return false;
		}

		File solutionPluginSrcDir = solutionPluginLocator.getSolutionPluginSourceDir(solution, solutionPlugin);
		if (!solutionPluginSrcDir.exists()) {
			return false;
		}

		return true;
	}

	@Override
	public boolean canRecycle(String solutionPlugin) {
		return canEdit(solutionPlugin);
	}

}
