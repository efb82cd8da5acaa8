/*
 * Builds an XML tree tracing what a model item extends. Each node is filled through
 * findSingleNode, and a child node is then added for the data type or enum that its Extends or
 * RefDataType property points to, recursively. Component data types branch into their array items
 * instead. The single instance is created lazily through a holder class. extendsTrace runs the
 * walk under a throwaway root and returns the XML of its first node.
 */
package dravedor.designer.got.tracing;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ExtendsTraceHelp extends AbstractHelp {

	/**
	 * The nested class is initialised on the first getInstance call, so the one instance is
	 * created only then.
	 */
	private static class InstanceHolder {
		private static ExtendsTraceHelp help = new ExtendsTraceHelp();
	}

	private ExtendsTraceHelp() {
	};

	public static ExtendsTraceHelp getInstance() {
		return InstanceHolder.help;
	}

	/**
	 * 扩展追踪
	 * 
	 * @param nodeType   树节点类型
	 * @param entityId   模型id
	 * @param innerId    模型节点id
	 * @param extendsTraceSuper 是否进行递归扩展追踪
	 */
	public String extendsTrace(String nodeType, String entityId, String innerId, boolean extendsTraceSuper) {
		// Any NullPointerException during the walk, such as from a missing entity, element or
		// property, makes the method return null instead of a partial tree.
		try {
			Element root = DocumentHelper.createElement("root");
			findExtends(root, nodeType, entityId, innerId, extendsTraceSuper);
			// The root element is only a container; the result is its single "node" child.
			return root.element("node").asXML();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * 扩展追踪<br>
	 * 
	 * @param parent  树节点父元素引用
	 * @param nodeType  树节点类型
	 * @param entityId  模型id
	 * @param innerId   模型节点id
	 * @param extendsTraceSuper 是否进行递归扩展追踪
	 */
	private void findExtends(Element parent, String nodeType, String entityId, String innerId, boolean extendsTraceSuper) {
		// With the flag false, the first call (parent is the root, which has no parent) and calls
		// whose parent hangs under "root" go on. A third level stops here, so only the start node
		// and its direct children are built.
		if (!extendsTraceSuper && (parent.getParent() != null && !"root".equals(parent.getParent().getName())))
			return;
		Element node = parent.addElement("node");
		findSingleNode(node, nodeType, entityId, innerId);
		if (nodeType.equals("DataType")) {/* 数据类型 */
			Element current = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			// A Component data type traces each DataTypeArrayItem, using the same entityId and the
			// item id as innerId. It then returns, so its Extends property is not followed.
			if (current.attributeValue("type").equals("Component")) {/* 如果数据类型是复杂类型则继续查找元素 */
				List<Element> items = current.element("DataTypeArray").elements("DataTypeArrayItem");
				for (Element item : items) {
					findExtends(node, "DataTypeArrayItem", entityId, item.attributeValue("id"), extendsTraceSuper);
				}
				return;
			}
			// The Extends property is expected to exist. Whether anything is followed depends only
			// on its refentityid attribute.
			Element property = getProperty(current, "Extends");
			if (property.attribute("refentityid") != null) {
				String refId = property.attributeValue("refentityid");
				// An id starting with "10" is traced as an Enum and any other as a DataType. The
				// FormItem and ReportField branches instead ask LayeredGOTEntityManager for the
				// type.
				if (refId.startsWith("10"))
					findExtends(node, "Enum", refId, null, extendsTraceSuper);
				else
					findExtends(node, "DataType", refId, null, extendsTraceSuper);
			}
		} else if (nodeType.equals("DataTypeArrayItem")) {/* 数据类型数组元素 */
			Element dataType = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			Element current = (Element) dataType.element("DataTypeArray").selectSingleNode(String.format("DataTypeArrayItem[@id='%s']", innerId));
			Element property = getProperty(current, "RefDataType");
			// Array items follow RefDataType's refentityid without checking that the attribute is
			// present.
			findExtends(node, "DataType", property.attributeValue("refentityid"), null, extendsTraceSuper);
		} else if (nodeType.equals("TableField")) {/* 表字段 */
			Element table = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			Element current = (Element) table.element("TableFields").selectSingleNode(String.format("TableField[@id='%s']", innerId));
			Element property = getProperty(current, "Extends");
			if (property.attribute("refentityid") != null) {
				String refId = property.attributeValue("refentityid");
				if (refId.startsWith("10"))
					findExtends(node, "Enum", refId, null, extendsTraceSuper);
				else
					findExtends(node, "DataType", refId, null, extendsTraceSuper);
			}
		} else if (nodeType.equals("FormItem")) {/* 窗体控件 */
			Element form = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			Element current = (Element) form.selectSingleNode(String.format("FormDesign//FormItem[@id='%s']", innerId));
			Element property = getProperty(current, "Extends");
			if (property.attribute("refentityid") != null) {
				String refEntityId = property.attributeValue("refentityid");
				// A referenced entity that is neither Enum nor DataType adds no child node.
				EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(refEntityId);
				if (entityType == EntityType.Enum) {
					findExtends(node, "Enum", refEntityId, null, extendsTraceSuper);
				} else if (entityType == EntityType.DataType) {
					findExtends(node, "DataType", refEntityId, null, extendsTraceSuper);
				}
			}
		} else if (nodeType.equals("ReportField")) {/* 报表字段 */
			Element report = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
			Element current = (Element) report.selectSingleNode(String.format("ReportFields/ReportField[@id='%s']", innerId));
			Element property = getProperty(current, "Extends");
			if (property.attribute("refentityid") != null) {
				String refEntityId = property.attributeValue("refentityid");
				EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(refEntityId);
				if (entityType == EntityType.Enum) {
					findExtends(node, "Enum", refEntityId, null, extendsTraceSuper);
				} else if (entityType == EntityType.DataType) {
					findExtends(node, "DataType", refEntityId, null, extendsTraceSuper);
				}
			}
		}
	}
}
