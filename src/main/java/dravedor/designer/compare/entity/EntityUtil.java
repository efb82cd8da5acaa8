/*
 * Finds a node by its raw id attribute, not by the computed identifier that findNode uses.
 */
package dravedor.designer.compare.entity;

/**
 * 实体工具类
 */
public class EntityUtil {
	public static Node findNodeById(String id, IEntity entity){
		for(Node node : entity.getNodes()){
			if(id.equals(node.findAttributeValueByKey("id"))){
				return node;
			}
		}
		return null;
	}
}
