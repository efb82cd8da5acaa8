/*
 * Gives a layer's numeric level in the layer chain, where upper layers have higher numbers.
 */
package dravedor.designer.core;

/**
 * 层在层链中的等级，越往上等级越高
 */
public interface LayerLevelManager {

	int getLayerLevel(String layerName);

}
