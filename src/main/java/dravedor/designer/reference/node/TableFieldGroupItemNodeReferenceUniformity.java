/*
 * Checks that a TableFieldGroupItem's Field property references a TableField node, then compares
 * values; any other property name throws.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class TableFieldGroupItemNodeReferenceUniformity extends AbstraceNodeReferenceUniformity {

	//验证TableFieldGroupItem节点与其他节点之间引用关系是否正确
	@Override
	public int referenceUniformityCheck(Node tableFieldGroupItem, Property property,Node referenceNode) {
		if("Field".equals(property.getName())) {
			if(("TableField").equals(referenceNode.getNodeType())) {
				return checkPropertyValueUniformity(property, referenceNode);
			}else {
				return TypeMismatching;
			}
		}else {
			throw new RuntimeException("TableFieldGroupItem节点Property【Name="+property.getName()+"】存在关联未处理");
		}
	
	}
}
