/*
 * Declares lookups over GOT entities. It maps ids to types and names to ids, and loads an Entity
 * for an EntityOperation either by id or from a parsed Document. It also answers which solution or
 * plugin hosts an entity, and gives simple names and ids.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

/**
 * 用于对GOT实体的数据操作
 */
public interface GOTEntityManager {

	EntityType getEntityType(String entityId);

	String getEntityId(EntityType entityType, String entityName);

	Entity getEntity(EntityOperation operation, EntityType entityType, String entityId);

	Entity getEntity(EntityOperation operation, EntityType entityType, Document entityDoc);

	boolean isSolutionEntityId(String entityId);

	boolean isSolutionEntityName(String entityName);

	String getEntityHostingSolution(String entityId);

	String getEntityHostingSolutionPlugin(String entityId);

	String getEntitySimpleName(String entityName);

	String getEntitySimpleId(String entityId);

}
