/*
 * Exercises the solution, solution-extension and solution-plug-in jobs on a started server over a
 * fresh copy of the sample: creation, saving a DataType and a Table in the new scope, packing into
 * zip archives and recycling. Each test starts the server in before and stops it and deletes the
 * copy in after. The tests work through services and factories looked up from the ObjectContainer.
 * Packing is checked by opening the produced archives, copying nested jars out to disk and listing
 * their entry names. Recycling is checked by the disappearance of the model, source and binary
 * folders.
 */
package dravedor.designer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.plugin.SolutionPluginSourcePacker;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.SolutionService;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import info.dravedor.got.database.Database;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Solutions, solution plug-ins and solution extensions through the services and factories that DesignerServer.start
 * registers, each on a fresh copy of example/dravedor (layers sys, dev, app, plg, ext; "demo" a Package-deployed
 * solution) in a directory whose name holds a space. The packers run the sample's Java/jdk/bin/javadoc.exe; MariaDB
 * on 127.0.0.1:3306 must be running.
 */
public class SolutionJobsTest {

	/**
	 * Temp copy of the sample; start creates it and stop removes it after the server is stopped.
	 */
	private File dir;
	private SolutionService solutions;
	private LayerService layers;

	@Before
	public void start() throws Exception {
		// The blank in the prefix carries over into the path of every file under dir, including
		// those the packers work on.
		dir = Files.createTempDirectory("designer solution").toFile();
		FileUtils.copyDirectory(new File("example/dravedor"), dir);
		DesignerServer.start(dir);
		solutions = ObjectContainer.getInstance(SolutionService.class);
		layers = ObjectContainer.getInstance(LayerService.class);
	}

	@After
	public void stop() {
		DesignerServer.stop();
		FileUtils.deleteQuietly(dir);
	}

	private static Element read(File file) throws Exception {
		return new SAXReader().read(file).getRootElement();
	}

