// Stand-in for the maker's dravedor.erp.framework.core.solution.SolutionDefinitionManager: the installed solutions, read afresh from their Application.xml files.
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 方案定义管理：每次查询都重新读取solutions/&lt;方案&gt;/Application.xml（deploymentMode缺省为Source）
 */
public class SolutionDefinitionManager {

	public SolutionDefinitionManager() {
	}

	public boolean solutionExists(String solutionName) {
		return getSolution(solutionName) != null;
	}

	/**
	 * 指定名称的方案，不存在时为null
	 */
	public SolutionDefinition getSolution(String solutionName) {
		return readSolution(ObjectContainer.getInstance(SolutionLocator.class).getSolutionModelDir(solutionName));
	}

	public List<SolutionDefinition> getSolutions() {
		List<SolutionDefinition> solutions = new ArrayList<SolutionDefinition>();
		File[] solutionDirs = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsDir().listFiles();
		if (solutionDirs != null) {
			for (File solutionDir : solutionDirs) {
				SolutionDefinition solution = readSolution(solutionDir);
				if (solution != null) {
					solutions.add(solution);
				}
			}
		}
		return solutions;
	}

	private SolutionDefinition readSolution(File solutionModelDir) {
		File solutionFile = new File(solutionModelDir, "Application.xml");
		if (!solutionFile.isFile()) {
			return null;
		}
		Element root = FileUtils.readFileToDocument(solutionFile).getRootElement();
		SolutionDefinition solution = new SolutionDefinition();
		solution.setSolutionId(root.attributeValue("solutionId"));
		solution.setSolutionName(solutionModelDir.getName());
		solution.setSolutionVersion(root.attributeValue("solutionVersion"));
		solution.setSolutionDescription(root.attributeValue("solutionDescription"));
		solution.setFrameworkVersion(root.attributeValue("frameworkVersion"));
		solution.setSolutionClass(root.attributeValue("solutionClass"));
		String deploymentMode = root.attributeValue("deploymentMode");
		if (deploymentMode != null) {
			solution.setDeploymentMode(SolutionDeploymentMode.valueOf(deploymentMode));
		}
		solution.setSolutionModelDir(solutionModelDir);
		return solution;
	}
}
