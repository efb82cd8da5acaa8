/*
 * Checks the references held by FormItem nodes of a designer model. checkNode only handles items
 * whose type is FieldGroup. For those, it finds the data type whose array items the group should
 * show: through a table's Component field when DataSource is set, or directly otherwise. It then
 * cross-matches each item's expected dotted name against the Extends property of the group's
 * direct FormItem children, reporting uncovered items as LackNode and unmatched editors as
 * SpilthNode. referenceUniformityCheck uses the item's type attribute and the property name to
 * decide which node type a reference may target, returning TypeMismatching on a wrong target and
 * otherwise deferring to the inherited value check.
 */
package dravedor.designer.reference.node;

import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.compare.entity.XMLParser;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ResultType;
import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Holds no fields; both methods read only their arguments, so one instance can check any number of
 * nodes.
 */
public class FormItemNodeReferenceUniformity extends AbstraceNodeReferenceUniformity {
	//验证FormItem Property 节点引用被引用关系是否一致
	
	@Override
	public List<NodeReferenceResult> checkNode(Node node,List<IEntity> entitys) {
		// This single list is returned on every path; it stays empty for items that are not
		// FieldGroups.
		List<NodeReferenceResult> results=new ArrayList<NodeReferenceResult>();
		if("FieldGroup".equals(node.findAttributeValueByKey("type"))) {
			/**
			 * 检查表单编辑器分组 的Component节点
			 * 1.判断数据源是否数据模型如果数据源为数据模型，分别获取数据模型table 和Component ，根据 Component 确定 数据类Extends值ID，根据
			 * 数据类Extends值ID 获取ArrayData节点 ，ArrayData 节点中判断数组字段是否被编辑器覆盖
			 * 
			 */
			Property Component =node.findPropertyByName("Component");
			// A group with no Component property, or with an empty refentityid on it, has nothing
			// to compare against and yields no results.
			if(Component==null||StringUtils.isEmpty(Component.findAttributeValueByKey("refentityid")))return results;
			// Only direct FormItem children are collected, so editors nested deeper in the group
			// never count as covering an array item.
			List<Node> fieldGroupChildNodes =getFieldGroupChildNode(node.getElement());
			Property DataSource=node.findPropertyByName("DataSource");
			// A non-empty DataSource means Component points into a table: the entity comes from
			// refentityid, the table field from refinnerid, and the data type from that field's
			// Extends refentityid.
			if(DataSource!=null&&!StringUtils.isEmpty(DataSource.getValue())) {
				//数据源不为空时，判断Table字段,Component字段值
				IEntity table =findEntityById(node.findPropertyByName("Component").getAttribute("refentityid").getValue(),entitys);
				Node componentTableField =findNodeById(node.findPropertyByName("Component").getAttribute("refinnerid").getValue(),table);

				IEntity dataType =findEntityById(componentTableField.findPropertyByName("Extends").getAttribute("refentityid").getValue(),entitys);
				List<Node> dataTypeArrayItems =getDataTypeArrayItem(dataType);

				//检查缺失字段
				for(Node dataTypeArrayItem:dataTypeArrayItems) {
					// The expected editor Extends is the component field's name, a dot, then the
					// item's name; for field orders and item qty it is orders.qty.
					String name=componentTableField.findAttributeValueByKey("name")+"."+dataTypeArrayItem.findAttributeValueByKey("name");
					Node refNode =null;
					
					// The first editor with an equal Extends ends the search; several editors with
					// the same Extends all count as covering that item.
					for(Node editorNode:fieldGroupChildNodes) {
						String Extends =editorNode.findPropertyValueByName("Extends");
						if(name.equals(Extends)) {
							refNode=editorNode;
							break;
						}
						
					}
					// A missing item is reported by its expected dotted name and carries no inner
					// id, since no editor exists for it.
					if(refNode==null) {
						NodeReferenceResult result=new NodeReferenceResult();
						result.setResultType(ResultType.LackNode);
						result.setNodeName(name);
						// Every reported entry gets the node type StringEditor, whatever the real
						// type of the child.
						result.setNodeType("StringEditor");
						results.add(result);
					}
				}
				//检查多于字段
				for(Node editorNode:fieldGroupChildNodes) {
					String Extends =editorNode.findPropertyValueByName("Extends");
					Node refNode =null;
					for(Node dataTypeArrayItem:dataTypeArrayItems) {
						String name=componentTableField.findAttributeValueByKey("name")+"."+dataTypeArrayItem.findAttributeValueByKey("name");
						if(name.equals(Extends)) {
							refNode=editorNode;
							break;
						}
						
					}
					if(refNode==null) {
						NodeReferenceResult result=new NodeReferenceResult();
						result.setResultType(ResultType.SpilthNode);
						result.setInnerId(editorNode.getId());
						// An extra entry carries the editor's id, but its name is the component
						// field's name rather than the editor's Extends.
						result.setNodeName(componentTableField.findAttributeValueByKey("name"));
						result.setNodeType("StringEditor");
						results.add(result);
					}
				}
				return results;
			}else {
				//数据源为空时Component字段值,判断DataType的数组字段是否被编辑器使用并一致
				IEntity dataType =findEntityById(node.findPropertyByName("Component").getAttribute("refentityid").getValue(),entitys);
				List<Node> dataTypeArrayItems =getDataTypeArrayItem(dataType);

				//检查缺失字段
				for(Node dataTypeArrayItem:dataTypeArrayItems) {
					String name=dataType.findRootNode().findAttributeValueByKey("name")+"."+dataTypeArrayItem.findAttributeValueByKey("name");
					Node refNode =null;
					
					for(Node editorNode:fieldGroupChildNodes) {
						String Extends =editorNode.findPropertyValueByName("Extends");
						if(name.equals(Extends)) {
							refNode=editorNode;
							break;
						}
						
					}
					if(refNode==null) {
						NodeReferenceResult result=new NodeReferenceResult();
						result.setResultType(ResultType.LackNode);
						result.setNodeName(name);
						result.setNodeType("StringEditor");
						results.add(result);
					}
				}
				//检查多于字段
				for(Node editorNode:fieldGroupChildNodes) {
					String Extends =editorNode.findPropertyValueByName("Extends");
					Node refNode =null;
					for(Node dataTypeArrayItem:dataTypeArrayItems) {
						String name=dataType.findRootNode().findAttributeValueByKey("name")+"."+dataTypeArrayItem.findAttributeValueByKey("name");
						if(name.equals(Extends)) {
							refNode=editorNode;
							break;
						}
						
					}
					if(refNode==null) {
						NodeReferenceResult result=new NodeReferenceResult();
						result.setResultType(ResultType.SpilthNode);
						result.setInnerId(editorNode.getId());
						result.setNodeName(dataType.findRootNode().findAttributeValueByKey("name"));
						result.setNodeType("StringEditor");
						results.add(result);
					}
				}
				return results;
			}
			
		}
		// Only items whose type is not FieldGroup get here.
		return results;
	}
	
