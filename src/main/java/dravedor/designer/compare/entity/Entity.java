/*
 * Holds one parsed XML entity as its id, name, type and a map of nodes keyed by computed
 * identifier; EntityBuilder fills it and the comparers query it.
 */
package dravedor.designer.compare.entity;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实体模型，xml
 */
public class Entity implements IEntity{
	private String id;
	private String name;
	private EntityType entityType;
	/**
	 * Adding a node whose identifier is already present replaces the earlier node.
	 */
	private Map<String, Node> nodes = new HashMap<String, Node>();
	
	public void addNode(Node node)
	{
		this.nodes.put(node.getIdentifier(), node);
	}
	
	public void addNodes(List<Node> nodes)
	{
		for(Node node : nodes){
			this.addNode(node);
		}
	}
	
	public Node findNode(String identifier)
	{
		return nodes.get(identifier);
	}
	
	public List<Node> getNodes()
	{
		// Returns a fresh list in HashMap order, which is unspecified, so findRootNode picks
		// whichever root-flagged node that order yields first.
		return new ArrayList<Node>(this.nodes.values());
	}	
	
	
	public String getId() {
		return id;
	}
	public void setEntityId(String id) {
		this.id = id;
	}
	public String getEntityName() {
		return name;
	}
	public void setEntityName(String name) {
		this.name = name;
	}
	public EntityType getEntityType() {
		return entityType;
	}
	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	@Override
	public Node findRootNode() {
		for(Node node : this.getNodes()){
			if(node.isRoot()){
				return node;
			}
		}
		return null;
	}
}
