/*
 * Tests EntityCompare with XML built by string helpers. One test compares two versions of a table
 * and checks that node results are keyed by tag and id. It expects an added field, plus a changed
 * property with its old and new values. The other test writes two GOT trees to a temporary folder.
 * compareGOT must then report an old-only entity as deleted, a new-only one as added, and an
 * unchanged one with no node results.
 */
package dravedor.designer.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.compare.result.IResult;
import dravedor.designer.compare.result.NodeResult;
import dravedor.designer.compare.result.PropertyResult;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EntityCompareTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each field has an Extends property carrying refentityid, and a StringSize property whose
	 * value the tests vary.
	 */
	private static String field(String id, String name, String size) {
		return "<TableField id=\"" + id + "\" name=\"" + name + "\" type=\"String\"><Properties>"
				+ "<Property refentityid=\"20100001\"><Name>Extends</Name><Value>Name</Value></Property>"
				+ "<Property><Name>StringSize</Name><Value>" + size + "</Value></Property>"
				+ "</Properties></TableField>";
	}

	/**
	 * A fixed Id and TableType property mean tables built from different fields differ only inside
	 * TableFields.
	 */
	private static String table(String fields) {
		return "<Table id=\"30700001\" name=\"CustTable\" version=\"1\"><Properties>"
				+ "<Property><Name>TableType</Name><Value>Main</Value></Property></Properties>"
				+ "<TableFields>" + fields + "</TableFields></Table>";
	}

	@Test
	public void tableWithChangedPropertyAndAddedField() {
		String orig = table(field("70001", "AccountNum", "60"));
		String now = table(field("70001", "AccountNum", "80") + field("70002", "CustName", "60"));

		EntityResult result = (EntityResult) new EntityCompare().compareEntity(ICompare.type_content, now, orig);

		assertEquals("30700001", result.getId());
		assertEquals(EntityType.Table, result.getEntityType());
		Map<String, NodeResult> byId = new HashMap<String, NodeResult>();
		for (NodeResult nodeResult : result.getNodeResult()) {
			byId.put(nodeResult.getIdentifier(), nodeResult);
		}
		// Two node results, one per field, keyed as tag_id, e.g. TableField_70002.
		assertEquals(2, byId.size());

		assertEquals(IResult.ResultType_Add, byId.get("TableField_70002").getResultType());

		List<PropertyResult> changed = byId.get("TableField_70001").getPropertyResults();
		// Only StringSize changed, from 60 to 80, so the unchanged Extends property must not
		// appear.
		assertEquals(1, changed.size());
		assertEquals("StringSize", changed.get(0).getName());
		assertEquals(IResult.ResultType_Update, changed.get(0).getResultType());
		assertEquals("80", changed.get(0).getNowValue());
		assertEquals("60", changed.get(0).getOrigValue());
	}

	@Test
	public void compareGOTFindsAddedAndRemovedEntities() throws Exception {
		File orig = tmp.newFolder("orig", "got");
		File now = tmp.newFolder("now", "got");
		for (File got : new File[] { orig, now }) {
			// GOT.xml and Ids.xml are not entities and must be skipped
			write(new File(got, "GOT.xml"), "<GOT/>");
			write(new File(got, "Ids.xml"), "<Ids/>");
			write(new File(got, "datadictionary/tables/CustTable.xml"), table(field("70001", "AccountNum", "60")));
		}
		write(new File(orig, "datadictionary/datatypes/Name.xml"), "<DataType id=\"20100001\" name=\"Name\" type=\"String\" version=\"1\"/>");
		write(new File(now, "forms/CustForm.xml"), "<Form id=\"40700001\" name=\"CustForm\" version=\"1\"/>");

		Map<String, EntityResult> byId = new HashMap<String, EntityResult>();
		for (EntityResult result : new EntityCompare().compareGOT(now, orig)) {
			byId.put(result.getId(), result);
		}

		// Three results: the DataType found only in orig, the Form found only in now, and
		// CustTable, present in both with identical content.
		assertEquals(3, byId.size());
		assertEquals(IResult.ResultType_Delete, byId.get("20100001").getResultType());
		assertEquals(EntityType.DataType, byId.get("20100001").getEntityType());
		assertEquals(IResult.ResultType_Add, byId.get("40700001").getResultType());
		assertEquals(EntityType.Form, byId.get("40700001").getEntityType());
		assertNotNull(byId.get("30700001"));
		// Identical table files still yield an EntityResult, but one without node differences.
		assertTrue(byId.get("30700001").getNodeResult().isEmpty());
	}

	private static void write(File file, String xml) throws Exception {
		// Parents are created first because the nested paths under got do not exist yet; content
		// is written as UTF-8.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}
}
