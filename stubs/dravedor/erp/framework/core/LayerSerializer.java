// Stand-in for the maker's dravedor.erp.framework.core.LayerSerializer: packs a layer's model, classes and sources into one package file.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 层打包：在&lt;安装目录&gt;/BakProject下生成&lt;层&gt;-&lt;版本&gt;.layer（zip），其中每个打包的层有
 * model/&lt;层&gt;.got（层模型目录的内容）、binary/&lt;层&gt;.jar（classes）、binary/&lt;层&gt;-source.jar（源码）、
 * binary/lib/&lt;层&gt;/（层的第三方jar包）。multiLayer为true时打包从根层到该层的整条层链，否则只打包该层
 */
public class LayerSerializer {

	private static Logger log = Logger.getLogger(LayerSerializer.class);

	private static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	public LayerSerializer() {
	}

	public void packLayer(String layer, String version, boolean multiLayer) {
		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerManager.getLayer(layer);
		if (layerDefination == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("系统中不存在%s层，无法打包", layer));
		}

		// 要打包的层，根层在前
		List<String> layers = new LinkedList<String>();
		layers.add(layer);
		while (multiLayer && !NO_MORE_LAYER.equals(layerDefination.getLowerLayer())) {
			layerDefination = layerManager.getLayer(layerDefination.getLowerLayer());
			layers.add(0, layerDefination.getLayerName());
		}

		File layerPack = new File(new File(FrameworkEnvironment.getDravedorDir(), "BakProject"),
				String.format("%s-%s.layer", layer, version));
		if (layerPack.exists()) {
			throw new ERPException(String.format("层包文件已存在：%s", layerPack.getAbsolutePath()));
		}

		LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
		File targetPath = new File(FileUtils.getTempDirectory(), "LayerPack" + UUID.randomUUID().toString());
		try {
			File modelPath = new File(targetPath, "model");
			File binaryPath = new File(targetPath, "binary");
			modelPath.mkdirs();
			binaryPath.mkdirs();
			for (String name : layers) {
				log.info(String.format("打包%s层", name));
				ZipUtil.zipFiles(new File(modelPath, name + ".got"), "", listFiles(layerLocator.getLayerModelDir(name)));
				ZipUtil.zipFiles(new File(binaryPath, name + ".jar"), "", listFiles(layerLocator.getLayerClassesDir(name)));
				File sourceDir = layerLocator.getLayerSourceDir(name);
				ZipUtil.zipFiles(new File(binaryPath, name + "-source.jar"), "dravedor/erp/layers/",
						sourceDir.isDirectory() ? new File[] { sourceDir } : new File[0]);
				File libDir = layerLocator.getLayerLibDir(name);
				if (libDir.isDirectory()) {
					FileUtils.copyDirectory(libDir, new File(binaryPath, "lib/" + name));
				}
			}
			layerPack.getParentFile().mkdirs();
			ZipUtil.zipFiles(layerPack, "", targetPath.listFiles());
			log.info(String.format("成功打包%s层，层包位于：%s", layer, layerPack.getAbsolutePath()));
		} catch (IOException e) {
			throw new ERPException(String.format("打包%s层时出现错误", layer), e);
		} finally {
			FileUtils.deleteQuietly(targetPath);
		}
	}

	private static File[] listFiles(File dir) {
		File[] files = dir.listFiles();
		return files == null ? new File[0] : files;
	}
}
