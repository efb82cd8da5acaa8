/*
 * Builds an XML tree of where a model item is used. Each node is filled through findSingleNode.
 * The referencing elements that RefGOT records for that entity, or for one of its inner ids, are
 * then walked, and each one of an accepted element type becomes a child node that is traced again
 * in turn. The accepted types depend on the current node type. The single instance is created
 * eagerly. referenceList wraps the walk under a throwaway root, returns the XML of its first node,
 * and with expandChildNode false keeps only the start node and its direct children.
 */
package dravedor.designer.got.tracing;

import dravedor.designer.got.ref.RefEntity;
import dravedor.designer.got.ref.RefGOT;
import dravedor.designer.utils.GOTHelper;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ReferenceListHelp extends AbstractHelp {

	/**
	 * Created when the class loads, unlike the lazily created holder in ExtendsTraceHelp.
	 */
	private static ReferenceListHelp help = new ReferenceListHelp();

	private ReferenceListHelp() {
	};

	public static ReferenceListHelp getInstance() {
		return help;
	}

	/**
	 * 获取引用列表
	 * @param nodeType  树节点类型
	 * @param entityId  模型id
	 * @param innerId   模型节点id
	 * @param expandChildNode  是否展开子节点
	 */
	public String referenceList(String nodeType, String entityId, String innerId, boolean expandChildNode) {
		try {
			Element root = DocumentHelper.createElement("root");
			findReferenceNode(root, nodeType, entityId, innerId, expandChildNode);
			return root.element("node").asXML();
		} catch (NullPointerException e) {
			// A NullPointerException anywhere in the walk is printed and turned into a null
			// result.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取引用节点的引用
	 * @param parent  树节点的父元素引用
	 * @param nodeType  树节点类型
	 * @param entityId  模型id
	 * @param innerId   模型节点id
	 * @param expandChildNode  是否展开子节点
	 */
	private void findReferenceNode(Element parent, String nodeType, String entityId, String innerId, boolean expandChildNode) {
		// This applies the same depth rule as in ExtendsTraceHelp. A call whose parent's parent
		// exists and is not "root" stops when expandChildNode is false.
		if (!expandChildNode && (parent.getParent() != null && !"root".equals(parent.getParent().getName()))) 
			return;
		Element node = parent.addElement("node");
		findSingleNode(node, nodeType, entityId, innerId);
		// These types look up references of the whole entity, so a DataTypeArrayItem lists the
		// uses of its entire data type, and its innerId plays no part in the search.
		if (nodeType.equals("Enum") || nodeType.equals("DataType") || nodeType.equals("DataTypeArrayItem")) {
			RefEntity refEntity = RefGOT.getRefEntity(entityId);
			if (refEntity != null) {
				List<Element> refElements = refEntity.getRefElements();
				if (refElements != null) {
					for (Element element : refElements) {
						// Each recorded reference element sits two levels below the model element
						// that holds it. That element's tag name becomes the child's node type.
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						if (_type.equals("DataType") || _type.equals("DataTypeArrayItem") || _type.equals("TableField") || _type.equals("ReportField") || _type.equals("FormItem")) {
							// GOTHelper.getEntityElement gives the owning entity root, whose id
							// becomes the child's entityId. The referencing element's own id
							// becomes its innerId.
							findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
						}
					}
				}
			}
		} else if (nodeType.equals("TableField") || nodeType.equals("ReportField")) {/* 表字段或报表字段 */
			RefEntity refEntity = RefGOT.getRefEntity(entityId);
			// Fields look up references to this one inner id only. Unlike the entity-level
			// branches, the returned list is not checked for null.
			if (refEntity != null && refEntity.getRefInner(innerId) != null) {
				List<Element> refElements = refEntity.getRefInner(innerId).getRefElements();
				for (Element element : refElements) {
					Element _ref = element.getParent().getParent();
					String _type = _ref.getName();
					Element entityRootElement = GOTHelper.getEntityElement(_ref);
					// FormItem and FormDataSourceRelationItem match no branch of this method, so
					// these children end the walk.
					if (_type.equals("FormItem")   || _type.equals("FormDataSourceRelationItem")) {
						findReferenceNode(node, _type, entityRootElement.attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
					}
				}
			}
		} else if (nodeType.equals("Table")) {/* 表 */
			RefEntity refEntity = RefGOT.getRefEntity(entityId);
			if (refEntity != null) {
				List<Element> refElements = refEntity.getRefElements();
				if (refElements != null) {
					for (Element element : refElements) {
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						// TableRelation, QueryTable, Map and MapRelation have no case in
						// findSingleNode. Their nodes get only the id attributes, no name, and
						// they match no branch here, so they are leaves.
						if (_type.equals("DataTypeRelation") || _type.equals("TableRelation") || _type.equals("FormDataSource") || _type.equals("QueryTable") || _type.equals("Map") || _type.equals("MapRelation")) {
							findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
						}
					}
				}
			}
		} else if (nodeType.equals("TableIndex")) {/* 表索引 */
			RefEntity refEntity = RefGOT.getRefEntity(entityId);
			if (refEntity != null && refEntity.getRefInner(innerId) != null) {
				List<Element> refElements = refEntity.getRefInner(innerId).getRefElements();
				for (Element element : refElements) {
					Element _ref = element.getParent().getParent();
					String _type = _ref.getName();
					Element entityRootElement = GOTHelper.getEntityElement(_ref);
					// Only form data sources are listed as users of a table index.
					if (_type.equals("FormDataSource")) {
						findReferenceNode(node, _type, entityRootElement.attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
					}
				}
			}
		} else if (nodeType.equals("TableFieldGroup")) {/* 表字段组 */
			RefEntity refEntity = RefGOT.getRefEntity(entityId);
			if (refEntity != null && refEntity.getRefInner(innerId) != null) {
				List<Element> refElements = refEntity.getRefInner(innerId).getRefElements();
				for (Element element : refElements) {
					Element _ref = element.getParent().getParent();
					String _type = _ref.getName();
					Element entityRootElement = GOTHelper.getEntityElement(_ref);
					// Only form items are listed as users of a field group.
					if (_type.equals("FormItem")) {
						findReferenceNode(node, _type, entityRootElement.attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
					}
				}
			}
		} else if (nodeType.equals("MenuItem")) {/* 菜单项 */
			RefEntity refEntity = RefGOT.getRefEntity(entityId);
			if (refEntity != null) {
				List<Element> refElements = refEntity.getRefElements();
				if (refElements != null) {
					for (Element element : refElements) {
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						// A menu item is followed into tables, menu references, form items and
						// data type relations.
						if (_type.equals("Table") || _type.equals("MenuRefMenuItem") || _type.equals("FormItem") || "DataTypeRelation".equals(_type)) {
							findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
						}
					}
				}
			}
		} else if (nodeType.equals("Form")) {/* 窗体 */
			RefEntity refEntity = RefGOT.getRefEntity(entityId);
			if (refEntity != null) {
				List<Element> refElements = refEntity.getRefElements();
				if (refElements != null) {
					for (Element element : refElements) {
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						// A form is followed into menu items, form items, table fields and data
						// types.
						if (_type.equals("MenuItem") || "FormItem".equals(_type) || "TableField".equals(_type) || "DataType".equals(_type)) {
							findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
						}
					}
				}
			}
		} else if (nodeType.equals("Report")) {/*  报表  */
			RefEntity refEntity = RefGOT.getRefEntity(entityId);
			if (refEntity != null) {
				List<Element> refElements = refEntity.getRefElements();
				if (refElements != null) {
					for (Element element : refElements) {
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						// A report is followed only into menu items.
						if (_type.equals("MenuItem")) {
							findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
						}
					}
				}
			}
		} else if ("Menu".equals(nodeType)) {/* 菜单目录 */
			RefEntity refEntity = RefGOT.getRefEntity(entityId);
			if (refEntity != null) {
				List<Element> refElements = refEntity.getRefElements();
				if (refElements != null) {
					for (Element element : refElements) {
						Element _ref = element.getParent().getParent();
						String _type = _ref.getName();
						// A menu follows every referencing element whatever its type. Types
						// without a branch here end as leaves.
						findReferenceNode(node, _type, GOTHelper.getEntityElement(_ref).attributeValue("id"), _ref.attributeValue("id"), expandChildNode);
					}
				}
			}
		}
	}
}
