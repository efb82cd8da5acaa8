/*
 * Propagates edits to a component data type (a new array item, a new type name, a renamed item, or
 * a reordered item list) into the form and table XML entities that reference it, and, for item
 * renames, into the database columns. Each public static method builds a fresh instance, runs the
 * matching revise method, then calls initialize on the shared GOTManager; if the revision throws,
 * that call is skipped. Each revise method loads the data type element from GOTManager, parses it
 * with the instance's XMLParser, and walks the RefGOT references to it: a reference's grandparent
 * is the referencing node, and references held by a TableField are followed one more hop to the
 * forms that use that field. Edits are made on the in-memory dom4j elements, and each changed
 * entity is written back with FileIOXML to the path GOTEntityLocator gives for its id.
 */
package dravedor.designer.got;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.EntityUtil;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.compare.entity.XMLParser;
import dravedor.designer.core.GOTEntityLocator;
import dravedor.designer.got.ref.RefEntity;
import dravedor.designer.got.ref.RefGOT;
import dravedor.designer.got.ref.RefInner;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIOXML;

import info.dravedor.got.TableField;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

/**
 * 组合数据类型调整
 * 
 * <br>
 * -新增子项
 * <br>
 * -重命名本身
 * -修改子项名称
 * -子项排序
 *
 */
public class ComponentDataTypeAdjust {
	
	/**
	 * Private, so instances come only from the static entry points, and each call gets its own
	 * parser.
	 */
	private ComponentDataTypeAdjust(){
	}
	
	/**
	 * Revision runs before initialize; if reviseAddItem throws, files already written in this pass
	 * stay written and initialize is not called.
	 */
	public static void addItem(String dataTypeId, String dataTypeArrayItemId){
		ComponentDataTypeAdjust t = new ComponentDataTypeAdjust();
		t.reviseAddItem(dataTypeId, dataTypeArrayItemId);
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}
	
	/**
	 * 组合数据类型添加子项后导致的修正，针对FormDataSourceField和FormItem进行相应的修正
	 * @param dataTypeId
	 * @param dataTypeArrayItemId
	 */
	private void reviseAddItem(String dataTypeId, String dataTypeArrayItemId){
		// A null result means GOTManager knows no entity with this id, and that is reported as a
		// RuntimeException rather than ignored.
		Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
		if(dataTypeElement != null){
			IEntity dataType = parserEntity(dataTypeElement);
			// Finds the newly added item node by its id inside the parsed data type; its name and
			// RefDataType drive everything generated below.
			Node dataTypeArrayItemNode = EntityUtil.findNodeById(dataTypeArrayItemId, dataType);
			reviseAddItem(dataType, dataTypeArrayItemNode);
		} else {
			throw new RuntimeException("DataType【@id="+ dataTypeId +"】不存在");
		}
	}
	
