// Stand-in for the maker's dravedor.erp.framework.util.FileUtils: commons-io's FileUtils plus XML reading and a settable temp dir.
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 文件工具：commons-io的FileUtils，另加XML读取和临时目录设定
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	private static volatile File tempDirectory;

	public static Document readFileToDocument(File file) {
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件失败：%s", file.getAbsolutePath()), e);
		}
	}

	/**
	 * 设定临时文件存放目录
	 */
	public static void setTempDirectory(File dir) {
		tempDirectory = dir;
	}

	/**
	 * 临时文件存放目录，未设定时为java.io.tmpdir
	 */
	public static File getTempDirectory() {
		File dir = tempDirectory;
		return dir != null ? dir : org.apache.commons.io.FileUtils.getTempDirectory();
	}
}
