/*
 * Declares two cleanup calls, the second scoped to one table entity name.
 */
package dravedor.designer.services;

/**
 * 数据库清理服务
 */
public interface DatabaseService {

	Object cleanSplithTable();

	void cleanSplithColumnIndex(String tableEntityName);

}
