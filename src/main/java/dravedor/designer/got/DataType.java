/*
 * Models a data-type definition held as an XML entity. It checks edits before save or revert,
 * rebuilds the Java class for the type through an XSLT transform, and pushes renames and size or
 * scale changes out to the entities that reference it. Validation compares the edited element
 * entity with the saved copy orig, and asks the database for the longest string or largest scale
 * actually stored in each referencing column. saveRelation uses needRelation to decide whether
 * dependents are stale. It then rewrites reference values, copies StringSize or NumOfDecimals,
 * resaves the affected entities and synchronizes tables. For Component types, the array items
 * drive two extra steps: change tracking before dependents are visited, and accessor code appended
 * after generation.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.got.ref.RefEntity;
import dravedor.designer.got.ref.RefGOT;
import dravedor.designer.got.ref.RefInner;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.database.Database;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class DataType extends Entity {
	/**
	 * Names of items present in orig but missing from entity. It stays null until
	 * prepareChangedArrayItems finds a removal, so readers must null-check it.
	 */
	private List<String> minusArrayItems = null;
	/**
	 * Maps each newly added item name to the name of the item just before it in the edited list,
	 * or to an empty string when it comes first. It stays null until an addition is found.
	 */
	private HashMap<String, String> addArrayItems = null;

	public DataType(EntityOperation opr,Document doc) {
		super(opr,doc);
	}
	/**
	 * Builds from an entity id rather than a loaded document, with the entity type fixed to
	 * DataType.
	 */
	public DataType(EntityOperation opr,String _id){
		super(opr,EntityType.DataType,_id);
	}
	@Override
	protected String getPathXml(String _name){
		// XML definitions live under datadictionary/datatypes, so a name such as Money is passed
		// to the base class as datadictionary/datatypes/Money.
		return super.getPathXml("datadictionary/datatypes/" + _name);
	}
	@Override
	protected String getPathJava(String _name,String suffix){
		// The generated class sits in a datatypes folder with DataType_ before the simple name, so
		// a simple name Money gives datatypes/DataType_Money plus the base class's suffix
		// handling.
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
		return super.getPathJava("datatypes/DataType_" + simpleName,suffix);
	}
	@Override
	protected String validateRevert(){
		// Revert reuses the save checks. A revert that would shrink a string size or decimal scale
		// below the stored data is refused before the base-class checks run.
		String message=validateSaveOther();
		if(StringHelper.isNotBlank(message)){
			return ProjectConst.ERROR(message);
		}
		return super.validateRevert();
	}
	@Override
	protected boolean validateDeleteOther() {
		// Type-specific rules here never block a delete.
		return true;
	}
	@Override
	protected String validateSaveOther() {
		// Joins the messages of the three checks. An empty result means the edit passes, and
		// validateRevert treats any non-blank text as an error.
		String result="";
		result+=validateComponent();
		result+=validateStringSize();
		result+=validateNumOfDecimals();
		return result;
	}
	private String validateComponent(){
		String result="";
		// Only Component types are checked. Each array item must reference a DataType whose type
		// is String, and any number of offending items yields the same single message.
		if(entity.attributeValue("type").equals("Component")){
			List<Element> items = entity.element("DataTypeArray").elements("DataTypeArrayItem");
			for(Element item : items){
				Element p = GOTHelper.getProperty(item, "RefDataType");
				// Resolves the referenced DataType from the refentityid attribute on the item's
				// RefDataType property.
				Element dt = GOTHelper.getDataType(p.attributeValue("refentityid"));
				if(!"String".equals(dt.attributeValue("type"))){
					result = "DataTypeArrayItem目前只支持String类型";
				}
			}
			return result;
		}
		return result;
	}
	private String validateStringSize(){
		String result="";
		// A new DataType has no saved copy, so there is no earlier size to compare against.
		if(orig==null) return result;
		if(!entity.attributeValue("type").equals("String")) return result;
		String newStringSize = GOTHelper.getPropertyValue(entity, "StringSize");
		String origStringSize=GOTHelper.getPropertyValue(orig, "StringSize");
		// Both values must parse as integers. A blank or non-numeric StringSize throws
		// NumberFormatException here.
		int	newSize = Integer.parseInt(newStringSize);
		int origSize = Integer.parseInt(origStringSize);
		// Keeping or growing the size cannot truncate stored data. Only a shrink, such as 50 down
		// to 20, goes on to query the database.
		if(newSize>=origSize) return result;
		ArrayList<String> fields=new ArrayList<String>();
		// Collects table.field names for every column that uses this type, whether directly,
		// through another DataType, or through a Component item.
		getRefTableFields(this.id,null,fields);
		for(String field : fields){
			// Splits at the last dot, so Orders.Note_Text gives table Orders and field Note_Text.
			String tableName=field.substring(0,field.lastIndexOf("."));
			String fieldName=field.substring(field.lastIndexOf(".")+1);
			Database db=ObjectContainer.getInstance(Database.class);
			int maxLength=db.maximumLength(DatabaseHelper.getTableName(tableName), fieldName);
			// A column whose longest stored value exceeds the new size, such as 35 against 20,
			// adds one line naming the column and that length. Columns within the limit add
			// nothing.
			String check=maxLength>newSize?tableName+"."+fieldName+": 数据库中存在字符串实际长度为"+Integer.toString(maxLength):"";
			if(!"".equals(check)) result+=check+"\n";
		}
		return result;
	}
	/**
	 * 收集引用此DataType的表字段，格式为 表名.字段名
	 */
	private void getRefTableFields(String _entityId,String arrayItemName,List<String> fields){
		// Returns quietly when nothing references the entity, which is also where the recursion
		// stops.
		RefEntity re=RefGOT.getRefEntity(_entityId);
		if(re==null) return;
		for(Element property:re.getRefElements()){
			// Each reference is a Property element, and its grandparent (above the Properties
			// wrapper) is the node that holds the reference.
			Element node=property.getParent().getParent();
			String nodeName=node.getName();
			// For a table field the table sits two levels further up, which gives entries such as
			// Customer.Name.
			if(nodeName.equals("TableField")){
				if(arrayItemName==null){
					fields.add(node.getParent().getParent().attributeValue("name")+"."+node.attributeValue("name"));
				}else{
					// When reached through a Component item, the item name is appended with an
					// underscore to form the physical column, so Address with item City gives
					// Customer.Address_City.
					fields.add(node.getParent().getParent().attributeValue("name")+"."+node.attributeValue("name")+"_"+arrayItemName);
				}
			}else if(nodeName.equals("DataType")){
				// A DataType built on this one shares its columns, so its references are followed
				// with the item suffix reset.
				getRefTableFields(node.attributeValue("id"),null,fields);
			}else if(nodeName.equals("DataTypeArrayItem")){
				// An item reference recurses on the owning Component, two levels above the item,
				// and passes the item name, so that Component's table columns are listed with the
				// item's suffix.
				getRefTableFields(node.getParent().getParent().attributeValue("id"),node.attributeValue("name"),fields);
			}
		}
	}
	
	
	private String validateNumOfDecimals(){
		String result="";
		// Follows the same pattern as the string-size check but for the scale of Decimal types.
		// Only a decrease in NumOfDecimals triggers the database checks.
		if(orig==null) return result;
		if(!entity.attributeValue("type").equals("Decimal")) return result;
		String newStringSize = GOTHelper.getPropertyValue(entity, "NumOfDecimals");
		String origStringSize=GOTHelper.getPropertyValue(orig, "NumOfDecimals");
		int	newSize = Integer.parseInt(newStringSize);
		int origSize = Integer.parseInt(origStringSize);
		if(newSize>=origSize) return result;
		ArrayList<String> fields=new ArrayList<String>();
		getRefTableFields(this.id,null,fields);
		for(String field : fields){
			String tableName=field.substring(0,field.lastIndexOf("."));
			String fieldName=field.substring(field.lastIndexOf(".")+1);
			Database db=ObjectContainer.getInstance(Database.class);
			int maximumScale=db.maximumScale(DatabaseHelper.getTableName(tableName), fieldName);
			// A stored scale that fits, such as 2 against a new limit of 2, adds nothing. A stored
			// scale of 4 against 2 adds a line giving the actual scale.
			String check=maximumScale<=newSize?"":tableName+"."+fieldName+":  数据库中存在数值实际精度为"+maximumScale+"\n";
			result+=check;
		}
		return result;
	}
	@Override
	protected boolean validateSyncOther() {
		// Type-specific rules here never block a sync.
		return true;
	}
	@Override
	protected String validateSaveRelation() {
		// Success is signalled by the string true. Failures come back wrapped by
		// ProjectConst.ERROR.
		if(ObjectContainer.getInstance(GOTManager.class).isSafeMode()) return "true";
		if(orig==null) return "true";
		// If the edit leaves the element equal to orig, or nothing references this type, no
		// dependent can be affected.
		if(entity.equals(orig)) return "true";
		if(!RefGOT.ifRefExists(id)) return "true";
		String nodeType=entity.attributeValue("type");
		// saveRelation copies sizes only for String and Decimal and handles items only for
		// Component, so these types pass unchecked.
		if("Enum".equals(nodeType)) return "true";
		if("Boolean".equals(nodeType)) return "true";
		if("Date".equals(nodeType)) return "true";
		if("Time".equals(nodeType)) return "true";
		if("Long".equals(nodeType)) return "true";
		if("Component".equals(nodeType)){
			// Each original item's referenced DataType id must still appear on some edited item.
			// The match is by referenced type, not by item id or name, so swapping an item for
			// another of the same type passes.
			List<Element> origArrayItems=orig.element("DataTypeArray").elements("DataTypeArrayItem");
			for(Element origArrayItem:origArrayItems){
				String xpath="Properties/Property[Name='RefDataType']";
				String origRefId=((Element)origArrayItem.selectSingleNode(xpath)).attributeValue("refentityid");
				xpath=String.format("DataTypeArray/DataTypeArrayItem/Properties/Property[Name='RefDataType' and @refentityid='%s']", origRefId);
				if(entity.selectSingleNode(xpath)==null){
					return ProjectConst.ERROR("Component ArrayItems can't decrease");
				}
			}
		}
		return "true";
	}

	@Override
	protected String saveRelation() {
		
		// When needRelation finds no rename and no size, scale or structure change, the empty
		// string reports that nothing was saved.
		if(!needRelation()) return "";
		String nodeType=entity.attributeValue("type");
		String xpathString=null,xpathDecimal=null,basePropertyString=null,basePropertyDecimal=null;
		// The new StringSize or NumOfDecimals is read once here. It is then copied into each
		// referencing node that has the same property path.
		if(nodeType.equals("String")){
			xpathString="Properties/Property[Name='StringSize']/Value";
			Element baseProperty=(Element)entity.selectSingleNode(xpathString);
			basePropertyString=baseProperty.getText();
		}else if(nodeType.equals("Decimal")){
			xpathDecimal = "Properties/Property[Name='NumOfDecimals']/Value";
			Element baseProperty = (Element)entity.selectSingleNode(xpathDecimal);
			basePropertyDecimal = baseProperty.getText();
		}else if(nodeType.equals("Component")){
			// Fills minusArrayItems and addArrayItems by comparing item ids with orig before
			// dependents are visited.
			prepareChangedArrayItems();
		}
		StringBuffer buffer=new StringBuffer();
		List<Element> list=RefGOT.getRefEntity(id).getRefElements();
		// References are grouped by owning entity, so each referencing entity is handled once,
		// with all of its referencing properties in propertyList.
		for(Iterator<ComplexElement> it=this.getEntityMap(list.iterator()).values().iterator();it.hasNext();){
			boolean changed=false;
			boolean syncDBT=false;
			ComplexElement ce=it.next();
			String targetType = ce.entity.getName();
			// When orig is a different element object, forms are skipped here and refreshed after
			// the loop through saveRelationFromComponentToForm.
			if(nodeType.equals("Component")&&orig!=entity ){
				if(targetType.equals("Form")){
					continue;
				}
			}
			for(Iterator iterator=ce.propertyList.iterator();iterator.hasNext();){
				Element property=(Element)iterator.next();
				Element valueElement = property.element("Value");
				String valueText=valueElement.getText();
				boolean isComponent=false;
				// For solution entities the value begins with the solution name and a separator.
				// Only the text after that prefix is searched for a dot marking an item reference,
				// so sol.Address.City is tested as Address.City.
				if(isSolutionEntity()){
					String solutionName=getSolutionName();
					isComponent=valueText.substring(solutionName.length()+1).contains(".");
				}else{
					isComponent=valueText.contains(".");
				}
				if(isComponent){
					// Item references keep their item suffix and take the current name as prefix,
					// so OldAddr.City becomes Address.City after a rename. Plain references are
					// simply replaced by the name.
					if(!valueText.substring(0,valueText.lastIndexOf(".")).equals(name)){
						valueElement.setText(name+"."+valueText.substring(valueText.lastIndexOf(".")+1));
						changed=true;
					}
				}else{
					if(!valueText.equals(name)){
						valueElement.setText(name);
						changed=true;
					}
				}
				// References from Component items always mark their owner as changed and skip the
				// size copying below, so the owning Component is resaved.
				if(property.getParent().getParent().getName().equals("DataTypeArrayItem")){
					changed = true;
					continue;
				}
				if(nodeType.equals("String")){
					// Form items keep their own size. Other non-table nodes have the size property
					// at the same path overwritten with the new value.
					if(property.getParent().getParent().getName().equals("FormItem")) continue;
					if("TableField".equals(property.getParent().getParent().getName())){syncDBT=true;continue;}//如果需要同步，应该在最后同步，防止每个字段都导致调用一次同步
					Element compProperty=(Element)property.getParent().getParent().selectSingleNode(xpathString);
					if(!basePropertyString.equals(compProperty.getText())){
						compProperty.setText(basePropertyString);
						changed=true;
					}
				}else if(nodeType.equals("Decimal")){
					if(property.getParent().getParent().getName().equals("FormItem")) continue;
					// Mirrors the string branch, copying NumOfDecimals, while table fields only
					// set the synchronization flag.
					Element compProperty=(Element)property.getParent().getParent().selectSingleNode(xpathDecimal);
					if("TableField".equals(property.getParent().getParent().getName())){syncDBT=true;continue;}//如果需要同步，应该在最后同步，防止每个字段都导致调用一次同步
					if(!basePropertyDecimal.equals(compProperty.getText())){
						compProperty.setText(basePropertyDecimal);
						changed=true;
					}
				}else if(nodeType.equals("Component")){
					// When orig and entity are the same object, tables are resaved and forms and
					// reports are left alone. When they differ, tables are resaved, reports are
					// left alone and forms are rejected; the earlier skip keeps forms out of this
					// loop.
					if(orig == entity){
						if(targetType.equals("Form") || targetType.equals("Report")){
							
						}
						else if(targetType.equals("Table") ){
							changed = true;
						}
						continue;
					}else{
						if(targetType.equals("Report")){

						}
						else if(targetType.equals("Table")){
							changed = true;
						}
						else if(targetType.equals("Form")){
							throw new ERPException(ERPExceptionType.WARN,"Component变更引起Form的变更不在此处执行");
						}
					}

				}
			}
			// A changed dependent is fully saved and its result text appended. A table that only
			// raised the sync flag is synchronized with the database once.
			if(changed){
				if(nodeType.equals("Component") && orig != entity){
					if(ce.entity.getName().equals("Form")){
						throw new ERPException("Component变更引起Form的变更不在此处执行");
					}
				}
				Entity relationEntity=ObjectContainer.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Save,EntityType.valueOf(ce.entity.getName()),ce.entity.getDocument());
				buffer.append(relationEntity.save());
			}else{
				Entity relationEntity=ObjectContainer.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Save,EntityType.valueOf(ce.entity.getName()),ce.entity.getDocument());
				if(relationEntity instanceof Table && syncDBT){DatabaseHelper.synchronizeTable(relationEntity.entity);}
			}
			// A String type used inside a Component item changes column widths in the tables that
			// use that Component. When the size differs from orig, those tables are synchronized
			// here; orig is non-null because needRelation returned true.
			if("String".equals(nodeType) && "DataType".equals(targetType) && "Component".equals(ce.entity.attributeValue("type"))){
				String newStringSize = GOTHelper.getPropertyValue(entity, "StringSize");
				String origStringSize=GOTHelper.getPropertyValue(orig, "StringSize");
				if(!newStringSize.equals(origStringSize)){
					List<Element> refElements=RefGOT.getRefEntity(ce.entity.attributeValue("id")).getRefElements();
					for(Iterator<ComplexElement> refIterator=this.getEntityMap(refElements.iterator()).values().iterator();refIterator.hasNext();){
						ComplexElement complexElement=refIterator.next();
						if("Table".equals(complexElement.entity.getName())){
							DatabaseHelper.synchronizeTable(complexElement.entity);
						}
					}
				}
			}
		}//end for
		// After the loop, a structurally changed Component gathers the forms it reaches through
		// field groups or component table fields. Each form is resaved once, keyed by its id.
		if(nodeType.equals("Component") && orig != entity){
			if(isComponentChanged(entity, orig)){
				HashMap<String,Element> mapForm = new HashMap<String, Element>();//记录Reference的Form
				//从Component到Form
				saveRelationFromComponentToForm(mapForm);
				for(Iterator<Element> itForm = mapForm.values().iterator();itForm.hasNext();){
					Element form = itForm.next();
					Entity _entity=ObjectContainer.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Save,
							EntityType.valueOf(form.getName()),
							form.attributeValue("id") );
					buffer.append(_entity.save());
				}
			}
		}

		return buffer.toString();
	}
	private void saveRelationFromComponentToForm(HashMap<String,Element> mapForm){
		// Maps each affected form node to the node that links it to this Component: this DataType
		// itself, the TableField, or a TableFieldGroupItem.
		HashMap<Element,Element> mapNode= new HashMap<Element,Element>();
		List<Element> refList=RefGOT.getRefEntity(id).getRefElements();
		for(Element property:refList){
			Element node=property.getParent().getParent();
			String nodeName = node.getName();
			String nodeType = node.attributeValue("type");
			// A FieldGroup form item that references the Component directly.
			if (nodeName.equals("FormItem") && nodeType.equals("FieldGroup")) {
				mapNode.put(node, entity);
			}
			else if (nodeName.equals("TableField") && nodeType.equals("Component")) {
				// For a table column of this Component type, the table's inner-reference index
				// gives the form nodes that reference that specific column.
				RefEntity refTable= RefGOT.getRefEntity(node.getParent().getParent().attributeValue("id"));;
				if(refTable != null){
					RefInner refTableField = refTable.getRefInner(node.attributeValue("id"));
					List<Element> refElements=refTableField != null ? refTableField.getRefElements() : null;
					if(refTableField != null && refElements != null){
						//TableField变更直接影响的Form
						//情况1
						//For FormDataSourceField Component
						//情况2
						//For FormItem FieldGroup 
						//情况3
						//For FeildGroup(FormItem) in TableFieldGroup(Component) in TableField(Component)【重要】
						for(Element fProperty:refElements){
							Element fNode=fProperty.getParent().getParent();
							String fNodeName = fNode.getName();
							String fNodeType = fNode.attributeValue("type");
							if (fNodeName.equals("FormDataSourceField") && fNodeType.equals("Component")) {
								//添加到mapNode
								mapNode.put(fNode, node);
							}
							else if (fNodeName.equals("FormItem") && fNodeType.equals("FieldGroup")) {
								mapNode.put(fNode, node);
							}
						}
					}
					
					//TableField变更间接影响的Form
					//情况3
					//For FeildGroup(FormItem) in TableFieldGroup(Component) in TableField(Component)【重要】
					List<Element> listItem = (List) node.getParent().getParent().element("TableFieldGroups").
							selectNodes(String.format("TableFieldGroup/TableFieldGroupItem[Properties/Property[Name='Field' and @innerid='%s']]", node.attributeValue("id")));
					// These are group items of the same table whose Field property points at the
					// column's inner id. Forms that reference the containing group are affected
					// indirectly.
					for(Element item : listItem){
						Element tableFieldGroup = item.getParent();
						RefInner refTableFieldGroup = refTable.getRefInner(tableFieldGroup.attributeValue("id"));
						List<Element> _refElements=refTableFieldGroup != null ? refTableFieldGroup.getRefElements() : null;
						if(refTableFieldGroup != null && _refElements != null){
							//添加到mapNode的条件，即引用节点
							for(Element fProperty:_refElements){
								Element fNode=fProperty.getParent().getParent();
								String fNodeName = fNode.getName();
								String fNodeType = fNode.attributeValue("type");
								if (fNodeName.equals("FormItem") && fNodeType.equals("FieldGroup")) {
									mapNode.put(fNode, item);
								}
							}
						}
					}
					
				}
				
				
			}
		}
		
		//遍历引用的Form
		HashMap<String,ComplexElement> mapCE= this.getEntityMap(mapNode.keySet().iterator());
		// Groups the affected nodes by owning form, so each form is visited once with its nodes in
		// propertyList.
		for(Iterator<ComplexElement> it=mapCE.values().iterator();it.hasNext();){
		 	ComplexElement ce=it.next();
		 	Element form=ce.entity;
		 	// Every affected form must carry a numeric nextInnerId attribute, otherwise parseInt
		 	// throws.
		 	Integer innerId = Integer.parseInt(form.attributeValue("nextInnerId"));
		 	String origName = orig.attributeValue("name");
		 	for(Element node : ce.propertyList){
		 		Element extendsNode = mapNode.get(node);
		 		String nodeName = node.getName();
		 		String extendsNodeName = extendsNode.getName();
		 		// For direct FieldGroup references, each removed item name is looked up as a form
		 		// item whose Component value is the original type name plus that item, such as
		 		// OldAddr.City.
		 		if(nodeName.equals("FormItem") && extendsNodeName.equals("DataType")){
		 			//删除的Component Array Item
		 			if(minusArrayItems != null){
						for(String origItemName : minusArrayItems ){
			 				String extendsValue = origName + "." + origItemName;
			 				Element element = (Element) node.selectSingleNode(String.format("FormItem[Properties/Property[Name='Component' and Value='%s']]", extendsValue));
						}
		 			}
		 			continue;
		 		}
		 		if(nodeName.equals("FormDataSourceField") && extendsNodeName.equals("TableField")){
		 			continue;
		 		}
		 		if(nodeName.equals("FormItem") && extendsNodeName.equals("TableField")){
		 			continue;
		 		}
		 		if(!nodeName.equals("FormItem")){
		 			continue;
		 		}
		 		if(extendsNodeName.equals("TableFieldGroupItem")){
		 			continue;
		 		}
			}
		 	// Each visited form is recorded by id, and the caller resaves exactly these forms.
		 	mapForm.put(form.attributeValue("id"), form);
		}
		
	}
	/**
	 * Returns null when no DataType has this name or the one found is not a Component; otherwise
	 * returns its array items in document order.
	 */
	protected static List<Element> getComponentArrayItemsByName(String componentName){
		Element component = null;
		Element element = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.DataType,componentName);
		if(element!=null){
			if("Component".equals(element.attributeValue("type"))){
				component = element;
			}
		}
		if(component==null){return null;}
		List<Element> arrayItems=component.element("DataTypeArray").elements("DataTypeArrayItem");
		return arrayItems;	
	}
	/**
	 * Same as the name lookup, but by id. componentId is expected to resolve to an existing
	 * entity.
	 */
	protected static List<Element> getComponentArrayItems(String componentId){
		Element component = null;
		Element element = ObjectContainer.getInstance(GOTManager.class).getEntity(componentId);
		if("Component".equals(element.attributeValue("type"))){
			component = element;
		}
		if(component==null){return null;}
		List<Element> arrayItems=component.element("DataTypeArray").elements("DataTypeArrayItem");
		return arrayItems;	
	}
	@Override
	protected boolean saveOther() {
		// Every type first regenerates its Java source. Components then get item accessors
		// appended, but only if that generation succeeded.
		if(!entity.attributeValue("type").equals("Component")){
			return saveOtherForDataType();
		}else{
			if(!saveOtherForDataType()) return false;
			return adjustJavaSourceForComponentType();
		}
	}
	private boolean saveOtherForDataType(){
        Map<String, Object> params = new HashMap<String, Object>();
        // Layer takes its value before updateModifiedLayer runs, while the layer checks below read
        // it afterwards.
        params.put("Layer", getModifiedLayer());
        String type=entity.attributeValue("type");
        updateModifiedLayer();
        // Enum types get no parent-class parameters. Components have no Extends property and are
        // handled as extending nothing.
        if(!"Enum".equals(type)){
        	String extendsDataType = null;
        	if(!"Component".equals(type)){
        		extendsDataType = ((Element)entity.selectSingleNode("Properties/Property[Name='Extends']")).elementText("Value");
        	}
    		// With no explicit parent, LowerLayer is set when an underlying layer exists and the
    		// created and modified layers differ. Its package prefix is the solution name for app
    		// and ext, the plugin name for plg, and the framework's base package otherwise.
    		if(extendsDataType==null || "".equals(extendsDataType)){
    			String lowerLayer = ObjectContainer.getInstance(LayeredEntityManager.class).getEntityUnderlyingLayer(entityType,id);
    			if(!"Dravedor_ERP_No_More_Layer".equals(lowerLayer) && !getCreatedLayer().equals(getModifiedLayer())){//如果继承自更低（更核心）的层
	    			 params.put("LowerLayer", lowerLayer);
	    			 if("app".equals(lowerLayer)){
	    				 params.put("LowerLayerPackagePrefix", getSolutionName());
	    			 }else if("plg".equals(lowerLayer)){
	    				 params.put("LowerLayerPackagePrefix", getSolutionPluginName());
	    			 }else if("ext".equals(lowerLayer)){
	    				 params.put("LowerLayerPackagePrefix", getSolutionName());
	    			 }else{
	    				 params.put("LowerLayerPackagePrefix", "dravedor.erp");
	    			 }
    			}
    		}else{
        		// A qualified parent is split at the last dot, so sol.types.Money gives prefix
        		// sol.types and simple name Money. An unqualified parent uses the framework's base
        		// package.
        		if(extendsDataType.contains(".")){
        			
        			String extendsPackagePrefix=extendsDataType.substring(0,extendsDataType.lastIndexOf("."));
        			String extendsEntitySimpleName=extendsDataType.substring(extendsDataType.lastIndexOf(".")+1);
        			 params.put("Extends", extendsEntitySimpleName);
        			 params.put("ExtendsPackagePrefix", extendsPackagePrefix);
        		}else{
        			 params.put("Extends", extendsDataType);
        			 params.put("ExtendsPackagePrefix", "dravedor.erp");
        		}
        		// The parent DataType's modifiedLayer becomes LowerLayer, unless it holds the
        		// marker meaning there is no lower layer.
        		String entityId = ObjectContainer.getInstance(GOTEntityManager.class).getEntityId(EntityType.DataType, extendsDataType);
        		Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
        		String lowerLayer = entityElement.attributeValue("modifiedLayer");
        		if(!"Dravedor_ERP_No_More_Layer".equals(lowerLayer)){
        			 params.put("LowerLayer", lowerLayer);
        		}
        	}
        	
        }
        params.put("PackagePrefix", getLayerPackage());
        params.put("EntitySimpleName", ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(name));
        URL sourceUrl;
		try {
			// The transform reads the XML definition through a file URL, and a malformed URL is
			// rethrown as ERPException.
			sourceUrl = new File(getPathXml(name)).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new ERPException(e);
		}
        // Writes to the same path that adjustJavaSourceForComponentType later reloads and
        // rewrites.
        return XMLHelper.transform(getPathXslt(),sourceUrl, getPathJava(name,"java"), params);    
	}
	private boolean adjustJavaSourceForComponentType(){
		String content=FileIO.load(getPathJava(name,"java"));
		// New code is inserted before the last closing brace of the generated class. Anything
		// after that brace is replaced by a newline and a closing brace.
		int last=content.lastIndexOf("}");
		 List<Element> list=entity.element("DataTypeArray").elements("DataTypeArrayItem");
		 String contentInsert="";
		 for(Element item:list){
			 String itemName=item.attributeValue("name");
			 // The field name lower-cases the first letter, so item City gives field city with
			 // getCity and setCity. An empty item name would throw here.
			 String itemName_FirstLower=itemName.substring(0, 1).toLowerCase()+itemName.substring(1);
			 String refId=((Element)item.selectSingleNode("Properties/Property[Name='RefDataType']")).attributeValue("refentityid");
			 // Each item's referenced DataType is loaded to choose the Java type of the generated
			 // field.
			 DataType ref=(DataType)ObjectContainer.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Get,EntityType.DataType,refId);
			 String refType=ref.entity.attributeValue("type");
			 String refName=ref.name;
			 String tmp="";
			 // String and Decimal items get a setter that stores an empty string for null.
			 // Otherwise it passes the value through the runtime string data type looked up by the
			 // referenced type's name and keeps what that returns.
			 if(refType.equals("String")||refType.equals("Decimal")){
			 	 if(refType.equals("Decimal")){
			 		 refType="java.math.BigDecimal";
			 	 }
			 	tmp=String.format(
			 	 "\n\tprivate %s %s;" +
			 	 "\n\tpublic %s get%s(){" +
			 	 "\n\t\treturn %s;" +
			 	 "\n\t}" +
			 	 "\n\tpublic void set%s(%s %s){" +
			 	 "\n\t\tif(" + itemName_FirstLower +"==null) {this."+itemName_FirstLower+" = \"\"" + ";return;}" +
			 	 "\n\t\tdravedor.erp.gotmodel.datatype.DravedorString dataType = "+
			 	 		"dravedor.erp.framework.core.ObjectContainer.getInstance(dravedor.erp.gotmodel.core.LayeredGOTEntityManager.class).getStringDataType(\"%s\");" +
			 	 "\n\t\tdataType.setValue(%s);"+
			 	 "\n\t\tthis.%s = dataType.getValue();" +
			 	 "\n\t}" +
			 	 "\n",
			 	 refType,itemName_FirstLower,refType,itemName,itemName_FirstLower,itemName,refType,itemName_FirstLower,refName,itemName_FirstLower,itemName_FirstLower);
			 }else{
				 // Date and Time map to the java.sql classes, Long to long, Enum to int and
				 // Boolean to boolean. Any other type name is used as written, and its setter
				 // assigns directly.
				 if(refType.equals("Date")){
					 refType="java.sql.Date";
				 }else if(refType.equals("Time")){
					 refType="java.sql.Time";
				 }else if(refType.equals("Long")){
					 refType="long";
				 }else if(refType.equals("Enum")){
					 refType="int";
				 }else if(refType.equals("Boolean")){
					 refType="boolean";
				 }
				 tmp=String.format("\n\tprivate %s %s;" +
				 		"\n\tpublic %s get%s(){" +
				 		"\n\t\treturn %s;" +
				 		"\n\t}" +
				 		"\n\tpublic void set%s(%s %s){" +
				 		"\n\t\tthis.%s = %s;" +
				 		"\n\t}" +
				 		"\n",
				 refType,itemName_FirstLower,refType,itemName,itemName_FirstLower,itemName,refType,itemName_FirstLower,itemName_FirstLower,itemName_FirstLower);
			 }
			 contentInsert=contentInsert.concat(tmp);
		 }
		 // The accessor blocks are joined in item order and written back over the generated file.
		 content=content.substring(0,last).concat(contentInsert).concat("\n}");
		 return FileIO.save(getPathJava(name,"java"),content);
	}
	
	private boolean needRelation(){
		// Nothing is propagated in safe mode, for a new entity, or when nothing references this
		// type.
		if(ObjectContainer.getInstance(GOTManager.class).isSafeMode()) return false;
		if(orig==null) return false;
		if(!RefGOT.ifRefExists(id)) return false;
		// An element equal to orig still counts as needing relation work, and so does any rename.
		if(entity.equals(orig)) return true;
		if(!name.equals(orig.attributeValue("name"))) return true;

		String nodeType=entity.attributeValue("type");
		// Beyond that, only a change in StringSize, NumOfDecimals or, for Components, structure
		// makes dependents stale.
		if(nodeType.equals("String")){
			String xpath="Properties/Property[Name='StringSize']/Value";
			Element baseProperty=(Element)entity.selectSingleNode(xpath);
			Element origProperty=(Element)orig.selectSingleNode(xpath);
			if(!baseProperty.getText().equals(origProperty.getText())) return true;
		}else if(nodeType.equals("Decimal")){
			String xpath = "Properties/Property[Name='NumOfDecimals']/Value";
			Element baseProperty = (Element)entity.selectSingleNode(xpath);
			Element origProperty = (Element)orig.selectSingleNode(xpath);
			if(!baseProperty.getText().equals(origProperty.getText())) return true;
		}else if(nodeType.equals("Component")){
			if(isComponentChanged(entity, orig)){
				return true;
			}
		}
		return false;
	}
	private boolean isComponentChanged(Element entity,Element orig){
		
		// Compares copies so the live elements keep their attributes. nextInnerId, version and the
		// Properties block are dropped and all spaces removed, so only item and structure
		// differences count.
		Element _entity = entity.createCopy();
		_entity.remove(_entity.attribute("nextInnerId"));
		_entity.remove(_entity.attribute("version"));
		_entity.remove(_entity.element("Properties"));
		String strEntity = _entity.asXML().replaceAll(" ", "");
		
		Element _orig = orig.createCopy();
		_orig.remove(_orig.attribute("nextInnerId"));
		_orig.remove(_orig.attribute("version"));
		_orig.remove(_orig.element("Properties"));
		String strOrig = _orig.asXML().replaceAll(" ", "");

		if(!strEntity.equals(strOrig)){
			return true;
		}
		return false;
	}
	private void prepareChangedArrayItems(){ 
		// Items are matched by id, so renaming an item counts as neither an addition nor a
		// removal.
		Element array = entity.element("DataTypeArray");
		Element origArray = orig.element("DataTypeArray");
		List<Element> arrayItems = array.elements("DataTypeArrayItem");
		List<Element> origArrayItems = origArray.elements("DataTypeArrayItem");
		//检查编辑后数据中相对于原始数据中删除了哪些子项
		for(Element origArrayItem : origArrayItems) {
			if (array.selectSingleNode(String.format("DataTypeArrayItem[@id='%s']",
					origArrayItem.attributeValue("id"))) == null) {
				if (minusArrayItems == null) {
					minusArrayItems = new ArrayList<>();
				}
				minusArrayItems.add(origArrayItem.attributeValue("name"));
			}
		}
		//检查编辑后数据中相对于原始数据增加了哪些子项
		String prevItemName="";
		for(Element arrayItem : arrayItems){
			if (origArray.selectSingleNode(String.format("DataTypeArrayItem[@id='%s']",
					arrayItem.attributeValue("id"))) == null){
				if(addArrayItems ==null){
					addArrayItems=new HashMap<>();
				}
				addArrayItems.put(arrayItem.attributeValue("name"),prevItemName);
			}
			prevItemName = arrayItem.attributeValue("name");
		}
	}
}
