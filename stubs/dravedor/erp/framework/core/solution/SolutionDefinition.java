// Stand-in for the maker's dravedor.erp.framework.core.solution.SolutionDefinition: a solution's definition, the bean behind Application.xml.
package dravedor.erp.framework.core.solution;

import java.io.File;

/**
 * 方案定义，Application.xml根元素的属性即本类的属性（solutionId、solutionName、solutionVersion、
 * solutionDescription、frameworkVersion、solutionClass、deploymentMode）；新建的方案为源码形式部署
 */
public class SolutionDefinition {

	private String solutionId;
	private String solutionName;
	private String solutionVersion;
	private String solutionDescription;
	private String frameworkVersion;
	private String solutionClass;
	private SolutionDeploymentMode deploymentMode = SolutionDeploymentMode.Source;
	private File solutionModelDir;

	public SolutionDefinition() {
	}

	public String getSolutionId() {
		return solutionId;
	}

	public void setSolutionId(String solutionId) {
		this.solutionId = solutionId;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getSolutionVersion() {
		return solutionVersion;
	}

	public void setSolutionVersion(String solutionVersion) {
		this.solutionVersion = solutionVersion;
	}

	public String getSolutionDescription() {
		return solutionDescription;
	}

	public void setSolutionDescription(String solutionDescription) {
		this.solutionDescription = solutionDescription;
	}

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	public void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	public String getSolutionClass() {
		return solutionClass;
	}

	public void setSolutionClass(String solutionClass) {
		this.solutionClass = solutionClass;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setDeploymentMode(SolutionDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	/**
	 * 方案的模型目录（Application.xml、got所在目录），由方案定义管理读出的定义才有
	 */
	public File getSolutionModelDir() {
		return solutionModelDir;
	}

	void setSolutionModelDir(File solutionModelDir) {
		this.solutionModelDir = solutionModelDir;
	}
}
