/*
 * Writes a version-1 Layer.xml into a layer's model directory. The root element records the layer
 * name, lower layer, Source deployment mode and spec flag. Only the four-argument overload works;
 * the other one throws UnsupportedOperationException.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 生成层定义文件Layer.xml（第1版格式）：
 * &lt;Layer name="dev" lowerLayer="sys" deploymentMode="Source" enableSpec="true"/&gt;
 */
class LayerDefinerV1Impl implements LayerDefiner {

	/**
	 * LayerFactoryImpl的调用方式：defineLayer(层目录, 层名称, 下层名称, 是否启用强制规范)
	 */
	@Override
	public void defineLayer(String layerModelDir, String layerName, String lowerLayerName, boolean enableSpec) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("Layer");
		root.addAttribute("name", layerName);
		root.addAttribute("lowerLayer", lowerLayerName);
		// Every layer defined here is marked Source, which
		// SourceBasedLayerAuthorizationManagerImpl requires before it allows editing.
		root.addAttribute("deploymentMode", LayerDeploymentMode.Source.name());
		root.addAttribute("enableSpec", String.valueOf(enableSpec));
		String path = new File(layerModelDir, "Layer.xml").getAbsolutePath();
		// saveDocument signals failure by returning false, which becomes an ERPException carrying
		// the absolute path.
		if (!FileIOXML.saveDocument(path, doc)) {
			throw new ERPException(String.format("生成层定义文件失败：%s", path));
		}
	}

	@Override
	public void defineLayer(String layerName, String layerDisplayName, String layerCaption,
			String layerEntityNamespaceName, String layerDefaultRootNode, boolean enableEdit) {
		// 设计器中没有以此方式定义层的调用
		throw new UnsupportedOperationException("LayerDefinerV1Impl只支持defineLayer(层目录, 层名称, 下层名称, 是否启用强制规范)");
	}

}
