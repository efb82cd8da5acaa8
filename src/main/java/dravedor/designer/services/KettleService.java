/*
 * Exports a script built from connection settings and an array of table names.
 */
package dravedor.designer.services;

import java.util.Map;

/**
 * Kettle数据迁移脚本服务
 */
public interface KettleService {

	void exportDataTransferScript(Map<String, String> connectionMap, String[] tables);

}
