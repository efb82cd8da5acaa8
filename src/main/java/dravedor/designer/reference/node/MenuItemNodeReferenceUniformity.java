/*
 * Checks a MenuItem's Source reference. The menu item's own SourceType property picks whether the
 * referenced node must be a Form, a Report or a Class.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class MenuItemNodeReferenceUniformity extends AbstraceNodeReferenceUniformity {

	//验证MenuItem节点与其他节点之间引用关系是否正确
	@Override
	public int referenceUniformityCheck(Node menuItem, Property property,Node referenceNode) {
		if("Source".equals(property.getName())) {
			// SourceType is read from the menu item, not from the referenced node; when it
			// disagrees with the reference's node type the result is TypeMismatching and the value
			// check is skipped.
			String source=menuItem.findPropertyValueByName("SourceType");
			if("Form".equals(source)) {
				//引用Form
				if(("Form").equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}else if("Report".equals(source)){
				//引用Report
				if(("Report").equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}else if("Class".equals(source)) {
				//引用Class
				if(("Class").equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}else {
				// Any other SourceType, including a missing one, throws, so each new source kind
				// needs its own branch.
				throw new RuntimeException("MenuItem[Source="+source+"]节点Property【Name="+property.getName()+"】存在关联未处理");
			}
		}else {
			// Source is the only property name this checker accepts.
			throw new RuntimeException("MenuItem节点Property【Name="+property.getName()+"】存在关联未处理");
		}
	
	}

}
