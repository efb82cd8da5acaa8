package dravedor.designer.core;

import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Element;

/**
 * 实体在各层中的定义
 */
public interface LayeredEntityManager {

	/**
	 * 实体所在层之下，同样定义了该实体的最近的层；没有时为Dravedor_ERP_No_More_Layer
	 */
	String getEntityUnderlyingLayer(EntityType entityType, String entityId);

	/**
	 * 撤销后实体应恢复成的定义（下层中的实体）
	 */
	Element getRevertalbeEntity(EntityType entityType, String entityId);

}
