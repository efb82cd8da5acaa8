/*
 * Drives the layer jobs (edit-scope switching, id allocation, layer creation and recycling, and
 * layer-name and scope checks) through the LayerService and GOTService that DesignerServer.start
 * puts into the ObjectContainer. Every test gets its own started server on a new temp copy of the
 * sample, and the server is stopped and the copy deleted afterwards. Results are read back from
 * the files the jobs write (Ids.xml, Layer.xml, generated Java) and, for recycling, from a real
 * row in the database.
 */
package dravedor.designer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The layer jobs through the services that DesignerServer.start registers, each on a fresh copy of
 * example/dravedor (MariaDB on 127.0.0.1:3306 must be running).
 */
public class LayerJobsTest {

	/**
	 * Temp copy of the sample; start creates it and stop removes it after the server is stopped.
	 */
	private File dir;
	/**
	 * Looked up from the container after DesignerServer.start, so it belongs to the server started
	 * for this test.
	 */
	private LayerService layers;
	private GOTService got;

	@Before
	public void start() throws Exception {
		dir = Files.createTempDirectory("designer-layer").toFile();
		FileUtils.copyDirectory(new File("example/dravedor"), dir);
		// The server must be started before the services are looked up, because start is what
		// registers them.
		DesignerServer.start(dir);
		layers = ObjectContainer.getInstance(LayerService.class);
		got = ObjectContainer.getInstance(GOTService.class);
	}

	@After
	public void stop() {
		// The server is stopped before the copy is deleted, so nothing is still using the files
		// when they go.
		DesignerServer.stop();
		FileUtils.deleteQuietly(dir);
	}

	private static Element read(File file) throws Exception {
		return new SAXReader().read(file).getRootElement();
	}

	/**
	 * Opens its own JDBC connection per call to the dravedor_dev schema and closes it after the
	 * one statement, independent of the server's own database access.
	 */
	private static void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dravedor_dev", "dravedor", "dravedor");
				Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	@Test
	public void switchScopeThenListWhatCanBeEdited() {
		// The arguments are the layer, solution and plug-in of the new edit scope plus the user;
		// dev needs neither a solution nor a plug-in.
		layers.switchEditScope("dev", null, null, "admin");
		assertEquals("dev", layers.getCurrentLayer());

		List<String> chain = layers.getLayers();
		// Both indexes are required: indexOf("sys") >= 0 rules out a missing sys, and the second
		// test requires sys to come before dev in the layer chain.
		assertTrue(chain.indexOf("sys") >= 0 && chain.indexOf("sys") < chain.indexOf("dev"));
		List<String> editable = layers.getCanEditLayerList();
		assertTrue(editable.contains("dev") && editable.contains("sys"));

		// plug-in scope: the plug-in and its solution land where they belong
		layers.switchEditScope("plg", "demo", "demoplg", "admin");
		DesignerContext context = ObjectContainer.getInstance(DesignerContext.class);
		assertEquals("plg", context.getEditLayer());
		assertEquals("demo", context.getEditSolution());
		assertEquals("demoplg", context.getEditSolutionPlugin());

		// Switching to sys with nulls must clear the solution and plug-in that the plg switch set,
		// not keep them.
		layers.switchEditScope("sys", null, null, "admin");
		assertEquals("sys", layers.getCurrentLayer());
		assertNull(context.getEditSolution());
		assertNull(context.getEditSolutionPlugin());
	}

