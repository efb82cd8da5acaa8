/*
 * Base class for node reference checkers. For each property of a node it resolves the node the
 * property points at, asks referenceUniformityCheck for a code, and turns every code other than
 * Correct into a result. refentityid is tried first, with refinnerid selecting an inner node.
 * Otherwise innerid is looked up in the node's own entity, found through the id on the root of the
 * node's XML. Helpers compare names and list a data type's DataTypeArrayItem nodes.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.EntityUtil;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.compare.entity.XMLParser;
import dravedor.designer.got.GOTManager;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ResultType;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 节点引用一致性检查的基类
 */
public abstract class AbstraceNodeReferenceUniformity implements INodeReferenceUniformity {

	/**
	 * 检查节点中引用其他节点的属性：
	 * 带refentityid的属性引用其他实体（有refinnerid时为该实体内的节点，否则为实体根节点），
	 * 带innerid的属性引用本实体内的节点；找不到被引用节点的属性不在此检查
	 */
	public List<NodeReferenceResult> checkNode(Node node, List<IEntity> entitys) {
		List<NodeReferenceResult> results = new ArrayList<NodeReferenceResult>();
		for (Property property : node.getPropertys()) {
			Node referenceNode = findReferenceNode(node, property, entitys);
			if (referenceNode == null) {
				continue;
			}
			int code = referenceUniformityCheck(node, property, referenceNode);
			// The codes are int constants; ResultType.fromCode throws for a code with no matching
			// constant.
			if (code != Correct) {
				NodeReferenceResult result = new NodeReferenceResult();
				result.setResultType(ResultType.fromCode(code));
				result.setNodeType(node.getNodeType());
				result.setNodeName(node.getName());
				// innerId in the result is the checked node's own id, not the id of the node it
				// refers to.
				result.setInnerId(node.getId());
				result.setPropertyName(property.getName());
				results.add(result);
			}
		}
		return results;
	}

	//属性引用的节点，没有引用或找不到时为null
	private Node findReferenceNode(Node node, Property property, List<IEntity> entitys) {
		String refEntityId = property.findAttributeValueByKey("refentityid");
		// refentityid takes priority: when it is set, innerid is never consulted, even if the
		// referenced entity is not found.
		if (StringUtils.isNotEmpty(refEntityId)) {
			IEntity refEntity = findEntityById(refEntityId, entitys);
			if (refEntity == null) {
				return null;
			}
			String refInnerId = property.findAttributeValueByKey("refinnerid");
			if (StringUtils.isNotEmpty(refInnerId)) {
				return findNodeById(refInnerId, refEntity);
			}
			// Without refinnerid the property refers to the entity as a whole, represented by its
			// root node.
			return refEntity.findRootNode();
		}
		String innerId = property.findAttributeValueByKey("innerid");
		if (StringUtils.isNotEmpty(innerId)) {
			//节点所在实体：xml根节点的id
			Element root = node.getElement();
			// Climbs to the top element, whose id attribute is the owning entity's id; a
			// TableField inside table entity T1 climbs to T1's root.
			while (root.getParent() != null) {
				root = root.getParent();
			}
			IEntity entity = findEntityById(root.attributeValue("id"), entitys);
			if (entity == null) {
				return null;
			}
			return findNodeById(innerId, entity);
		}
		return null;
	}

	/**
	 * 引用属性的值与被引用节点的名称是否一致
	 */
	protected int checkPropertyValueUniformity(Property property, Node referenceNode) {
		// A null property value always counts as a mismatch, and so does a name that differs only
		// in letter case, since equals is exact.
		if (property.getValue() != null && property.getValue().equals(referenceNode.getName())) {
			return Correct;
		}
		return PropertyValueMismatching;
	}

	/**
	 * Component数据类的数组项节点
	 */
	protected List<Node> getDataTypeArrayItem(IEntity dataType) {
		List<Node> items = new ArrayList<Node>();
		for (Node node : dataType.getNodes()) {
			if ("DataTypeArrayItem".equals(node.getNodeType())) {
				items.add(node);
			}
		}
		return items;
	}

	/**
	 * Component数据类的数组项，以“表字段名.数组项名”表示
	 */
	protected List<String> getDataTypeArrayItem(String tableFieldName, String dataTypeId) {
		// Reads the data type directly from GOTManager instead of from the list given to
		// checkNode; an unknown id gives an empty list. Example: field Amount with items Min and
		// Max gives Amount.Min and Amount.Max.
		List<String> names = new ArrayList<String>();
		Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
		if (dataTypeElement == null) {
			return names;
		}
		for (Node item : getDataTypeArrayItem(XMLParser.getParser().parserEntity(dataTypeElement))) {
			names.add(tableFieldName + "." + item.getName());
		}
		return names;
	}

	protected IEntity findEntityById(String entityId, List<IEntity> entitys) {
		// Linear scan; the first entity with a matching id is returned, and null is returned when
		// none matches.
		for (IEntity entity : entitys) {
			if (entityId.equals(entity.getId())) {
				return entity;
			}
		}
		return null;
	}

	protected Node findNodeById(String innerId, IEntity entity) {
		return EntityUtil.findNodeById(innerId, entity);
	}
}
