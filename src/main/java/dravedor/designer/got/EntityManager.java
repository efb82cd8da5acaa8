/*
 * Declares what the designer does with entity XML sent from the client: save, delete or revert,
 * sync one entity or every entity of a type, save the XML alone, promote from a lower layer, and
 * read or store the menu order.
 */
package dravedor.designer.got;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * 实体的保存、删除（撤销）、同步、提升：接收客户端的实体XML，交给对应的实体对象处理
 */
public interface EntityManager {

	public String saveEntity(String xml);

	/**
	 * 删除当前层创建的实体，或撤销当前层对下层实体的修改
	 */
	public String deleteEntity(String xml);

	public String syncEntity(String xml);

	/**
	 * 同步某一类型的全部实体
	 */
	public String syncEntitys(EntityType entityType);

	/**
	 * 只保存实体XML，不生成代码、不处理关联
	 */
	public String updateEntityAlone(String xml);

	/**
	 * 将下层的实体提升到当前编辑层
	 */
	public String promoteEntity(String xml);

	/**
	 * 菜单（名称）的顺序
	 */
	public List<String> getMenuOrder();

	public void saveMenuOrder(List<String> menus);
}
