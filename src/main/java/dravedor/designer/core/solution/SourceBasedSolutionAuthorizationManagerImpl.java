/*
 * Answers designer permission checks for solutions, based on the active layer and the solution's
 * source layout on disk. Creation depends only on the current layer. Editing also requires the app
 * edit layer, source deployment, and the model, GOT and source directories. Recycling follows the
 * editing rules.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.DesignerContext;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

public class SourceBasedSolutionAuthorizationManagerImpl
  implements SolutionAuthorizationManager
{
  /**
   * Allowed only when the current layer is app, plg, ext or ent; the solution name plays no part.
   */
  @Override
  public boolean canCreate(String solution)
  {
    String layerName = 
      ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
    if ((!"app".equals(layerName)) && 
      (!"plg".equals(layerName)) && 
      (!"ext".equals(layerName)) && 
      (!"ent".equals(layerName))) {
      return false;
    }
    return true;
  }
  
  /**
   * Throws a warning ERPException for an unknown solution rather than returning false. Otherwise
   * every check must pass, in this order: edit layer is app, deployment mode is Source, the model
   * directory contains Application.xml, then the GOT and source directories exist.
   */
  @Override
  public boolean canEdit(String solution)
  {
    SolutionDefinitionManager solutionManager = 
      ObjectContainer.getInstance(SolutionDefinitionManager.class);
    if (!solutionManager.solutionExists(solution)) {
      throw new ERPException(ERPExceptionType.WARN, 
        String.format("系统中不存在名称为%s的方案！", solution));
    }
    String editLayerName = 
      ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
    if (!"app".equals(editLayerName)) {
      return false;
    }
    SolutionDefinition solutionDefinition = solutionManager.getSolution(solution);
    if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
      return false;
    }
    File dir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionModelDir(solution);
    if (!dir.exists()) {
      return false;
    }
    File file = new File(dir, "Application.xml");
    if (!file.exists()) {
      return false;
    }
    dir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(solution);
    if (!dir.exists()) {
      return false;
    }
    dir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(solution);
    if (!dir.exists()) {
      return false;
    }
    return true;
  }
  
  /**
   * Same rules as canEdit, including the exception for an unknown name.
   */
  @Override
  public boolean canRecycle(String solution)
  {
    return canEdit(solution);
  }
}
