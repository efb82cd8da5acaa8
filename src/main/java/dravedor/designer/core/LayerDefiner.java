/*
 * Declares two ways to define a layer: by model directory, lower layer and spec flag, or by
 * display details, namespace, root node and an edit flag.
 */
package dravedor.designer.core;

public interface LayerDefiner {
	public void defineLayer(String layerModelDir, String layerName, String lowerLayerName, boolean enableSpec);
	
	public void defineLayer(String layerName,String layerDisplayName,String layerCaption,String layerEntityNamespaceName,String layerDefaultRootNode,boolean enableEdit);
}
