/*
 * Checks the data-transfer script that GOTService.exportDataTransferScript writes to
 * BakProject/DataTransfer.ktr in the installation folder. Each test runs on a fresh copy of the
 * sample, with DesignerServer started and the dev layer in edit scope. connections builds the JSON
 * of source and target settings, and texts collects the text of the nodes an XPath selects. The
 * tests cover a two-table script, a refused source type that leaves no file, and a script written
 * when KettleServiceImpl and its template are loaded from a jar.
 */
package dravedor.designer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.impl.KettleServiceImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Kettle data-transfer script through GOTService, on a fresh copy of example/dravedor
 * (MariaDB on 127.0.0.1:3306 must be running).
 */
public class KettleServiceTest {

	private File dir;
	private GOTService got;

	@Before
	public void start() throws Exception {
		dir = Files.createTempDirectory("designer-kettle").toFile();
		FileUtils.copyDirectory(new File("example/dravedor"), dir);
		DesignerServer.start(dir);
		ObjectContainer.getInstance(LayerService.class).switchEditScope("dev", null, null, "admin");
		got = ObjectContainer.getInstance(GOTService.class);
	}

	@After
	public void stop() {
		DesignerServer.stop();
		FileUtils.deleteQuietly(dir);
	}

	/**
	 * Only source.type varies, so connection names can be predicted: type MYSQL with name erp_old
	 * gives Source_MYSQL_erp_old, and the fixed target gives Target_MSSQL_erp_new.
	 */
	private static String connections(String sourceType) {
		return "{\"source.type\":\"" + sourceType + "\",\"source.name\":\"erp_old\",\"source.server\":\"127.0.0.1\","
				+ "\"source.port\":\"3306\",\"source.user\":\"root\",\"source.password\":\"admin\","
				+ "\"target.type\":\"MSSQL\",\"target.name\":\"erp_new\",\"target.server\":\"10.0.0.2\","
				+ "\"target.port\":\"1433\",\"target.user\":\"sa\",\"target.password\":\"admin\"}";
	}

	/**
	 * The list keeps the order selectNodes returns, which the list assertions rely on; an XPath
	 * that matches nothing gives an empty list.
	 */
	private static List<String> texts(Element root, String xpath) {
		List<String> texts = new ArrayList<String>();
		for (Node node : root.selectNodes(xpath)) {
			texts.add(node.getText());
		}
		return texts;
	}

	@Test
	public void scriptForTwoTables() throws Exception {
		// a second table beside the sample's CustTable (its XML only)
		Element vendTable = DocumentHelper.parseText(got.getEntity("30200001")).getRootElement();
		// A fresh Table id and a new name make the copy a second table instead of a rewrite of
		// CustTable.
		vendTable.addAttribute("id", got.getEntityId(EntityType.Table));
		vendTable.addAttribute("name", "VendTable");
		// On success the saved XML comes back, so any other text fails the check and is shown as
		// the assertion message.
		String saved = got.updateEntityAlone(vendTable.asXML());
		assertTrue(saved, saved.startsWith("<Table"));

		// Table names go as a JSON array, and the steps below follow the array's order.
		got.exportDataTransferScript(connections("MYSQL"), "[\"CustTable\",\"VendTable\"]");

		Element script = new SAXReader().read(new File(dir, "BakProject/DataTransfer.ktr")).getRootElement();
		assertEquals("DataTransfer", script.selectSingleNode("info/name").getText());
		// There is one connection per side whatever the table count, and every step names one of
		// them.
		assertEquals(List.of("Source_MYSQL_erp_old", "Target_MSSQL_erp_new"), texts(script, "connection/name"));
		// Both settings had the same password, and both come out as the same stored value.
		assertEquals(List.of("Encrypted 2be98afc86aa7f2e4cb79ce71da9fa6d4", "Encrypted 2be98afc86aa7f2e4cb79ce71da9fa6d4"),
				texts(script, "connection/password"));
		// Each table gets a read step followed by a write step, in table order.
		assertEquals(List.of("From_CustTable", "Target_CustTable", "From_VendTable", "Target_VendTable"), texts(script, "step/name"));
		assertEquals(List.of("Source_MYSQL_erp_old", "Target_MSSQL_erp_new", "Source_MYSQL_erp_old", "Target_MSSQL_erp_new"),
				texts(script, "step/connection"));
		// The read step selects every column, while the write step lists only AccountNum, the
		// single field the copied table has.
		assertEquals("SELECT * FROM VendTable", script.selectSingleNode("step[name='From_VendTable']/sql").getText());
		assertEquals(List.of("AccountNum"), texts(script, "step[name='Target_VendTable']/fields/field/column_name"));
		// Each hop starts at a read step, so two tables give two hops.
		assertEquals(List.of("From_CustTable", "From_VendTable"), texts(script, "order/hop/from"));
	}

	@Test
	public void oracleIsNotSupported() {
		try {
			// The unsupported type must throw ERPException, and the check after the catch confirms
			// that no script file was left behind.
			got.exportDataTransferScript(connections("ORACLE"), "[\"CustTable\"]");
			fail("a script was written for ORACLE");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("不支持的数据库类型【ORACLE】"));
		}
		assertFalse(new File(dir, "BakProject/DataTransfer.ktr").exists());
	}

	/** The script is written when KettleServiceImpl and its template come from a jar, as in a packaged server. */
	@Test
	public void scriptFromTemplateInJar() throws Exception {
		// The jar holds only the compiled KettleServiceImpl and DataTransfer.ktr taken from
		// target/classes under their package path, so this test needs a prior build.
		File jar = new File(dir, "kettle.jar");
		String path = "dravedor/designer/services/impl/";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String name : new String[] { "KettleServiceImpl.class", "DataTransfer.ktr" }) {
				out.putNextEntry(new JarEntry(path + name));
				out.write(Files.readAllBytes(new File("target/classes/" + path + name).toPath()));
			}
		}
		// KettleServiceImpl and its resources from the jar, the rest from the build
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only this one class is loaded child-first: findClass defines it from the jar, so
				// its resource lookups go through this loader. Every other class, KettleService
				// included, comes from the parent, which lets the cast below succeed.
				return name.equals(KettleServiceImpl.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
			}

			@Override
			public URL getResource(String name) {
				// Resources are searched in the jar alone, with no parent fallback, so the
				// template can only come from inside the jar.
				return findResource(name);
			}
		}) {
			// Calls the service directly, with the settings as a Map and the tables as an array,
			// bypassing GOTService.
			KettleService kettle = (KettleService) loader.loadClass(KettleServiceImpl.class.getName()).getDeclaredConstructor().newInstance();
			kettle.exportDataTransferScript(JSONObject.parseObject(connections("MYSQL"), Map.class), new String[] { "CustTable" });
		}
		Element script = new SAXReader().read(new File(dir, "BakProject/DataTransfer.ktr")).getRootElement();
		// Two steps for the single table show that the template read from the jar was filled in.
		assertEquals(List.of("From_CustTable", "Target_CustTable"), texts(script, "step/name"));
	}
}
