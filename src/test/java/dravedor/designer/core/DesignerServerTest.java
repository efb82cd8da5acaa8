/*
 * Tests DesignerServer's static lifecycle on a throwaway copy of the sample project. Each test
 * copies the sample into a fresh temp directory before it runs and deletes that directory
 * afterwards, so no file a test changes ever reaches the sample. The main test starts the server,
 * reads three entities by id, reloads, and then plants a second table file with an id already in
 * use. It then checks what the failed reload leaves behind. Two more tests check that start
 * refuses a non-directory path and that a reload after a broken start is refused.
 */
package dravedor.designer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Start, reload and stop on a fresh copy of example/dravedor (MariaDB on 127.0.0.1:3306 must be running).
 */
public class DesignerServerTest {

	/**
	 * Temp copy of the sample; copySample replaces it before each test and deleteCopy removes it
	 * afterwards.
	 */
	private File dir;

	@Before
	public void copySample() throws Exception {
		dir = Files.createTempDirectory("designer-server").toFile();
		FileUtils.copyDirectory(new File("example/dravedor"), dir);
	}

	@After
	public void deleteCopy() {
		FileUtils.deleteQuietly(dir);
	}

	@Test
	public void startReloadStop() throws Exception {
		// The finally that calls stop covers only what follows a successful start, and it resets
		// status to notStarted even when an assertion fails.
		DesignerServer.start(dir);
		try {
			assertEquals("started", DesignerServer.status);
			GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
			assertEquals("Name", manager.getEntity("20100001").attributeValue("name"));
			assertEquals("CustTable", manager.getEntity("30200001").attributeValue("name"));
			assertEquals("CustForm", manager.getEntity("40200001").attributeValue("name"));

			DesignerServer.reloadGOT();
			assertEquals("started", DesignerServer.status);
			assertNotNull(ObjectContainer.getInstance(GOTManager.class).getEntity("30200001"));

			// a reload that fails on a second file with a used id keeps the model checks of the last load
			File tables = new File(dir, "Project/Server/DravedorERP/layers/dev/got/datadictionary/tables");
			// The copy keeps the id of CustTable.xml, so the folder now holds two table files that
			// both claim 30200001, and the next reload must throw.
			FileUtils.copyFile(new File(tables, "CustTable.xml"), new File(tables, "CustTableCopy.xml"));
			try {
				DesignerServer.reloadGOT();
				fail("reloaded two tables with one id");
			} catch (ERPException e) {
				// The manager is looked up again instead of reusing the earlier reference, so the
				// checks see whatever instance the container holds after the failed reload.
				manager = ObjectContainer.getInstance(GOTManager.class);
				assertFalse(manager.isSafeMode());
				assertNotNull(manager.getModelErrors().get("db"));
			}
		} finally {
			DesignerServer.stop();
		}
		assertEquals("notStarted", DesignerServer.status);
	}

	@Test
	public void aPathThatIsNotADirectoryIsRefused() {
		// conf/environment.cfg exists in the copy as a file, so this path exists but is not a
		// directory.
		File file = new File(dir, "conf/environment.cfg");
		try {
			DesignerServer.start(file);
			fail("started on a file");
		} catch (ERPException e) {
			assertEquals("无效的GongqiDir目录：" + file.getAbsolutePath(), e.getMessage());
		}
		// A refused path leaves status at notStarted, while a load that fails sets it to error, as
		// the next test shows.
		assertEquals("notStarted", DesignerServer.status);
	}

	@Test
	public void aReloadAfterAFailedStartIsRefused() throws Exception {
		// Overwriting the table XML with the unclosed fragment "<Table" makes the load during
		// start fail.
		FileUtils.writeStringToFile(new File(dir, "Project/Server/DravedorERP/layers/dev/got/datadictionary/tables/CustTable.xml"), "<Table", "UTF-8");
		try {
			DesignerServer.start(dir);
			fail("started on a broken table XML");
		} catch (ERPException e) {
			assertEquals("error", DesignerServer.status);
		}
		try {
			DesignerServer.reloadGOT();
			fail("reloaded after a failed start");
		} catch (ERPException e) {
			assertEquals("之前加载GOT出错，不能重复加载", e.getMessage());
		} finally {
			// stop runs in finally so the static status left at error does not leak into the next
			// test.
			DesignerServer.stop();
		}
	}
}
