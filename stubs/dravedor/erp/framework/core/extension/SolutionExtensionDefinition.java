// Stand-in for the maker's dravedor.erp.framework.core.extension.SolutionExtensionDefinition: one solution extension, as read from its Extension.xml.
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;

import java.io.File;

/**
 * 方案扩展包定义：被扩展的方案、部署形式及扩展包的模型目录
 */
public class SolutionExtensionDefinition {

	private final String solutionName;
	private final SolutionExtensionDeploymentMode deploymentMode;
	private final File extensionModelDir;

	SolutionExtensionDefinition(String solutionName, SolutionExtensionDeploymentMode deploymentMode, File extensionModelDir) {
		this.solutionName = solutionName;
		this.deploymentMode = deploymentMode;
		this.extensionModelDir = extensionModelDir;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	/**
	 * 被扩展的方案的定义
	 */
	public SolutionDefinition getSolutionDefinition() {
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
	}

	public File getExtensionModelDir() {
		return extensionModelDir;
	}
}
