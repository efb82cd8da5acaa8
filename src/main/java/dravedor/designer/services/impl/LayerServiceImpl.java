/*
 * Backs the designer's layer operations by reading the layer chain from LayerDefinationManager and
 * the solution, plugin and extension managers held in ObjectContainer. Creation, recycling,
 * packing and edit-scope switches are handed to LayerFactory, LayerSerializer and
 * DesignerContextSwitcher. Layers form a linked chain walked by name: each step fetches the next
 * layer by its upper or lower name until the name Dravedor_ERP_No_More_Layer is reached. The app,
 * plg and ext layers count as editable through their solutions, plugins or extensions in Source
 * mode, while other layers use their own deployment mode. No state is kept between calls; each
 * method looks up its collaborators afresh.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.DesignerContext;
import dravedor.designer.core.DesignerContextSwitcher;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerSerializer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LayerServiceImpl implements LayerService {
    /**
     * Used only for warnings when a list is requested and the layer it depends on is absent from
     * the chain.
     */
    private static Logger log = Logger.getLogger(LayerServiceImpl.class);

    @Override
    public String getCurrentLayer() {
        // Reads the edit layer held in DesignerContext, which can differ from the current layer
        // that LayerDefinationManager reports and that getCanEditLayerList starts from.
        return ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
    }

    @Override
    public List<String> getLayers() {
        // Walks upward from the root, so the list runs root first; the root is added before any
        // check, even when it has no upper layer.
        List<String> layers = new ArrayList<>();
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layer = definationManager.getRootLayer();
        while (true) {
            layers.add(layer.getLayerName());
            String upperLayer = layer.getUpperLayer();
            // The sentinel name ends the chain; any other name is looked up and becomes the next
            // layer to add.
            if (upperLayer.equals("Dravedor_ERP_No_More_Layer"))
                break;
            layer = definationManager.getLayer(upperLayer);
        }
        return layers;
    }

    @Override
    public void createLayer(String layer, boolean enableSpec) {
        ObjectContainer.getInstance(LayerFactory.class).createLayer(layer, enableSpec);
    }

    @Override
    public Object recycleLayer(String layer) {
        // Returns whatever LayerFactory gives back for the recycled layer, unchanged.
        return ObjectContainer.getInstance(LayerFactory.class).recycleLayer(layer);
    }

    @Override
    public void packLayer(String layer, String version, boolean multiLayer) {
        // Packing, including the version and multiLayer handling, is left wholly to
        // LayerSerializer.
        ObjectContainer.getInstance(LayerSerializer.class).packLayer(layer, version, multiLayer);
    }

    @Override
    public List<String> getCanEditLayerList() {
        // Walks downward from the current layer, so the result runs from the current layer toward
        // the root in chain order.
        List<String> canEdirLayerList = new ArrayList<>();
        LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layer = definationManager.getCurrentLayer();
        while (true) {
            // For app the layer's own deployment mode is not checked; it counts as editable as
            // soon as one solution is in Source mode.
            if ("app".equals(layer.getLayerName())) {
                List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                for (SolutionDefinition solutionDefinition : solutions) {
                    if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                        canEdirLayerList.add(layer.getLayerName());
                        // The break stops at the first Source-mode solution, so the layer name is
                        // added once however many solutions qualify.
                        break;
                    }
                }
            } else if ("plg".equals(layer.getLayerName())) {
                List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
                for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                    // Same rule for plg: with plugins A (not Source) and B (Source), the loop
                    // skips A, adds plg on B and stops.
                    if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                        canEdirLayerList.add(layer.getLayerName());
                        break;
                    }
                }
            } else if ("ext".equals(layer.getLayerName())) {
                List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
                for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
                    // Same rule for ext, judged by the solution extensions.
                    if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                        canEdirLayerList.add(layer.getLayerName());
                        break;
                    }
                }
            } else if (layer.getDeploymentMode() == LayerDeploymentMode.Source) {
                // Layers other than app, plg and ext are added only when their own deployment mode
                // is Source.
                canEdirLayerList.add(layer.getLayerName());
            }
            // The layer in hand is examined before this check, so a one-layer chain still yields
            // zero or one entry.
            if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer())) {
                break;
            }
            layer = definationManager.getLayer(layer.getLowerLayer());
        }
        return canEdirLayerList;
    }

    @Override
    public List<String> getCanEditSolutionList() {
        List<String> canEditSolutionList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // Without an app layer the method logs a warning and returns an empty list rather than
        // failing.
        if (layerDefinationManager.layerExists("app")) {
            SolutionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
            SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            List<SolutionDefinition> solutions = definitionManager.getSolutions();
            for (SolutionDefinition solutionDefinition : solutions) {
                if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
                    continue;
                }
                // A Source-mode solution is left out when the ext layer exists and an extension is
                // registered under its name; with no ext layer, extensions are not consulted.
                // Example: S1 and S2 both in Source mode, ext present, extension for S2 only,
                // gives [S1].
                if (layerDefinationManager.layerExists("ext") && extensionDefinitionManager.solutionExtensionExists(solutionDefinition.getSolutionName())) {
                    continue;
                }
                canEditSolutionList.add(solutionDefinition.getSolutionName());
            }
        } else {
            log.warn("获取可编辑方案列表错误，当前层链中不存在方案层");
        }
        return canEditSolutionList;
    }

    @Override
    public List<String> getSolutionListForSourcePlugin() {
        List<String> solutionNameList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // Unlike the other list methods, a missing plg layer returns an empty list without
        // logging.
        if (layerDefinationManager.layerExists("plg")) {
            SolutionPluginDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
            List<SolutionPluginDefinition> solutionPlugins = definitionManager.getSolutionPlugins();
            for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
                    continue;
                }
                String solutionName = solutionPluginDefinition.getSolutionDefinition().getSolutionName();
                // Several Source-mode plugins may belong to one solution; the contains check keeps
                // each name once, in order of first appearance, so plugins of S1, S2, S1 yield
                // [S1, S2].
                if (!solutionNameList.contains(solutionName)) {
                    solutionNameList.add(solutionName);
                }
            }
        }
        return solutionNameList;
    }

    @Override
    public List<String> getCanEditSolutionPluginList(String solutionName) {
        List<String> canEditSolutionPluginList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        if (layerDefinationManager.layerExists("plg")) {
            SolutionPluginDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
            List<SolutionPluginDefinition> solutionPlugins = definitionManager.getSolutionPlugins();
            for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
                // Plugins are filtered first by owning solution name, then by Source mode; the
                // names returned are plugin names, not solution names.
                if (!solutionPluginDefinition.getSolutionDefinition().getSolutionName().equals(solutionName)) {
                    continue;
                }
                if (solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
                    continue;
                }
                canEditSolutionPluginList.add(solutionPluginDefinition.getName());
            }
        } else {
            log.warn("获取可编辑方案插件列表错误，当前层链中不存在方案插件层");
        }
        return canEditSolutionPluginList;
    }

    @Override
    public List<String> getCanEditExtensionList() {
        List<String> solutionList = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // A missing ext layer logs a warning and yields an empty list.
        if (layerDefinationManager.layerExists("ext")) {
            SolutionExtensionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            List<SolutionExtensionDefinition> solutionExtensions = definitionManager.getSolutionExtensions();
            for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
                if (solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
                    continue;
                }
                // Each entry is the owning solution's name for a Source-mode extension, not an
                // extension name.
                solutionList.add(solutionExtension.getSolutionDefinition().getSolutionName());
            }
        } else {
            log.warn("获取可编辑扩展列表错误，当前层链中不存在扩展层");
        }
        return solutionList;
    }


    @Override
    public void switchEditScope(String layerName, String solutionName, String pluginName, String userId) {
        // Scope is chosen by layer name: app and ext switch by solution name, plg by plugin and
        // solution name, and any other name switches the edit layer itself; pluginName is read
        // only in the plg branch.
        if ("app".equals(layerName)) {
            ObjectContainer.getInstance(DesignerContextSwitcher.class).switchEditSolution(solutionName, userId);
        } else if ("plg".equals(layerName)) {
            ObjectContainer.getInstance(DesignerContextSwitcher.class).switchEditSolutionPlugin(pluginName, solutionName, userId);
        } else if ("ext".equals(layerName)) {
            ObjectContainer.getInstance(DesignerContextSwitcher.class).switchEditExtension(solutionName, userId);
        } else {
            ObjectContainer.getInstance(DesignerContextSwitcher.class).switchEditLayer(layerName, userId);
        }
    }

}
