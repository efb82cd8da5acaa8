package dravedor.designer.reference;

import static org.junit.Assert.assertEquals;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.XMLParser;
import dravedor.designer.reference.node.TableFieldNodeReferenceUniformity;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ResultType;

import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class ReferenceCheckerTest {

	private static IEntity parse(String xml) throws Exception {
		return XMLParser.getParser().parserEntity(DocumentHelper.parseText(xml).getRootElement());
	}

	@Test
	public void fieldExtendingAFormIsATypeMismatch() throws Exception {
		// the field's Extends names entity 40700001, which is a Form, not a DataType
		IEntity table = parse("<Table id=\"30700001\" name=\"CustTable\" version=\"1\"><TableFields>"
				+ "<TableField id=\"70001\" name=\"AccountNum\" type=\"String\"><Properties>"
				+ "<Property refentityid=\"40700001\"><Name>Extends</Name><Value>CustForm</Value></Property>"
				+ "</Properties></TableField></TableFields></Table>");
		IEntity form = parse("<Form id=\"40700001\" name=\"CustForm\" version=\"1\"/>");
		List<IEntity> entitys = Arrays.asList(table, form);

		List<NodeReferenceResult> results = new TableFieldNodeReferenceUniformity()
				.checkNode(table.findNode("TableField_70001_String"), entitys);

		assertEquals(1, results.size());
		assertEquals(ResultType.TypeMismatching, results.get(0).getResultType());
		assertEquals("AccountNum", results.get(0).getNodeName());
		assertEquals("Extends", results.get(0).getPropertyName());
	}
}