	//获取FieldGroup节点子节点FormItem
	private List<Node> getFieldGroupChildNode(Element FieldGroup){
		List<Node> nodes=new ArrayList<Node>();
		// dom4j elements(name) returns only the direct child elements with that name; each is
		// turned into a Node through a new XMLParser.
		List<Element> elements =FieldGroup.elements("FormItem");
		XMLParser parser= new XMLParser();
		for(Element element:elements) {
			nodes.add(parser.parserNode(element));
		}
		return nodes;
	}
	/**
	 * 验证FormItem节点与其他节点之间引用关系是否正确
	 * property Name 包含DataSource QuerySource QueryField Extends FieldGroup Component MenuItem FormLookup FilterEditor字段
	 * 分别与FormDataSource、TableField、TableFieldGroup、DataType、Enum、Form、MenuItem、FormItem节点存在关联
	 * 
	 * propety 必需满足一定条件才验证
	 * **/
	@Override
	public int referenceUniformityCheck(Node node, Property property,Node referenceNode) {
		
		// The blocks below are tested in order and the first return ends the check. A type listed
		// in several blocks (StringEditor, FieldGroup, MenuItemButton) falls through to a later
		// block when an earlier one does not handle the property.
		String nodeType=node.findAttributeValueByKey("type");
		//typoe为"StringEditor","LongEditor","DecimalEditor","DateEditor","TimeEditor","BooleanEditor","EnumEditor"时
		//属性名称为 DataSource Extends QuerySource QueryField
		String propertyName =property.getName();
		
		// These are the field editors; a property other than the four named here continues to the
		// later blocks, where only StringEditor is handled further.
		if("StringEditor".equals(nodeType) ||"LongEditor".equals(nodeType) ||"DecimalEditor".equals(nodeType) ||
				"DateEditor".equals(nodeType) ||"TimeEditor".equals(nodeType)||"BooleanEditor".equals(nodeType) ||
				"EnumEditor".equals(nodeType)||"TimeEditor".equals(nodeType)||"BooleanEditor".equals(nodeType)) {
			if("DataSource".equals(propertyName)) {
				if("FormDataSource".equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}else if("Extends".equals(propertyName)) {
				Property DataSource =node.findPropertyByName("DataSource");
				// With a DataSource, the editor must extend a table field. A field of type
				// Component is tested by looking the editor's Extends up in the list built from
				// the field name and the id of the data type it extends, instead of by the value
				// check.
				if(DataSource!=null&&!StringUtils.isEmpty(DataSource.getValue())) {
					if("TableField".equals(referenceNode.getNodeType())) {
						
						if("Component".equals(referenceNode.findAttributeValueByKey("type"))){
							Property Extends=referenceNode.findPropertyByName("Extends");
							List<String> nodes =getDataTypeArrayItem(referenceNode.findAttributeValueByKey("name"),Extends.getAttribute("refentityid").getValue());
							if(nodes.contains(property.getValue()))
								return Correct;
							else return PropertyValueMismatching;
						}else {
							return checkPropertyValueUniformity(property, referenceNode);
						}
					}else {
						return TypeMismatching;
					}
				}else {
					// Without a DataSource, a non-empty Source lets the editor extend an Enum or a
					// DataType; without a Source, only a DataType is accepted.
					Property Source=node.findPropertyByName("Source");
					if(Source!=null&&!StringUtils.isEmpty(Source.getValue())) {
						if("Enum".equals(referenceNode.getNodeType())||"DataType".equals(referenceNode.getNodeType())) {
							return checkPropertyValueUniformity(property, referenceNode);
						}else {
							return TypeMismatching;
						}
					}else if("DataType".equals(referenceNode.getNodeType())) {
						return checkPropertyValueUniformity(property, referenceNode);
					}else {
						return TypeMismatching;
					}
				}
			}else if("QuerySource".equals(propertyName)) {
				if("FormDataSource".equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}else if("QueryField".equals(propertyName)) {
				if("TableField".equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}
		}
		// For buttons only DataSource is handled here; a MenuItemButton's other properties
		// continue to its own block below.
		if("Button".equals(nodeType)||"MenuItemButton".equals(nodeType)||"ButtonMenu".equals(nodeType)) {
			//DataSource
			if("DataSource".equals(property.getName())) {
				if("FormDataSource".equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}
		}
		// Container items also get their DataSource checked here; a FieldGroup's other properties
		// are handled further down.
		if("FieldGroup".equals(nodeType)||"ButtonGroup".equals(nodeType)||"DataGrid".equals(nodeType)||"Group".equals(nodeType)
				||"DividedBox".equals(nodeType)||"Tab".equals(nodeType)||"TabPage".equals(nodeType)){
			//DataSource
			if("DataSource".equals(property.getName())) {
				if("FormDataSource".equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}
		}
		// StringEditor reaches this block only with a property the editor block above did not
		// handle: FormLookup and FilterEditor are accepted and anything else throws.
		if("StringEditor".equals(nodeType)){
			//FormLookup
			if("FormLookup".equals(property.getName())) {
				if("Form".equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}else if("FilterEditor".equals(property.getName())) {
				//存在数据引用
				if("FormItem".equals(referenceNode.getNodeType())&&referenceNode.findAttributeValueByKey("type").equals("StringEditor")) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}
			else {
				throw new RuntimeException("FormItem[type=StringEditor]节点Property【Name="+property.getName()+"】存在关联未处理");
			}
		}
		
		if("FieldGroup".equals(nodeType)){
			//关联TableFieldGroup
			if("FieldGroup".equals(propertyName)) {
				if("TableFieldGroup".equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}
			//关联TableField[type=Component]或DataType[type=Component]
			else if("Component".equals(propertyName)) {
				Property DataSource =node.findPropertyByName("DataSource");
				// The Component target follows DataSource just as in checkNode: a TableField of
				// type Component when it is set, a DataType of type Component when it is not.
				if(DataSource!=null&&!StringUtils.isEmpty(DataSource.getValue())) {
					if("TableField".equals(referenceNode.getNodeType())&&"Component".equals(referenceNode.findAttributeValueByKey("type"))){
							return checkPropertyValueUniformity(property, referenceNode);
					}else {
						return TypeMismatching;
					}
				}else {
					if("DataType".equals(referenceNode.getNodeType())&&"Component".equals(referenceNode.findAttributeValueByKey("type"))){
						return checkPropertyValueUniformity(property, referenceNode);
					}else {
						return TypeMismatching;
					}
				}
			}
			//存在数据引用
			else if("FilterEditor".equals(property.getName())) {
				if("FormItem".equals(referenceNode.getNodeType())&&referenceNode.findAttributeValueByKey("type").equals("StringEditor")) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}
			else {
				throw new RuntimeException("FormItem[type=Image]节点Property【Name="+property.getName()+"】存在关联未处理");
			}
		}
		if("MenuItemButton".equals(nodeType)){
			if("MenuItem".equals(property.getName())) {
				if("MenuItem".equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}
			else {
				throw new RuntimeException("FormItem[type=MenuItemButton]节点Property【Name="+property.getName()+"】存在关联未处理");
			}
		}
		if("Image".equals(nodeType)){
			if("DataSource".equals(property.getName())) {
				if("FormDataSource".equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}
			else {
				throw new RuntimeException("FormItem[type=Image]节点Property【Name="+property.getName()+"】存在关联未处理");
			}
		}
		//type="Plugin"
		if("Plugin".equals(nodeType)){
			if("DataSource".equals(property.getName())) {
				if("FormDataSource".equals(referenceNode.getNodeType())) {
					return checkPropertyValueUniformity(property, referenceNode);
				}else {
					return TypeMismatching;
				}
			}
			else {
				throw new RuntimeException("FormItem[type=Plugin]节点Property【Name="+property.getName()+"】存在关联未处理");
			}
		}
		
		// Any unlisted type, or a listed type whose property no block handled, throws with the
		// type and property name.
		throw new RuntimeException("FormItem[type="+nodeType+"]节点Property【Name="+property.getName()+"】存在关联未处理");
	}

}
