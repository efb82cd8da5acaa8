/*
 * Runs XSLT transformations through Saxon, validates dom4j documents against XML Schemas, and
 * compares dom4j elements. Each public transform overload opens the stylesheet from a URL and the
 * source from a file path, URL or reader. It points the result at a file and hands everything to
 * one of two private transform methods, which set the parameters and run the stylesheet. Schema
 * validation compiles one Validator per schema URL path and reuses it from a static map; imports
 * in targetNamespace are read from the classpath. The two comparison methods differ: one compares
 * whitespace-normalized serialized text, the other walks both trees node by node.
 */
package dravedor.designer.utils;

import com.sun.org.apache.xerces.internal.dom.DOMInputImpl;

import dravedor.erp.framework.exception.ERPException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class XMLHelper {
	
	private static Logger log = Logger.getLogger(XMLHelper.class);

	/**
	 * XML转换，输出为文件
	 */
	public static boolean transform(URL xsltUrl, String pathSrc, String pathDest, String parmName, Object parmValue) {
		try {
			// The stylesheet stream is closed once the transform returns. An IOException while
			// opening or closing it becomes an ERPException, while failures inside the
			// transformation come back as RuntimeException from the private overload.
			try (InputStream xsltInput = xsltUrl.openStream()) {
				Source src = new StreamSource(new File(pathSrc));
				Result dest = new StreamResult(new File(pathDest));
				return transform(new StreamSource(xsltInput), src, dest, parmName, parmValue);
			}
		} catch (IOException e) {
			throw new ERPException("XSLT转换失败", e);
		}
	}

	/**
	 * Works like the file version with a single parameter, but every entry of params is set on the
	 * transformer.
	 */
	public static boolean transform(URL xsltUrl, String pathSrc, String pathDest, Map<String, Object> params) {
		try {
			try (InputStream xsltInput = xsltUrl.openStream()) {
				Source src = new StreamSource(new File(pathSrc));
				Result dest = new StreamResult(new File(pathDest));
				return transform(new StreamSource(xsltInput), src, dest, params);
			}
		} catch (IOException e) {
			throw new ERPException("XLST转换失败", e);
		}
	}

	/**
	 * Both stylesheet and source are read from URLs. The source stream is nested inside the
	 * stylesheet's, so both are closed in reverse order after the result file is written.
	 */
	public static boolean transform(URL urlXslt, URL urlSrc, String pathDest, Map<String, Object> params) {
		try {
			try (InputStream xsltInput = urlXslt.openStream()) {
				try (InputStream srcInput = urlSrc.openStream()) {
					Source src = new StreamSource(srcInput);
					Result dest = new StreamResult(new File(pathDest));
					return transform(new StreamSource(xsltInput), src, dest, params);
				}
			}
		} catch (IOException e) {
			throw new ERPException("XLST转换失败", e);
		}
	}

	public static boolean transform(URL xsltUrl, Reader reader, String pathDest, String parmName, Object parmValue) {
		try {
			try (InputStream xsltInput = xsltUrl.openStream()) {
				// The source comes from the caller's reader instead of a file path; only the
				// stylesheet stream is opened and closed here.
				Source src = new StreamSource(reader);
				Result dest = new StreamResult(new File(pathDest));
				return transform(new StreamSource(xsltInput), src, dest, parmName, parmValue);
			}
		} catch (IOException e) {
			throw new ERPException("XSLT转换失败", e);
		}
	}

	public static boolean transform(URL xsltUrl, Reader reader, String pathDest, Map<String, Object> params) {
		try {
			try (InputStream xsltInput = xsltUrl.openStream()) {
				Source src = new StreamSource(reader);
				Result dest = new StreamResult(new File(pathDest));
				return transform(new StreamSource(xsltInput), src, dest, params);
			}
		} catch (IOException e) {
			throw new ERPException("XLST转换失败", e);
		}
	}

	private static boolean transform(Source xslt, Source src, Result dest, String parmName, Object parmValue) {
		try {
			// Setting this JVM-wide system property makes TransformerFactory.newInstance return
			// Saxon's factory. It applies to every later newInstance call in the process, not just
			// this one.
			System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xslt);
			// A null or empty name sets no parameter, so the stylesheet runs with its defaults.
			if (parmName != null && !parmName.equals("")) {
				trans.setParameter(parmName, parmValue);
			}
			trans.transform(src, dest);
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean transform(Source xslt, Source src, Result dest, Map<String, Object> params) {
		try {
			System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xslt);
			// A null params map throws NullPointerException here, which is rethrown as is.
			for (String key : params.keySet()) {
				trans.setParameter(key, params.get(key));
			}
			trans.transform(src, dest);
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Validators are cached by the schema URL's path, so a schema is compiled only on the first
	 * call for that path. URLs that differ only in host or query share one entry.
	 */
	private static Map<String, Validator> mapValidator = new HashMap<String, Validator>();

	private static boolean schemaVerify(Source source, URL urlSchema) throws Exception {
		try {
			try (InputStream schemaInput = urlSchema.openStream()) {
				Validator validator = mapValidator.get(urlSchema.getPath());
				if (validator == null) {
					SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
					// Imports whose namespace equals targetNamespace are read from the classpath
					// folder /Schema/GOT by systemId, so a systemId of common.xsd reads
					// /Schema/GOT/common.xsd. Returning null for other namespaces leaves them to
					// the factory's default resolution.
					schemaFactory.setResourceResolver(new LSResourceResolver() {
						@Override
						public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
							if (targetNamespace.equals(namespaceURI)) {
								try (InputStream stream = XMLHelper.class.getResourceAsStream(String.format("/Schema/GOT/%s", systemId))) {
									// 以UTF-8的方式读取XSD文件的内容
									String data = IOUtils.toString(stream, "UTF-8");
									return new DOMInputImpl(publicId, systemId, null, data, "UTF-8");
								} catch (IOException e) {
									throw new ERPException(String.format("加载XSD资源失败：%s %s", namespaceURI, systemId));
								}
							}
							return null;
						}
					});
					Schema schema = schemaFactory.newSchema(new StreamSource(schemaInput));
					validator = schema.newValidator();
					mapValidator.put(urlSchema.getPath(), validator);
				}
				validator.validate(source);
				return true;
			}
		} catch (Exception e) {
			// A failure whose message contains the text 0xdcbf is reported as a pass. Any other
			// exception, validation errors included, is rethrown.
			String str = e.getMessage();
			// 异常信息含0xdcbf时视为校验通过
			if (str != null && str.indexOf("0xdcbf") != -1) {
				return true;
			} else {
				throw e;
			}
		}
	}

	public static boolean schemaVerify(Document doc, URL urlSchema) {
		try {
			// The document is serialized to UTF-8 bytes and read back through a UTF-8 reader, so
			// the validator parses the text that dom4j writes.
			InputStream inputStream = new ByteArrayInputStream(doc.asXML().getBytes("UTF-8"));
			Reader reader = new InputStreamReader(inputStream, "UTF-8");
			Source source = new StreamSource(reader);
			return schemaVerify(source, urlSchema);
		} catch (Exception e) {
			// Any failure from serialization, schema loading or validation is logged with the root
			// element's id attribute and turned into false instead of an exception.
			log.error(String.format("【%s】节点XML Schema校验失败【%s】", doc.getRootElement().attributeValue("id"), e.getMessage()), e);
			return false;
		}
	}

	/**
	 * Namespace URI that the schema resolver matches against each import's namespace to decide
	 * whether to load it from the classpath.
	 */
	public final static String targetNamespace = "http://www.dravedor.info/GOT";

	/**
	 * Removes newlines and tabs, collapses runs of spaces to one and drops a single space between
	 * tags, then compares the strings exactly; for example <a>\n\t<b/>\n</a> becomes <a><b/></a>.
	 * Spaces inside text and attribute values are collapsed too, so "a  b" equals "a b", while
	 * attribute order still matters.
	 */
	public static boolean compareContent(Element element1, Element element2) {
		String str1 = element1.asXML();
		str1 = str1.replace("\n", "");
		str1 = str1.replace("\t", "");
		str1 = str1.replaceAll("( )+", " ");
		str1 = str1.replaceAll("> <", "><");
		str1 = str1.trim();
		String str2 = element2.asXML();
		str2 = str2.replace("\n", "");
		str2 = str2.replace("\t", "");
		str2 = str2.replaceAll("( )+", " ");
		str2 = str2.replaceAll("> <", "><");
		str2 = str2.trim();
		if (str1.equals(str2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Two nulls are equal and a single null is not. Otherwise name, own text, attributes and child
	 * elements must all match, with attributes and children compared by position, so the same
	 * attributes in another order make the elements unequal.
	 */
	public static boolean isEqual(Element element1, Element element2) {
		if (element1 == null && element2 == null) {
			return true;
		} else if (element1 == null || element2 == null) {
			return false;
		}
		if (!element1.getName().equals(element2.getName())) {
			return false;
		}
		// getText covers only this element's own text; text in descendants is checked by the
		// recursive calls below.
		if (!element1.getText().equals(element2.getText())) {
			return false;
		}
		List listA1 = element1.attributes();
		List listA2 = element2.attributes();
		int sizeA1 = listA1.size();
		int sizeA2 = listA2.size();
		if (sizeA1 != sizeA2) {
			return false;
		}
		for (int i = 0; i < sizeA1; i++) {
			Attribute a1 = (Attribute) listA1.get(i);
			Attribute a2 = (Attribute) listA2.get(i);
			if (!a1.getName().equals(a2.getName())) {
				return false;
			}
			if (!a1.getValue().equals(a2.getValue())) {
				return false;
			}
		}
		List listE1 = element1.elements();
		List listE2 = element2.elements();
		int sizeE1 = listE1.size();
		int sizeE2 = listE2.size();
		if (sizeE1 != sizeE2) {
			return false;
		}
		// Children are paired by index once their counts are known to match, and each pair is
		// compared recursively.
		for (int i = 0; i < sizeE1; i++) {
			Element e1 = (Element) listE1.get(i);
			Element e2 = (Element) listE2.get(i);
			if (!isEqual(e1, e2)) {
				return false;
			}
		}
		return true;
	}
}
