/*
 * Tests DatabaseHelper and DatabaseServiceImpl directly against the dravedor_dev schema, without
 * starting DesignerServer. Instead, the class setup registers the Database, a
 * DesignerDatadictionaryImpl and a proxy GOTManager in the ObjectContainer. The single test builds
 * table XML from string templates, creates and then alters DbHelperTest, and reads the result back
 * from information_schema through its own JDBC connection. It then checks that the clean-up calls
 * drop only what no Table entity in the map describes.
 */
package dravedor.designer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.GOTManager;
import dravedor.designer.services.impl.DatabaseServiceImpl;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.designer.utils.DesignerDatadictionaryImpl;
import dravedor.erp.framework.core.ObjectContainer;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DatabaseHelper and DatabaseServiceImpl on the MariaDB of scripts/database.sh, with a GOTManager that knows only
 * the Table entities of this test. Note: cleanSplithTable drops every table of dravedor_dev that has no such entity.
 */
public class DatabaseHelperTest {

	private static final String URL = "jdbc:mariadb://127.0.0.1:3306/dravedor_dev";
	/**
	 * Table entities the proxy GOTManager knows, keyed by table name; filled by the test before
	 * the clean-up calls.
	 */
	private static final Map<String, Element> tables = new HashMap<String, Element>();
	/**
	 * Separate connection used only for the test's own SQL and information_schema queries; it is
	 * shared by all helpers and closed in tearDown.
	 */
	private static Connection connection;

