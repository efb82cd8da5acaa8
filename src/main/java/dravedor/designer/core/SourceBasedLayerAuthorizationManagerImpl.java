/*
 * Decides whether layers may be edited, created, merged or recycled. For the virtual layers app,
 * plg and ext, editing is handed to the solution, plugin or extension authorization manager, using
 * the current DesignerContext scope. An ordinary layer is editable only if it exists, is deployed
 * as Source, and has its Layer.xml, GOT directory and source directory on disk. Merge and recycle
 * reuse the edit check. Create ignores the name and looks only at the current layer.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionAuthorizationManager;
import dravedor.designer.core.plugin.SolutionPluginAuthorizationManager;
import dravedor.designer.core.solution.SolutionAuthorizationManager;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 源码形式部署的层的权限：层存在、以源码形式部署且其目录完整时才可以编辑；
 * 虚拟层（app、plg、ext）由正在编辑的方案、方案插件、扩展包的权限决定
 */
class SourceBasedLayerAuthorizationManagerImpl implements LayerAuthorizationManager {

	@Override
	public boolean canEdit(String layerName) {
		DesignerContext context = ObjectContainer.getInstance(DesignerContext.class);
		if ("app".equals(layerName)) {
			return ObjectContainer.getInstance(SolutionAuthorizationManager.class).canEdit(context.getEditSolution());
		} else if ("plg".equals(layerName)) {
			return ObjectContainer.getInstance(SolutionPluginAuthorizationManager.class).canEdit(context.getEditSolutionPlugin());
		} else if ("ext".equals(layerName)) {
			// The extension check is keyed by the edited solution name, because an extension is
			// identified by the solution it extends.
			return ObjectContainer.getInstance(SolutionExtensionAuthorizationManager.class).canEdit(context.getEditSolution());
		}

		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		if (!layerManager.layerExists(layerName)) {
			return false;
		}
		// This runs after layerExists, so getLayer is only called for a known layer name.
		if (layerManager.getLayer(layerName).getDeploymentMode() != LayerDeploymentMode.Source) {
			return false;
		}
		LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
		File dir = layerLocator.getLayerModelDir(layerName);
		// Each missing item denies editing on its own. The checks run from the definition file to
		// the GOT directory to the source directory.
		if (!new File(dir, "Layer.xml").exists()) {
			return false;
		}
		if (!layerLocator.getLayerGOTDir(layerName).exists()) {
			return false;
		}
		if (!layerLocator.getLayerSourceDir(layerName).exists()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean canCreate(String layerName) {
		// 新层创建在当前层之上，当前层须为源码形式部署
		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		return layerManager.getCurrentLayer().getDeploymentMode() == LayerDeploymentMode.Source;
	}

	@Override
	public boolean canMerge(String layerName) {
		return canEdit(layerName);
	}

	@Override
	public boolean canRecycle(String layerName) {
		return canEdit(layerName);
	}

}
