/*
 * Answers the designer's permission checks for solution extensions. Creation is allowed only when
 * the current layer is ext, plg or app. Editing requires the solution to exist (otherwise an
 * exception is thrown), the edit layer to be ext, the Source deployment mode, and four locations
 * on disk: the model directory, its Extension.xml, the GOT directory and the source directory.
 * Recycling follows exactly the editing rule.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.DesignerContext;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

public class SourceBasedSolutionExtensionAuthorizationManagerImpl
		implements SolutionExtensionAuthorizationManager {

	@Override
	public boolean canCreate(String solution) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		String currentLayer = layerDefinationManager.getCurrentLayer().getLayerName();
		// Any other layer name, including a blank one, refuses creation; the solution argument is
		// not consulted.
		if (!"ext".equals(currentLayer) && !"plg".equals(currentLayer) && !"app".equals(currentLayer)) {
			return false;
		}
		
		return true;
	}

	@Override
	public boolean canEdit(String solution) {
		SolutionExtensionDefinitionManager solutionExtensionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		// A missing solution is an error rather than a plain "no", so callers must handle the WARN
		// exception.
		if (!solutionExtensionManager.solutionExtensionExists(solution)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在名称为%s的方案！", solution));
		}
		// This check uses the designer's edit layer, not the current layer that canCreate reads.
		String editorLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		if (!"ext".equals(editorLayer)) {
			return false;
		}
		
		SolutionExtensionDefinition solutionExtension = solutionExtensionManager.getSolutionExtension(solution);
		// Extensions deployed in any non-Source mode are read-only here.
		if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
			return false;
		}

		SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		File solutionExtensionDir = solutionExtensionLocator.getSolutionExtensionModelDir(solution);
		if (!solutionExtensionDir.exists()) {
			return false;
		}

		// The checks run cheapest-first and stop at the first missing item. Extension.xml must sit
		// directly in the model directory.
		File solutionExtensionSignature = new File(solutionExtensionDir,
				"Extension.xml");
		if (!solutionExtensionSignature.exists()) {
			return false;
		}

		File solutionExtensionGOTDir = solutionExtensionLocator.getSolutionExtensionGOTDir(solution);
		if (!solutionExtensionGOTDir.exists()) {
			return false;
		}

		File solutionExtensionSrcDir = solutionExtensionLocator.getSolutionExtensionSourceDir(solution);
		if (!solutionExtensionSrcDir.exists()) {
			return false;
		}

		return true;
	}

	@Override
	public boolean canRecycle(String solution) {
		// Recycling inherits both canEdit's false results and its exception for an unknown
		// solution.
		return canEdit(solution);
	}

}