	@BeforeClass
	public static void setUp() throws Exception {
		connection = DriverManager.getConnection(URL, "dravedor", "dravedor");
		// Removes leftovers of an earlier run so the create path of alterTable starts from no
		// table.
		sql("DROP TABLE IF EXISTS DbHelperTest, StrayTable, act_keep");
		ObjectContainer.registerInstance(Database.class,
				DatabaseFactory.createDatabase(URL, "dravedor", "dravedor", DesignerServer.db_ignoreRegexs));
		ObjectContainer.registerInstance(Datadictionary.class, new DesignerDatadictionaryImpl());
		// The proxy answers getEntityByName from the tables map, using its second argument as the
		// name, and answers getEntity with null. Any other method throws
		// UnsupportedOperationException, so a call the test did not plan for fails loudly.
		ObjectContainer.registerInstance(GOTManager.class, Proxy.newProxyInstance(GOTManager.class.getClassLoader(),
				new Class<?>[] { GOTManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("getEntityByName"))
						return tables.get(args[1]);
					if (method.getName().equals("getEntity"))
						return null;
					throw new UnsupportedOperationException(method.getName());
				}));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		sql("DROP TABLE IF EXISTS DbHelperTest, StrayTable, act_keep");
		ObjectContainer.getInstance(Database.class).close();
		// Clears what setUp registered so later test classes do not pick up this fake GOTManager.
		ObjectContainer.clear(ObjectContainer.class.getName());
		connection.close();
	}

	@Test
	public void createAlterAndClean() throws Exception {
		Element v1 = table("", 20, false);
		// A null old table makes alterTable create DbHelperTest from v1.
		DatabaseHelper.alterTable(v1, null);
		assertEquals("[RecId, Code, Amount]", columns().toString());
		assertEquals("20", value("SELECT CHARACTER_MAXIMUM_LENGTH" + FROM_COLUMNS + " AND COLUMN_NAME = 'Code'"));
		// NON_UNIQUE 1 means CodeIdx was created as a plain index, since v1 passes unique false.
		assertEquals("1", value("SELECT NON_UNIQUE" + FROM_INDEXES + " AND INDEX_NAME = 'CodeIdx'"));

		// a field added after Code, Code's size changed, CodeIdx made unique
		Element v2 = table(field("4", "Note", "String", 10), 30, true);
		// Passing v1 as the old table lets alterTable compare the two versions: it adds Note in
		// its position after Code, widens Code to 30 and makes CodeIdx unique.
		DatabaseHelper.alterTable(v2, v1);
		assertEquals("[RecId, Code, Note, Amount]", columns().toString());
		assertEquals("30", value("SELECT CHARACTER_MAXIMUM_LENGTH" + FROM_COLUMNS + " AND COLUMN_NAME = 'Code'"));
		assertEquals("0", value("SELECT NON_UNIQUE" + FROM_INDEXES + " AND INDEX_NAME = 'CodeIdx'"));

		// a stray column and index go, the GOT ones stay
		tables.put("DbHelperTest", v2);
		// Stray and StrayIdx exist only in the database, not in v2; StrayIdx also covers Note, a
		// GOT column that must survive.
		sql("ALTER TABLE DbHelperTest ADD COLUMN Stray INT, ADD INDEX StrayIdx (Stray, Note)");
		new DatabaseServiceImpl().cleanSplithColumnIndex("DbHelperTest");
		assertEquals("[RecId, Code, Note, Amount]", columns().toString());
		assertEquals("[CodeIdx]", values("SELECT DISTINCT INDEX_NAME" + FROM_INDEXES + " AND INDEX_NAME <> 'PRIMARY'").toString());

		// a table of no GOT entity is found and dropped; act_ tables are left alone
		sql("CREATE TABLE StrayTable (Id INT)");
		sql("CREATE TABLE act_keep (Id INT)");
		// Dropped are tables with no entity in the map; DbHelperTest has one and act_keep is left
		// by its prefix.
		List<String> dropped = DatabaseHelper.cleanSplithTable();
		assertTrue(dropped.toString(), dropped.contains("StrayTable"));
		assertFalse(dropped.contains("DbHelperTest") || dropped.contains("act_keep"));
		// Reading information_schema again shows the drop really happened, not only that the name
		// was returned.
		assertEquals("[act_keep, DbHelperTest]", values("SELECT TABLE_NAME FROM information_schema.TABLES"
				+ " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME IN ('DbHelperTest', 'StrayTable', 'act_keep') ORDER BY TABLE_NAME").toString());
	}

	private static final String FROM_COLUMNS = " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'DbHelperTest'";
	private static final String FROM_INDEXES = " FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'DbHelperTest'";

	/** Table DbHelperTest: RecId, Code (String of codeSize), the extra fields, Amount (2 decimals); index CodeIdx on Code. */
	private static Element table(String extraFields, int codeSize, boolean unique) throws Exception {
		// The entity ids are fixed, and CodeIdx's item points at Code through innerid 2, matching
		// Code's field id.
		return DocumentHelper.parseText("<Table id='3070099' name='DbHelperTest'><Properties/><TableFields>"
				+ field("1", "RecId", "Long", 0) + field("2", "Code", "String", codeSize) + extraFields
				+ "<TableField id='3' name='Amount' type='Decimal'><Properties><Property><Name>NumOfDecimals</Name><Value>2</Value></Property></Properties></TableField>"
				+ "</TableFields><TableIndexes><TableIndex id='5' name='CodeIdx'><Properties><Property><Name>Unique</Name><Value>" + unique
				+ "</Value></Property></Properties><TableIndexItem id='6'><Properties><Property innerid='2'><Name>Field</Name><Value>Code</Value></Property>"
				+ "</Properties></TableIndexItem></TableIndex></TableIndexes></Table>").getRootElement();
	}

	/**
	 * Every field, including Long ones with size 0, gets a StringSize property.
	 */
	private static String field(String id, String name, String type, int size) {
		return String.format("<TableField id='%s' name='%s' type='%s'><Properties><Property><Name>StringSize</Name><Value>%d</Value>"
				+ "</Property></Properties></TableField>", id, name, type, size);
	}

	private static List<String> columns() throws Exception {
		return values("SELECT COLUMN_NAME" + FROM_COLUMNS + " ORDER BY ORDINAL_POSITION");
	}

	/**
	 * Returns the first column of the first row and throws if the query returns no rows.
	 */
	private static String value(String query) throws Exception {
		return values(query).get(0);
	}

	private static List<String> values(String query) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(query)) {
			while (resultSet.next())
				values.add(resultSet.getString(1));
		}
		return values;
	}

	private static void sql(String sql) throws Exception {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}
}
