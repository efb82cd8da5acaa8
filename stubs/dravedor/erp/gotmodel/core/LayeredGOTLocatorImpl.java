// Stand-in for the maker's dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl: entity files along the layer chain, an upper layer's file replacing a lower one's.
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Walks the layer chain from the root layer up. A real layer contributes the files of
 * {@code <layerModelDir>/got/<subdir>}; the virtual layers contribute those of every solution (app),
 * solution plug-in (plg) and solution extension (ext). Files are keyed by file name, so an upper
 * layer's file replaces the lower layer's file of the same entity.
 */
public class LayeredGOTLocatorImpl implements GOTLocator {

	@Override
	public Map<String, File> getEntityFiles(EntityType entityType) {
		Map<String, File> entityFiles = new HashMap<String, File>();
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getRootLayer();
		while (layer != null) {
			String layerName = layer.getLayerName();
			if ("app".equals(layerName)) {
				for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions())
					addEntityFiles(entityFiles, new File(solution.getSolutionModelDir(), "got"), entityType);
			} else if ("plg".equals(layerName)) {
				for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins())
					for (File file : plugin.getEntityFiles(entityType).values())
						entityFiles.put(file.getName(), file);
			} else if ("ext".equals(layerName)) {
				for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions())
					addEntityFiles(entityFiles, new File(extension.getExtensionModelDir(), "got"), entityType);
			} else {
				addEntityFiles(entityFiles, new File(layer.getLayerModelDir(), "got"), entityType);
			}

			String upperLayerName = layer.getUpperLayer();
			if ("Dravedor_ERP_No_More_Layer".equals(upperLayerName))
				break;
			layer = layerDefinationManager.getLayer(upperLayerName);
		}
		return entityFiles;
	}

	public static void addEntityFiles(Map<String, File> entityFiles, File gotDir, EntityType entityType) {
		File[] files = new File(gotDir, getSubdir(entityType)).listFiles();
		if (files == null)
			return;
		for (File file : files)
			if (file.isFile() && file.getName().endsWith(".xml"))
				entityFiles.put(file.getName(), file);
	}

	private static String getSubdir(EntityType entityType) {
		switch (entityType) {
		case Enum:
			return "datadictionary/enums";
		case DataType:
			return "datadictionary/datatypes";
		case Table:
			return "datadictionary/tables";
		case Form:
			return "forms";
		case MenuItem:
			return "menuitems";
		case Menu:
			return "menus";
		case Report:
			return "reports";
		case Class:
			return "classes";
		default:
			throw new IllegalArgumentException("Unknown entity type: " + entityType);
		}
	}
}
