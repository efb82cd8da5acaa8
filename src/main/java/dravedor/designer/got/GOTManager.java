/*
 * Declares the shared in-memory store of entity XML elements keyed by entity id. It offers lookups
 * by id, by type and name, and as maps per type or for all types, plus add and remove to keep it
 * current after edits. initialize and destroy mark the start and end of its lifetime.
 */
package dravedor.designer.got;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.Map;

import org.dom4j.Element;

/**
 * 核心服务，管理、维护所有Gongqi ERP实体（实现：GOTManagerImpl）
 */
public interface GOTManager {

	/**
	 * 加载各层的实体XML，校验GOT与数据库结构，建立引用索引
	 */
	public void initialize();

	/**
	 * 回收资源
	 */
	public void destroy();

	/**
	 * 存在引用错误或结构不一致时返回true
	 */
	public boolean isSafeMode();

	/**
	 * 模型错误：{"ref": 引用错误, "db": 结构不一致}
	 */
	public Map<String, Object> getModelErrors();

	public Element getEntity(String entityId);

	public Element getEntityByName(EntityType entityType, String entityName);

	public Map<String, Element> getEntitys(EntityType entityType);

	public Map<String, Element> getEntitys();

	public void addEntity(String entityId, String xml);

	public void removeEntity(String entityId);
}
