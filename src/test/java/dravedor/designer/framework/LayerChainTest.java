package dravedor.designer.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.designer.services.impl.LayerServiceImpl;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The layer chain of the framework replacement, on a fresh copy of example/dravedor, walked as
 * LayerServiceImpl and the factories walk it.
 */
public class LayerChainTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private LayerDefinationManager layers;
	private LayerServiceImpl service;

	@Before
	public void registerOnACopyOfTheSample() throws Exception {
		// The TemporaryFolder rule gives each test its own copy and deletes it after the test.
		File installation = temp.newFolder("dravedor");
		FileUtils.copyDirectory(new File("example/dravedor"), installation);
		// Set before registerObjects so the registered managers and locators resolve the copy; the
		// tests write and delete layer and solution folders, which must not reach
		// example/dravedor.
		System.setProperty("g3.dir", installation.getAbsolutePath());
		FrameworkManager.registerObjects();
		layers = ObjectContainer.getInstance(LayerDefinationManager.class);
		service = new LayerServiceImpl();
	}

	/** Writes a definition file as the designer's Definers do: one root element, the values as its attributes. */
	private static void define(File modelDir, String fileName, String root) throws Exception {
		FileUtils.writeStringToFile(new File(modelDir, fileName), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + root + "\n",
				StandardCharsets.UTF_8);
	}

	@Test
	public void sampleChainIsSysDevThenTheVirtualLayersWithExtOnTop() {
		// Bottom to top: the list runs from the root layer up to the current one.
		assertEquals(Arrays.asList("sys", "dev", "app", "plg", "ext"), service.getLayers());
		// no Source-deployed solution, plug-in or extension yet: only the real layers can be edited
		assertEquals(Arrays.asList("dev", "sys"), service.getCanEditLayerList());

		LayerDefination root = layers.getRootLayer();
		assertEquals("sys", root.getLayerName());
		// Dravedor_ERP_No_More_Layer closes the chain at both ends: it is the lower layer of sys
		// and the upper layer of the current layer.
		assertEquals("Dravedor_ERP_No_More_Layer", root.getLowerLayer());
		assertEquals("dev", root.getUpperLayer());
		LayerDefination current = layers.getCurrentLayer();
		assertEquals("ext", current.getLayerName());
		assertEquals("Dravedor_ERP_No_More_Layer", current.getUpperLayer());
		assertEquals("app", layers.getLayer("dev").getUpperLayer());

		// Ids.xml is written through the locator's GOT dir and read through the definition's model dir
		File ids = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir("dev"), "Ids.xml");
		assertTrue(ids.isFile());
		assertEquals(ids, new File(layers.getLayer("dev").getLayerModelDir(), "got/Ids.xml"));
	}

	@Test
	public void definitionsWrittenDuringTheRunAreSeen() throws Exception {
		LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
		// LayerFactoryImpl.createLayer: the new layer goes on top of the current one
		define(layerLocator.getLayerModelDir("usr"), "Layer.xml", String.format(
				"<Layer name=\"usr\" lowerLayer=\"%s\" deploymentMode=\"Source\" enableSpec=\"true\"/>", layers.getCurrentLayer().getLayerName()));
		// No reload runs between the write and these checks: the manager must see a Layer.xml that
		// appears on disk while it is running.
		assertTrue(layers.layerExists("usr"));
		assertEquals("usr", layers.getCurrentLayer().getLayerName());
		assertEquals(Arrays.asList("sys", "dev", "app", "plg", "ext", "usr"), service.getLayers());
		assertEquals(Arrays.asList("usr", "dev", "sys"), service.getCanEditLayerList());

		// a Source solution defined in the run makes the virtual solution layer editable
		File crm = ObjectContainer.getInstance(SolutionLocator.class).getSolutionModelDir("crm");
		define(crm, "Application.xml", "<Application solutionName=\"crm\" solutionVersion=\"1.0\" deploymentMode=\"Source\"/>");
		SolutionDefinitionManager solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		assertTrue(solutions.solutionExists("crm"));
		assertEquals(crm, solutions.getSolution("crm").getSolutionModelDir());
		// app becomes editable only now, after usr and ahead of the real layers.
		assertEquals(Arrays.asList("usr", "app", "dev", "sys"), service.getCanEditLayerList());
		assertEquals(Arrays.asList("crm"), service.getCanEditSolutionList());

		// recycled layers and solutions leave the chain
		FileUtils.deleteDirectory(crm);
		FileUtils.deleteDirectory(layerLocator.getLayerModelDir("usr"));
		// Deleting the model folders is enough; nothing is unregistered, and the current layer
		// falls back to ext.
		assertFalse(layers.layerExists("usr"));
		assertFalse(solutions.solutionExists("crm"));
		assertEquals("ext", layers.getCurrentLayer().getLayerName());
		assertEquals(Arrays.asList("sys", "dev", "app", "plg", "ext"), service.getLayers());
	}
}
