/*
 * Checks TableField references: Extends must target an Enum or a DataType that fits the field,
 * FormLookup must target a Form, and FilterField must target another TableField. Any other
 * property name throws.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;

public class TableFieldNodeReferenceUniformity extends AbstraceNodeReferenceUniformity {

	//验证TableField节点与其他节点之间引用关系是否正确
	@Override
	public int referenceUniformityCheck(Node tableField, Property property,Node referenceNode) {
		String referencePropertyNodeType =referenceNode.getNodeType();
		
		// An Enum target is accepted only when both the field's type and its Source are Enum.
		// Otherwise the target must be a DataType with the same type. A field of type Enum whose
		// Source is not Enum must therefore extend a DataType of type Enum.
		if("Extends".equals(property.getName())) {
			//type与Source均为Enum时引用Enum，否则引用同type的DataType
			if("Enum".equals(tableField.findAttributeValueByKey("type"))
					&&"Enum".equals(tableField.findPropertyValueByName("Source"))&&("Enum").equals(referencePropertyNodeType)) {
					return checkPropertyValueUniformity(property, referenceNode);
			}else if(("DataType").equals(referencePropertyNodeType)&&!("Enum".equals(tableField.findAttributeValueByKey("type"))&&"Enum".equals(tableField.findPropertyValueByName("Source")))
					&&tableField.findAttributeValueByKey("type").equals(referenceNode.findAttributeValueByKey("type"))) {
					if("String".equals(tableField.findAttributeValueByKey("type"))) {
					}
					if("Decimal".equals(tableField.findAttributeValueByKey("type"))) {
					}
					return checkPropertyValueUniformity(property, referenceNode);
			}else {
				return TypeMismatching;
			}
		}else if("FormLookup".equals(property.getName())) {
			if(("Form").equals(referencePropertyNodeType)) {
				return checkPropertyValueUniformity(property, referenceNode);
			}else {
				return TypeMismatching;
			}
		}else if("FilterField".equals(property.getName())) {
			if(("TableField").equals(referencePropertyNodeType)) {
				return checkPropertyValueUniformity(property, referenceNode);
			}else {
				return TypeMismatching;
			}
			
		}else {
			throw new RuntimeException("TableField节点Property【Name="+property.getName()+"】存在关联未处理");
		}
	}

}
