/*
 * Computes a layer's level by walking upward from the root layer and counting each step. The
 * virtual layers app, plg and ext keep fixed levels even when they are not in the chain.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 层等级：从根层开始沿层链向上依次为1、2、3…；虚拟层方案层(app)、方案插件层(plg)、扩展层(ext)的等级固定为4、5、6
 */
class LayerLevelManagerImpl implements LayerLevelManager {

	@Override
	public int getLayerLevel(String layerName) {
		int virtualLevel = getVirtualLayerLevel(layerName);
		if (virtualLevel > 0) {
			return virtualLevel;
		}

		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerManager.getRootLayer();
		int level = 0;
		while (layer != null) {
			virtualLevel = getVirtualLayerLevel(layer.getLayerName());
			// A virtual layer met along the chain resets the counter to its fixed value. For
			// example, sys=1 and dev=2, then app=4, so the next ordinary layer above it becomes 5.
			level = virtualLevel > 0 ? virtualLevel : level + 1;
			if (layer.getLayerName().equals(layerName)) {
				return level;
			}
			String upperLayer = layer.getUpperLayer();
			// This sentinel marks the top of the chain; reaching it without a match falls through
			// and returns -1.
			if ("Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
				break;
			}
			layer = layerManager.getLayer(upperLayer);
		}
		// 不在层链中
		return -1;
	}

	private int getVirtualLayerLevel(String layerName) {
		if ("app".equals(layerName)) {
			return 4;
		} else if ("plg".equals(layerName)) {
			return 5;
		} else if ("ext".equals(layerName)) {
			return 6;
		}
		return 0;
	}

}
