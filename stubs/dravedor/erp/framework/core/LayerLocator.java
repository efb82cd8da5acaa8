// Stand-in for the maker's dravedor.erp.framework.core.LayerLocator: where a layer's model, binaries and sources lie in the installation.
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层的目录定位（只计算路径，不要求目录存在）：
 * 模型 Project/Server/DravedorERP/layers/&lt;层&gt;，二进制 Project/Server/DravedorERP/lib/layers/&lt;层&gt;，
 * 服务端源码 Project/Server/DravedorERP/src/dravedor/erp/layers/&lt;层&gt;，客户端源码根 Project/Client/DravedorERP/layers/&lt;层&gt;
 */
public class LayerLocator {

	public LayerLocator() {
	}

	/**
	 * 各层模型目录的上级目录
	 */
	File getLayersDir() {
		return new File(getProjectDir(), "layers");
	}

	public File getLayerModelDir(String layer) {
		return new File(getLayersDir(), layer);
	}

	public File getLayerGOTDir(String layer) {
		return new File(getLayerModelDir(layer), "got");
	}

	public File getLayerResourceDir(String layer) {
		return new File(getLayerModelDir(layer), "resources");
	}

	public File getLayerBinaryDir(String layer) {
		return new File(getProjectDir(), "lib/layers/" + layer);
	}

	public File getLayerClassesDir(String layer) {
		return new File(getLayerBinaryDir(layer), "classes");
	}

	public File getLayerLibDir(String layer) {
		return new File(getLayerBinaryDir(layer), "lib");
	}

	public File getLayerSourceDir(String layer) {
		return new File(getProjectDir(), "src/dravedor/erp/layers/" + layer);
	}

	public File getLayerClientSourceRootDir(String layer) {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Client/DravedorERP/layers/" + layer);
	}

	public File getLayerClientSourceDir(String layer) {
		return new File(getLayerClientSourceRootDir(layer), "dravedor/erp/layers/" + layer);
	}

	private static File getProjectDir() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP");
	}
}
