/*
 * Checks that a ReportQuery's Query property references a Query node, then defers to the inherited
 * value check; any other property name throws.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class ReportQueryNodeReferenceUniformity extends AbstraceNodeReferenceUniformity {
	
	/**
	 * 验证ReportQuery节点与其他节点之间引用关系是否正确
	 * property Name 包含 Query
	 * 分别与Query节点存在关联
	 * 
	 * property 必需满足一定条件才验证
	 * **/
	@Override
	public int referenceUniformityCheck(Node reportQuery, Property property,Node referenceNode) { 
		if("Query".equals(property.getName())) {
			if(("Query").equals(referenceNode.getNodeType())) {
				return checkPropertyValueUniformity(property, referenceNode);
			}else {
				return TypeMismatching;
			}
		}else {
			throw new RuntimeException("ReportQuery节点Property【Name="+property.getName()+"】存在关联未处理");
		}
	}
	
	
	


}
