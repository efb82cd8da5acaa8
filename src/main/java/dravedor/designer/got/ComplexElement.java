package dravedor.designer.got;

import java.util.List;

import org.dom4j.Element;

/**
 * 引用实体及其中引用当前实体的Property节点
 */
class ComplexElement {
	/**
	 * 引用实体的根节点
	 */
	Element entity;
	/**
	 * 引用实体中的Property节点
	 */
	List<Element> propertyList;
}
