package dravedor.designer.core;

public interface LayerDefiner {
	public void defineLayer(String layerName, String layerDisplayName, String layerCaption, boolean canRecycle);
	
	public void defineLayer(String layerName,String layerDisplayName,String layerCaption,String layerEntityNamespaceName,String layerDefaultRootNode,boolean enableEdit);
}
