package dravedor.designer.got;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A table's life through GOTService on a fresh copy of example/dravedor (MariaDB on 127.0.0.1:3306 must be running).
 */
public class GOTServiceTest {

	private static File dir;
	private static GOTService got;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("designer-got").toFile();
		FileUtils.copyDirectory(new File("example/dravedor"), dir);
		DesignerServer.start(dir);
		ObjectContainer.getInstance(LayerService.class).switchEditScope("dev", null, null, "admin");
		got = ObjectContainer.getInstance(GOTService.class);
	}

	@AfterClass
	public static void stop() {
		DesignerServer.stop();
		FileUtils.deleteQuietly(dir);
	}

	private static boolean dbTableExists(String name) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dravedor_dev", "dravedor", "dravedor");
				PreparedStatement ps = c.prepareStatement(
						"select count(*) from information_schema.tables where table_schema = database() and table_name = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1) > 0;
			}
		}
	}

	/** A new dev table with two fields, both like the sample dev table's field that extends a DataType; no indexes or field groups. */
	private static Element newTable(String id, String name) throws Exception {
		for (String xml : got.getGOTEnttiys().get(EntityType.Table).values()) {
			Element table = DocumentHelper.parseText(xml).getRootElement();
			Element extendsProperty = (Element) table.selectSingleNode("TableFields/TableField/Properties/Property[Name='Extends' and @refentityid]");
			if (!"dev".equals(table.attributeValue("createdLayer")) || extendsProperty == null)
				continue;
			table.addAttribute("id", id);
			table.addAttribute("name", name);
			table.addAttribute("version", "0");
			Element field = extendsProperty.getParent().getParent().createCopy();
			Element fields = table.element("TableFields");
			fields.clearContent();
			fields.add(field);
			int innerId = Integer.parseInt(table.attributeValue("nextInnerId"));
			Element second = field.createCopy();
			second.addAttribute("id", Integer.toString(innerId));
			second.addAttribute("name", field.attributeValue("name") + "2");
			fields.add(second);
			table.addAttribute("nextInnerId", Integer.toString(innerId + 1));
			table.element("TableIndexes").clearContent();
			table.element("TableFieldGroups").clearContent();
			return table;
		}
		throw new AssertionError("no dev table with a field extending a DataType in the sample");
	}

	@Test
	public void tableSaveTraceDelete() throws Exception {
		String id = got.getEntityId(EntityType.Table);
		String name = "GotTest" + System.currentTimeMillis() % 100000000;
		Element table = newTable(id, name);
		File xmlFile = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir("dev"), "datadictionary/tables/" + name + ".xml");
		File srcDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir("dev");
		File javaFile = new File(srcDir, "tables/" + name + ".java");
		File baseJavaFile = new File(srcDir, "tables/base/Base" + name + ".java");

		// saved with two fields: XML, Java and database table
		String result = got.saveEntity(table.asXML());
		assertTrue(result, result.startsWith("<Table"));
		assertTrue(xmlFile.isFile());
		assertTrue(javaFile.isFile());
		assertTrue(baseJavaFile.isFile());
		assertTrue(dbTableExists(name));
		Element saved = DocumentHelper.parseText(got.getEntity(id)).getRootElement();
		assertEquals("1", saved.attributeValue("version"));
		assertEquals(2, saved.element("TableFields").elements("TableField").size());

		// a stale version is refused
		result = got.saveEntity(table.asXML());
		assertTrue(result, result.startsWith("<Error>") && result.contains("version compare"));
		assertEquals("1", DocumentHelper.parseText(got.getEntity(id)).getRootElement().attributeValue("version"));

		// the extends of a table field lead to its DataType
		Element extendsProperty = (Element) saved.selectSingleNode(
				"TableFields/TableField/Properties/Property[Name='Extends' and @refentityid and not(starts-with(@refentityid, '10'))]");
		assertNotNull("a field extending a DataType", extendsProperty);
		Element field = extendsProperty.getParent().getParent();
		String trace = got.getNodeExtends("TableField", id, field.attributeValue("id"));
		assertNotNull(trace);
		Element dataTypeNode = (Element) DocumentHelper.parseText(trace).getRootElement().selectSingleNode("node[@nodeType='DataType']");
		assertNotNull(trace, dataTypeNode);
		assertEquals(extendsProperty.attributeValue("refentityid"), dataTypeNode.attributeValue("entityId"));

		// deleted: gone from disk, the model and the database
		result = got.deleteEntity(got.getEntity(id));
		assertEquals("true", result);
		assertFalse(xmlFile.exists());
		assertFalse(javaFile.exists());
		assertFalse(baseJavaFile.exists());
		assertNull(got.getEntity(id));
		assertFalse(dbTableExists(name));
	}
}
