/*
 * Finds the nearest lower layer that also defines an entity, so the entity can be reverted to that
 * copy. getEntityUnderlyingLayer walks down from the entity's modifiedLayer and probes each lower
 * layer's XML file through GOTEntityLocatorImpl. getRevertalbeEntity loads the root element of the
 * file found.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.Element;

/**
 * 从实体所在层沿层链向下，查找同样定义了该实体的层
 */
class LayeredEntityManagerImpl implements LayeredEntityManager {

	/**
	 * This is the result when no lower copy exists, and it is also the lowerLayer value of the
	 * bottom layer.
	 */
	private static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	@Override
	public String getEntityUnderlyingLayer(EntityType entityType, String entityId) {
		Element entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		if (entity == null) {
			// An unknown entity id is treated as having no lower copy.
			return NO_MORE_LAYER;
		}
		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerManager.getLayer(entity.attributeValue("modifiedLayer"));
		// The walk stops at the bottom layer, whose lower layer is the sentinel, or when getLayer
		// yields null.
		while (layer != null && !NO_MORE_LAYER.equals(layer.getLowerLayer())) {
			String lowerLayer = layer.getLowerLayer();
			File file = GOTEntityLocatorImpl.getEntityXml(entityType, entity, lowerLayer);
			// The locator may return null, for example for a solution entity probed in an ordinary
			// layer, so a null result and a missing file both mean keep descending.
			if (file != null && file.isFile()) {
				return lowerLayer;
			}
			layer = layerManager.getLayer(lowerLayer);
		}
		return NO_MORE_LAYER;
	}

	@Override
	public Element getRevertalbeEntity(EntityType entityType, String entityId) {
		String lowerLayer = getEntityUnderlyingLayer(entityType, entityId);
		if (NO_MORE_LAYER.equals(lowerLayer)) {
			return null;
		}
		// The entity element is fetched again to rebuild the same file path that the walk found.
		Element entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		File file = GOTEntityLocatorImpl.getEntityXml(entityType, entity, lowerLayer);
		return FileIOXML.loadDocument(file.getAbsolutePath()).getRootElement();
	}

}
