/*
 * Parses an XML string into a dom4j document and returns its root element; malformed input raises
 * ERPException wrapping the DocumentException.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.exception.ERPException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * dom4j工具
 */
public class Dom4jUtils {

	/**
	 * 解析XML CODE，返回根节点（仍挂在其Document上）
	 */
	public static Element parserElement(String xml) {
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException(e);
		}
	}
}
