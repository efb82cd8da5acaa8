/*
 * Carries the comparison result for one GOT entity: its id, name and EntityType, an int result
 * type, and a list of per-node results.
 */
package dravedor.designer.compare.result;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.List;

public class EntityResult implements IResult {
	public String id;
	public String name;
	public EntityType entityType;
	public int resultType;

	/**
	 * Starts as an empty list that callers may add to. setNodeResult swaps in the caller's list
	 * reference, so both sides then share that list.
	 */
	public List<NodeResult> nodeResults = new ArrayList<NodeResult>();

	/**
	 * resultType is not set here, so it stays 0 until setResultType is called.
	 */
	public EntityResult(String id, String name, EntityType entityType) {
		setId(id);
		setName(name);
		setEntityType(entityType);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public List<NodeResult> getNodeResult() {
		return nodeResults;
	}

	public void setNodeResult(List<NodeResult> nodeResults) {
		this.nodeResults = nodeResults;
	}
}
