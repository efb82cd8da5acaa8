package dravedor.designer.core;

import dravedor.designer.got.Entity;

/**
 * GOT实体的编辑权限
 */
public interface GOTEntityAuthorizationManager {

	/**
	 * 当前编辑环境能否编辑该实体
	 */
	boolean canEdit(Entity entity);

	/**
	 * 当前编辑环境能否删除（撤销）该实体
	 */
	boolean canDelete(Entity entity);

}
