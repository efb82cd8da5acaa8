package dravedor.designer.services;

import static org.junit.Assert.assertEquals;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.svn.LogEntry;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * SVN history of an entity file, from a local repository made here, on a fresh copy of example/dravedor
 * (MariaDB on 127.0.0.1:3306 must be running). SVNHelp connects once per JVM, to the svn.url of the first start
 * that uses it: this must stay the only test that reaches SVN.
 */
public class SVNServiceTest {

	// SVNHelp looks under the current layer, the top of the sample's chain
	private static final String TABLE_FILE = "trunk/DravedorERP/layers/ext/got/datadictionary/tables/CustTable.xml";

	private File tmp;
	/**
	 * This is the first commit's text, which the content of the first revision must equal.
	 */
	private String firstText;

	@Before
	public void start() throws Exception {
		tmp = Files.createTempDirectory("designer-svn").toFile();
		// The copy sits beside the repository and the working copy, so one delete of tmp removes
		// all three.
		File dir = new File(tmp, "dravedor");
		FileUtils.copyDirectory(new File("example/dravedor"), dir);

		// a repository holding two commits of the sample table's file, where SVNHelp looks for it
		SVNURL url = SVNRepositoryFactory.createLocalRepository(new File(tmp, "repo"), true, false);
		SVNClientManager svn = SVNClientManager.newInstance(null,
				BasicAuthenticationManager.newInstance("dravedor", "dravedor".toCharArray()));
		File wc = new File(tmp, "wc");
		// Checking out the new, empty repository gives a working copy to add the file into.
		svn.getUpdateClient().doCheckout(url, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		File file = new File(wc, TABLE_FILE);
		// The first revision holds the dev layer's CustTable.xml, committed under the path in
		// TABLE_FILE.
		firstText = FileUtils.readFileToString(new File(dir, "Project/Server/DravedorERP/layers/dev/got/datadictionary/tables/CustTable.xml"), StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(file, firstText, StandardCharsets.UTF_8);
		// Adding trunk at infinite depth also adds the folders that writeStringToFile created
		// above the file.
		svn.getWCClient().doAdd(new File(wc, "trunk"), false, false, false, SVNDepth.INFINITY, false, false);
		svn.getCommitClient().doCommit(new File[] { wc }, false, "add CustTable", null, null, false, false, SVNDepth.INFINITY);
		// The replace must change the text, or there is nothing to commit and the history keeps a
		// single entry.
		FileUtils.writeStringToFile(file, firstText.replace("version=\"1\"", "version=\"2\""), StandardCharsets.UTF_8);
		svn.getCommitClient().doCommit(new File[] { wc }, false, "CustTable version 2", null, null, false, false, SVNDepth.INFINITY);
		svn.dispose();

		// ".*" stops at the line end, so only the svn.url line is replaced. This happens before
		// DesignerServer.start reads the copy.
		File cfg = new File(dir, "conf/environment.cfg");
		FileUtils.writeStringToFile(cfg, FileUtils.readFileToString(cfg, StandardCharsets.UTF_8)
				.replaceAll("svn\\.url=.*", "svn.url=" + url), StandardCharsets.UTF_8);
		DesignerServer.start(dir);
		ObjectContainer.getInstance(LayerService.class).switchEditScope("dev", null, null, "admin");
	}

	@After
	public void stop() {
		DesignerServer.stop();
		FileUtils.deleteQuietly(tmp);
	}

	@Test
	public void historyAndFirstRevisionOfATableFile() {
		SVNService service = ObjectContainer.getInstance(SVNService.class);
		// Entries come oldest first: the add, then the version change.
		List<?> history = (List<?>) service.getCommitHistory(9, "CustTable.xml");
		assertEquals(2, history.size());
		LogEntry first = (LogEntry) history.get(0);
		LogEntry second = (LogEntry) history.get(1);
		assertEquals("add CustTable", first.message);
		assertEquals("CustTable version 2", second.message);
		// Changed paths are repository-absolute, starting with "/".
		assertEquals("/" + TABLE_FILE, second.changedPaths.get(0).path);

		// The bytes of the first commit, compared as UTF-8 text.
		byte[] content = (byte[]) service.getFileContent(9, "CustTable.xml", first.revision);
		assertEquals(firstText, new String(content, StandardCharsets.UTF_8));
	}
}
