/*
 * All state is static, and the public methods are all synchronized on the class. store copies an
 * entity and records its inner nodes that carry an id, plus its Property nodes that carry a
 * refentityid. link files each such property under the referenced entity, and also under the
 * referenced inner id when refinnerid is set. An update first unlinks the old version's outgoing
 * references, then stores and links the new copy and repoints inner groups at nodes of that copy.
 * After each change checkErrors rebuilds the list of references whose target is not loaded.
 */
package dravedor.designer.got.ref;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * GOT模型的引用索引：每个实体被哪些实体的Property节点引用（refentityid，内部节点另有refinnerid）。<br>
 * 启动时由init()建立，实体保存、删除、撤销时随之更新。<br>
 * 索引持有每个实体的一份副本（各自属于一个Document），引用列表中的Property节点均属于这些副本。
 */
public class RefGOT {
	private static Logger log = Logger.getLogger(RefGOT.class);

	/**
	 * 无效的引用（被引用的实体或内部节点不存在）
	 */
	public static List<RefErrorNode> refErrorNodes = new ArrayList<RefErrorNode>();

	// 实体Id -> 实体副本
	private static Map<String, Element> entitys = new HashMap<String, Element>();
	// 实体Id -> (内部节点Id -> 内部节点)
	private static Map<String, Map<String, Element>> inners = new HashMap<String, Map<String, Element>>();
	// 实体Id -> 该实体中带refentityid的Property节点
	private static Map<String, List<Element>> refProperties = new HashMap<String, List<Element>>();
	// 被引用实体Id -> 引用
	private static Map<String, RefEntity> refEntitys = new HashMap<String, RefEntity>();

	/**
	 * 根据GOTManager中的全部实体重建引用索引
	 */
	public static synchronized void init() {
		// Fresh maps rebuild the index from scratch. Every entity is stored before any property is
		// linked, so link finds inner nodes whatever the load order.
		entitys = new HashMap<String, Element>();
		inners = new HashMap<String, Map<String, Element>>();
		refProperties = new HashMap<String, List<Element>>();
		refEntitys = new HashMap<String, RefEntity>();

		for (Element entity : ObjectContainer.getInstance(GOTManager.class).getEntitys().values()) {
			store(entity);
		}
		for (List<Element> properties : refProperties.values()) {
			for (Element property : properties) {
				link(property);
			}
		}
		checkErrors();
		log.info(String.format("RefGOT: %d个实体，%d个被引用实体，%d处无效引用", entitys.size(), refEntitys.size(), refErrorNodes.size()));
	}

	/**
	 * @return 对该实体的引用；已加载而未被引用的实体为空的RefEntity，不存在的实体为null
	 */
	public static synchronized RefEntity getRefEntity(String entityId) {
		// A loaded entity that nothing references gets a new, unstored empty RefEntity. An Id that
		// is referenced but not loaded still returns its groups.
		RefEntity refEntity = refEntitys.get(entityId);
		if (refEntity == null && entitys.containsKey(entityId))
			return new RefEntity();
		return refEntity;
	}

	/**
	 * True only if some property points at the entity itself or at one of its inner nodes.
	 */
	public static synchronized boolean ifRefExists(String entityId) {
		RefEntity refEntity = refEntitys.get(entityId);
		if (refEntity == null)
			return false;
		if (!refEntity.refElements.isEmpty())
			return true;
		for (RefInner refInner : refEntity.refInners.values()) {
			if (!refInner.refElements.isEmpty())
				return true;
		}
		return false;
	}

	/**
	 * 新增实体
	 */
	public static synchronized void addEntity(Element entity) {
		// store replaces any earlier copy and property list for the same Id, and its list is never
		// null here.
		String id = store(entity);
		for (Element property : refProperties.get(id)) {
			link(property);
		}
		// repoint runs after linking because existing inner groups on this entity still hold nodes
		// of an older copy.
		repoint(id);
		checkErrors();
	}

	/**
	 * 以实体的新版本entity替换原版本orig
	 */
	public static synchronized void updateEntity(Element entity, Element orig) {
		// Only the entity's own outgoing properties are unlinked. Other entities' groups pointing
		// at it survive, and addEntity repoints them to the new copy.
		String origId = orig.attributeValue("id");
		unlinkAll(origId);
		entitys.remove(origId);
		inners.remove(origId);
		addEntity(entity);
	}

	/**
	 * 删除实体
	 */
	public static synchronized void removeEntity(Element entity) {
		// Properties elsewhere that point at this entity stay in refEntitys. Because its inner map
		// is gone, checkErrors lists them as invalid.
		String id = entity.attributeValue("id");
		unlinkAll(id);
		entitys.remove(id);
		inners.remove(id);
		checkErrors();
	}

