/*
 * Writes Extension.xml into an extension's model directory, recording the extended solution's name
 * and Source deployment mode. A failed save raises ERPException.
 */
package dravedor.designer.core.extension;

import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 生成方案扩展包定义文件Extension.xml（第1版格式），新建的方案扩展包为源码形式部署：
 * &lt;Extension solutionName="demo" deploymentMode="Source"/&gt;
 */
public class SolutionExtensionDefinerV1Impl implements SolutionExtensionDefiner {

	@Override
	public void defineSolutionExtension(String solutionName, String solutionExtensionModelDir) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("Extension");
		root.addAttribute("solutionName", solutionName);
		// Deployment mode is always Source here, whatever the caller passes.
		root.addAttribute("deploymentMode", SolutionExtensionDeploymentMode.Source.name());
		String path = new File(solutionExtensionModelDir, "Extension.xml").getAbsolutePath();
		// A false return from saveDocument becomes an ERPException naming the absolute path, so a
		// failed save is never silent.
		if (!FileIOXML.saveDocument(path, doc)) {
			throw new ERPException(String.format("生成方案扩展包定义文件失败：%s", path));
		}
	}

}
