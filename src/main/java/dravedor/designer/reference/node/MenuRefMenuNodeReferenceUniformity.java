package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class MenuRefMenuNodeReferenceUniformity extends AbstraceNodeReferenceUniformity {

	//验证MenuRefMenu节点与其他节点之间引用关系是否正确
	@Override
	public int referenceUniformityCheck(Node menuRefMenu, Property property,Node referenceNode) {
		
		// Only the Menu property is handled; it must reference a Menu node before its value is
		// compared, and other names throw.
		if("Menu".equals(property.getName())) {
			if(("Menu").equals(referenceNode.getNodeType())) {
				return checkPropertyValueUniformity(property, referenceNode);
			}else {
				return TypeMismatching;
			}
		}else {
			throw new RuntimeException("MenuRefMenu节点Property【Name="+property.getName()+"】存在关联未处理");
		}
	
	}
}
