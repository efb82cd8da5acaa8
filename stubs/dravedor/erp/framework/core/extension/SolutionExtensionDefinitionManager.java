// Stand-in for the maker's dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager: the installed solution extensions, read afresh from their Extension.xml files.
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 方案扩展包定义管理：每次查询都重新读取solutionExtensions/&lt;方案&gt;/Extension.xml
 * （根元素的deploymentMode属性，缺省为Source）；扩展包以被扩展的方案名区分
 */
public class SolutionExtensionDefinitionManager {

	public SolutionExtensionDefinitionManager() {
	}

	public boolean solutionExtensionExists(String solutionName) {
		return getSolutionExtension(solutionName) != null;
	}

	/**
	 * 指定方案的扩展包，不存在时为null
	 */
	public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		return readSolutionExtension(ObjectContainer.getInstance(SolutionExtensionLocator.class)
				.getSolutionExtensionModelDir(solutionName));
	}

	public List<SolutionExtensionDefinition> getSolutionExtensions() {
		List<SolutionExtensionDefinition> extensions = new ArrayList<SolutionExtensionDefinition>();
		File[] extensionDirs = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsDir().listFiles();
		if (extensionDirs != null) {
			for (File extensionDir : extensionDirs) {
				SolutionExtensionDefinition extension = readSolutionExtension(extensionDir);
				if (extension != null) {
					extensions.add(extension);
				}
			}
		}
		return extensions;
	}

	private SolutionExtensionDefinition readSolutionExtension(File extensionModelDir) {
		File extensionFile = new File(extensionModelDir, "Extension.xml");
		if (!extensionFile.isFile()) {
			return null;
		}
		String deploymentMode = FileUtils.readFileToDocument(extensionFile).getRootElement().attributeValue("deploymentMode");
		return new SolutionExtensionDefinition(extensionModelDir.getName(),
				deploymentMode == null ? SolutionExtensionDeploymentMode.Source : SolutionExtensionDeploymentMode.valueOf(deploymentMode),
				extensionModelDir);
	}
}
