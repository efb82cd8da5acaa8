/*
 * Declares the designer's model service. Entity save, delete, sync, promote and revert take and
 * return XML strings, and the shared operations match EntityManager's signatures. It also covers
 * entity lookup, menu order, design documents, safe mode and model errors, module export, import
 * and delete, data transfer scripts, column order sync, and moving an entity's created layer.
 */
package dravedor.designer.services;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.result.EntityResult;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;
import java.util.Map;

/**
 * GOT模型服务
 */
public interface GOTService {

	String updateEntityAlone(String xml);

	String deleteEntity(String xml);

	String getNodeExtends(String nodeType, String entityId, String innerId);

	String getNodeRef(String nodeType, String entityId, String innerId);

	String getEntity(String id);

	Map<EntityType, Map<String, String>> getGOTEnttiys();

	String getEntityId(EntityType entityType);

	String syncEntity(String xml);

	String saveEntity(String xml);

	List<String> getMenuOrder();

	void saveMenuOrder(List<String> menus);

	String syncEntitys(EntityType entityType);

	String syncDataDictionary();

	String printRefGOT();

	EntityResult compareEntity(IEntity nowEntity, IEntity origEntity);

	boolean isSafeMode();

	Object getErrors();

	/**
	 * Takes the same arguments in the same order as DesignDoc.setDoc, and getDesignDoc mirrors
	 * DesignDoc.getDoc.
	 */
	void setDesignDoc(String entityId, String innerId, String text, String remark);

	String getDesignDoc(String entityId, String innerId);

	String syncGOT();

	String revertEntity(String xml);

	String promoteEntity(String xml);

	String validateDeleteTableField(String tableId, String objTableFieldIds);

	void exportModule(String entityPrefix);

	void importModule(String moduleFile);

	void deleteModule(String entityPrefix);

	void exportDataTransferScript(String connectionMap, String tables);

	byte[] synchronizeColumnOrder(String tableName);

	void adjustCreatedLayer(String entityId, String targetLayerName, String targetSolutionName,
			String targetSolutionPluginName);

	void reloadGOT();

	List<String> getEditUsers(String layerName, String solutionName, String solutionPluginName);

}
