/*
 * Parses small XML entities with dom4j, turning each root element into an IEntity through
 * XMLParser. It then runs the reference checkers on single nodes against a list of entities that
 * their references resolve in. TableFieldNodeReferenceUniformity is expected to flag a field whose
 * Extends names a Form. FormItemNodeReferenceUniformity is expected to accept items referring to a
 * Component DataType and to report a missing item when a field group lacks an editor for one of
 * the component's items. Each test builds its own entities, and only the string constants are
 * shared.
 */
package dravedor.designer.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravedor.designer.compare.entity.EntityUtil;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.XMLParser;
import dravedor.designer.reference.node.FormItemNodeReferenceUniformity;
import dravedor.designer.reference.node.INodeReferenceUniformity;
import dravedor.designer.reference.node.TableFieldNodeReferenceUniformity;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ResultType;

import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class ReferenceCheckerTest {

	private static IEntity parse(String xml) throws Exception {
		// Only the root element is passed to the parser, so each string must hold exactly one
		// entity.
		return XMLParser.getParser().parserEntity(DocumentHelper.parseText(xml).getRootElement());
	}

	@Test
	public void fieldExtendingAFormIsATypeMismatch() throws Exception {
		// the field's Extends names entity 40700001, which is a Form, not a DataType
		IEntity table = parse("<Table id=\"30700001\" name=\"CustTable\" version=\"1\"><TableFields>"
				+ "<TableField id=\"70001\" name=\"AccountNum\" type=\"String\"><Properties>"
				+ "<Property refentityid=\"40700001\"><Name>Extends</Name><Value>CustForm</Value></Property>"
				+ "</Properties></TableField></TableFields></Table>");
		// Its id matches the field's refentityid, which is how the checker finds the referenced
		// entity in the list.
		IEntity form = parse("<Form id=\"40700001\" name=\"CustForm\" version=\"1\"/>");
		List<IEntity> entitys = Arrays.asList(table, form);

		// The node key is the field's element name, id and type joined by underscores.
		List<NodeReferenceResult> results = new TableFieldNodeReferenceUniformity()
				.checkNode(table.findNode("TableField_70001_String"), entitys);

		assertEquals(1, results.size());
		assertEquals(ResultType.TypeMismatching, results.get(0).getResultType());
		assertEquals("AccountNum", results.get(0).getNodeName());
		assertEquals("Extends", results.get(0).getPropertyName());
	}

	// a Component DataType with the items Street and City, and a table whose field Addr extends it
	private static final String ADDRESS = "<DataType id=\"20700001\" name=\"Address\" type=\"Component\" version=\"1\"><DataTypeArray>"
			+ "<DataTypeArrayItem id=\"70001\" name=\"Street\"/><DataTypeArrayItem id=\"70002\" name=\"City\"/></DataTypeArray></DataType>";
	/**
	 * Field Addr has inner id 70001, the same as the Street item in ADDRESS, because inner ids are
	 * only unique within their entity.
	 */
	private static final String SITE = "<Table id=\"30700002\" name=\"Site\" version=\"1\"><TableFields><TableField id=\"70001\" name=\"Addr\" "
			+ "type=\"Component\"><Properties><Property refentityid=\"20700001\"><Name>Extends</Name><Value>Address</Value></Property></Properties>"
			+ "</TableField></TableFields></Table>";

	/**
	 * Wraps the given items in form 40700002, SiteForm, so the tests only vary the FormDesign
	 * content.
	 */
	private static String form(String items) {
		return "<Form id=\"40700002\" name=\"SiteForm\" version=\"1\"><FormDesign>" + items + "</FormDesign></Form>";
	}

	@Test
	public void formItemsWithoutDataSourceAreCheckedAgainstTheirDataType() throws Exception {
		IEntity address = parse(ADDRESS);
		IEntity form = parse(form("<FormItem id=\"70101\" name=\"Street\" type=\"StringEditor\"><Properties><Property refentityid=\"20700001\">"
				+ "<Name>Extends</Name><Value>Address</Value></Property></Properties></FormItem><FormItem id=\"70102\" name=\"Grp\" type=\"FieldGroup\">"
				+ "<Properties><Property refentityid=\"20700001\"><Name>Component</Name><Value>Address</Value></Property></Properties></FormItem>"));
		FormItemNodeReferenceUniformity checker = new FormItemNodeReferenceUniformity();
		// 70101 is an editor whose Extends names Address, and 70102 a FieldGroup whose Component
		// names it. Each item has a single property, so get(0) is the reference being checked, and
		// both are expected to be Correct.
		for (String id : new String[] { "70101", "70102" }) {
			Node item = EntityUtil.findNodeById(id, form);
			assertEquals(id, INodeReferenceUniformity.Correct, checker.referenceUniformityCheck(item, item.getPropertys().get(0), address.findRootNode()));
		}
	}

	private static String fieldGroup(String id, String dataSource, String component, String editors) {
		// The DataSource property always has inner id 70100. component is inserted as raw XML
		// after it, and editors are nested inside the group.
		String properties = "<Property innerid=\"70100\"><Name>DataSource</Name><Value>" + dataSource + "</Value></Property>" + component;
		return "<FormItem id=\"" + id + "\" name=\"Grp" + id + "\" type=\"FieldGroup\"><Properties>" + properties + "</Properties>" + editors + "</FormItem>";
	}

	private static String editor(String id, String extendsRef, String extendsValue) {
		// extendsRef is raw attribute text, so callers choose between refentityid alone or with
		// refinnerid.
		return "<FormItem id=\"" + id + "\" name=\"Ed" + id + "\" type=\"StringEditor\"><Properties><Property " + extendsRef + "><Name>Extends</Name><Value>"
				+ extendsValue + "</Value></Property></Properties></FormItem>";
	}

	@Test
	public void fieldGroupOfAComponentLacksTheItemWithoutEditor() throws Exception {
		IEntity form = parse(form(fieldGroup("70101", "Site", "<Property><Name>Component</Name><Value/></Property>", "")
				+ fieldGroup("70102", "Site", "<Property refentityid=\"30700002\" refinnerid=\"70001\"><Name>Component</Name><Value>Addr</Value></Property>",
						editor("70103", "refentityid=\"30700002\" refinnerid=\"70001\"", "Addr.Street"))
				+ fieldGroup("70104", "", "<Property refentityid=\"20700001\"><Name>Component</Name><Value>Address</Value></Property>",
						editor("70105", "refentityid=\"20100001\"", "Address.Street"))));
		// Address, Site and the form together are what checkNode can resolve the groups'
		// references in.
		List<IEntity> entitys = Arrays.asList(parse(ADDRESS), parse(SITE), form);
		FormItemNodeReferenceUniformity checker = new FormItemNodeReferenceUniformity();

		// a field group whose Component is empty has nothing to check
		assertTrue(checker.checkNode(EntityUtil.findNodeById("70101", form), entitys).isEmpty());
		// the group of the Component field Addr, and the group of the Component DataType without a data source: City has no editor
		for (String id : new String[] { "70102", "70104" }) {
			List<NodeReferenceResult> results = checker.checkNode(EntityUtil.findNodeById(id, form), entitys);
			// The id serves as the assertion message. Each group has an editor for Street only, so
			// exactly one result is expected.
			assertEquals(id, 1, results.size());
			assertEquals(ResultType.LackNode, results.get(0).getResultType());
		}
	}
}