	/**
	 * Lists the entry names of a zip or jar; the tests compare these names, never the contents.
	 */
	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipFile file = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(file.entries()))
				names.add(entry.getName());
		}
		return names;
	}

	/**
	 * Saves, in the edit scope, a DataType and a Table with a field of it; checks that the table's Java and database
	 * table are there and answers the Table's simple name.
	 */
	private static String saveDataTypeAndTable(String layer, String prefix, File sourceDir) {
		GOTService got = ObjectContainer.getInstance(GOTService.class);
		// name gets up to eight digits of the clock so that reruns do not meet a leftover table.
		// inner is the layer level followed by 0001; for a level of 4 that is 40001.
		String name = "Lead" + System.currentTimeMillis() % 100000000, inner = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(layer) + "0001";
		// The same layer attributes go on the DataType, the Table and the field, so all three
		// belong to the layer being edited.
		String inLayer = " createdLayer=\"" + layer + "\" modifiedLayer=\"" + layer + "\"", head = " version=\"0\"" + inLayer, properties = "";
		for (String p : new String[] { "CreatedDate", "CreatedTime", "CreatedBy", "ModifiedDate", "ModifiedTime", "ModifiedBy" })
			properties += "<Property><Name>" + p + "</Name><Value>x</Value></Property>";
		// The DataType is saved first because the table field refers to its id through
		// refentityid.
		String dataTypeId = got.getEntityId(EntityType.DataType);
		// The DataType itself extends Name, entity 20100001, with a string size of 20, and its
		// next inner id is inner, since it has no fields of its own.
		String result = got.saveEntity("<DataType id=\"" + dataTypeId + "\" name=\"" + name + "Code\" type=\"String\"" + head + " nextInnerId=\"" + inner + "\"><Properties>"
				+ properties + "<Property refentityid=\"20100001\"><Name>Extends</Name><Value>Name</Value></Property><Property><Name>StringSize</Name><Value>20</Value></Property></Properties></DataType>");
		assertTrue(result, result.startsWith("<DataType"));
		// The Table's only field takes inner as its id, so the Table's nextInnerId is one more;
		// with inner 40001 the field is 40001 and the next is 40002.
		result = got.saveEntity("<Table id=\"" + got.getEntityId(EntityType.Table) + "\" name=\"" + name + "\"" + head + " nextInnerId=\"" + (Long.parseLong(inner) + 1) + "\"><Properties>"
				+ properties + "<Property><Name>TableType</Name><Value>Main</Value></Property></Properties><TableFields><TableField id=\"" + inner + "\" name=\"Code\" type=\"String\""
				+ inLayer + "><Properties><Property refentityid=\"" + dataTypeId + "\"><Name>Extends</Name><Value>" + name
				+ "Code</Value></Property></Properties></TableField></TableFields><TableFieldGroups/><TableIndexes/></Table>");
		// saveEntity returns the saved XML on success, so anything not starting with <Table is an
		// error text, which is shown as the message.
		assertTrue(result, result.startsWith("<Table"));
		// The database table name is derived from prefix.name, so the same name in another
		// solution or plug-in maps to another table.
		String dbName = DatabaseHelper.getTableName(prefix + "." + name);
		assertTrue(new File(sourceDir, "tables/" + name + ".java").isFile());
		assertTrue(dbName, ObjectContainer.getInstance(Database.class).exitTable(dbName));
		return name;
	}

	@Test
	public void createSolutionThenGetAnIdInItsScope() throws Exception {
		// Solution crm with a description, deployed as Source, which noExtensionForASourceSolution
		// relies on.
		solutions.createSolution("crm", "customers");

		SolutionLocator locator = ObjectContainer.getInstance(SolutionLocator.class);
		File gotDir = locator.getSolutionGOTDir("crm");
		assertTrue(new File(gotDir, "datadictionary/tables").isDirectory());
		assertTrue(new File(gotDir, "forms").isDirectory());
		assertTrue(new File(gotDir, "GOT.xml").isFile());
		Element application = read(new File(locator.getSolutionModelDir("crm"), "Application.xml"));
		assertEquals("crm", application.attributeValue("solutionName"));
		assertEquals("Source", application.attributeValue("deploymentMode"));
		assertEquals("crm.layers.app.core.Application", application.attributeValue("solutionClass"));
		String java = FileUtils.readFileToString(new File(locator.getSolutionSourceDir("crm"), "core/Application.java"), "UTF-8");
		assertTrue(java, java.contains("package crm.layers.app.core;") && java.contains("class Application"));
		assertTrue(locator.getSolutionClassesDir("crm").isDirectory());

		layers.switchEditScope("app", "crm", null, "admin");
		String id = ObjectContainer.getInstance(GOTService.class).getEntityId(EntityType.Table);
		// An id in a solution scope carries the solution name and a dot ahead of the number, while
		// Ids.xml in the solution's GOT folder stores only the plain counter, one past the id
		// given.
		assertEquals("crm.30400001", id);
		assertEquals("30400002", read(new File(gotDir, "Ids.xml")).selectSingleNode("Id[@type='Table']/@next").getText());
	}

	@Test
	public void packSolutionThenRecycleIt() throws Exception {
		solutions.createSolution("crm", "customers");
		layers.switchEditScope("app", "crm", null, "admin");
		// The save must happen in the app scope of crm, set just above, so the new table and data
		// type land in crm's sources.
		String table = saveDataTypeAndTable("app", "crm", ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir("crm"));
		// Packing writes BakProject/crm.app under the copy, holding the model as crm.got and the
		// jar, source and javadoc jars.
		solutions.packSolution("crm", "1.0");

		File app = new File(dir, "BakProject/crm.app");
		assertTrue(entries(app).containsAll(List.of("model/crm.got", "binary/crm.jar", "binary/crm-source.jar", "binary/crm-javadoc.jar")));
		File unpacked = new File(dir, "unpacked");
		// The nested javadoc jar and crm.got are copied to disk because ZipFile opens only files,
		// not entries of another zip.
		try (ZipFile zip = new ZipFile(app)) {
			FileUtils.copyInputStreamToFile(zip.getInputStream(zip.getEntry("binary/crm-javadoc.jar")), new File(unpacked, "doc.jar"));
			FileUtils.copyInputStreamToFile(zip.getInputStream(zip.getEntry("model/crm.got")), new File(unpacked, "crm.got"));
		}
		// The javadoc must cover the generated Application class, the saved table and its data
		// type, which is generated as DataType_ plus the data type's name.
		assertTrue(entries(new File(unpacked, "doc.jar")).containsAll(List.of("crm/layers/app/core/Application.html", "crm/layers/app/tables/" + table + ".html",
				"crm/layers/app/datatypes/DataType_" + table + "Code.html")));
		assertTrue(entries(new File(unpacked, "crm.got")).contains("Application.xml"));

		// Recycling goes through SolutionFactory rather than SolutionService and must remove the
		// model, source and binary folders.
		ObjectContainer.getInstance(SolutionFactory.class).recycleSolution("crm");
		SolutionLocator locator = ObjectContainer.getInstance(SolutionLocator.class);
		assertFalse(locator.getSolutionModelDir("crm").exists());
		assertFalse(locator.getSolutionSourceDir("crm").exists());
		assertFalse(locator.getSolutionBinaryDir("crm").exists());
	}

	@Test
	public void createPackRecycleAnExtensionOfThePackageSolution() throws Exception {
		// demo is deployed as Package, which is what allows an extension; the extension itself is
		// created as Source.
		solutions.createSolutionExtension("demo");
		SolutionExtensionLocator locator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		assertEquals("Source", read(new File(locator.getSolutionExtensionModelDir("demo"), "Extension.xml")).attributeValue("deploymentMode"));
		assertTrue(new File(locator.getSolutionExtensionGOTDir("demo"), "Ids.xml").isFile());
		assertTrue(new File(locator.getSolutionExtensionSourceDir("demo"), "core/Extension.java").isFile());
		// Editing the extension uses the ext layer with demo as solution and no plug-in.
		layers.switchEditScope("ext", "demo", null, "admin");
		String table = saveDataTypeAndTable("ext", "demo", locator.getSolutionExtensionSourceDir("demo"));

		solutions.packSolutionExtension("demo", "1.0");
		File ext = new File(dir, "BakProject/demo.app.ext");
		// The extension archive and its jars carry .ext in their names, so they do not clash with
		// the solution's own crm-style names.
		assertTrue(entries(ext).containsAll(List.of("model/demo.got", "binary/demo.ext.jar", "binary/demo-source.ext.jar", "binary/demo-javadoc.ext.jar")));
		try (ZipFile zip = new ZipFile(ext)) {
			FileUtils.copyInputStreamToFile(zip.getInputStream(zip.getEntry("binary/demo-javadoc.ext.jar")), new File(dir, "unpacked/doc.jar"));
		}
		assertTrue(entries(new File(dir, "unpacked/doc.jar")).contains("demo/layers/ext/tables/" + table + ".html"));

		ObjectContainer.getInstance(SolutionExtensionFactory.class).recycleSolutionExtension("demo");
		assertFalse(locator.getSolutionExtensionModelDir("demo").exists());
		// For the extension the source root folder is checked, not just the source folder used for
		// saving, so the whole source tree must be gone.
		assertFalse(locator.getSolutionExtensionSourceRootDir("demo").exists());
		assertFalse(locator.getSolutionExtensionBinaryDir("demo").exists());
	}

	@Test
	public void createPackRecycleAPluginOfThePackageSolution() throws Exception {
		SolutionPluginFactory factory = ObjectContainer.getInstance(SolutionPluginFactory.class);
		// Two plug-ins of the same solution, so that the packing below can show that they do not
		// overwrite each other.
		factory.createSolutionPlugin("demo", "demoplg", "a plug-in");
		factory.createSolutionPlugin("demo", "demoaux", "another plug-in");
		SolutionPluginLocator locator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		Element definition = read(new File(locator.getSolutionPluginModelDir("demo", "demoplg"), "ApplicationPlugin.xml"));
		assertEquals("demo", definition.attributeValue("solutionName"));
		// The plug-in definition records the solution it belongs to and version 1.0.
		assertEquals("1.0", definition.attributeValue("solutionVersion"));
		assertTrue(new File(locator.getSolutionPluginSourceDir("demo", "demoplg"), "core/ApplicationPlugin.java").isFile());
		layers.switchEditScope("plg", "demo", "demoplg", "admin");
		// The plug-in name, not the solution name, is the prefix of the saved table.
		String table = saveDataTypeAndTable("plg", "demoplg", locator.getSolutionPluginSourceDir("demo", "demoplg"));

		// two plug-ins of the solution packed into one folder keep their own jars
		File target = new File(dir, "BakProject/demo");
		// Both plug-ins are packed into the same target folder; their jars are told apart by the
		// plug-in name at the front.
		ObjectContainer.getInstance(SolutionPluginSourcePacker.class).packSolutionPluginSource("demo", "demoplg", target);
		ObjectContainer.getInstance(SolutionPluginSourcePacker.class).packSolutionPluginSource("demo", "demoaux", target);
		assertTrue(new File(target, "demoplg.plugin.jar").isFile());
		assertTrue(entries(new File(target, "demoplg-source.plugin.jar")).contains("demoplg/layers/plg/core/ApplicationPlugin.java"));
		assertTrue(entries(new File(target, "demoplg-javadoc.plugin.jar")).containsAll(List.of("demoplg/layers/plg/core/ApplicationPlugin.html",
				"demoplg/layers/plg/tables/" + table + ".html")));
		assertTrue(entries(new File(target, "demoaux-javadoc.plugin.jar")).contains("demoaux/layers/plg/core/ApplicationPlugin.html"));

		// Recycling takes only the plug-in name and must remove the plug-in's model folder, source
		// root and binary folder.
		factory.recycleSolutionPlugin("demoplg");
		assertFalse(locator.getSolutionPluginModelDir("demo", "demoplg").exists());
		assertFalse(locator.getSolutionPluginSourceRootDir("demo", "demoplg").exists());
		// demoaux is not recycled; only demoplg's folders are checked.
		assertFalse(locator.getSolutionPluginBinaryDir("demo", "demoplg").exists());
	}

	@Test
	public void solutionNameOver25CharactersIsRefused() {
		// The 26 letters of the alphabet, one more than the limit of 25.
		String name = "abcdefghijklmnopqrstuvwxyz";
		try {
			solutions.createSolution(name, null);
			fail("a solution named " + name + " was created");
		} catch (ERPException e) {
			assertEquals("方案名称总长度不允许超过25位", e.getMessage());
		}
		// The length check comes before any folder is written.
		assertFalse(ObjectContainer.getInstance(SolutionLocator.class).getSolutionModelDir(name).exists());
	}

	@Test
	public void noExtensionForASourceSolution() {
		solutions.createSolution("crm", "customers");
		try {
			// crm is Source-deployed, so the extension is refused, unlike the Package-deployed
			// demo above.
			solutions.createSolutionExtension("crm");
			fail("an extension of the Source-deployed solution crm was created");
		} catch (ERPException e) {
			assertEquals("方案【crm】源码形式部署，不允许创建扩展", e.getMessage());
		}
		assertFalse(ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionModelDir("crm").exists());
	}
}
