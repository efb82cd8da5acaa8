// Stand-in for the maker's dravedor.erp.framework.tools.io.FileIOXML: loads and saves dom4j documents by path.
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XML文件读写
 */
public final class FileIOXML {

	private FileIOXML() {
	}

	public static Document loadDocument(String path) {
		try {
			return new SAXReader().read(new File(path));
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件失败：%s", path), e);
		}
	}

	/**
	 * 以UTF-8、缩进格式保存（必要时创建上级目录），成功返回true
	 */
	public static boolean saveDocument(String path, Document document) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setIndent("\t");
		format.setEncoding("UTF-8");
		// 去掉仅含空白的文本节点（原有的缩进），由格式重新缩进
		Document copy = (Document) document.clone();
		removeBlankText(copy.getRootElement());
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(copy);
			writer.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void removeBlankText(Element element) {
		for (Iterator<Node> iterator = element.content().iterator(); iterator.hasNext();) {
			Node node = iterator.next();
			if (node instanceof Text && node.getText().trim().isEmpty()) {
				iterator.remove();
			} else if (node instanceof Element) {
				removeBlankText((Element) node);
			}
		}
	}
}
