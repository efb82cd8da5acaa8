/*
 * Writes Application.xml into a solution's model directory. The SolutionDefinition's id, name,
 * version, description, framework version, class and deployment mode become root attributes.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 生成方案定义文件Application.xml（第1版格式），根元素的属性即方案定义的属性：
 * &lt;Application solutionId="..." solutionName="demo" solutionVersion="1.0" solutionDescription="..."
 * frameworkVersion="..." solutionClass="demo.layers.app.core.Application" deploymentMode="Source"/&gt;
 */
public class SolutionDefinerV1Impl implements SolutionDefiner {

	@Override
	public void defineSolution(String solutionModelDir, SolutionDefinition solution) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("Application");
		root.addAttribute("solutionId", solution.getSolutionId());
		root.addAttribute("solutionName", solution.getSolutionName());
		root.addAttribute("solutionVersion", solution.getSolutionVersion());
		root.addAttribute("solutionDescription", solution.getSolutionDescription());
		root.addAttribute("frameworkVersion", solution.getFrameworkVersion());
		root.addAttribute("solutionClass", solution.getSolutionClass());
		// Unlike the plugin and extension definers, deployment mode comes from the definition
		// rather than being fixed to Source. A null mode would throw NullPointerException on
		// name().
		root.addAttribute("deploymentMode", solution.getDeploymentMode().name());
		String path = new File(solutionModelDir, "Application.xml").getAbsolutePath();
		// A false return from saveDocument is turned into ERPException carrying the absolute path.
		if (!FileIOXML.saveDocument(path, doc)) {
			throw new ERPException(String.format("生成方案定义文件失败：%s", path));
		}
	}

}
