/*
 * Exercises the framework's object registry, global cache and XML file helpers the way designer
 * services use them. The first two tests register GOTManagerImpl instances in ObjectContainer
 * under GOTManager and call one GOTServiceImpl. Because the answer changes when the registration
 * changes, the service must resolve its manager from the registry at each call. The third test
 * copies the sample installation into a temporary folder, points the g3.dir system property at it
 * and registers the framework objects before writing the plug-in command log. The registry is
 * static state shared across tests, so clearRegistry empties it after each one.
 */
package dravedor.designer.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.designer.got.GOTManager;
import dravedor.designer.got.GOTManagerImpl;
import dravedor.designer.got.ref.RefErrorNode;
import dravedor.designer.got.ref.RefGOT;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.impl.GOTServiceImpl;
import dravedor.designer.utils.PluginListenerUtils;
import dravedor.designer.utils.TargetProject;
import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.got.merge.MergeDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The framework replacement's registry, XML files and cache, as the designer's own code uses them.
 */
public class FrameworkPartsTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so a copied
	 * installation never outlives its test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@After
	public void clearRegistry() {
		// Passing the container's own class name empties the whole registry. The second test uses
		// the same call to stand for a stopped designer.
		ObjectContainer.clear(ObjectContainer.class.getName());
	}

	/** GOTManagerImpl.initialize stores the background DB check's Future in CacheHelper; isSafeMode casts what it reads back. */
	@Test
	public void safeModeFollowsTheLatestRegisteredManagerAndItsBackgroundCheck() {
		// The reference-error list is static, so it is reset to an empty list. That leaves the
		// cached database-check results below as the only thing that can decide isSafeMode.
		RefGOT.refErrorNodes = new ArrayList<RefErrorNode>();
		GOTManagerImpl withDifferences = new GOTManagerImpl();
		// Both Futures are stored under MergeDatabase's class name, but each one against a
		// different manager object. This manager's check returns one difference row at once, so
		// reading its result gives a non-empty list and safe mode.
		CacheHelper.putGlobalCache(withDifferences, MergeDatabase.class.getName(),
				ExecutorServiceUtils.submit(() -> {
					Map<String, String> difference = new HashMap<String, String>();
					difference.put("tableName", "CustTable");
					return Collections.singletonList(difference);
				}));
		GOTManagerImpl consistent = new GOTManagerImpl();
		// This check is still sleeping when it is read. The empty list it finally returns is what
		// getErrors reports under "db".
		CacheHelper.putGlobalCache(consistent, MergeDatabase.class.getName(), ExecutorServiceUtils.submit(() -> {
			Thread.sleep(300); // still running when isSafeMode asks
			return new ArrayList<Map<String, String>>();
		}));

		// One service instance answers both assertions; only the registered manager changes
		// between them.
		GOTService service = new GOTServiceImpl();
		ObjectContainer.registerInstance(GOTManager.class, withDifferences);
		assertTrue(service.isSafeMode());

		// Registering again under the same interface replaces the earlier manager, so the next
		// call sees the consistent one.
		ObjectContainer.registerInstance(GOTManager.class, consistent);
		assertFalse(service.isSafeMode());
		// List.equals compares elements, so any empty List stored under the "db" key of the error
		// map satisfies this.
		assertEquals(new ArrayList<Object>(), ((Map<?, ?>) service.getErrors()).get("db"));
	}

	/** After DesignerServer.stop's clear, a lookup must fail with the framework's exception, not hand out null. */
	@Test
	public void stoppedDesignerNoLongerFindsItsManager() {
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());
		// This is the same clear that clearRegistry does. Here it runs while the test can still
		// check its effect.
		ObjectContainer.clear(ObjectContainer.class.getName());
		try {
			// fail is reached only if the lookup returns normally. An ERPException jumps to the
			// empty catch, which is the passing outcome.
			new GOTServiceImpl().isSafeMode();
			fail("GOTManager is no longer registered");
		} catch (ERPException expected) {
		}
	}

	/** PluginListenerUtils writes its command log with FileIOXML and reads it back before each append. */
	@Test
	public void pluginListenerCommandsAccumulateInTheirXmlFile() throws Exception {
		// The sample is copied so that appending commands never changes the example tree in the
		// source checkout.
		File installation = temp.newFolder("dravedor");
		org.apache.commons.io.FileUtils.copyDirectory(new File("example/dravedor"), installation);
		// g3.dir must be set before registerObjects, which builds its objects against that
		// installation.
		System.setProperty("g3.dir", installation.getAbsolutePath());
		FrameworkManager.registerObjects();

		File log = new File(TargetProject.SERVER_PATH, "designer/tmp/codelistener/PluginListener.xml");
		// Counting the existing Command elements first, with 0 when the file is missing, lets the
		// test pass whether or not the sample already ships a log.
		int before = log.exists() ? FileUtils.readFileToDocument(log).getRootElement().elements("Command").size() : 0;
		// The non-ASCII name checks that the text comes back unchanged after the write and the
		// read.
		PluginListenerUtils.appendCreateLayer("新层");
		PluginListenerUtils.appendDestroyLayer("old");

		// Reading back from disk, rather than from memory, shows that both appends were persisted
		// in call order, after any earlier commands.
		List<Element> commands = FileUtils.readFileToDocument(log).getRootElement().elements("Command");
		assertEquals(before + 2, commands.size());
		assertEquals("createLayer", commands.get(before).attributeValue("type"));
		assertEquals("新层", commands.get(before).elementText("CommandArg"));
		assertEquals("destroyLayer", commands.get(before + 1).attributeValue("type"));
		assertEquals("old", commands.get(before + 1).elementText("CommandArg"));
	}
}
