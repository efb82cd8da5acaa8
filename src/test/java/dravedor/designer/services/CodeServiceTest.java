/*
 * Checks that CodeService lists the methods a developer has added to a table's generated Java
 * class. Setup copies the sample installation and points rmi.port in conf/environment.cfg at a
 * free port. It then starts CodeOperationStandIn and DesignerServer on the copy, and switches the
 * edit scope to the dev layer as admin. Teardown stops them in reverse order and deletes the copy.
 * The test syncs CustTable, which writes its Java file, then appends a method to that file and
 * asks again.
 */
package dravedor.designer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.ide.CodeOperationStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * IDE code operations over RMI, with the IDE stand-in bound on a free port, on a fresh copy of example/dravedor
 * (MariaDB on 127.0.0.1:3306 must be running).
 */
public class CodeServiceTest {

	private File dir;
	private CodeOperationStandIn ide;

	@Before
	public void start() throws Exception {
		dir = Files.createTempDirectory("designer-code").toFile();
		FileUtils.copyDirectory(new File("example/dravedor"), dir);
		int port;
		// Port 0 makes the OS pick a free port; try-with-resources closes the socket at once so
		// the port can be bound afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File cfg = new File(dir, "conf/environment.cfg");
		// replaceAll swaps whatever number rmi.port had, for example rmi.port=1099 becomes
		// rmi.port=52731. If the key is absent, the file is left as it was.
		FileUtils.writeStringToFile(cfg, FileUtils.readFileToString(cfg, StandardCharsets.UTF_8)
				.replaceAll("rmi\\.port=\\d+", "rmi.port=" + port), StandardCharsets.UTF_8);
		ide = CodeOperationStandIn.start(dir);
		DesignerServer.start(dir);
		// Edits go to the dev layer, the same layer whose source folder is checked for
		// CustTable.java below.
		ObjectContainer.getInstance(LayerService.class).switchEditScope("dev", null, null, "admin");
	}

	@After
	public void stop() throws Exception {
		DesignerServer.stop();
		ide.stop();
		FileUtils.deleteQuietly(dir);
	}

	@Test
	public void methodsImplementedInASyncedTable() throws Exception {
		GOTService got = ObjectContainer.getInstance(GOTService.class);
		String id = "30200001"; // the sample dev table CustTable
		// syncEntity answers the string "true" on success; the generated source file checked next
		// is its other effect.
		assertEquals("true", got.syncEntity(got.getEntity(id)));
		File javaFile = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir("dev"), "tables/CustTable.java");
		assertTrue(javaFile.isFile());

		CodeService code = ObjectContainer.getInstance(CodeService.class);
		// The freshly generated class already has members, yet the list is empty, so generated
		// code is not counted as implemented methods.
		assertTrue(((List<?>) code.getMethodsImplemented(id, null)).isEmpty());

		// a developer's method in the generated class
		String java = FileUtils.readFileToString(javaFile, StandardCharsets.UTF_8);
		// Cuts at the last closing brace, which ends the class, then appends the method and a new
		// closing brace.
		java = java.substring(0, java.lastIndexOf('}'))
				+ "\tprotected boolean validateAccount(String account, int length)\n\t{\n\t\treturn account.length() <= length;\n\t}\n}\n";
		FileUtils.writeStringToFile(javaFile, java, StandardCharsets.UTF_8);

		List<?> methods = (List<?>) code.getMethodsImplemented(id, null);
		assertEquals(1, methods.size());
		Map<?, ?> method = (Map<?, ?>) methods.get(0);
		assertEquals("validateAccount", method.get("name"));
		assertEquals("protected", method.get("modifier"));
		// Parameter types come as simple names joined by @ in declaration order, so (String
		// account, int length) gives String@int.
		assertEquals("String@int", method.get("parameterTypes"));
	}
}
