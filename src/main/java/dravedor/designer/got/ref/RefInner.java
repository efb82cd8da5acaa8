/*
 * Pairs one referenced inner node with the Property elements that point at it. The list starts
 * empty, is filled from within this package, and the getter returns that same list.
 */
package dravedor.designer.got.ref;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 对实体内部节点（TableField、TableFieldGroup、TableIndex、DataTypeArrayItem、FormDataSource等）的引用
 */
public class RefInner {
	Element element;
	List<Element> refElements = new ArrayList<Element>();

	RefInner(Element element) {
		this.element = element;
	}

	/**
	 * 被引用的内部节点
	 */
	public Element getElement() {
		return element;
	}

	/**
	 * 引用该内部节点（refentityid + refinnerid）的Property节点
	 */
	public List<Element> getRefElements() {
		return refElements;
	}
}
