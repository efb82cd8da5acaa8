// Stand-in for the maker's dravedor.erp.framework.core.LayerDefinationManager: the layer chain, read afresh from the layers' Layer.xml files.
package dravedor.erp.framework.core;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * 层定义管理：每次查询都重新读取layers/&lt;层&gt;/Layer.xml（根元素的lowerLayer、deploymentMode属性），
 * （deploymentMode缺省为Source），由各层的下层推出上层；层链两端为Dravedor_ERP_No_More_Layer，当前层为层链的顶层
 */
public class LayerDefinationManager {

	private static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	public LayerDefinationManager() {
	}

	/**
	 * 根层（下层为Dravedor_ERP_No_More_Layer的层），没有层时为null
	 */
	public LayerDefination getRootLayer() {
		return getRootLayer(readLayers());
	}

	/**
	 * 当前层：从根层沿上层走到层链顶端的层
	 */
	public LayerDefination getCurrentLayer() {
		Map<String, LayerDefination> layers = readLayers();
		LayerDefination layer = getRootLayer(layers);
		while (layer != null && !NO_MORE_LAYER.equals(layer.getUpperLayer())) {
			layer = layers.get(layer.getUpperLayer());
		}
		return layer;
	}

	/**
	 * 指定名称的层，不存在时为null
	 */
	public LayerDefination getLayer(String layerName) {
		return readLayers().get(layerName);
	}

	public boolean layerExists(String layerName) {
		return readLayers().containsKey(layerName);
	}

	private LayerDefination getRootLayer(Map<String, LayerDefination> layers) {
		for (LayerDefination layer : layers.values()) {
			if (NO_MORE_LAYER.equals(layer.getLowerLayer())) {
				return layer;
			}
		}
		return null;
	}

	private Map<String, LayerDefination> readLayers() {
		LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
		Map<String, Element> definitions = new HashMap<String, Element>();
		File[] layerDirs = layerLocator.getLayersDir().listFiles();
		if (layerDirs != null) {
			for (File layerDir : layerDirs) {
				File layerFile = new File(layerDir, "Layer.xml");
				if (layerFile.isFile()) {
					definitions.put(layerDir.getName(), FileUtils.readFileToDocument(layerFile).getRootElement());
				}
			}
		}

		// 上层：以该层为下层的层
		Map<String, String> upperLayers = new HashMap<String, String>();
		for (Map.Entry<String, Element> definition : definitions.entrySet()) {
			upperLayers.put(definition.getValue().attributeValue("lowerLayer"), definition.getKey());
		}

		Map<String, LayerDefination> layers = new HashMap<String, LayerDefination>();
		for (Map.Entry<String, Element> definition : definitions.entrySet()) {
			String layerName = definition.getKey();
			String upperLayer = upperLayers.get(layerName);
			String deploymentMode = definition.getValue().attributeValue("deploymentMode");
			layers.put(layerName, new LayerDefination(layerName, definition.getValue().attributeValue("lowerLayer"),
					upperLayer == null ? NO_MORE_LAYER : upperLayer,
					deploymentMode == null ? LayerDeploymentMode.Source : LayerDeploymentMode.valueOf(deploymentMode),
					layerLocator.getLayerModelDir(layerName)));
		}
		return layers;
	}
}
