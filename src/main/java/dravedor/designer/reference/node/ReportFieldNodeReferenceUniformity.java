/*
 * Checks ReportField references. Extends must target a node that fits the field's type attribute,
 * and FormLookup is allowed only on String fields and must target a Form. Any other property name
 * throws.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class ReportFieldNodeReferenceUniformity extends AbstraceNodeReferenceUniformity {
	//验证ReportField 节点引用被引用关系是否一致
	
	/**
	 * 验证ReportField节点与其他节点之间引用关系是否正确
	 * property Name 包含 Extends FormLookup 
	 * 分别与DataType 、Enum、Form
	 * 
	 * property 必需满足一定条件才验证
	 * **/
	@Override
	public int referenceUniformityCheck(Node reportField, Property property ,Node referenceNode) {
		String type;
		if("Extends".equals(property.getName())) {
			// An Enum field with Source Enum must reference an Enum node. With any other Source it
			// must reference a DataType whose own type is Enum.
			if("Enum".equals(reportField.findAttributeValueByKey("type"))) {
				//Source为Enum时引用Enum，否则引用DataType[type=Enum]
				String source =reportField.findPropertyValueByName("Source");
				if("Enum".equals(source)) {
					if(("Enum").equals(referenceNode.getNodeType())) {
						return checkPropertyValueUniformity(property, referenceNode);
					}else {
						return TypeMismatching;
					}
				}else {
					if(("DataType").equals(referenceNode.getNodeType())&&"Enum".equals(referenceNode.findAttributeValueByKey("type"))) {
						return checkPropertyValueUniformity(property, referenceNode);
					}else {
						return TypeMismatching;
					}
				}
			}else {
				// A non-Enum field must extend a DataType with the same type; a Decimal field, for
				// example, passes only against a DataType of type Decimal.
				type =reportField.findAttributeByKey("type").getValue();
				if(("DataType").equals(referenceNode.getNodeType())&&type.equals(referenceNode.findAttributeValueByKey("type"))) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}
			
			
		}else if("FormLookup".equals(property.getName())) {
			// FormLookup is checked only on String fields; on a field of any other type the
			// property throws.
			if("String".equals(reportField.findAttributeValueByKey("type"))) {
				if(("Form").equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}else {
				throw new RuntimeException("ReportField[type=String]节点Property【Name="+property.getName()+"】存在关联未处理");
			}
			
		}else {
			throw new RuntimeException("ReportField节点Property【Name="+property.getName()+"】存在关联未处理");
		}
	}
	
	
}
