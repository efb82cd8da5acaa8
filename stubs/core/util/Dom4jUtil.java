// Stand-in for the maker's core.util.Dom4jUtil: loads an XML file into a dom4j Document.
package core.util;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class Dom4jUtil {

	public static Document loadDocument(File xml) throws DocumentException {
		return new SAXReader().read(xml);
	}
}
