/*
 * Checks that reloading the model after an entity XML file is edited on disk runs the reference
 * uniformity check and reports the edit. The test copies the sample installation into a temp
 * folder and starts DesignerServer on it, so the first load sees the unedited file. It then
 * rewrites one field's Extends value and reloads. Finally it reads both the log captured from
 * RefEntityReferenceUniformityHelp and the result of a direct checkAll call.
 */
package dravedor.designer.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.GOTManager;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ResultType;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * The reference check that a GOT reload runs, on a fresh copy of example/dravedor (MariaDB on 127.0.0.1:3306 must be running).
 */
public class ReferenceReloadTest {

	@Test
	public void reloadFindsAnExtendsValueThatDiffersFromItsDataType() throws Exception {
		// A temp copy keeps the edit below and the server's own writes out of example/dravedor;
		// the finally block deletes it.
		File dir = Files.createTempDirectory("designer-ref").toFile();
		FileUtils.copyDirectory(new File("example/dravedor"), dir);
		StringWriter log = new StringWriter();
		// The appender is attached before start so every message the helper logs during start and
		// reload lands in the StringWriter. log4j loggers are global, so finally removes it;
		// otherwise later tests would keep writing into this writer.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(RefEntityReferenceUniformityHelp.class).addAppender(appender);
		try {
			DesignerServer.start(dir);
			// the field AccountNum extends the DataType Name (refentityid 20100001); its Value now names another
			File xml = new File(dir, "Project/Server/DravedorERP/layers/dev/got/datadictionary/tables/CustTable.xml");
			String text = FileUtils.readFileToString(xml, "UTF-8");
			// replace changes every occurrence of this exact element pair. If the pair is absent,
			// the file stays unchanged, nothing mismatches and the assertions below fail.
			FileUtils.writeStringToFile(xml, text.replace("<Name>Extends</Name><Value>Name</Value>",
					"<Name>Extends</Name><Value>OtherName</Value>"), "UTF-8");

			DesignerServer.reloadGOT();
			// Status and safe mode are checked first because a reload in safe mode skips the
			// check, which would otherwise look like a missing report.
			assertEquals("started", DesignerServer.status);
			assertFalse("safe mode: the reload skipped the check", ObjectContainer.getInstance(GOTManager.class).isSafeMode());
			String found = "PropertyValueMismatching: entity=30200001, TableField[name=AccountNum, id=20001], property=Extends";
			assertTrue(log.toString(), log.toString().contains(found));

			// checkAll reruns the check on demand; a single result shows that the edit is the only
			// mismatch in the sample.
			List<NodeReferenceResult> results = RefEntityReferenceUniformityHelp.checkAll();
			assertEquals(1, results.size());
			assertEquals(ResultType.PropertyValueMismatching, results.get(0).getResultType());
			assertEquals(found, results.get(0).toString());
		} finally {
			Logger.getLogger(RefEntityReferenceUniformityHelp.class).removeAppender(appender);
			DesignerServer.stop();
			FileUtils.deleteQuietly(dir);
		}
	}
}
