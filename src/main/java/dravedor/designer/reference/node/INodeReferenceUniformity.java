/*
 * Defines the contract for node reference checks. referenceUniformityCheck rates one property
 * reference with one of the int codes below, and checkNode gathers whole-node findings as
 * NodeReferenceResult entries.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.reference.result.NodeReferenceResult;

import java.util.List;

public interface INodeReferenceUniformity {
	//常量代码
	int Correct=0;//正确
	int TypeMismatching= 1;//节点引用类型错误
	int PropertyValueMismatching= 2;//节点引用值错误
	int StringSizeMismatching=3;//字符串类型对应target节点field长度错误
	int NumOfDecimalsMismatching=4;//小数类型对应target节点 NumOfDecimals长度错误
	int LackNode=5;//缺失节点1.用于FormItem节点
	int SpilthNode=6;//多余字段
	/**
	 * 验证节点与其他节点之间引用关系是否正确
	 * property 必需满足一定条件才验证
	 * **/
	public int referenceUniformityCheck(Node node, Property property,Node referenceNode);
	
	
	/**
	 * The FormItem checker returns an empty list for nodes it does not examine.
	 */
	public List<NodeReferenceResult> checkNode(Node node,List<IEntity> entitys);
}
