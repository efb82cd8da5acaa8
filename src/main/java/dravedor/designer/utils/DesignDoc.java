/*
 * Stores design text and remarks per entity and inner node, in one XML file per entity that is
 * read and rewritten whole on each call. Both public methods are static synchronized, so reads and
 * writes within one JVM never interleave. A null innerId and an empty one address the same Doc
 * entry, the one for the entity itself.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 设计文档：按实体、实体内部节点保存的设计说明（正文与备注）。<br>
 * 每个实体一个文件：&lt;项目&gt;/designer/designdoc/&lt;实体ID&gt;.xml，
 * 内容为 &lt;DesignDoc entityId=".."&gt;&lt;Doc innerId=".."&gt;&lt;Text/&gt;&lt;Remark/&gt;&lt;/Doc&gt;...&lt;/DesignDoc&gt;，
 * 实体本身的设计文档 innerId 为空。
 */
public class DesignDoc {

	/**
	 * 保存设计文档
	 */
	public static synchronized void setDoc(String entityId, String innerId, String text, String remark) {
		File file = getDocFile(entityId);
		Document document = load(file);
		// A missing file gives null, and a new document with a DesignDoc root is built; a file
		// that cannot be read or parsed throws instead.
		if (document == null) {
			document = DocumentHelper.createDocument();
			document.addElement("DesignDoc").addAttribute("entityId", entityId);
		}
		Element doc = findDoc(document, innerId);
		if (doc == null) {
			doc = document.getRootElement().addElement("Doc").addAttribute("innerId", innerId == null ? "" : innerId);
		} else {
			// An existing entry is emptied and refilled in place, keeping its position and its
			// innerId attribute.
			doc.clearContent();
		}
		// Null text or remark is stored as an empty string, so getDoc cannot tell null from empty.
		doc.addElement("Text").setText(text == null ? "" : text);
		doc.addElement("Remark").setText(remark == null ? "" : remark);
		try {
			// The whole file is rewritten; commons-io creates the designdoc directory when it is
			// missing.
			FileUtils.writeStringToFile(file, document.asXML(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ERPException(String.format("保存设计文档失败：%s", file.getAbsolutePath()), e);
		}
	}

	/**
	 * 读取设计文档，返回 &lt;Doc innerId=".."&gt;&lt;Text&gt;..&lt;/Text&gt;&lt;Remark&gt;..&lt;/Remark&gt;&lt;/Doc&gt;，不存在时返回null
	 */
	public static synchronized String getDoc(String entityId, String innerId) {
		Document document = load(getDocFile(entityId));
		if (document == null)
			return null;
		Element doc = findDoc(document, innerId);
		return doc == null ? null : doc.asXML();
	}

	private static Element findDoc(Document document, String innerId) {
		String id = innerId == null ? "" : innerId;
		for (Element doc : document.getRootElement().elements("Doc")) {
			// A Doc without an innerId attribute never matches, because attributeValue returns
			// null.
			if (id.equals(doc.attributeValue("innerId")))
				return doc;
		}
		return null;
	}

	private static Document load(File file) {
		if (!file.isFile())
			return null;
		try {
			return DocumentHelper.parseText(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
		} catch (IOException | DocumentException e) {
			throw new ERPException(String.format("读取设计文档失败：%s", file.getAbsolutePath()), e);
		}
	}

	private static File getDocFile(String entityId) {
		File dir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/designer/designdoc");
		// The entity id is used unchanged as the file name.
		return new File(dir, entityId + ".xml");
	}
}
