// Stand-in for the maker's dravedor.erp.gotmodel.core.LayeredGOTEntityManager: what an entity id or name says about the entity.
package dravedor.erp.gotmodel.core;

public interface LayeredGOTEntityManager {

	/**
	 * The entity type that the first two digits of the (simple) id encode; null if they encode none.
	 */
	EntityType getEntityType(String entityId);

	/**
	 * True for the id of a solution entity: {@code <solutionName>.<simpleId>}.
	 */
	boolean isSolutionEntityId(String entityId);

	/**
	 * The part of an entity name after its solution prefix (the last '.'); the name itself when it has none.
	 */
	String getEntitySimpleName(String entityName);
}