	@Test
	public void twoIdsInARow() throws Exception {
		layers.switchEditScope("dev", null, null, "admin");
		String first = got.getEntityId(EntityType.Table);
		String second = got.getEntityId(EntityType.Table);
		// The two ids are compared as numbers, not as strings, and the message shows both if the
		// second is not larger.
		assertTrue(first + " < " + second, Long.parseLong(second) > Long.parseLong(first));
		// The new id is known to GOTEntityManager as a Table even though no entity has been saved
		// under it yet.
		assertEquals(EntityType.Table, ObjectContainer.getInstance(GOTEntityManager.class).getEntityType(second));

		// Ids.xml in the dev layer's GOT folder keeps a next counter per entity type.
		File ids = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir("dev"), "Ids.xml");
		// After ids N and N+1 are handed out, the stored counter must be N+2, so each call writes
		// the counter back rather than only caching it.
		assertEquals(String.valueOf(Long.parseLong(second) + 1),
				read(ids).selectSingleNode("Id[@type='Table']/@next").getText());
	}

	@Test
	public void createLayerThenRecycleIt() throws Exception {
		layers.switchEditScope("dev", null, null, "admin");
		// The second argument is read back below as enableSpec="true" in Layer.xml.
		layers.createLayer("usr", true);

		LayerLocator locator = ObjectContainer.getInstance(LayerLocator.class);
		File modelDir = locator.getLayerModelDir("usr");
		File gotDir = locator.getLayerGOTDir("usr");
		File sourceDir = locator.getLayerSourceDir("usr");
		assertTrue(new File(gotDir, "datadictionary/tables").isDirectory());
		assertTrue(new File(gotDir, "forms").isDirectory());
		assertTrue(new File(gotDir, "GOT.xml").isFile());
		layers.switchEditScope("usr", null, null, "admin");
		// The new layer starts its own counter, so its first Table id ends in 00001.
		assertEquals("30700001", got.getEntityId(EntityType.Table)); // level 7, above ext

		Element layerXml = read(new File(modelDir, "Layer.xml"));
		assertEquals("usr", layerXml.attributeValue("name"));
		// No lower layer is passed in, yet Layer.xml names ext, so createLayer chains usr onto ext
		// by itself.
		assertEquals("ext", layerXml.attributeValue("lowerLayer"));
		assertEquals("Source", layerXml.attributeValue("deploymentMode"));
		assertEquals("true", layerXml.attributeValue("enableSpec"));

		assertTrue(layers.getLayers().contains("usr"));
		String layerJava = FileUtils.readFileToString(new File(sourceDir, "core/Layer.java"), "UTF-8");
		assertTrue(layerJava.contains("package dravedor.erp.layers.usr.core;"));
		assertTrue(layerJava.contains("class Layer"));
		assertTrue(FileUtils.readFileToString(new File(sourceDir, "core/SysDebugHelper.java"), "UTF-8")
				.contains("class SysDebugHelper"));
		assertTrue(FileUtils.readFileToString(new File(sourceDir, "jobs/Job001.java"), "UTF-8")
				.contains("class Job001"));

		// the recycle check sees the layer's own Table: a row in it stops the recycle until it is gone
		String table = "UsrTable" + System.currentTimeMillis() % 100000000, properties = "", inLayer = " createdLayer=\"usr\" modifiedLayer=\"usr\"";
		// Adds the six created and modified audit properties, each with the placeholder value x.
		for (String p : new String[] { "CreatedDate", "CreatedTime", "CreatedBy", "ModifiedDate", "ModifiedTime", "ModifiedBy" })
			properties += "<Property><Name>" + p + "</Name><Value>x</Value></Property>";
		// Field id 70001 and nextInnerId 70002 keep the next inner id one past the highest field
		// id, in the usr layer's 7xxxx range.
		String result = got.saveEntity("<Table id=\"" + got.getEntityId(EntityType.Table) + "\" name=\"" + table + "\" version=\"0\"" + inLayer + " nextInnerId=\"70002\"><Properties>"
				+ properties + "<Property><Name>TableType</Name><Value>Main</Value></Property></Properties><TableFields><TableField id=\"70001\" name=\"Code\" type=\"String\""
				+ inLayer + "><Properties><Property refentityid=\"20100001\"><Name>Extends</Name><Value>Name</Value></Property></Properties></TableField></TableFields>"
				+ "<TableFieldGroups/><TableIndexes/></Table>");
		assertTrue(result, result.startsWith("<Table"));
		// A row in the layer's own table is what makes the first recycle refuse under the database
		// key.
		sql("insert into " + table + " (Code) values ('c1')");
		Object errors = layers.recycleLayer("usr");
		assertTrue("recycle errors: " + errors, ((Map<?, ?>) errors).containsKey("database"));
		// A refused recycle leaves the model folder in place.
		assertTrue(modelDir.exists());
		sql("delete from " + table);

		// With the table empty again the recycle goes through: the error map is empty, and the
		// model folder, the source folder and the layer's entry in getLayers are all gone.
		errors = layers.recycleLayer("usr");
		assertTrue("recycle errors: " + errors, ((Map<?, ?>) errors).isEmpty());
		assertFalse(modelDir.exists());
		assertFalse(sourceDir.exists());
		assertFalse(layers.getLayers().contains("usr"));
	}

	@Test
	public void layerNameMustBeThreeLowerCaseLetters() {
		layers.switchEditScope("dev", null, null, "admin");
		try {
			// Us1 breaks the rule twice, with an upper-case letter and a digit, though it has the
			// right length of three.
			layers.createLayer("Us1", true);
			fail("a layer named Us1 was created");
		} catch (ERPException e) {
			assertEquals("层名只能由小写字母组成，且只能为3位！", e.getMessage());
		}
		// The refusal happens before anything is written, so no model folder exists for the name.
		assertFalse(ObjectContainer.getInstance(LayerLocator.class).getLayerModelDir("Us1").exists());
	}

	@Test
	public void idInAppNeedsASolution() {
		// In app no solution is set, so id allocation throws instead of falling back to a layer
		// counter.
		layers.switchEditScope("app", null, null, "admin");
		try {
			got.getEntityId(EntityType.Table);
			fail("an id was given in app without a solution");
		} catch (ERPException e) {
			assertEquals("未设置编辑方案", e.getMessage());
		}
	}
}