	/**
	 * 保存后去掉实体中已不存在的内部节点的引用分组
	 */
	public static synchronized void removeNotExistInner(Element entity) {
		// Drops inner groups whose id is missing from the stored copy, together with the
		// properties filed under them. If the entity has no inner map, every group is dropped, and
		// the RefEntity goes once nothing is left.
		String id = entity.attributeValue("id");
		RefEntity refEntity = refEntitys.get(id);
		if (refEntity == null)
			return;
		Map<String, Element> innerNodes = inners.get(id);
		for (Iterator<String> it = refEntity.refInners.keySet().iterator(); it.hasNext();) {
			String innerId = it.next();
			if (innerNodes == null || !innerNodes.containsKey(innerId))
				it.remove();
		}
		if (refEntity.refElements.isEmpty() && refEntity.refInners.isEmpty())
			refEntitys.remove(id);
		checkErrors();
	}

	/**
	 * 引用索引的文本形式
	 */
	public static synchronized String print() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("RefGOT: %d个实体，%d个被引用实体，%d处无效引用%n", entitys.size(), refEntitys.size(), refErrorNodes.size()));
		// A TreeMap copy lists referenced entities in Id order. A group whose entity or inner node
		// is not loaded is printed with the not-present marker.
		for (Map.Entry<String, RefEntity> entry : new TreeMap<String, RefEntity>(refEntitys).entrySet()) {
			Element target = entitys.get(entry.getKey());
			sb.append(String.format("%s %s%n", entry.getKey(), target == null ? "(不存在)" : target.getName() + " " + target.attributeValue("name")));
			for (Element property : entry.getValue().refElements) {
				sb.append(String.format("\t<- %s%n", getPathInfo(property)));
			}
			for (Map.Entry<String, RefInner> inner : entry.getValue().refInners.entrySet()) {
				Element node = inner.getValue().element;
				sb.append(String.format("\t%s %s%n", inner.getKey(), node == null ? "(不存在)" : node.getName() + " " + node.attributeValue("name")));
				for (Element property : inner.getValue().refElements) {
					sb.append(String.format("\t\t<- %s%n", getPathInfo(property)));
				}
			}
		}
		for (RefErrorNode error : refErrorNodes) {
			sb.append(String.format("无效引用：%s%n", error));
		}
		return sb.toString();
	}

	/**
	 * 保存实体的副本，收集其内部节点与带refentityid的Property节点
	 * 
	 * @return 实体Id
	 */
	private static String store(Element entity) {
		// The copy gets its own Document, so climbing getParent from its Property nodes ends at
		// this copy's root, which getPath and getPathInfo rely on.
		Element copy = DocumentHelper.createDocument(entity.createCopy()).getRootElement();
		String id = copy.attributeValue("id");
		Map<String, Element> innerNodes = new HashMap<String, Element>();
		List<Element> properties = new ArrayList<Element>();
		scan(copy, innerNodes, properties);
		entitys.put(id, copy);
		inners.put(id, innerNodes);
		refProperties.put(id, properties);
		return id;
	}

	/**
	 * Property nodes are leaves here. They are collected only when refentityid is non-blank and
	 * are never searched for inner nodes. Any other element with an id, at any depth, becomes an
	 * inner node, and a later duplicate id overwrites an earlier one.
	 */
	private static void scan(Element node, Map<String, Element> innerNodes, List<Element> properties) {
		for (Element child : node.elements()) {
			if ("Property".equals(child.getName())) {
				if (StringUtils.isNotBlank(child.attributeValue("refentityid")))
					properties.add(child);
				continue;
			}
			if (child.attribute("id") != null)
				innerNodes.put(child.attributeValue("id"), child);
			scan(child, innerNodes, properties);
		}
	}

	/**
	 * The group for the referenced entity is created even if that entity is not loaded. For an
	 * inner reference the node comes from inners, or is null when missing, and only repoint
	 * changes it later.
	 */
	private static void link(Element property) {
		String refEntityId = property.attributeValue("refentityid");
		String refInnerId = property.attributeValue("refinnerid");
		RefEntity refEntity = refEntitys.get(refEntityId);
		if (refEntity == null) {
			refEntity = new RefEntity();
			refEntitys.put(refEntityId, refEntity);
		}
		if (StringUtils.isBlank(refInnerId)) {
			refEntity.refElements.add(property);
			return;
		}
		RefInner refInner = refEntity.refInners.get(refInnerId);
		if (refInner == null) {
			Map<String, Element> innerNodes = inners.get(refEntityId);
			refInner = new RefInner(innerNodes == null ? null : innerNodes.get(refInnerId));
			refEntity.refInners.put(refInnerId, refInner);
		}
		refInner.refElements.add(property);
	}

	/**
	 * 去掉实体（作为引用方）的全部引用
	 */
	private static void unlinkAll(String entityId) {
		// Removing the property list first makes a repeated call a no-op. Groups that become empty
		// are removed as each property is unlinked.
		List<Element> properties = refProperties.remove(entityId);
		if (properties == null)
			return;
		for (Element property : properties) {
			String refEntityId = property.attributeValue("refentityid");
			String refInnerId = property.attributeValue("refinnerid");
			RefEntity refEntity = refEntitys.get(refEntityId);
			if (refEntity == null)
				continue;
			if (StringUtils.isBlank(refInnerId)) {
				removeElement(refEntity.refElements, property);
			} else {
				RefInner refInner = refEntity.refInners.get(refInnerId);
				if (refInner != null) {
					removeElement(refInner.refElements, property);
					if (refInner.refElements.isEmpty())
						refEntity.refInners.remove(refInnerId);
				}
			}
			if (refEntity.refElements.isEmpty() && refEntity.refInners.isEmpty())
				refEntitys.remove(refEntityId);
		}
	}

	/**
	 * Matches by identity, not equals, and removes only the first hit, since the lists hold the
	 * stored copies' own nodes.
	 */
	private static void removeElement(List<Element> list, Element element) {
		for (Iterator<Element> it = list.iterator(); it.hasNext();) {
			if (it.next() == element) {
				it.remove();
				return;
			}
		}
	}

	/**
	 * 内部节点引用指向实体新副本中的节点（新版本中已不存在的保留原节点，由removeNotExistInner处理）
	 */
	private static void repoint(String entityId) {
		// Only groups whose id exists in the new copy move; the others keep the older node.
		// innerNodes is not null because store has just run for this Id.
		RefEntity refEntity = refEntitys.get(entityId);
		if (refEntity == null)
			return;
		Map<String, Element> innerNodes = inners.get(entityId);
		for (Map.Entry<String, RefInner> entry : refEntity.refInners.entrySet()) {
			Element node = innerNodes.get(entry.getKey());
			if (node != null)
				entry.getValue().element = node;
		}
	}

	/**
	 * 重新计算无效的引用
	 */
	private static void checkErrors() {
		// A property is valid when its target entity is loaded and, if it names an inner id, that
		// id is among the target's inner nodes. The whole list is replaced each time.
		List<RefErrorNode> errors = new ArrayList<RefErrorNode>();
		for (Map.Entry<String, List<Element>> entry : refProperties.entrySet()) {
			for (Element property : entry.getValue()) {
				String refEntityId = property.attributeValue("refentityid");
				// A blank refinnerid becomes null, so errors record an absent inner id the same
				// way.
				String refInnerId = StringUtils.isBlank(property.attributeValue("refinnerid")) ? null : property.attributeValue("refinnerid");
				Map<String, Element> innerNodes = inners.get(refEntityId);
				if (innerNodes != null && (refInnerId == null || innerNodes.containsKey(refInnerId)))
					continue;
				Element entity = entitys.get(entry.getKey());
				errors.add(new RefErrorNode(entry.getKey(), entity.attributeValue("name"), getPath(property),
						property.elementText("Name"), refEntityId, refInnerId));
			}
		}
		refErrorNodes = errors;
	}

	/**
	 * Property节点所在节点在实体中的路径，如 /CustTable/AccountNum
	 */
	private static String getPath(Element property) {
		// Skips Property and Properties wrappers and the root, and prefers the name attribute over
		// the tag. Example: a property of TableField name=AccountNum inside TableFields gives
		// /TableFields/AccountNum.
		StringBuilder sb = new StringBuilder();
		Element item = property.getParent();
		while (item != null && !item.isRootElement()) {
			String _name = item.getName();
			if (!_name.equals("Property") && !_name.equals("Properties"))
				sb.insert(0, "/" + (item.attribute("name") == null ? _name : item.attributeValue("name")));
			item = item.getParent();
		}
		return sb.toString();
	}

	/**
	 * Example output: 30700001 CustTable/TableFields/AccountNum [Extends]; the top element is the
	 * entity root for stored copies.
	 */
	private static String getPathInfo(Element property) {
		Element entity = property;
		while (entity.getParent() != null)
			entity = entity.getParent();
		return String.format("%s %s%s [%s]", entity.attributeValue("id"), entity.attributeValue("name"), getPath(property),
				property.elementText("Name"));
	}
}
