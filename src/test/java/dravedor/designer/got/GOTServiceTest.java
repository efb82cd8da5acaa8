/*
 * Drives GOTService end to end on a copy of the sample installation with a live database. It
 * covers saving, version checks, extends traces, reference lists, moving entities between layers
 * and deleting, and checks the XML, generated Java, client scripts and database tables that
 * follow. start copies example/dravedor into a temporary directory, starts DesignerServer on it
 * and switches the edit scope to dev, and every test then uses the shared got service. Entity XML
 * is built as strings by small helpers, while dbTableExists, columns, value and sql query the
 * dravedor_dev schema directly to observe what a save did. Tests that move to a solution or
 * plug-in scope switch back to dev afterwards, because the scope is shared by all tests in the
 * class.
 */
package dravedor.designer.got;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.GOTEntityLocator;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.services.ComponentDataTypeService;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A table's life through GOTService on a fresh copy of example/dravedor (MariaDB on 127.0.0.1:3306 must be running).
 */
public class GOTServiceTest {

	/**
	 * These fields are static because the class-level setup and teardown share them with every
	 * test.
	 */
	private static File dir;
	private static GOTService got;

	@BeforeClass
	public static void start() throws Exception {
		// Saves write XML, Java and scripts, so they go to a copy and never into the example tree.
		dir = Files.createTempDirectory("designer-got").toFile();
		FileUtils.copyDirectory(new File("example/dravedor"), dir);
		// The server must be started before any ObjectContainer lookup below, because it registers
		// the services those lookups return.
		DesignerServer.start(dir);
		// By default, saves go to the dev layer, with no solution or plug-in, as user admin. Tests
		// that change the scope restore exactly these arguments.
		ObjectContainer.getInstance(LayerService.class).switchEditScope("dev", null, null, "admin");
		got = ObjectContainer.getInstance(GOTService.class);
	}

	@AfterClass
	public static void stop() {
		// The server is stopped first and only then is the copy removed. deleteQuietly ignores
		// deletion failures, so a locked leftover does not fail the class.
		DesignerServer.stop();
		FileUtils.deleteQuietly(dir);
	}

