/*
 * Checks that a MenuRefMenuItem's MenuItem property points at a MenuItem node, then defers to the
 * inherited value check; any other property name throws.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class MenuRefMenuItemNodeReferenceUniformity extends AbstraceNodeReferenceUniformity {

	//验证MenuRefMenuItem节点与其他节点之间引用关系是否正确
	@Override
	public int referenceUniformityCheck(Node menuRefMenuItem, Property property,Node referenceNode) {
		if("MenuItem".equals(property.getName())) {
			if(("MenuItem").equals(referenceNode.getNodeType())) {
				return checkPropertyValueUniformity(property, referenceNode);
			}else {
				return TypeMismatching;
			}
		}else {
			throw new RuntimeException("MenuRefMenuItem节点Property【Name="+property.getName()+"】存在关联未处理");
		}
	
	}

}
