/*
 * Turns the int codes returned by node checkers into enum constants, one constant per code, so
 * results carry a type rather than a bare number.
 */
package dravedor.designer.reference.result;

import dravedor.designer.reference.node.INodeReferenceUniformity;

/**
 * 引用检查结果类型，与INodeReferenceUniformity的常量代码一一对应
 */
public enum ResultType {
	Correct(INodeReferenceUniformity.Correct),//正确
	TypeMismatching(INodeReferenceUniformity.TypeMismatching),//节点引用类型错误
	PropertyValueMismatching(INodeReferenceUniformity.PropertyValueMismatching),//节点引用值错误
	StringSizeMismatching(INodeReferenceUniformity.StringSizeMismatching),//字符串长度错误
	NumOfDecimalsMismatching(INodeReferenceUniformity.NumOfDecimalsMismatching),//小数位数错误
	LackNode(INodeReferenceUniformity.LackNode),//缺失节点
	SpilthNode(INodeReferenceUniformity.SpilthNode);//多余字段

	private final int code;

	private ResultType(int code) {
		this.code = code;
	}

	/**
	 * 由常量代码取结果类型
	 * @param code INodeReferenceUniformity的常量代码
	 * @return
	 */
	public static ResultType fromCode(int code) {
		// Linear scan over the constants; the first with a matching code is returned, and an
		// unknown code throws IllegalArgumentException instead of returning null.
		for (ResultType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		throw new IllegalArgumentException("未知的引用检查代码：" + code);
	}
}