	private static boolean dbTableExists(String name) throws Exception {
		// Each helper opens and closes its own connection. database() in the query resolves to the
		// schema named in the URL.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dravedor_dev", "dravedor", "dravedor");
				PreparedStatement ps = c.prepareStatement(
						"select count(*) from information_schema.tables where table_schema = database() and table_name = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				// count(*) always returns exactly one row, so the result of next() need not be
				// checked.
				rs.next();
				return rs.getInt(1) > 0;
			}
		}
	}

	/** A new dev table with two fields, both like the sample dev table's field that extends a DataType; no indexes or field groups. */
	private static Element newTable(String id, String name) throws Exception {
		// Scans all Table XML held by the service and reshapes the first table created in dev that
		// has a field whose Extends property carries a refentityid.
		for (String xml : got.getGOTEnttiys().get(EntityType.Table).values()) {
			Element table = DocumentHelper.parseText(xml).getRootElement();
			Element extendsProperty = (Element) table.selectSingleNode("TableFields/TableField/Properties/Property[Name='Extends' and @refentityid]");
			// Tables from other layers, or without such a field, are skipped. If none qualifies,
			// the loop ends in the AssertionError below.
			if (!"dev".equals(table.attributeValue("createdLayer")) || extendsProperty == null)
				continue;
			// The fresh id, the new name and version 0 make saveEntity treat the copy as a new
			// entity.
			table.addAttribute("id", id);
			table.addAttribute("name", name);
			table.addAttribute("version", "0");
			// The two getParent calls climb from Property to Properties to TableField. createCopy
			// detaches the field so it can be added after the list is cleared.
			Element field = extendsProperty.getParent().getParent().createCopy();
			Element fields = table.element("TableFields");
			fields.clearContent();
			fields.add(field);
			// nextInnerId is the next unused inner id. If it is 20005, the second field takes id
			// 20005 and the attribute becomes 20006, so a later inner node cannot reuse it.
			int innerId = Integer.parseInt(table.attributeValue("nextInnerId"));
			Element second = field.createCopy();
			second.addAttribute("id", Integer.toString(innerId));
			// The "2" suffix keeps the two field names distinct, which a table with two columns
			// needs.
			second.addAttribute("name", field.attributeValue("name") + "2");
			fields.add(second);
			table.addAttribute("nextInnerId", Integer.toString(innerId + 1));
			// Indexes and field groups are emptied so that none of them still points at fields
			// that were removed.
			table.element("TableIndexes").clearContent();
			table.element("TableFieldGroups").clearContent();
			return table;
		}
		throw new AssertionError("no dev table with a field extending a DataType in the sample");
	}

	@Test
	public void tableSaveTraceDelete() throws Exception {
		// getEntityId hands out an unused id for the given type, so the entity counts as new.
		String id = got.getEntityId(EntityType.Table);
		// The remainder keeps at most eight digits of the clock. For example, 123456789012 %
		// 100000000 = 56789012, giving GotTest56789012.
		String name = "GotTest" + System.currentTimeMillis() % 100000000;
		Element table = newTable(id, name);
		// These are the places a successful save is expected to write: the XML under the layer's
		// GOT dir, and a Java pair under its source dir.
		File xmlFile = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir("dev"), "datadictionary/tables/" + name + ".xml");
		File srcDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir("dev");
		File javaFile = new File(srcDir, "tables/" + name + ".java");
		File baseJavaFile = new File(srcDir, "tables/base/Base" + name + ".java");

		// saved with two fields: XML, Java and database table
		String result = got.saveEntity(table.asXML());
		// A successful save returns the stored entity XML. A refusal returns text starting with
		// <Error>, which the message argument shows if this fails.
		assertTrue(result, result.startsWith("<Table"));
		assertTrue(xmlFile.isFile());
		assertTrue(javaFile.isFile());
		assertTrue(baseJavaFile.isFile());
		assertTrue(dbTableExists(name));
		Element saved = DocumentHelper.parseText(got.getEntity(id)).getRootElement();
		// The version goes from 0 in the submitted XML to 1 once it is saved.
		assertEquals("1", saved.attributeValue("version"));
		assertEquals(2, saved.element("TableFields").elements("TableField").size());

		// a stale version is refused
		result = got.saveEntity(table.asXML());
		// The submitted XML still says version 0 while the store holds 1, so the save is refused
		// with a version-compare error.
		assertTrue(result, result.startsWith("<Error>") && result.contains("version compare"));
		// The refused save must leave the stored version at 1.
		assertEquals("1", DocumentHelper.parseText(got.getEntity(id)).getRootElement().attributeValue("version"));

		// the extends of a table field lead to its DataType
		Element extendsProperty = (Element) saved.selectSingleNode(
				"TableFields/TableField/Properties/Property[Name='Extends' and @refentityid and not(starts-with(@refentityid, '10'))]");
		// The XPath above picks a field whose Extends refentityid does not start with "10". The
		// trace below must reach the DataType with that id.
		assertNotNull("a field extending a DataType", extendsProperty);
		Element field = extendsProperty.getParent().getParent();
		// getNodeExtends takes the node type, entity id and inner id, and returns the extends
		// chain as XML.
		String trace = got.getNodeExtends("TableField", id, field.attributeValue("id"));
		assertNotNull(trace);
		// Only the direct node children of the trace's root are searched for the DataType step.
		Element dataTypeNode = (Element) DocumentHelper.parseText(trace).getRootElement().selectSingleNode("node[@nodeType='DataType']");
		assertNotNull(trace, dataTypeNode);
		assertEquals(extendsProperty.attributeValue("refentityid"), dataTypeNode.attributeValue("entityId"));

		// deleted: gone from disk, the model and the database
		result = got.deleteEntity(got.getEntity(id));
		// deleteEntity reports success as the string "true", not as entity XML.
		assertEquals("true", result);
		assertFalse(xmlFile.exists());
		assertFalse(javaFile.exists());
		assertFalse(baseJavaFile.exists());
		// After the delete the model no longer knows the id, so getEntity returns null.
		assertNull(got.getEntity(id));
		assertFalse(dbTableExists(name));
	}

	/**
	 * Builds the column names in ordinal order, separated by spaces, for example "Code Note".
	 */
	private static String columns(String table) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dravedor_dev", "dravedor", "dravedor");
				ResultSet rs = c.createStatement().executeQuery("select column_name from information_schema.columns where table_schema = database()"
						+ " and table_name = '" + table + "' order by ordinal_position")) {
			while (rs.next())
				sb.append(rs.getString(1)).append(' ');
		}
		// trim drops the trailing space. A table with no columns, or one that does not exist,
		// gives the empty string.
		return sb.toString().trim();
	}

	private static String value(String query) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dravedor_dev", "dravedor", "dravedor");
				ResultSet rs = c.createStatement().executeQuery(query)) {
			// Returns the first column of the first row, or null when the query returns no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dravedor_dev", "dravedor", "dravedor");
				Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/** A new dev entity of the given kind with the creation and modification properties a save needs. */
	private static String entity(String kind, String id, String name, String attributes, String properties, String body) {
		// A save needs these six creation and modification properties to be present, so each one
		// is filled with a placeholder value.
		String stamps = "";
		for (String p : new String[] { "CreatedDate", "CreatedTime", "CreatedBy", "ModifiedDate", "ModifiedTime", "ModifiedBy" })
			stamps += "<Property><Name>" + p + "</Name><Value>x</Value></Property>";
		// Every entity is built new, at version 0, with dev as both its created and its modified
		// layer. attributes is spliced into the root tag as it stands, for example
		// type="Component".
		return "<" + kind + " id=\"" + id + "\" name=\"" + name + "\" version=\"0\" createdLayer=\"dev\" modifiedLayer=\"dev\" nextInnerId=\"70009\" " + attributes
				+ "><Properties>" + stamps + properties + "</Properties>" + body + "</" + kind + ">";
	}

	private static String field(String id, String name, String type, String refId, String refName) {
		// Builds a table field whose only property is Extends, pointing at refId, with refName as
		// its shown value.
		return "<TableField id=\"" + id + "\" name=\"" + name + "\" type=\"" + type + "\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties><Property refentityid=\""
				+ refId + "\"><Name>Extends</Name><Value>" + refName + "</Value></Property></Properties></TableField>";
	}

	private static String table(String id, String name, String fields) {
		// The empty <TableFieldGroups/> and <TableIndexes/> tags are exact text that several tests
		// replace to add groups or indexes. Changing their form would break those replacements.
		return entity("Table", id, name, "", "<Property><Name>TableType</Name><Value>Main</Value></Property>",
				"<TableFields>" + fields + "</TableFields><TableFieldGroups/><TableIndexes/>");
	}

	/** synchronizeColumnOrder of a table no entity refers to puts its columns back in model order. */
	@Test
	public void columnOrderOfUnreferencedTable() throws Exception {
		String id = got.getEntityId(EntityType.Table);
		String name = "GotOrder" + System.currentTimeMillis() % 100000000;
		Element table = newTable(id, name);
		// The table must exist in the database before its columns can be reordered behind the
		// model's back.
		assertTrue(got.saveEntity(table.asXML()).startsWith("<Table"));
		// Right after the save, the database order is the model order, so this string is the
		// target for the resynchronisation.
		String modelOrder = columns(name);
		String[] fields = modelOrder.split(" ");
		// This moves the first column after the second, so "A B" becomes "B A". The table no
		// longer matches the model.
		sql("alter table `" + name + "` modify column `" + fields[0] + "` varchar(60) after `" + fields[1] + "`");
		// No entity refers to this table, so only the database columns need to move.
		assertNotNull(got.synchronizeColumnOrder(name));
		assertEquals(modelOrder, columns(name));
		assertEquals("true", got.deleteEntity(got.getEntity(id)));
	}

	/** synchronizeColumnOrder puts the fields of each of a form's two data sources on the table in the table's order. */
	@Test
	public void columnOrderOfTwoDataSources() throws Exception {
		String suffix = Long.toString(System.currentTimeMillis() % 100000000);
		String id = got.getEntityId(EntityType.Table);
		String name = "GotPair" + suffix;
		// Code is inner id 70001 and Note is 70002, so the table's own order is Code then Note.
		assertTrue(got.saveEntity(table(id, name, field("70001", "Code", "String", "20100001", "Name") + field("70002", "Note", "String", "20100001", "Name")))
				.startsWith("<Table"));
		String sources = "";
		// Data-source field ids start after the two data-source ids 70101 and 70102. They run from
		// 70103 to 70106 over the four fields.
		int next = 70103;
		for (int ds = 70101; ds <= 70102; ds++) {
			// Each data source is named after the table plus its own id, which keeps the names
			// unique within the form.
			sources += "<FormDataSource id=\"" + ds + "\" name=\"" + name + ds + "\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties><Property refentityid=\""
					+ id + "\"><Name>Table</Name><Value>" + name + "</Value></Property></Properties><FormDataSourceFields>";
			// Each data source lists Note before Code, the reverse of the table. substring(6)
			// takes the name and substring(0, 5) the inner id.
			for (String f : new String[] { "70002 Note", "70001 Code" })
				sources += "<FormDataSourceField id=\"" + next++ + "\" name=\"" + f.substring(6) + "\" type=\"String\" createdLayer=\"dev\" "
						+ "modifiedLayer=\"dev\"><Properties><Property refentityid=\"" + id + "\" refinnerid=\"" + f.substring(0, 5) + "\"><Name>Field</Name><Value>"
						+ f.substring(6) + "</Value></Property></Properties></FormDataSourceField>";
			sources += "</FormDataSourceFields><FormDataSourceFieldGroups/></FormDataSource>";
		}
		String formId = got.getEntityId(EntityType.Form);
		String result = got.saveEntity(form(formId, "GotPairForm" + suffix, "dev", sources));
		assertTrue(result, result.startsWith("<Form"));

		// Resynchronising the table should also reorder the fields of every form data source that
		// is on it.
		assertNotNull(got.synchronizeColumnOrder(name));
		Element form = DocumentHelper.parseText(got.getEntity(formId)).getRootElement();
		// Both FormDataSourceFields lists must now start with Code, then Note.
		for (Object fields : form.selectNodes("FormDataSources/FormDataSource/FormDataSourceFields"))
			assertEquals("Code Note", ((Element) fields).elements().get(0).attributeValue("name") + " "
					+ ((Element) fields).elements().get(1).attributeValue("name"));
		// The form is deleted before the table it refers to.
		assertEquals("true", got.deleteEntity(got.getEntity(formId)));
		assertEquals("true", got.deleteEntity(got.getEntity(id)));
	}

	/**
	 * Re-saving a table keeps the columns of its Component field; adding that field to a field group puts its items from
	 * the FormItem templates on the form's FieldGroup; saving the renamed item saves that form again, and renaming the
	 * item follows on the form and renames its column with its data.
	 */
	@Test
	public void resavedTableKeepsComponentColumns() throws Exception {
		String suffix = Long.toString(System.currentTimeMillis() % 100000000);
		String dataTypeId = got.getEntityId(EntityType.DataType);
		// The Component has one item, Street, which itself uses the Name DataType.
		String item = "<DataTypeArrayItem id=\"70001\" name=\"Street\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties>"
				+ "<Property refentityid=\"20100001\"><Name>RefDataType</Name><Value>Name</Value></Property></Properties></DataTypeArrayItem>";
		String result = got.saveEntity(entity("DataType", dataTypeId, "GotAddr" + suffix, "type=\"Component\"", "", "<DataTypeArray>" + item + "</DataTypeArray>"));
		assertTrue(result, result.startsWith("<DataType"));
		String id = got.getEntityId(EntityType.Table);
		String name = "GotSite" + suffix;
		// Addr is a Component field on the new DataType. Note is a plain String field.
		String fields = field("70001", "Addr", "Component", dataTypeId, "GotAddr" + suffix) + field("70002", "Note", "String", "20100001", "Name");
		// The replace adds an empty field group Grp with inner id 70004. The Addr field joins it
		// only on the re-save below.
		assertTrue(got.saveEntity(table(id, name, fields).replace("<TableFieldGroups/>", "<TableFieldGroups><TableFieldGroup id=\"70004\" name=\"Grp\" "
				+ "createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties/></TableFieldGroup></TableFieldGroups>")).startsWith("<Table"));
		// A Component field has one column per item, named field_item, so Addr with item Street
		// becomes Addr_Street.
		assertEquals("Addr_Street Note", columns(name));
		String formId = got.getEntityId(EntityType.Form);
		// The FieldGroup item refers to data source 70101 and table field group 70004, and starts
		// with an empty Component.
		String fieldGroup = "<FormItem id=\"70103\" name=\"Grp\" type=\"FieldGroup\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties><Property innerid=\"70101\">"
				+ "<Name>DataSource</Name><Value>" + name + "</Value></Property><Property refentityid=\"" + id + "\" refinnerid=\"70004\"><Name>FieldGroup</Name>"
				+ "<Value>Grp</Value></Property><Property><Name>Component</Name><Value/></Property></Properties></FormItem>";
		result = got.saveEntity(entity("Form", formId, "GotSiteForm" + suffix, "", "<Property><Name>FormType</Name><Value>Simple</Value></Property>",
				"<FormDataSources><FormDataSource id=\"70101\" name=\"" + name + "\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties><Property refentityid=\""
						+ id + "\"><Name>Table</Name><Value>" + name + "</Value></Property></Properties><FormDataSourceFields/><FormDataSourceFieldGroups/>"
						+ "</FormDataSource></FormDataSources><FormDesign>" + fieldGroup + "</FormDesign>"));
		assertTrue(result, result.startsWith("<Form"));

		Element saved = DocumentHelper.parseText(got.getEntity(id)).getRootElement();
		// Note2 takes inner id 70003. The group item 70005 points at the Addr field by its inner
		// id 70001.
		saved.element("TableFields").add(DocumentHelper.parseText(field("70003", "Note2", "String", "20100001", "Name")).getRootElement());
		saved.element("TableFieldGroups").element("TableFieldGroup").add(DocumentHelper.parseText("<TableFieldGroupItem id=\"70005\" name=\"Addr\" createdLayer=\"dev\" "
				+ "modifiedLayer=\"dev\"><Properties><Property innerid=\"70001\"><Name>Field</Name><Value>Addr</Value></Property></Properties></TableFieldGroupItem>").getRootElement());
		result = got.saveEntity(saved.asXML());
		assertTrue(result, result.startsWith("<Table"));
		// The re-save keeps Addr_Street and appends the new column, instead of rebuilding the
		// Component's columns.
		assertEquals("Addr_Street Note Note2", columns(name));
		// Adding Addr to the table group puts the item's field path, Addr.Street, on the form's
		// FieldGroup.
		assertTrue(got.getEntity(formId), got.getEntity(formId).contains("<Value>Addr.Street</Value>"));

		// A row is inserted so the later rename can be checked to keep the data.
		sql("insert into `" + name + "` (Addr_Street, Note, Note2) values ('Elm', '', '')");
		// The version is read from the form's file on disk before the DataType is saved, so the
		// check below counts saves that actually reached the file.
		int formVersion = fileVersion(formId);
		Element dataType = DocumentHelper.parseText(got.getEntity(dataTypeId)).getRootElement();
		// The item is renamed to Road in the XML only. The column and the form follow only through
		// renameItem.
		dataType.element("DataTypeArray").element("DataTypeArrayItem").addAttribute("name", "Road");
		assertTrue(got.saveEntity(dataType.asXML()).startsWith("<DataType"));
		// the form over the Component's field group is saved again with the DataType
		assertEquals(formVersion + 1, fileVersion(formId));
		// renameItem takes the DataType id, the item's inner id and its old name, Street.
		ObjectContainer.getInstance(ComponentDataTypeService.class).renameItem(dataTypeId, "70001", "Street");
		// Only the Component column is renamed. Note and Note2 are left as they were.
		assertEquals("Addr_Road Note Note2", columns(name));
		// The inserted value reads back under the new column name, so the rename kept the data.
		assertEquals("Elm", value("select Addr_Road from `" + name + "`"));
		assertTrue(got.getEntity(formId), got.getEntity(formId).contains("<Value>Addr.Road</Value>"));
		// Dependents go first: the form, then the table, then the DataType they both use.
		assertEquals("true", got.deleteEntity(got.getEntity(formId)));
		assertEquals("true", got.deleteEntity(got.getEntity(id)));
		assertEquals("true", got.deleteEntity(got.getEntity(dataTypeId)));
	}

	// ---- Component items sharing a DataType, date fields of a table, solution table names

	private static String formItem(String id, String name, String type, String properties, String body) {
		return "<FormItem id=\"" + id + "\" name=\"" + name + "\" type=\"" + type + "\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties>" + properties
				+ "</Properties>" + body + "</FormItem>";
	}

	/**
	 * Collects the names of the FormItems directly under each top-level FormItem, in document
	 * order, separated by spaces.
	 */
	private static String formItemNames(String formId) throws Exception {
		String names = "";
		for (Object item : DocumentHelper.parseText(got.getEntity(formId)).getRootElement().selectNodes("FormDesign/FormItem/FormItem"))
			names += ((Element) item).attributeValue("name") + " ";
		return names.trim();
	}

	/** Renaming and reordering items of a Component whose items share one DataType follow item by item on a form's FieldGroup;
	 * a changed Component saves again the form that holds two FieldGroups of it. */
	@Test
	public void componentItemsSharingADataTypeOnAFieldGroup() throws Exception {
		String suffix = Long.toString(System.currentTimeMillis() % 100000000);
		String dataTypeId = got.getEntityId(EntityType.DataType), items = "";
		// There are three items, Street, City and Zip, with inner ids 70001 to 70003, each using
		// the Name DataType.
		for (String[] item : new String[][] { { "70001", "Street" }, { "70002", "City" }, { "70003", "Zip" } })
			items += "<DataTypeArrayItem id=\"" + item[0] + "\" name=\"" + item[1] + "\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties>"
					+ "<Property refentityid=\"20100001\"><Name>RefDataType</Name><Value>Name</Value></Property></Properties></DataTypeArrayItem>";
		String result = got.saveEntity(entity("DataType", dataTypeId, "GotPlace" + suffix, "type=\"Component\"", "", "<DataTypeArray>" + items + "</DataTypeArray>"));
		assertTrue(result, result.startsWith("<DataType"));
		String children = "";
		// charAt(0) supplies the last digit of ids 70101 to 70103, and substring(1) supplies the
		// name. This gives items such as Place_Street.
		for (String item : new String[] { "1Street", "2City", "3Zip" })
			children += formItem("7010" + item.charAt(0), "Place_" + item.substring(1), "StringEditor", "<Property><Name>DataSource</Name><Value/></Property>"
					+ "<Property refentityid=\"20100001\"><Name>Extends</Name><Value>Name</Value></Property>", "");
		// This property set, with an empty DataSource and the Component pointing at the new
		// DataType, is shared by both FieldGroups.
		String formId = got.getEntityId(EntityType.Form), component = "<Property><Name>DataSource</Name><Value/></Property><Property refentityid=\""
				+ dataTypeId + "\"><Name>Component</Name><Value>GotPlace" + suffix + "</Value></Property>";
		// Place holds three children and Place2 holds none, so the names collected below all come
		// from Place.
		result = got.saveEntity(entity("Form", formId, "GotPlaceForm" + suffix, "", "<Property><Name>FormType</Name><Value>Simple</Value></Property>",
				"<FormDataSources/><FormDesign>" + formItem("70100", "Place", "FieldGroup", component, children) + formItem("70200", "Place2", "FieldGroup", component, "")
						+ "</FormDesign>"));
		assertTrue(result, result.startsWith("<Form"));
		// The children stay as written, in the DataType's item order.
		assertEquals("Place_Street Place_City Place_Zip", formItemNames(formId));

		ComponentDataTypeService components = ObjectContainer.getInstance(ComponentDataTypeService.class);
		Element dataType = DocumentHelper.parseText(got.getEntity(dataTypeId)).getRootElement();
		((Element) dataType.selectSingleNode("DataTypeArray/DataTypeArrayItem[@id='70002']")).addAttribute("name", "Town");
		// The form's file version is read so the check below can confirm that the DataType save
		// also saved the form.
		int formVersion = fileVersion(formId);
		result = got.saveEntity(dataType.asXML());
		assertTrue(result, result.startsWith("<DataType"));
		// The form holds two FieldGroups of the Component, yet the form's version rises by exactly
		// one.
		assertEquals(formVersion + 1, fileVersion(formId));
		// City is the old name of item 70002, now called Town in the saved DataType.
		components.renameItem(dataTypeId, "70002", "City");
		// Only the child for the renamed item changes; the other two keep their names.
		assertEquals("Place_Street Place_Town Place_Zip", formItemNames(formId));

		dataType = DocumentHelper.parseText(got.getEntity(dataTypeId)).getRootElement();
		// Street is removed from the front of the item list and added back at its end.
		Element array = dataType.element("DataTypeArray"), street = (Element) array.elements().get(0);
		array.remove(street);
		array.add(street);
		assertTrue(got.saveEntity(dataType.asXML()).startsWith("<DataType"));
		// changeItemOrder applies the saved item order to the form's FieldGroup children.
		components.changeItemOrder(dataTypeId);
		assertEquals("Place_Town Place_Zip Place_Street", formItemNames(formId));
		assertEquals("true", got.deleteEntity(got.getEntity(formId)));
		assertEquals("true", got.deleteEntity(got.getEntity(dataTypeId)));
	}

	/**
	 * Builds a field with an empty Extends and the given Default value. The type attribute alone
	 * decides whether it is a Date, Time or DateTime field.
	 */
	private static String dateField(String id, String name, String type, String defaultValue) {
		return "<TableField id=\"" + id + "\" name=\"" + name + "\" type=\"" + type + "\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties><Property>"
				+ "<Name>Extends</Name><Value/></Property><Property><Name>Default</Name><Value>" + defaultValue + "</Value></Property></Properties></TableField>";
	}

	/**
	 * The base class sets a Date field defaulting to #today() to the current date and ends each literal date or time
	 * default with a semicolon; a DateTime field added to a table field group shows on the form's FieldGroup.
	 */
	@Test
	public void dateFieldsOfATable() throws Exception {
		String suffix = Long.toString(System.currentTimeMillis() % 100000000);
		String id = got.getEntityId(EntityType.Table), name = "GotDates" + suffix;
		// Due defaults to #today() and At defaults to a literal time. The replace adds the empty
		// group Grp with inner id 70004.
		String result = got.saveEntity(table(id, name, dateField("70001", "Due", "Date", "#today()") + dateField("70002", "At", "Time", "10:30:00"))
				.replace("<TableFieldGroups/>", "<TableFieldGroups><TableFieldGroup id=\"70004\" name=\"Grp\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties/>"
						+ "</TableFieldGroup></TableFieldGroups>"));
		assertTrue(result, result.startsWith("<Table"));
		String formId = got.getEntityId(EntityType.Form);
		// The form's FieldGroup refers to data source 70101 and table group 70004, and has no
		// children yet.
		result = got.saveEntity(entity("Form", formId, "GotDatesForm" + suffix, "", "<Property><Name>FormType</Name><Value>Simple</Value></Property>",
				"<FormDataSources><FormDataSource id=\"70101\" name=\"" + name + "\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties><Property refentityid=\""
						+ id + "\"><Name>Table</Name><Value>" + name + "</Value></Property></Properties><FormDataSourceFields/><FormDataSourceFieldGroups/>"
						+ "</FormDataSource></FormDataSources><FormDesign>" + formItem("70103", "Grp", "FieldGroup", "<Property innerid=\"70101\"><Name>DataSource</Name><Value>"
						+ name + "</Value></Property><Property refentityid=\"" + id + "\" refinnerid=\"70004\"><Name>FieldGroup</Name><Value>Grp</Value></Property>", "")
						+ "</FormDesign>"));
		assertTrue(result, result.startsWith("<Form"));

		Element saved = DocumentHelper.parseText(got.getEntity(id)).getRootElement();
		// The DateTime field Stamp and its group item 70005 are added together, so the re-save
		// puts Stamp on the form.
		saved.element("TableFields").add(DocumentHelper.parseText(dateField("70003", "Stamp", "DateTime", "2024-01-01 08:00:00")).getRootElement());
		saved.element("TableFieldGroups").element("TableFieldGroup").add(DocumentHelper.parseText("<TableFieldGroupItem id=\"70005\" name=\"Stamp\" createdLayer=\"dev\" "
				+ "modifiedLayer=\"dev\"><Properties><Property innerid=\"70003\"><Name>Field</Name><Value>Stamp</Value></Property></Properties></TableFieldGroupItem>").getRootElement());
		result = got.saveEntity(saved.asXML());
		assertTrue(result, result.startsWith("<Table"));
		// This takes the first child of the first top-level FormItem, which is the Grp FieldGroup.
		Element item = (Element) DocumentHelper.parseText(got.getEntity(formId)).getRootElement().selectSingleNode("FormDesign/FormItem/FormItem");
		// A DateTime field is shown on the form through the DateTimeEditor item type.
		assertEquals("DateTimeEditor", item.attributeValue("type"));
		assertEquals("Stamp", item.selectSingleNode("Properties/Property[Name='Extends']/Value").getText());

		// The Java checks read the generated base class, which holds the field defaults.
		String java = read(new File(ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir("dev"), "tables/base/Base" + name + ".java"));
		// #today() becomes the current time when the value is built, not a fixed literal.
		assertTrue(java, java.contains("Date value = dravedor.erp.gotmodel.util.SysDateHelper.simpleDate(System.currentTimeMillis());"));
		assertTrue(java, java.contains("Time value = dravedor.erp.gotmodel.util.SysTimeHelper.valueOf(\"10:30:00\");"));
		assertTrue(java, java.contains("Timestamp value = dravedor.erp.gotmodel.util.SysDateTimeHelper.valueOf(\"2024-01-01 08:00:00\");"));
		assertEquals("true", got.deleteEntity(got.getEntity(formId)));
		assertEquals("true", got.deleteEntity(got.getEntity(id)));
	}

	/** A new solution table is refused when its physical table (<solution>$<name>) is already in the database. */
	@Test
	public void solutionTableClashingWithAPhysicalTable() throws Exception {
		// The name is unique per run, so the table created directly below cannot already exist.
		String name = "GotClash" + System.currentTimeMillis() % 100000000;
		// The solution has to exist before the scope can switch to it.
		ObjectContainer.getInstance(SolutionService.class).createSolution("sales", null);
		LayerService layers = ObjectContainer.getInstance(LayerService.class);
		// After this switch, new tables belong to sales in the app layer.
		layers.switchEditScope("app", "sales", null, "admin");
		// The table is created directly in the database under the solution$name physical name,
		// behind the model's back.
		sql("create table `sales$" + name + "` (Code varchar(20))");
		try {
			String result = got.saveEntity(table(got.getEntityId(EntityType.Table), name, field("70001", "Code", "String", "20100001", "Name")));
			// The save must be refused because the physical table is already there, rather than
			// adopting or replacing it.
			assertTrue(result, result.startsWith("<Error>") && result.contains("already exists"));
		} finally {
			// The finally block drops the table and restores the dev scope even when an assertion
			// fails, so later tests start from the usual state.
			sql("drop table `sales$" + name + "`");
			layers.switchEditScope("dev", null, null, "admin");
		}
	}

	// ---- Form client scripts: Form_*.js, data-source scripts and index.js lines written by a form save ----

	private static String formDataSource(String id, String name, String layer) {
		// Builds a data source on the sample's CustTable, with the given layer as both its created
		// and its modified layer.
		return "<FormDataSource id=\"" + id + "\" name=\"" + name + "\" createdLayer=\"" + layer + "\" modifiedLayer=\"" + layer + "\"><Properties>"
				+ "<Property refentityid=\"30200001\"><Name>Table</Name><Value>CustTable</Value></Property></Properties><FormDataSourceFields/>"
				+ "<FormDataSourceFieldGroups/></FormDataSource>";
	}

	/** A new Form of the given layer on the sample's CustTable. */
	private static String form(String id, String name, String layer, String dataSources) {
		// The replace rewrites every Layer="dev" in the string, including any in the data sources
		// passed in. This works because entity writes dev for both layer attributes.
		return entity("Form", id, name, "", "<Property><Name>FormType</Name><Value>Simple</Value></Property>",
				"<FormDataSources>" + dataSources + "</FormDataSources><FormDesign/>").replace("Layer=\"dev\"", "Layer=\"" + layer + "\"");
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, "UTF-8");
	}

	/** The version of an entity's XML file on disk. */
	private static int fileVersion(String id) throws Exception {
		// The version is read from the file through the entity locator rather than the model, so
		// it changes only when a save reaches disk.
		return Integer.parseInt(new SAXReader().read(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(id)).getRootElement().attributeValue("version"));
	}

	/**
	 * A data source renamed, one removed and one added: the renamed script names its new classes, index.js imports the
	 * form's current data sources once however often it is saved, and a delete takes all the form's lines out of it.
	 */
	@Test
	public void formScriptsFollowItsDataSources() throws Exception {
		String id = got.getEntityId(EntityType.Form), name = "GotBill" + System.currentTimeMillis() % 100000000;
		// The form starts with two data sources, Cust and Other.
		String result = got.saveEntity(form(id, name, "dev", formDataSource("70101", "Cust", "dev") + formDataSource("70102", "Other", "dev")));
		assertTrue(result, result.startsWith("<Form"));
		Element saved = DocumentHelper.parseText(got.getEntity(id)).getRootElement();
		Element dataSources = saved.element("FormDataSources");
		((Element) dataSources.elements().get(0)).addAttribute("name", "Buyer");
		// The second data source, Other, is removed, and a new one, Extra, is added with inner id
		// 70103.
		dataSources.remove((Element) dataSources.elements().get(1));
		dataSources.add(DocumentHelper.parseText(formDataSource("70103", "Extra", "dev")).getRootElement());
		result = got.saveEntity(saved.asXML());
		assertTrue(result, result.startsWith("<Form"));

		File scripts = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceDir("dev"), "forms/" + name + "/datasource");
		String prefix = "Form_" + name + "_DataSource_";
		// Both scripts are written from the same template. With Extra replaced by Buyer, the new
		// Extra script must equal the renamed one exactly.
		assertEquals(read(new File(scripts, prefix + "Extra.js")).replace("Extra", "Buyer"), read(new File(scripts, prefix + "Buyer.js")));
		// index.js sits at the root of the layer's client source. Each data-source script gets one
		// import line there.
		File indexJs = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceRootDir("dev"), "index.js");
		String index = read(indexJs);
		assertTrue(index, index.contains("import " + prefix + "Buyer from 'forms/" + name + "/datasource/" + prefix + "Buyer';")
				&& index.contains("import " + prefix + "Extra from 'forms/" + name + "/datasource/" + prefix + "Extra';"));
		// Imports for the old name Cust and the removed Other must be gone, not left beside the
		// new ones.
		assertFalse(index, index.contains(prefix + "Cust") || index.contains(prefix + "Other"));

		// An unchanged re-save must leave index.js byte for byte the same, so no import line is
		// added twice.
		result = got.saveEntity(got.getEntity(id));
		assertTrue(result, result.startsWith("<Form"));
		assertEquals(index, read(indexJs));
		assertEquals("true", got.deleteEntity(got.getEntity(id)));
		// The delete takes every line naming this form's scripts out of index.js.
		assertFalse(read(indexJs), read(indexJs).contains("Form_" + name));
	}

	/**
	 * A solution form and its data source carry the solution in their names: the scripts, their classes and index.js use
	 * the simple names, and a data source renamed in case only renames its base class.
	 */
	@Test
	public void solutionFormScriptsUseSimpleNames() throws Exception {
		ObjectContainer.getInstance(SolutionService.class).createSolution("shop", null);
		LayerService layers = ObjectContainer.getInstance(LayerService.class);
		// From here on, forms belong to the app layer of solution shop.
		layers.switchEditScope("app", "shop", null, "admin");
		try {
			String id = got.getEntityId(EntityType.Form);
			// The data source name carries the solution prefix shop., which the script names must
			// drop.
			String result = got.saveEntity(form(id, "GotShopForm", "app", formDataSource("70101", "shop.Cust", "app")));
			assertTrue(result, result.startsWith("<Form"));
			SolutionLocator locator = ObjectContainer.getInstance(SolutionLocator.class);
			// Client scripts of a solution live under the solution's own client source dir, not
			// under a layer.
			File client = new File(locator.getSolutionClientSourceDir("shop"), "forms/GotShopForm");
			String formJs = read(new File(client, "Form_GotShopForm.js"));
			// The form script's class and clsName both use the simple name, without the solution.
			assertTrue(formJs, formJs.contains("cls:Form_GotShopForm,clsName:\"Form_GotShopForm\""));
			String dataSourceJs = read(new File(client, "datasource/Form_GotShopForm_DataSource_Cust.js"));
			// The data-source class extends its DataSourceBase class, and both use the simple
			// names.
			assertTrue(dataSourceJs, dataSourceJs.contains("export default class Form_GotShopForm_DataSource_Cust extends Form_GotShopForm_DataSourceBase_Cust {"));
			String index = read(new File(locator.getSolutionClientSourceRootDir("shop"), "index.js"));
			assertTrue(index, index.contains("import Form_GotShopForm_DataSource_Cust from 'forms/GotShopForm/datasource/Form_GotShopForm_DataSource_Cust';"));

			Element saved = DocumentHelper.parseText(got.getEntity(id)).getRootElement();
			((Element) saved.selectSingleNode("FormDataSources/FormDataSource")).addAttribute("name", "shop.cust");
			// The rename from shop.Cust to shop.cust differs only in case.
			result = got.saveEntity(saved.asXML());
			assertTrue(result, result.startsWith("<Form"));
			// The Java base class is looked up under the new lower-case name, and it has to exist
			// and declare that class.
			String baseJava = read(new File(locator.getSolutionSourceDir("shop"), "forms/GotShopForm/datasource/base/Form_GotShopForm_DataSourceBase_cust.java"));
			assertTrue(baseJava, baseJava.contains("class Form_GotShopForm_DataSourceBase_cust"));
			assertEquals("true", got.deleteEntity(got.getEntity(id)));
		} finally {
			// The finally block restores the dev scope even when an assertion fails.
			layers.switchEditScope("dev", null, null, "admin");
		}
	}

	/** A form of a solution plug-in is deleted with its server and client folders. */
	@Test
	public void pluginFormDelete() throws Exception {
		// The plug-in named formplg is created under solution demo and covers forms.
		ObjectContainer.getInstance(SolutionPluginFactory.class).createSolutionPlugin("demo", "formplg", "forms");
		LayerService layers = ObjectContainer.getInstance(LayerService.class);
		// New forms now belong to the plg layer of the plug-in.
		layers.switchEditScope("plg", "demo", "formplg", "admin");
		try {
			String id = got.getEntityId(EntityType.Form);
			// A form without data sources is enough to create its server and client folders.
			String result = got.saveEntity(form(id, "GotPlgForm", "plg", ""));
			assertTrue(result, result.startsWith("<Form"));
			SolutionPluginLocator locator = ObjectContainer.getInstance(SolutionPluginLocator.class);
			File server = new File(locator.getSolutionPluginSourceDir("demo", "formplg"), "forms/GotPlgForm");
			File client = new File(locator.getSolutionPluginClientSourceDir("demo", "formplg"), "forms/GotPlgForm");
			// The save must have created both folders for the delete to be meaningful.
			assertTrue(server.isDirectory() && client.isDirectory());
			assertEquals("true", got.deleteEntity(got.getEntity(id)));
			assertFalse(server.exists());
			assertFalse(client.exists());
		} finally {
			layers.switchEditScope("dev", null, null, "admin");
		}
	}

	/**
	 * A DataType moved down to sys gets a sys id; after reloadGOT the table that extends it refers to that id. A Table and
	 * a Class moved on into a Source solution take their source pairs along and are found under their solution ids.
	 */
	@Test
	public void adjustCreatedLayerThenReload() throws Exception {
		String suffix = Long.toString(System.currentTimeMillis() % 100000000);
		String dataTypeId = got.getEntityId(EntityType.DataType);
		// The DataType is a String of size 20 that extends Name. The table field below extends it.
		String dataType = entity("DataType", dataTypeId, "GotCode" + suffix, "type=\"String\"",
				"<Property refentityid=\"20100001\"><Name>Extends</Name><Value>Name</Value></Property><Property><Name>StringSize</Name><Value>20</Value></Property>", "");
		assertTrue(got.saveEntity(dataType).startsWith("<DataType"));
		String id = got.getEntityId(EntityType.Table);
		assertTrue(got.saveEntity(table(id, "GotMoved" + suffix, field("70001", "Code", "String", dataTypeId, "GotCode" + suffix))).startsWith("<Table"));
		String classId = got.getEntityId(EntityType.Class);
		// An empty Class is enough to get a generated Java pair that the move must carry along.
		assertTrue(got.saveEntity(entity("Class", classId, "GotHelper" + suffix, "", "", "")).startsWith("<Class"));

		// The DataType is moved down to sys. reloadGOT then rebuilds the model from disk, so the
		// table's reference follows the new sys id.
		got.adjustCreatedLayer(dataTypeId, "sys", null, null);
		got.reloadGOT();
		ObjectContainer.getInstance(SolutionService.class).createSolution("crm", null);
		LayerService layers = ObjectContainer.getInstance(LayerService.class);
		// The Table and the Class are moved into the Source solution crm, which needs the app
		// scope of that solution.
		layers.switchEditScope("app", "crm", null, "admin");
		got.adjustCreatedLayer(id, "app", "crm", null);
		got.adjustCreatedLayer(classId, "app", "crm", null);
		// A second reload makes the moved Table and Class visible under their solution ids.
		got.reloadGOT();
		// None of the old dev ids resolves any longer after the moves.
		assertNull(got.getEntity(dataTypeId));
		assertNull(got.getEntity(id));
		assertNull(got.getEntity(classId));
		File srcDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir("crm");
		for (String kind : new String[] { "tables", "classes" }) {
			String name = ("tables".equals(kind) ? "GotMoved" : "GotHelper") + suffix;
			String java = FileUtils.readFileToString(new File(srcDir, kind + "/" + name + ".java"), "UTF-8");
			// The moved Java pair imports its base class from the crm.layers.app package of its
			// kind.
			assertTrue(java, java.contains("import crm.layers.app." + kind + ".base.Base" + name + ";"));
			java = FileUtils.readFileToString(new File(srcDir, kind + "/base/Base" + name + ".java"), "UTF-8");
			assertTrue(java, java.startsWith("package crm.layers.app." + kind + ".base;") && java.contains("class Base" + name));
		}
		// The Class is found under its solution-qualified id, and its name now carries the crm.
		// prefix.
		assertEquals("crm.GotHelper" + suffix, DocumentHelper.parseText(got.getEntity("crm.80400001")).getRootElement().attributeValue("name"));
		// The first Property of the first field is Extends, as field() builds it. Its refentityid
		// must now be the DataType's sys id.
		Element moved = (Element) DocumentHelper.parseText(got.getEntity("crm.30400001")).getRootElement().selectSingleNode("TableFields/TableField/Properties/Property");
		Element sysDataType = DocumentHelper.parseText(got.getEntity(moved.attributeValue("refentityid"))).getRootElement();
		assertEquals("sys", sysDataType.attributeValue("createdLayer"));
		assertEquals("GotCode" + suffix, sysDataType.attributeValue("name"));
		// Only the table is deleted here; the DataType and the Class stay in the temporary copy.
		assertEquals("true", got.deleteEntity(got.getEntity("crm.30400001")));
		// The edit scope is switched back to dev for the tests that run after this one.
		layers.switchEditScope("dev", null, null, "admin");
	}

	/** The reference list of a table's index or field group that nothing refers to, while a form refers to a field of the table, is the node alone. */
	@Test
	public void referenceListOfUnreferencedIndexAndFieldGroup() throws Exception {
		String suffix = Long.toString(System.currentTimeMillis() % 100000000);
		String id = got.getEntityId(EntityType.Table);
		String name = "GotRefs" + suffix;
		// Field group 70002 has no items. Index 70003 has one item on field 70001, Code.
		String inners = "<TableFieldGroups><TableFieldGroup id=\"70002\" name=\"Grp\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties/></TableFieldGroup>"
				+ "</TableFieldGroups><TableIndexes><TableIndex id=\"70003\" name=\"Idx\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties><Property><Name>Unique"
				+ "</Name><Value>false</Value></Property></Properties><TableIndexItem id=\"70004\"><Properties><Property innerid=\"70001\"><Name>Field</Name>"
				+ "<Value>Code</Value></Property></Properties></TableIndexItem></TableIndex></TableIndexes>";
		// The replace depends on table() writing "<TableFieldGroups/><TableIndexes/>" adjacently
		// and exactly in that form.
		String result = got.saveEntity(table(id, name, field("70001", "Code", "String", "20100001", "Name")).replace("<TableFieldGroups/><TableIndexes/>", inners));
		assertTrue(result, result.startsWith("<Table"));
		String formId = got.getEntityId(EntityType.Form);
		// The form's data-source field refers to field 70001 only, so nothing refers to the index
		// or the group.
		result = got.saveEntity(form(formId, "GotRefsForm" + suffix, "dev",
				"<FormDataSource id=\"70101\" name=\"" + name + "\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties><Property refentityid=\""
						+ id + "\"><Name>Table</Name><Value>" + name + "</Value></Property></Properties><FormDataSourceFields><FormDataSourceField id=\"70102\" "
						+ "name=\"Code\" type=\"String\" createdLayer=\"dev\" modifiedLayer=\"dev\"><Properties><Property refentityid=\"" + id + "\" refinnerid=\"70001\">"
						+ "<Name>Field</Name><Value>Code</Value></Property></Properties></FormDataSourceField></FormDataSourceFields><FormDataSourceFieldGroups/>"
						+ "</FormDataSource>"));
		assertTrue(result, result.startsWith("<Form"));

		for (String[] inner : new String[][] { { "TableIndex", "70003", "Idx" }, { "TableFieldGroup", "70002", "Grp" } }) {
			// getNodeRef returns the reference tree as XML. Its root is the node itself, named
			// table.inner, for example GotRefs56789012.Idx.
			String list = got.getNodeRef(inner[0], id, inner[1]);
			assertNotNull(inner[0], list);
			Element node = DocumentHelper.parseText(list).getRootElement();
			assertEquals(name + "." + inner[2], node.attributeValue("name"));
			// The root has no node children: the form refers to the field, not to this index or
			// group.
			assertEquals(0, node.elements("node").size());
		}
		// The form is deleted before the table it refers to.
		assertEquals("true", got.deleteEntity(got.getEntity(formId)));
		assertEquals("true", got.deleteEntity(got.getEntity(id)));
	}
}
