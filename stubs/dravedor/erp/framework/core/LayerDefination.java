// Stand-in for the maker's dravedor.erp.framework.core.LayerDefination: one layer of the layer chain, as read from its Layer.xml.
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层定义：层名、下层、上层（无时为Dravedor_ERP_No_More_Layer）、部署形式及层的模型目录
 */
public class LayerDefination {

	private final String layerName;
	private final String lowerLayer;
	private final String upperLayer;
	private final LayerDeploymentMode deploymentMode;
	private final File layerModelDir;

	LayerDefination(String layerName, String lowerLayer, String upperLayer, LayerDeploymentMode deploymentMode,
			File layerModelDir) {
		this.layerName = layerName;
		this.lowerLayer = lowerLayer;
		this.upperLayer = upperLayer;
		this.deploymentMode = deploymentMode;
		this.layerModelDir = layerModelDir;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}

	public String getUpperLayer() {
		return upperLayer;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/**
	 * 层的模型目录（Layer.xml、got所在目录）
	 */
	public File getLayerModelDir() {
		return layerModelDir;
	}

	/**
	 * 层的模型目录的绝对路径
	 */
	public String getLayerDir() {
		return layerModelDir.getAbsolutePath();
	}
}
