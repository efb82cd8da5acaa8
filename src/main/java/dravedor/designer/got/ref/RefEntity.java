/*
 * Collects the references to one entity: Property elements that point at the entity itself, and
 * groups of references to its inner nodes keyed by inner node id.
 */
package dravedor.designer.got.ref;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 对一个实体的引用：直接引用实体的Property节点，及按内部节点Id分组的内部节点引用
 */
public class RefEntity {
	List<Element> refElements = new ArrayList<Element>();
	/**
	 * LinkedHashMap keeps inner ids in the order they were first recorded. The fields are
	 * package-private, so code in this package fills them, and the getters return these same
	 * collections.
	 */
	Map<String, RefInner> refInners = new LinkedHashMap<String, RefInner>();

	RefEntity() {
	}

	/**
	 * 引用本实体（无refinnerid）的Property节点
	 */
	public List<Element> getRefElements() {
		return refElements;
	}

	/**
	 * 内部节点Id -> 对该内部节点的引用
	 */
	public Map<String, RefInner> getRefInners() {
		return refInners;
	}

	public RefInner getRefInner(String innerId) {
		// Returns null when no reference to that inner id has been recorded.
		return refInners.get(innerId);
	}
}
