/*
 * Starts a designer server once for the whole class on a temporary copy of the sample installation
 * at example/dravedor. Before starting it, start writes extra data dictionary XML into the copy's
 * sys and dev layers and appends an RMI port to conf/environment.cfg. The tests then fetch
 * services from ObjectContainer and check four things: that the layered file lookup resolves to
 * the dev copy, how entity ids map to types and simple names, that the designer's dictionary and a
 * local one built over the merged layer folders read a table with a String field and a Component
 * field alike, and that the configuration picks up the appended port. All tests share the static
 * layers folder and the running server, so start must run before any test and stop after all of
 * them.
 */
package dravedor.designer.gotmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import info.dravedor.cfg.Configuration;
import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.DatadictionaryFactory;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GOT model parts as the designer uses them: the designer is started on a copy of the sample
 * installation (layers sys → dev) to which a few entities are added.
 */
public class GOTModelTest {

	/**
	 * As a class rule JUnit creates this folder before start and deletes it after stop. Both the
	 * installation copy and the aggregated dictionary of componentFieldParsedIntoColumns live
	 * under it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Root of the copied layers, assigned in start. write resolves its paths against it, so write
	 * can only be called after that assignment.
	 */
	private static File layers;

	/**
	 * Builds a String DataType whose createdLayer is fixed to sys. The sys and dev variants
	 * written in start therefore differ only in modifiedLayer and StringSize, 20 versus 30.
	 */
	private static String dataType(String id, String name, String layer, String size) {
		return "<DataType id=\"" + id + "\" name=\"" + name + "\" type=\"String\" version=\"1\" createdLayer=\"sys\""
				+ " modifiedLayer=\"" + layer + "\" nextInnerId=\"10000\" visible=\"true\" locked=\"false\"><Properties>"
				+ "<Property><Name>Extends</Name><Value/></Property>"
				+ "<Property><Name>StringSize</Name><Value>" + size + "</Value></Property></Properties></DataType>";
	}

	/**
	 * Each item refers by RefDataType to entity 20100901, GOTModelTestName, so its length comes
	 * from that DataType; the test expects City to have 30, the dev size.
	 */
	private static String item(String id, String name) {
		return "<DataTypeArrayItem id=\"" + id + "\" name=\"" + name + "\"><Properties><Property refentityid=\"20100901\">"
				+ "<Name>RefDataType</Name><Value>GOTModelTestName</Value></Property></Properties></DataTypeArrayItem>";
	}

	/**
	 * The Extends property refers to its DataType both by entity id and by name; createdLayer and
	 * modifiedLayer are fixed to dev.
	 */
	private static String field(String id, String name, String type, String extendsId, String extendsName) {
		return "<TableField id=\"" + id + "\" name=\"" + name + "\" type=\"" + type + "\" createdLayer=\"dev\" modifiedLayer=\"dev\">"
				+ "<Properties><Property refentityid=\"" + extendsId + "\"><Name>Extends</Name><Value>" + extendsName
				+ "</Value></Property></Properties></TableField>";
	}

	/**
	 * Writes UTF-8 XML at a path relative to layers; commons-io creates any missing parent
	 * folders.
	 */
	private static void write(String path, String xml) throws Exception {
		FileUtils.writeStringToFile(new File(layers, path), xml, StandardCharsets.UTF_8);
	}

	@BeforeClass
	public static void start() throws Exception {
		File dir = tmp.newFolder("dravedor");
		FileUtils.copyDirectory(new File("example/dravedor"), dir);
		layers = new File(dir, "Project/Server/DravedorERP/layers");
		// a String DataType of sys, customised in dev: dev's file must win
		write("sys/got/datadictionary/datatypes/GOTModelTestName.xml", dataType("20100901", "GOTModelTestName", "sys", "20"));
		// Same id and file name as the sys file just written, so both layers hold an entity
		// 20100901.
		write("dev/got/datadictionary/datatypes/GOTModelTestName.xml", dataType("20100901", "GOTModelTestName", "dev", "30"));
		// A Component DataType with the items Street (10001) and City (10002), present only in
		// sys.
		write("sys/got/datadictionary/datatypes/GOTModelTestAddress.xml",
				"<DataType id=\"20100902\" name=\"GOTModelTestAddress\" type=\"Component\" version=\"1\" createdLayer=\"sys\""
						+ " modifiedLayer=\"sys\" nextInnerId=\"10010\" visible=\"true\" locked=\"false\"><Properties>"
						+ "<Property><Name>Extends</Name><Value/></Property></Properties><DataTypeArray>"
						+ item("10001", "Street") + item("10002", "City") + "</DataTypeArray></DataType>");
		// The table exists only in dev. AccountNum extends the String type and Address the
		// Component type. Index CityIdx names field 70002 by innerid and its item City.
		write("dev/got/datadictionary/tables/GOTModelTestTable.xml",
				"<Table id=\"30700901\" name=\"GOTModelTestTable\" version=\"1\" createdLayer=\"dev\" modifiedLayer=\"dev\""
						+ " nextInnerId=\"70010\" visible=\"true\" locked=\"false\"><Properties>"
						+ "<Property><Name>TableType</Name><Value>Main</Value></Property></Properties><TableFields>"
						+ field("70001", "AccountNum", "String", "20100901", "GOTModelTestName")
						+ field("70002", "Address", "Component", "20100902", "GOTModelTestAddress")
						+ "</TableFields><TableFieldGroups/><TableIndexes>"
						+ "<TableIndex id=\"70003\" name=\"CityIdx\"><Properties><Property><Name>Unique</Name><Value>false</Value></Property></Properties>"
						+ "<TableIndexItem id=\"70004\"><Properties><Property innerid=\"70002\"><Name>Field</Name><Value>Address</Value></Property>"
						+ "<Property><Name>ArrayItem</Name><Value>City</Value></Property></Properties></TableIndexItem></TableIndex>"
						+ "</TableIndexes></Table>");
		// the last value of a key wins in a properties file
		FileUtils.writeStringToFile(new File(dir, "conf/environment.cfg"), "\nrmi.port=10990\n", StandardCharsets.UTF_8, true);

		// The server reads the installation here, so every file above must already be written.
		DesignerServer.start(dir);
	}

