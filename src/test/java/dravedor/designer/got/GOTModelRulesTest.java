/*
 * Checks the sample installation's entity files against the XSLT and XSD resources the entity jobs
 * use, and checks the design-note store of GOTServiceImpl. entityFiles collects the .xml files of
 * one got subdirectory across every layer of the sample tree. The first two tests read those files
 * in place, without copying them, and write only temporary output. The design-note test instead
 * points g3.dir at a new empty temporary directory and registers its own GOTServiceImpl, so its
 * notes never touch the sample.
 */
package dravedor.designer.got;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.designer.services.GOTService;
import dravedor.designer.services.impl.GOTServiceImpl;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * Rules of the GOT resources and utils that the entity jobs rest on, checked on the sample installation's entities.
 */
public class GOTModelRulesTest {

	/**
	 * The path is relative, so the tests must run with the project root as the working directory.
	 */
	private static final File LAYERS = new File("example/dravedor/Project/Server/DravedorERP/layers");

	/** Table.saveOther writes <Name>.java from Table_Java.xslt once, and on a rename rewrites exactly its import and class lines. */
	@Test
	public void tableJavaExtendsItsBaseInTheLayerPackage() throws Exception {
		// The list holds every table file of every layer. With no tables the loop would pass
		// vacuously, which the next assertion rules out.
		List<File> tables = entityFiles("datadictionary/tables");
		assertFalse("the sample has a table", tables.isEmpty());
		for (File tableXml : tables) {
			Element table = DocumentHelper.parseText(FileUtils.readFileToString(tableXml, StandardCharsets.UTF_8)).getRootElement();
			String name = table.attributeValue("name"), layer = table.attributeValue("modifiedLayer");
			// Each table gets its own temporary output file, deleted at the end of its loop pass.
			File java = File.createTempFile(name, ".java");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("Layer", layer);
			params.put("PackagePrefix", "dravedor.erp");
			params.put("EntitySimpleName", name);
			// The parameters supply the layer, package prefix and simple name the stylesheet
			// builds the class from. transform reports success as a boolean.
			assertTrue(XMLHelper.transform(Entity.class.getResource("/Xslt/GOT/Table_Java.xslt"), tableXml.getPath(), java.getPath(), params));
			String code = FileUtils.readFileToString(java, StandardCharsets.UTF_8);
			// For a table whose modifiedLayer is dev, the package is
			// dravedor.erp.layers.dev.tables and the base class is imported from its .base
			// subpackage.
			String tablePackage = "dravedor.erp.layers." + layer + ".tables";
			assertTrue(code, code.startsWith("package " + tablePackage + ";"));
			assertTrue(code, code.contains("import " + tablePackage + ".base.Base" + name + ";"));
			assertTrue(code, code.contains("public class " + name + " extends Base" + name));
			java.delete();
		}
	}

	/** Every entity type but Table is checked against /Schema/GOT/<Type>.xsd before a save, with the GOT namespace put on its root. */
	@Test
	public void sampleEntitiesPassTheirSchema() throws Exception {
		List<File> entities = new ArrayList<File>();
		// Tables are left out because their check is the Java transform above, not a schema.
		for (String dir : new String[] { "datadictionary/datatypes", "datadictionary/enums", "forms", "menuitems", "menus", "reports", "classes" })
			entities.addAll(entityFiles(dir));
		assertFalse("the sample has entities that are validated", entities.isEmpty());
		for (File file : entities) {
			Element entity = DocumentHelper.parseText(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).getRootElement();
			String type = entity.getName();
			// replaceFirst changes only the first "<Type" in asXML's output, which is the root
			// start tag. For example, "<Form id=..." becomes "<Form xmlns='...'  id=...", so the
			// schema's target namespace applies.
			Document doc = DocumentHelper.parseText(entity.asXML().replaceFirst("<" + type, String.format("<%s xmlns='%s' ", type, XMLHelper.targetNamespace)));
			// The schema file is chosen by the root element's name, so each entity type needs a
			// matching .xsd under /Schema/GOT.
			assertTrue(file.getPath(), XMLHelper.schemaVerify(doc, Entity.class.getResource("/Schema/GOT/" + type + ".xsd")));
		}
	}

	/** A design note set on an entity or one of its nodes is read back through the GOTService that DesignerManager registers. */
	@Test
	public void designDocIsKeptPerEntityAndInnerNode() throws Exception {
		// A new empty directory as g3.dir keeps the notes written below out of any installation.
		File dir = Files.createTempDirectory("designdoc").toFile();
		System.setProperty("g3.dir", dir.getAbsolutePath());
		// The service is registered and then fetched back, the way callers reach it through the
		// container.
		ObjectContainer.registerInstance(GOTService.class, new GOTServiceImpl());
		GOTService service = ObjectContainer.getInstance(GOTService.class);

		// A null inner id addresses the entity itself; a non-null one addresses one node inside
		// it.
		service.setDesignDoc("30200001", null, "customers", "v1");
		service.setDesignDoc("30200001", "20001", "account number", "");
		// This second note for the same entity and null inner id replaces the first, so "v1" must
		// no longer be returned.
		service.setDesignDoc("30200001", null, "customer master", "v2");

		Element entityDoc = DocumentHelper.parseText(service.getDesignDoc("30200001", null)).getRootElement();
		assertEquals("customer master", entityDoc.elementText("Text"));
		assertEquals("v2", entityDoc.elementText("Remark"));
		assertEquals("account number", DocumentHelper.parseText(service.getDesignDoc("30200001", "20001")).getRootElement().elementText("Text"));
		// An inner node that never got a note returns null, just as an entity without any note
		// does.
		assertNull(service.getDesignDoc("30200001", "20002"));
		assertNull(service.getDesignDoc("40200001", null));
		FileUtils.deleteDirectory(dir);
	}

	private static List<File> entityFiles(String gotSubDir) {
		List<File> files = new ArrayList<File>();
		// listFiles returns null when the layers directory is missing. The null check turns that
		// into an empty list, and the tests then fail on their isEmpty assertions.
		File[] layers = LAYERS.listFiles();
		if (layers != null)
			for (File layer : layers) {
				// Layers without this subdirectory give null and are skipped. Only names ending in
				// .xml are kept.
				File[] xmls = new File(layer, "got/" + gotSubDir).listFiles((d, n) -> n.endsWith(".xml"));
				if (xmls != null)
					for (File xml : xmls)
						files.add(xml);
			}
		return files;
	}
}
