/*
 * Runs every node-level reference checker over all loaded entities and gathers their findings. It
 * first parses the XML from GOTManager into IEntity objects. Then each node is sent to a checker
 * chosen by its node type, and each result is tagged with the owning entity id, logged as a
 * warning, and collected.
 */
package dravedor.designer.reference;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.XMLParser;
import dravedor.designer.got.GOTManager;
import dravedor.designer.reference.node.FormItemNodeReferenceUniformity;
import dravedor.designer.reference.node.INodeReferenceUniformity;
import dravedor.designer.reference.node.MenuItemNodeReferenceUniformity;
import dravedor.designer.reference.node.MenuRefMenuItemNodeReferenceUniformity;
import dravedor.designer.reference.node.MenuRefMenuNodeReferenceUniformity;
import dravedor.designer.reference.node.ReportFieldNodeReferenceUniformity;
import dravedor.designer.reference.node.ReportQueryNodeReferenceUniformity;
import dravedor.designer.reference.node.TableFieldGroupItemNodeReferenceUniformity;
import dravedor.designer.reference.node.TableFieldNodeReferenceUniformity;
import dravedor.designer.reference.node.TableIndexItemNodeReferenceUniformity;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * GOT实体间节点引用一致性检查
 */
public class RefEntityReferenceUniformityHelp {
	private static Logger log = Logger.getLogger(RefEntityReferenceUniformityHelp.class);

	/**
	 * 检查已加载GOT中所有节点的引用关系，按节点类型选择检查器
	 * @return 不一致的引用
	 */
	public static List<NodeReferenceResult> checkAll() {
		// Checkers are keyed by the exact node type string, and node types without an entry are
		// skipped. A new map and a new set of checkers are built on every call.
		Map<String, INodeReferenceUniformity> checkers = new HashMap<String, INodeReferenceUniformity>();
		checkers.put("FormItem", new FormItemNodeReferenceUniformity());
		checkers.put("MenuItem", new MenuItemNodeReferenceUniformity());
		checkers.put("MenuRefMenuItem", new MenuRefMenuItemNodeReferenceUniformity());
		checkers.put("MenuRefMenu", new MenuRefMenuNodeReferenceUniformity());
		checkers.put("ReportField", new ReportFieldNodeReferenceUniformity());
		checkers.put("ReportQuery", new ReportQueryNodeReferenceUniformity());
		checkers.put("TableField", new TableFieldNodeReferenceUniformity());
		checkers.put("TableFieldGroupItem", new TableFieldGroupItemNodeReferenceUniformity());
		checkers.put("TableIndexItem", new TableIndexItemNodeReferenceUniformity());

		List<IEntity> entitys = new ArrayList<IEntity>();
		// Every entity is parsed before any checking starts, so each checker receives the full
		// list for lookups across entities.
		for (Element element : ObjectContainer.getInstance(GOTManager.class).getEntitys().values()) {
			entitys.add(XMLParser.getParser().parserEntity(element));
		}

		List<NodeReferenceResult> results = new ArrayList<NodeReferenceResult>();
		for (IEntity entity : entitys) {
			for (Node node : entity.getNodes()) {
				INodeReferenceUniformity checker = checkers.get(node.getNodeType());
				if (checker == null) {
					continue;
				}
				// A node can yield several results, one for each inconsistent property.
				for (NodeReferenceResult result : checker.checkNode(node, entitys)) {
					// The base checkNode leaves entity id unset; it is filled here from the entity
					// whose node is being checked.
					result.setEntityId(entity.getId());
					log.warn("节点引用不一致：" + result);
					results.add(result);
				}
			}
		}
		log.info("节点引用一致性检查完成，不一致：" + results.size());
		return results;
	}
}