	@AfterClass
	public static void stop() {
		DesignerServer.stop();
	}

	@Test
	public void upperLayerFileReplacesLowerOne() {
		// The entity file map is keyed by file name; with the name present in sys and dev, the
		// test expects the dev path.
		File file = ObjectContainer.getInstance(GOTLocator.class).getEntityFiles(EntityType.DataType).get("GOTModelTestName.xml");
		assertEquals(new File(layers, "dev/got/datadictionary/datatypes/GOTModelTestName.xml").getAbsolutePath(), file.getAbsolutePath());
		// The parsed entity must carry dev's StringSize of 30, not sys's 20.
		assertEquals("30", GOTPropertyUtils.getPropertyValue(
				ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.DataType, "GOTModelTestName"), "StringSize"));
	}

	@Test
	public void solutionEntityIds() {
		LayeredGOTEntityManager manager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		// A dotted prefix before the number marks a solution id, and its type is still reported
		// (Table here). The plain numeric id of the test table is not a solution id.
		assertTrue(manager.isSolutionEntityId("com.acme.crm.30000012"));
		assertEquals(EntityType.Table, manager.getEntityType("com.acme.crm.30000012"));
		assertFalse(manager.isSolutionEntityId("30700901"));
		assertEquals(EntityType.Report, manager.getEntityType("73700001"));
		// The simple name drops the dotted prefix; a bare name comes back unchanged.
		assertEquals("SalesTable", manager.getEntitySimpleName("com.acme.crm.SalesTable"));
		assertEquals("SalesTable", manager.getEntitySimpleName("SalesTable"));
	}

	@Test
	public void componentFieldParsedIntoColumns() throws Exception {
		// the designer's data dictionary, and a local one over the layers' data dictionaries (sys, then dev over it)
		File aggregated = tmp.newFolder("datadictionary");
		FileUtils.copyDirectory(new File(layers, "sys/got/datadictionary"), aggregated);
		// Copied after sys, so dev's GOTModelTestName.xml overwrites the sys one and the local
		// dictionary also sees size 30.
		FileUtils.copyDirectory(new File(layers, "dev/got/datadictionary"), aggregated);
		// Both dictionaries must give the same answers for every assertion below.
		for (Datadictionary datadictionary : new Datadictionary[] { ObjectContainer.getInstance(Datadictionary.class),
				DatadictionaryFactory.createLocalDatadictionary(aggregated) }) {
			Table table = datadictionary.readerTable("GOTModelTestTable");
			assertEquals("GOTModelTestTable", table.getDBTableName());
			assertEquals(30, table.getTableFieldByName("AccountNum").getMax_length());

			TableField address = table.getTableFieldById("70002");
			assertEquals(GOTDataType.Component, address.getDataType());
			assertEquals(2, address.getArrayItems().size());
			TableField.ArrayItem city = address.getArrayItemById("10002");
			assertEquals("City", city.getItemName());
			assertEquals(30, city.getMax_length());
			// An array item links back to the field that owns it.
			assertEquals(address, city.getTableField());
			// For City the test expects Street, the item listed before it.
			assertEquals("Street", address.getFirstArrayItem(city).getItemName());
			assertEquals("AccountNum", table.getFirstTableField(address).getFieldName());
			// No table field is named after the item. Yet the index below refers to the item as
			// Address_City, the field and item names joined by an underscore.
			assertNull(table.getTableFieldByName("Address_City"));
			assertEquals("Address_City", table.getTableIndexByName("CityIdx").getIndexFields().get(0));
		}
	}

	@Test
	public void settingReadFromEnvironmentCfg() {
		assertEquals(10990, Configuration.getRMIPort());
		// The host is not written by start, so it comes from the copied sample configuration or
		// from Configuration itself.
		assertEquals("127.0.0.1", Configuration.getRMIHost());
	}
}
