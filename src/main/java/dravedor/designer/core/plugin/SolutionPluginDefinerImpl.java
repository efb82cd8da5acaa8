/*
 * Writes ApplicationPlugin.xml into a plugin's model directory. Each caller value is copied into
 * its own root attribute, and deployment mode is fixed to Source. A failed save raises
 * ERPException.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 生成方案插件定义文件ApplicationPlugin.xml，根元素的属性记录调用方给出的值，新建的方案插件为源码形式部署：
 * &lt;ApplicationPlugin name="..." solutionName="..." solutionVersion="..." solutionPluginId="..."
 * solutionPluginVersion="1.0.0" description="..." deploymentMode="Source"/&gt;
 */
public class SolutionPluginDefinerImpl implements SolutionPluginDefiner {

	@Override
	public void defineSolution(String solutionName, String solutionVersion, String solutionPluginId,
			String solutionPluginName, String solutionPluginVersion, String description, String solutionPluginModelDir) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("ApplicationPlugin");
		// The plugin's display name goes into the name attribute, while solutionPluginId keeps its
		// own attribute, so the two are stored separately.
		root.addAttribute("name", solutionPluginName);
		root.addAttribute("solutionName", solutionName);
		root.addAttribute("solutionVersion", solutionVersion);
		root.addAttribute("solutionPluginId", solutionPluginId);
		root.addAttribute("solutionPluginVersion", solutionPluginVersion);
		root.addAttribute("description", description);
		// Deployment mode does not come from the caller; every plugin defined here starts as
		// Source, which SourceBasedSolutionPluginAuthorizationManagerImpl requires for editing.
		root.addAttribute("deploymentMode", SolutionPluginDeploymentMode.Source.name());
		String path = new File(solutionPluginModelDir, "ApplicationPlugin.xml").getAbsolutePath();
		// saveDocument reports failure by returning false, which is turned into ERPException with
		// the absolute file path.
		if (!FileIOXML.saveDocument(path, doc)) {
			throw new ERPException(String.format("生成方案插件定义文件失败：%s", path));
		}
	}

}
