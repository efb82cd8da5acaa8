package dravedor.designer.compare.entity;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * 实体模型，xml
 */
public interface IEntity
{
	/**
	 * 添加节点
	 * @param node
	 */
	public void addNode(Node node);
	/**
	 * 添加节点集合
	 * @param nodes
	 */
	public void addNodes(List<Node> nodes);
	/**
	 * 通过标识查找节点
	 * @param identifier
	 * @return
	 */
	public Node findNode(String identifier);
	/**
	 * 节点集合
	 * @return
	 */
	public List<Node> getNodes();
	
	/**
	 * 实体id
	 * @return
	 */
	public String getId();
	
	/**
	 * 实体类型
	 * @return
	 */
	public EntityType getEntityType();
	
	
	/**
	 * For an Entity built by EntityBuilder, this is the root element's name attribute, or null
	 * when that attribute is absent.
	 */
	public String getEntityName();
	
	/**
	 * 查找根节点
	 * @return
	 */
	public Node findRootNode();
}