	/**
	 * arrayItems holds the data type's items in the order GOTHelper returns them; here it is used
	 * only to find the neighbour of the new item when placing a FormDataSourceField.
	 */
	private void reviseAddItem(IEntity dataTypeEntity, Node dataTypeArrayItem){
		List<Node> arrayItems = new ArrayList<Node>();
		for(Element element : GOTHelper.getComponentArrayItems(dataTypeEntity.getId())){
			arrayItems.add(parserNode(element));
		}
		// Resolved once before the loop, so a new item whose RefDataType cannot be resolved aborts
		// the whole revision, even when only TableField references would be touched.
		IEntity dataTypeArrayItemMapingDataType = getDataTypeArrayItemMapingDataType(dataTypeArrayItem);
		// Each element from getRefElements is one place that refers to the data type; it is
		// handled as either a TableField or a FieldGroup FormItem, and other referencing nodes are
		// left alone.
		RefEntity dataTypeRefEntity = RefGOT.getRefEntity(dataTypeEntity.getId());
		for(Element element : dataTypeRefEntity.getRefElements()){
			Element refEntityElement = GOTHelper.getEntityElement(element);
			Node refEntityNode = parserEntity(refEntityElement).findRootNode();
			// The grandparent is taken as the referencing node, so the reference element must sit
			// two levels below it, as a Property inside Properties does.
			Element refNodeElement = element.getParent().getParent();
			Node refNode = parserNode(refNodeElement);
			//TableField情况
			if("TableField".equals(refNode.getNodeType())){
				// Second hop: references to the table entity, narrowed by getRefInner to those
				// that point at this particular field; if either lookup yields null, this
				// reference adds nothing.
				RefEntity tableRefEntity = RefGOT.getRefEntity(refEntityNode.getId());
				if(tableRefEntity != null){
					RefInner tableFieldRefInner = tableRefEntity.getRefInner(refNode.getId());
					if(tableFieldRefInner != null){
						List<Element> refElements = tableFieldRefInner.getRefElements();
						for(Element refTableFieldElement : refElements){
							Element refTableFieldEnttiyElement = GOTHelper.getEntityElement(refTableFieldElement);
							Node refTableFieldEntityNode = parserEntity(refTableFieldEnttiyElement).findRootNode();
							Element refTableFieldNodeElement = refTableFieldElement.getParent().getParent();
							Node refTableFieldNode = parserNode(refTableFieldNodeElement);
							//在FormDataSource中增加一个FormDataSourceField标签来映射表格字段与组合数据类型的关联关系
							String currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
							//增加FormDataSourceField
							if("FormDataSourceField".equals(refTableFieldNode.getNodeType()) && "Component".equals(refTableFieldNode.findAttributeValueByKey("type"))){
								// A Component-typed FormDataSourceField exposes the table field as
								// a whole, and the new sibling is named field.item; for example,
								// field Addr and item City give Addr.City. The new sibling takes
								// the form's nextInnerId as its id.
								Element formDataSourceField = createElement("FormDataSourceField", new Attribute("name", refNode.getName() +"."+ dataTypeArrayItem.getName()), 
										new Attribute("id", refTableFieldEntityNode.findAttributeValueByKey("nextInnerId")), new Attribute("createdLayer", currentLayer), 
										new Attribute("modifiedLayer", currentLayer), new Attribute("type", "String"));
								Element PropertiesElement = formDataSourceField.addElement("Properties");
								// The Field property carries refentityid and refinnerid pointing
								// at the table field; the xpath below and the rename and reorder
								// code match on exactly these two attributes plus the Field text.
								addProperty(PropertiesElement, new Property("Label"), new Property("HelpText"), new Property("DisplayLength"), new Property("AllowEdit"),
										new Property("NotNull"), new Property("Visible", "true"), new Property("Regular"), 
										new Property("Field", refNode.getName() +"."+ dataTypeArrayItem.getName(), new Attribute("refentityid", refEntityNode.getId()), new Attribute("refinnerid", refNode.getId())));
								//nextInnerId加一
								refTableFieldEnttiyElement.addAttribute("nextInnerId", String.valueOf(Integer.parseInt(refTableFieldEntityNode.findAttributeValueByKey("nextInnerId")) + 1));
								//在DataSource的FormDataSourceFields中插入新增的FormDataSourceField
								int index = getDataTypeArrayItemIndex(dataTypeEntity, dataTypeArrayItem.getId());
								// Climbs from Name to Property to Properties to reach the
								// FormDataSource whose Table property refers to this table; the
								// form is expected to have one, since selectSingleNode would
								// otherwise return null.
								Element formDataSourceElement = refTableFieldEnttiyElement.selectSingleNode(String.format("FormDataSources/FormDataSource/Properties/Property[@refentityid='%s']/Name[text()='Table']", refEntityNode.getId())).getParent().getParent().getParent();
								// Matches an existing FormDataSourceField that is bound to the
								// same table field and whose Field value already names the new
								// item.
								String xpath = String.format("./FormDataSourceFields/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='%s']/../Value[text()='%s']", refEntityNode.getId(), refNode.getId(), "Field", refNode.getName() +"."+ dataTypeArrayItem.getName());
								//如果存在arrayItem则不再创建
								if(formDataSourceElement.selectNodes(xpath).isEmpty()){
									// In dom4j, elements() returns a list backed by the element,
									// so adding to it inserts straight into the document.
									List<Element> formDataSourceFields = formDataSourceElement.element("FormDataSourceFields").elements();
									for(int i = 0; i < formDataSourceFields.size() ; i++){
										Node formDataSourceFieldNode = parserNode(formDataSourceFields.get(i));
										Property FieldProperty = formDataSourceFieldNode.findPropertyByName("Field");
										if(refEntityNode.getId().equals(FieldProperty.findAttributeValueByKey("refentityid"))
												&& refNode.getId().equals(FieldProperty.findAttributeValueByKey("refinnerid"))){
											// Places the new field beside its neighbour in data
											// type order. For index 0 it looks for the field of
											// the item at position 1 and inserts before it;
											// otherwise it looks for the field of item index-1 and
											// inserts after it. With items A, B, New (index 2),
											// Addr.B is found and the new field goes right after
											// it. With a single item there is no neighbour, so
											// nothing is inserted or saved.
											if(arrayItems.size() > 1 && (refNode.getName() +"."+ arrayItems.get((index == 0 ? 1 : index - 1)).getName()).equals(FieldProperty.getValue())) {
												formDataSourceFields.add(index == 0 ? i : (i + 1), formDataSourceField);
												// A clone is wrapped because dom4j will not make an
												// element that already has a parent the root of
												// another document; the break stops after the one
												// insertion.
												FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
												break;
											}
										}
									}
								}
							//增加FormItem
							} else if("FormItem".equals(refTableFieldNode.getNodeType()) && "FieldGroup".equals(refTableFieldNode.findAttributeValueByKey("type"))){
								// The FormDataSource is resolved so that the new FormItem's
								// DataSource property can name it and carry its id as innerid.
								Element formDataSourceElement = refTableFieldEnttiyElement.selectSingleNode(String.format("FormDataSources/FormDataSource/Properties/Property[@refentityid='%s']//Name[text()='Table']", refEntityNode.getId())).getParent().getParent().getParent();
								String name = refTableFieldNode.getName() +"_"+ dataTypeArrayItem.getName();
								//如果表单中存在该FormItem则不处理
								if(refTableFieldEntityNode.existItem(name)){
									continue;
								}
								// Same id scheme as for the data source field: the form's
								// nextInnerId becomes the FormItem id and is then incremented on
								// the form element.
								Element formItemElement = createElement("FormItem", new Attribute("name", name), new Attribute("id", refTableFieldEntityNode.findAttributeValueByKey("nextInnerId")),
										new Attribute("createdLayer", currentLayer), new Attribute("modifiedLayer", currentLayer), new Attribute("type", "StringEditor"));
								
								Element PropertiesElement = formItemElement.addElement("Properties");
								addProperty(PropertiesElement, new Property("Width"), new Property("Height"), new Property("Label"), new Property("AllowEdit"),
										new Property("Visible"), new Property("HideInvisible", "true"), new Property("SkipTab", "false"), new Property("HelpText"),
										new Property("DisplayLength"), new Property("DisplayHeight", "1"), new Property("Alignment"), new Property("NotNull"),
										new Property("Regular"), new Property("Default"), new Property("ShowLabel", "true"), new Property("LabelAlignment", "Left"),
										new Property("DataSource", formDataSourceElement.attributeValue("name"), new Attribute("innerid", formDataSourceElement.attributeValue("id"))),
										new Property("Extends", refNode.getName() +"."+ dataTypeArrayItem.getName(), new Attribute("refentityid", refEntityNode.getId()), new Attribute("refinnerid", refNode.getId())),
										new Property("DataMethod"), new Property("QuerySource"), new Property("QueryField"), new Property("QueryFilter"), new Property("StringSize"),
										new Property("SearchMode", "AfterInput"), new Property("FormLookup"), new Property("ValidateLookup", "true"),  new Property("ReturnLookup", "Replace"));
								
								//nextInnerId加一
								refTableFieldEnttiyElement.addAttribute("nextInnerId", String.valueOf(Integer.parseInt(refTableFieldEntityNode.findAttributeValueByKey("nextInnerId")) + 1));
								//在FieldGroup中插入新增的FormItem
								int index = getDataTypeArrayItemIndex(dataTypeEntity, dataTypeArrayItem.getId());
								// Offset by one because the group's first child is taken to be its
								// Properties element: item index 2 lands at child position 3,
								// after Properties and the FormItems of items 0 and 1. Unlike the
								// data source field case, this save needs no neighbour.
								refTableFieldNodeElement.elements().add(index + 1, formItemElement);
								FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
							}
						}
					}
				}
			//FieldGroup情况
			} else if("FormItem".equals(refNode.getNodeType()) && "FieldGroup".equals(refNode.findAttributeValueByKey("type"))){
				String currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
				// The name comes from the item's name attribute; for example, group Addr and item
				// City give Addr_City.
				String name = refNode.getName() +"_"+ dataTypeArrayItem.findAttributeValueByKey("name");
				//如果表单中存在该FormItem则不处理
				if(refEntityNode.existItem(name)){
					continue;
				}
				Element formItemElement = createElement("FormItem", new Attribute("name", name), new Attribute("id", refEntityNode.findAttributeValueByKey("nextInnerId")),
						new Attribute("createdLayer", currentLayer), new Attribute("modifiedLayer", currentLayer), new Attribute("type", "StringEditor"));
				
				Element PropertiesElement = formItemElement.addElement("Properties");
				// Extends names the data type the new item maps to, resolved before the loop, and
				// carries only refentityid with no refinnerid.
				addProperty(PropertiesElement, new Property("Width"), new Property("Height"), new Property("Label"), new Property("AllowEdit", "true"),
						new Property("Visible", "true"), new Property("HideInvisible", "true"), new Property("SkipTab", "false"), new Property("HelpText"),
						new Property("DisplayLength"), new Property("DisplayHeight", "1"), new Property("Alignment"), new Property("NotNull", "false"),
						new Property("Regular"), new Property("Default"), new Property("ShowLabel", "true"), new Property("LabelAlignment", "Left"),
						new Property("DataSource"), new Property("Extends", dataTypeArrayItemMapingDataType.getEntityName(), new Attribute("refentityid", dataTypeArrayItemMapingDataType.getId())),
						new Property("DataMethod"), new Property("QuerySource"), new Property("QueryField"), new Property("QueryFilter"), new Property("StringSize"),
						new Property("SearchMode", "AfterInput"), new Property("FormLookup"), new Property("ValidateLookup", "true"),  new Property("ReturnLookup", "Replace"));
				
				//nextInnerId加一
				refEntityElement.addAttribute("nextInnerId", String.valueOf(Integer.parseInt(refEntityNode.findAttributeValueByKey("nextInnerId")) + 1));
				//在FieldGroup中插入新增的FormItem
				refNodeElement.elements().add(getDataTypeArrayItemIndex(dataTypeEntity, dataTypeArrayItem.getId())+1, formItemElement);
				// The FormItem was inserted at the item index plus one, the same offset past
				// Properties as for the table-bound group, and the whole form entity is then
				// saved.
				FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refEntityElement.clone()));
			}
		}
	}
	
	/**
	 * Same shape as addItem: revise first, then initialize GOTManager.
	 */
	public static void rename(String dataTypeId){
		ComponentDataTypeAdjust t = new ComponentDataTypeAdjust();
		t.reviseRename(dataTypeId);
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}
	/**
	 * 组合数据类型重命名后修正，修正FormItem的Component引用属性
	 * @param dataTypeEntityId
	 */
	private void reviseRename(String dataTypeEntityId){
		Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeEntityId);
		if(dataTypeElement != null){
			IEntity dataType = parserEntity(dataTypeElement);
			reviseRename(dataType);
		} else {
			throw new RuntimeException("DataType【@id="+ dataTypeEntityId +"】不存在");
		}
	}
	
	/**
	 * Only FieldGroup FormItems are revised here; references from other node types are left
	 * unchanged by this method.
	 */
	private void reviseRename(IEntity dataTypeEntity){
		RefEntity dataTypeRefEntity = RefGOT.getRefEntity(dataTypeEntity.getId());
		for(Element element : dataTypeRefEntity.getRefElements()){
			Element refEntityElement = GOTHelper.getEntityElement(element);
			Node refEntityNode = parserEntity(refEntityElement).findRootNode();
			Element refNodeElement = element.getParent().getParent();
			Node refNode = parserNode(refNodeElement);
			//FormItem为FieldGroup情况
			if("FormItem".equals(refNode.getNodeType()) && "FieldGroup".equals(refNode.findAttributeValueByKey("type"))){
				Property Component = refNode.findPropertyByName("Component");
				// The Component property is the binding: its value is rewritten only when its
				// refentityid equals this data type's id.
				if(Component != null && dataTypeEntity.getId().equals(Component.findAttributeValueByKey("refentityid"))){
					// Finds the Component property with this refentityid, steps from Name up to
					// Property and down to Value, and sets Value to the root node's current name;
					// a type renamed to Address makes Value read Address.
					Element Value = refNodeElement.selectSingleNode(String.format("Properties/Property[@refentityid='%s']/Name[text()='%s']", dataTypeEntity.getId(), "Component")).getParent().element("Value");
					Value.setText(dataTypeEntity.findRootNode().getName());
					FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refEntityElement.clone()));
				}
			}
		}
	}
	
	/**
	 * The original item name is passed in because the data type entity already holds the new name,
	 * while every reference that needs rewriting still uses the old one.
	 */
	public static void renameItem(String dataTypeId, String dataTypeArrayItemId, String dataTypeArrayItemOrigName){
		ComponentDataTypeAdjust t = new ComponentDataTypeAdjust();
		t.reviseRenameItem(dataTypeId, dataTypeArrayItemId, dataTypeArrayItemOrigName);
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}
	
	/**
	 * The lookup mirrors reviseAddItem, and an unknown id throws.
	 */
	private void reviseRenameItem(String dataTypeId, String dataTypeArrayItemId, String dataTypeArrayItemOrigName){
		Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
		if(dataTypeElement != null){
			IEntity dataType = parserEntity(dataTypeElement);
			Node dataTypeArrayItemNode = EntityUtil.findNodeById(dataTypeArrayItemId, dataType);
			reviseRenameItem(dataType, dataTypeArrayItemNode, dataTypeArrayItemOrigName);
		} else {
			throw new RuntimeException("DataType【@id="+ dataTypeId +"】不存在");
		}
	}
	/**
	 * 组合数据类型中数据子项名称修改后修正，针对TableField，FormItem和TableIndexItem进行修正
	 * @param dataTypeEntity
	 * @param dataTypeArrayItem
	 * @param dataTypeArrayItemOrigName
	 */
	private void reviseRenameItem(IEntity dataTypeEntity, Node dataTypeArrayItem, String dataTypeArrayItemOrigName){
		// Root node id, compared below with the Component refentityid of directly bound
		// FieldGroups.
		Node dataTypeNode = dataTypeEntity.findRootNode();
		RefEntity dataTypeRefEntity = RefGOT.getRefEntity(dataTypeEntity.getId());
		for(Element element : dataTypeRefEntity.getRefElements()){
			Element refEntityElement = GOTHelper.getEntityElement(element);
			Node refEntityNode = parserEntity(refEntityElement).findRootNode();
			Element refNodeElement = element.getParent().getParent();
			Node refNode = parserNode(refNodeElement);
			//TableField情况
			if("TableField".equals(refNode.getNodeType())){
				RefEntity tableRefEntity = RefGOT.getRefEntity(refEntityNode.getId());
				if(tableRefEntity != null){
					RefInner tableFieldRefInner = tableRefEntity.getRefInner(refNode.getId());
					if(tableFieldRefInner != null){
						List<Element> refElements = tableFieldRefInner.getRefElements();
						for(Element refTableFieldElement : refElements){
							Element refTableFieldEnttiyElement = GOTHelper.getEntityElement(refTableFieldElement);
							Node refTableFieldEntityNode = parserEntity(refTableFieldEnttiyElement).findRootNode();
							Element refTableFieldNodeElement = refTableFieldElement.getParent().getParent();
							Node refTableFieldNode = parserNode(refTableFieldNodeElement);
							//FormDataSourceField情况
							if("FormDataSourceField".equals(refTableFieldNode.getNodeType())){
								// A FormDataSourceField is renamed only when its Field value is
								// exactly field.orig for this table and field; for example,
								// Addr.City becomes Addr.Town. Both the name attribute and the
								// Field value change.
								Property fieldProperty = refTableFieldNode.findPropertyByName("Field");
								if(refEntityNode.getId().equals(fieldProperty.findAttributeValueByKey("refentityid"))
										&& refNode.getId().equals(fieldProperty.findAttributeValueByKey("refinnerid"))
										&& (refNode.getName() +"."+ dataTypeArrayItemOrigName).equals(fieldProperty.getValue())){
									refTableFieldNodeElement.addAttribute("name", refNode.getName() +"."+ dataTypeArrayItem.getName());
									refTableFieldNodeElement.element("Properties").selectSingleNode("Property/Name[text()='Field']").getParent().element("Value").setText(refNode.getName() +"."+ dataTypeArrayItem.getName());
									FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
								}
							//FormItem情况
							} else if("FormItem".equals(refTableFieldNode.getNodeType()) && "StringEditor".equals(refTableFieldNode.findAttributeValueByKey("type"))){
								Property ExtendsProperty = refTableFieldNode.findPropertyByName("Extends");
								if(refEntityNode.getId().equals(ExtendsProperty.findAttributeValueByKey("refentityid"))
										&& refNode.getId().equals(ExtendsProperty.findAttributeValueByKey("refinnerid"))
										&& (refNode.getName() +"."+ dataTypeArrayItemOrigName).equals(ExtendsProperty.getValue())){
									refTableFieldNodeElement.element("Properties").selectSingleNode("Property/Name[text()='Extends']").getParent().element("Value").setText(refNode.getName() +"."+ dataTypeArrayItem.getName());
									// If the editor sits in a FieldGroup with a non-empty
									// DataSource whose Component points at this same table field,
									// the editor's own name follows the group_item pattern too;
									// for example, AddrGroup_City becomes AddrGroup_Town.
									Element parent = refTableFieldNodeElement.getParent();
									Node parserNode = parserNode(parent);
									Property dataSourceProperty = parserNode.findPropertyByName("DataSource");
									if("FieldGroup".equals(parserNode.findAttributeValueByKey("type")) && dataSourceProperty.getValue() != null && !"".equals(dataSourceProperty.getValue())){
										Property componentProperty = parserNode.findPropertyByName("Component");
										if(componentProperty.getValue() != null && refEntityNode.getId().equals(componentProperty.findAttributeValueByKey("refentityid")) && refNode.getId().equals(componentProperty.findAttributeValueByKey("refinnerid"))){
											String name = parserNode.getName() +"_"+ dataTypeArrayItem.getName();
											// A clash with an existing FormItem throws before this
											// form is saved; files already written earlier in the
											// pass keep their changes.
											if(refTableFieldEntityNode.existItem(name)){
												throw new RuntimeException(refTableFieldEntityNode.getName() +"存在重复的FormItem【"+ name +"】");
											}
											refTableFieldNodeElement.addAttribute("name", name);
										}
									}
									FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
								}
								// The QueryField check runs even when Extends did not match, and
								// it may save the same form a second time.
								Property QueryFieldProperty = refTableFieldNode.findPropertyByName("QueryField");
								if(refEntityNode.getId().equals(QueryFieldProperty.findAttributeValueByKey("refentityid"))
										&& refNode.getId().equals(QueryFieldProperty.findAttributeValueByKey("refinnerid"))
										&& (refNode.getName() +"."+ dataTypeArrayItemOrigName).equals(QueryFieldProperty.getValue())){
									refTableFieldNodeElement.element("Properties").selectSingleNode("Property/Name[text()='QueryField']").getParent().element("Value").setText(refNode.getName() +"."+ dataTypeArrayItem.getName());
									FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
								}
							}
						}						
					}
				}
				// Selects TableIndexItem elements that have a Field property whose innerid equals
				// this field's id and an ArrayItem property whose value is the old item name; the
				// trailing ../../.. climbs from Value up to the TableIndexItem.
				List<Element> tableIndexItemElements = (List) refEntityElement.selectNodes(String.format("TableIndexes/TableIndex/TableIndexItem/Properties/Property[@innerid='%s']/Name[text()='Field']/../../Property/Name[text()='ArrayItem']/../Value[text()='%s']/../../..", refNodeElement.attributeValue("id"), dataTypeArrayItemOrigName));
				for(Element tableIndexItemElement : tableIndexItemElements){
					// Sets the ArrayItem value to the new name; the table file is then written
					// once, and only if at least one index item matched.
					Element arrayItemPropertyValue = (Element)tableIndexItemElement.selectSingleNode("Properties/Property/Name[text()='ArrayItem']/../Value");
					arrayItemPropertyValue.setText(dataTypeArrayItem.getName());
				}
				if(!tableIndexItemElements.isEmpty()){
					FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refEntityElement.clone()));
				}
				try{
					//原列改名以保留数据，保存DataType时同步出的新空列先删除
					Database database = ObjectContainer.getInstance(Database.class);
					String tableName = DatabaseHelper.getTableName(refEntityNode.getName());
					String column = refNode.getName()+"_"+ dataTypeArrayItem.getName();
					// Column names follow field_item. For Addr_City renamed to Addr_Town, an
					// existing Addr_Town is dropped first, then Addr_City is renamed. The
					// case-insensitive test stops a case-only rename, say City to CITY, from
					// dropping the very column that holds the data.
					if(!column.equalsIgnoreCase(refNode.getName()+"_"+ dataTypeArrayItemOrigName) && database.exitColumn(tableName, column)){
						database.dropColumn(tableName, column);
					}
					// The parsed array item gets its old name back before renameColumn receives it
					// along with the field name and the new item name, so the call has both names.
					TableField.ArrayItem arrayItem = ObjectContainer.getInstance(Datadictionary.class).parseTable(refEntityElement).getTableFieldById(refNode.getId()).getArrayItemById(dataTypeArrayItem.getId());
					arrayItem.setItemName(dataTypeArrayItemOrigName);
					database.renameColumn(arrayItem, refNode.getName(), dataTypeArrayItem.getName());
				}catch(Exception e){
					throw new RuntimeException("更新数据库失败", e);
				}
				// Runs after the rename and outside the try, so a failure here is not wrapped.
				DatabaseHelper.synchronizeTable(refEntityElement);
			//FormItem为FieldGroup情况
			} else if("FormItem".equals(refNode.getNodeType()) && "FieldGroup".equals(refNode.findAttributeValueByKey("type"))){
				//取出FieldGroup内的FormItem，判断FormItem是否为该dataTypeEntity映射，以判断是否需要修正
				Property dataSourceProperty = refNode.findPropertyByName("DataSource");
				Property componentProperty = refNode.findPropertyByName("Component");
				// Handles only groups with an empty DataSource value whose Component refers to
				// this data type's root node; a null DataSource value does not count as empty.
				if("".equals(dataSourceProperty.getValue()) && dataTypeNode.getId().equals(componentProperty.findAttributeValueByKey("refentityid"))){
					List<Element> FormItems = refNodeElement.elements("FormItem");
					for(Element formItem : FormItems){
						Node formItemNode = parserNode(formItem);
						if("StringEditor".equals(formItemNode.findAttributeValueByKey("type"))){
							Property ExtendsProperty = formItemNode.findPropertyByName("Extends");
							// Resolved for each FormItem inside the loop from the renamed item's
							// RefDataType, so the item must have that property.
							Element dataTypeArrayItemRefDataType = ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeArrayItem.findPropertyByName("RefDataType").findAttributeValueByKey("refentityid"));
							Node dataTypeArrayItemRefDataTypeRootNode = parserEntity(dataTypeArrayItemRefDataType).findRootNode();
							//判断FieldGroup内的FormItem引用是否是dataTypeArrayItem的引用，以判断是否需要修正
							if(dataTypeArrayItemRefDataTypeRootNode.getId().equals(ExtendsProperty.findAttributeValueByKey("refentityid"))
									&& (refNode.getName() +"_"+ dataTypeArrayItemOrigName).equals(formItemNode.getName())){
								String name = refNode.getName() +"_"+ dataTypeArrayItem.getName();
								//如果表单中已存在该FormItem则报错
								if(refEntityNode.existItem(name)){
									throw new RuntimeException(refEntityNode.getName() +"存在重复的FormItem【"+ name +"】");
								}
								formItem.addAttribute("name", name);
								FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refEntityElement.clone()));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Revise first, then initialize GOTManager, as for the other entry points.
	 */
	public static void changeItemOrder(String dataTypeId){
		ComponentDataTypeAdjust t = new ComponentDataTypeAdjust();
		t.reviseItemOrderChange(dataTypeId);
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}
	private void reviseItemOrderChange(String dataTypeId){
		Element dataTypeElement = ObjectContainer.getInstance(GOTManager.class).getEntity(dataTypeId);
		if(dataTypeElement != null){
			IEntity dataType = parserEntity(dataTypeElement);
			reviseItemOrderChange(dataType);
		} else {
			throw new RuntimeException("DataType【@id="+ dataTypeId +"】不存在");
		}
	}
	
	/**
	 * 组合数据类型中数据子项顺序调整后修正，针对TableField表来源的FormItem和FieldGroup进行修正
	 * @param dataTypeEntity 组合数据类型实体
	 */
	private void reviseItemOrderChange(IEntity dataTypeEntity){
		// Item order as it stands after the change; it defines every target index below.
		List<Node> arrayItems = new ArrayList<Node>();
		for(Element element : GOTHelper.getComponentArrayItems(dataTypeEntity.getId())){
			arrayItems.add(parserNode(element));
		}
		RefEntity dataTypeRefEntity = RefGOT.getRefEntity(dataTypeEntity.getId());
		for(Element element : dataTypeRefEntity.getRefElements()){
			Element refEntityElement = GOTHelper.getEntityElement(element);
			Node refEntityNode = parserEntity(refEntityElement).findRootNode();
			Element refNodeElement = element.getParent().getParent();
			Node refNode = parserNode(refNodeElement);
			//TableField情况
			if("TableField".equals(refNode.getNodeType())){
				//修正数据表字段顺序
				info.dravedor.got.Table table = ObjectContainer.getInstance(Datadictionary.class).readerTable(refEntityElement.attributeValue("name"));
				ObjectContainer.getInstance(Database.class).synchronizeColumnOrder(table);
				
				RefEntity tableRefEntity = RefGOT.getRefEntity(refEntityNode.getId());
				if(tableRefEntity != null){
					RefInner tableFieldRefInner = tableRefEntity.getRefInner(refNode.getId());
					if(tableFieldRefInner != null){
						List<Element> refElements = tableFieldRefInner.getRefElements();
						for(Element refTableFieldElement : refElements){
							Element refTableFieldEnttiyElement = GOTHelper.getEntityElement(refTableFieldElement);
							Node refTableFieldEntityNode = parserEntity(refTableFieldEnttiyElement).findRootNode();
							Element refTableFieldNodeElement = refTableFieldElement.getParent().getParent();
							Node refTableFieldNode = parserNode(refTableFieldNodeElement);
							
							//FormDataSourceField情况
							if("FormDataSourceField".equals(refTableFieldNode.getNodeType()) && !"Component".equals(refTableFieldNode.findAttributeValueByKey("type"))){
								Property fieldProperty = refTableFieldNode.findPropertyByName("Field");
								// Target index: the position, in the new item order, of the item
								// whose field.item equals this field's Field value, or -1 if none
								// matches.
								int arrayItemIndex = -1;
								for(int i = 0; i < arrayItems.size(); i++){
									if(refEntityNode.getId().equals(fieldProperty.findAttributeValueByKey("refentityid")) &&
											refNode.getId().equals(fieldProperty.findAttributeValueByKey("refinnerid")) &&
											(refNode.getName() +"."+ arrayItems.get(i).getName()).equals(fieldProperty.getValue())){
										arrayItemIndex = i;
										break;
									}
								}
								// Current index: the count of sibling FormDataSourceFields bound
								// to the same table field, up to and including this one, minus
								// one; in other words, its position among them.
								int arrayItemOrigIndex = -1;
								List<Element> FormDataSourceFields = refTableFieldNodeElement.getParent().elements("FormDataSourceField");
								for(Element element2 : FormDataSourceFields){
									Node node = parserNode(element2);
									Property FieldProperty = node.findPropertyByName("Field");
									if(refEntityNode.getId().equals(FieldProperty.findAttributeValueByKey("refentityid")) && refNode.getId().equals(FieldProperty.findAttributeValueByKey("refinnerid"))){
										arrayItemOrigIndex++;
										if(refTableFieldNode.findPropertyValueByName("Field").equals(FieldProperty.getValue())){
											break;
										}
									}
								}
								//获取表单的DataSource
								Element formDataSourceElement = refTableFieldEnttiyElement.selectSingleNode(String.format("FormDataSources/FormDataSource/Properties/Property[@refentityid='%s']/Name[text()='Table']", refEntityNode.getId())).getParent().getParent().getParent();
								List<Element> formDataSourceFields = formDataSourceElement.element("FormDataSourceFields").elements();
								// Position in the data source's full field list, which may also
								// hold fields of other table fields.
								int formDataSourceFieldIndex = formDataSourceFields.indexOf(refTableFieldNodeElement);
								// Swap trace: fields [X, Addr.A, Addr.B] with new order B, A. For
								// Addr.A the target is 1, the current index 0, step 1, list index
								// 1. obj is Addr.B at 2; removing both leaves [X]; adding obj at 1
								// and Addr.A at 2 gives [X, Addr.B, Addr.A]. When step is
								// negative, the two adds run in the other order so that each index
								// is valid when it is used.
								int step = arrayItemIndex - arrayItemOrigIndex;
								if(step != 0){
									Element obj = formDataSourceFields.get(formDataSourceFieldIndex + step);
									formDataSourceFields.remove(obj);
									formDataSourceFields.remove(refTableFieldNodeElement);
									if(step > 0){
										formDataSourceFields.add(formDataSourceFieldIndex, obj);
										formDataSourceFields.add(formDataSourceFieldIndex + step, refTableFieldNodeElement);
									} else {
										formDataSourceFields.add(formDataSourceFieldIndex + step, refTableFieldNodeElement);
										formDataSourceFields.add(formDataSourceFieldIndex, obj);
									}
									FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
								}
							//FieldGroup的FormItem
							} else if("FormItem".equals(refTableFieldNode.getNodeType()) && "FieldGroup".equals(refTableFieldNode.findAttributeValueByKey("type"))){
								List<Element> FormItems = refTableFieldNodeElement.elements("FormItem");
								for(Element formItemElement : FormItems){
									Node FormItemNode = parserNode(formItemElement);
									Property ExtendsProperty = FormItemNode.findPropertyByName("Extends");
									int arrayItemIndex = -1;
									for(int i = 0; i < arrayItems.size(); i++){
										if(refEntityNode.getId().equals(ExtendsProperty.findAttributeValueByKey("refentityid")) &&
												refNode.getId().equals(ExtendsProperty.findAttributeValueByKey("refinnerid")) &&
												(refNode.getName() +"."+ arrayItems.get(i).getName()).equals(ExtendsProperty.getValue())){
											arrayItemIndex = i;
											break;
										}
									}
									List elements = refTableFieldNodeElement.elements();
									// The current index is the child position minus one, since the
									// group's first child is taken to be Properties; the swap
									// partner therefore sits at the target index plus one.
									int arrayItemOrigIndex = elements.indexOf(formItemElement) - 1;
									int step = arrayItemIndex - arrayItemOrigIndex;
									if(step != 0){
										Element obj = (Element)elements.get(arrayItemOrigIndex + step + 1);
										elements.remove(obj);
										elements.remove(formItemElement);
										if(step > 0){
											elements.add(arrayItemOrigIndex + 1, obj);
											elements.add(arrayItemOrigIndex + step + 1, formItemElement);
										} else {
											elements.add(arrayItemOrigIndex + step + 1, formItemElement);
											elements.add(arrayItemOrigIndex + 1, obj);
										}
									}
								}
								// The form is saved once the group has been processed, whether or
								// not anything moved.
								FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refTableFieldEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refTableFieldEnttiyElement.clone()));
							}
						}
					}
				}
			//FormItem为FieldGroup情况
			} else if("FormItem".equals(refNode.getNodeType()) && "FieldGroup".equals(refNode.findAttributeValueByKey("type"))){
				// Directly bound FieldGroup: a FormItem's target index is that of the item whose
				// mapped data type id and root name equal its Extends reference and whose
				// group_item name equals its own.
				List<Element> FormItems = refNodeElement.elements("FormItem");
				for(Element formItemElement : FormItems){
					Node FormItemNode = parserNode(formItemElement);
					Property ExtendsProperty = FormItemNode.findPropertyByName("Extends");
					int arrayItemIndex = -1;
					for(int i = 0; i < arrayItems.size(); i++){
						// The mapped data type is resolved again for every item and every
						// FormItem; an unresolvable RefDataType throws and stops the reorder.
						IEntity mapDataType = getDataTypeArrayItemMapingDataType(arrayItems.get(i));
						if(mapDataType.getId().equals(ExtendsProperty.findAttributeValueByKey("refentityid")) &&
								mapDataType.findRootNode().getName().equals(ExtendsProperty.getValue()) &&
								(refNode.getName() +"_"+ arrayItems.get(i).getName()).equals(FormItemNode.getName())){
							arrayItemIndex = i;
							break;
						}
					}
					List elements = refNodeElement.elements();
					// Same offset past the leading Properties child as in the table-bound group.
					int arrayItemOrigIndex = elements.indexOf(formItemElement) - 1;
					int step = arrayItemIndex - arrayItemOrigIndex;
					if(step != 0){
						Element obj = (Element)elements.get(arrayItemOrigIndex + step + 1);
						elements.remove(obj);
						elements.remove(formItemElement);
						if(step > 0){
							elements.add(arrayItemOrigIndex + 1, obj);
							elements.add(arrayItemOrigIndex + step + 1, formItemElement);
						} else {
							elements.add(arrayItemOrigIndex + step + 1, formItemElement);
							elements.add(arrayItemOrigIndex + 1, obj);
						}
					}
				}
				// Saved after all FormItems are processed, whether or not any moved.
				FileIOXML.saveDocument(ObjectContainer.getInstance(GOTEntityLocator.class).getEntityXml(refEntityNode.findAttributeValueByKey("id")).getAbsolutePath(), DocumentHelper.createDocument((Element)refEntityElement.clone()));
			}
		}
	}
	
	/**
	 * Walks the DataTypeArray under the entity's root element and returns the first matching
	 * position, or -1. It expects the DataTypeArray to exist and every item to have an id
	 * attribute.
	 */
	private int getDataTypeArrayItemIndex(IEntity entity, String dataTypeArrayItemId){
		int index = -1;
		List<Element> elements = entity.findRootNode().getElement().element("DataTypeArray").elements("DataTypeArrayItem");
		for(int i = 0; i < elements.size(); i++){
			if(elements.get(i).attributeValue("id").equals(dataTypeArrayItemId)){
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Follows the item's RefDataType refentityid to the data type via GOTHelper and parses it; any
	 * failure, including a missing property, becomes one RuntimeException that names the item.
	 */
	private IEntity getDataTypeArrayItemMapingDataType(Node dataTypeArrayItem){
		try{
			String dataTypeId = dataTypeArrayItem.findPropertyByName("RefDataType").findAttributeValueByKey("refentityid");
			return parserEntity(GOTHelper.getDataType(dataTypeId));
		} catch(Exception e){
			throw new RuntimeException("DataTypeArrayItem映射DataType错误："+ dataTypeArrayItem.getName(), e);
		}
	}
	
	/**
	 * One parser per instance, created along with it; parserEntity and parserNode both go through
	 * it.
	 */
	private XMLParser parser = new XMLParser();
	
	protected IEntity parserEntity(Element entityRoot){
		return parser.parserEntity(entityRoot);
	}
	
	protected Node parserNode(Element nodeElement){
		return parser.parserNode(nodeElement);
	}
	
	/**
	 * Creates a detached element and adds attributes in argument order, so the id, layer and type
	 * attributes appear in the order the callers list them.
	 */
	protected Element createElement(String elementName, Attribute...attributes){
		Element element = new DefaultElement(elementName);
		addAttribute(element, Arrays.asList(attributes));
		return element;
	}
	/**
	 * 逐个添加Property标签
	 * @param Properties
	 * @param propertys
	 */
	protected void addProperty(Element Properties, Property...propertys){
		// Argument order becomes the document order of the Property children.
		for(Property property : propertys){
			addProperty(Properties, property);
		}
	}
	
	protected void addProperty(Element Properties, Property property){
		Element PropertyElement = Properties.addElement("Property");
		PropertyElement.addElement("Name").setText(property.getName());
		if(property.getValue() != null){
			PropertyElement.addElement("Value").setText(property.getValue());
		} else {
			PropertyElement.addElement("Value");
		}
		addAttribute(PropertyElement, property.getAttributes());
	}
	/**
	 * dom4j addAttribute replaces an attribute of the same name and removes it when the value is
	 * null.
	 */
	protected Element addAttribute(Element element, List<Attribute> attributeList){
		for(Attribute attribute : attributeList){
			element.addAttribute(attribute.getKey(), attribute.getValue());
		}
		return element;
	}
}
