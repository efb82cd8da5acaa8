/*
 * Declares layer queries and operations fetched through ObjectContainer.
 */
package dravedor.designer.services;

import java.util.List;

/**
 * 层服务：层链查询，层的创建、回收、打包，编辑范围的切换
 */
public interface LayerService {

	String getCurrentLayer();

	List<String> getLayers();

	void createLayer(String layer, boolean enableSpec);

	Object recycleLayer(String layer);

	void packLayer(String layer, String version, boolean multiLayer);

	List<String> getCanEditLayerList();

	List<String> getCanEditSolutionList();

	List<String> getSolutionListForSourcePlugin();

	List<String> getCanEditSolutionPluginList(String solutionName);

	List<String> getCanEditExtensionList();

	/**
	 * The example host passes a layer and user with solution and plugin both null, then reads
	 * getCurrentLayer.
	 */
	void switchEditScope(String layerName, String solutionName, String pluginName, String userId);

}
