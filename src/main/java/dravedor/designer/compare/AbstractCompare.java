/*
 * Supplies the shared comparison logic that concrete comparers reuse. The string, file and
 * XML-element entry points each turn their input into IEntity models through the EntityBuilder
 * singleton, then pass the pair to compareEntity(IEntity, IEntity), which a subclass implements.
 * Attribute and property lists are diffed by matching on key or name. Directory loading turns each
 * XML file into an entity. The diff methods treat the first argument as the current version and
 * the second as the original, and keep no state between calls.
 */
package dravedor.designer.compare;

import core.util.SystemUtil;
import core.util.file.FileUtil;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.EntityBuilder;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.compare.result.AttributeResult;
import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.compare.result.Grade;
import dravedor.designer.compare.result.IResult;
import dravedor.designer.compare.result.PropertyResult;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 比较实体
 */
public abstract class AbstractCompare implements ICompare
{	
	/**
	 * XML过滤器
	 */
	protected class XMLFileter implements FilenameFilter {

		/**
		 * Matches the suffix case-insensitively, so both "a.XML" and "b.xml" are accepted.
		 */
		public boolean accept(File dir, String name) {
			if(name.toLowerCase().endsWith(".xml")){
				return true;
			}
			return false;
		}
		
	}
	
	/**
	 * With type_path both strings are file paths; with type_content both are XML text whose root
	 * elements are compared. Any other type, or text dom4j cannot parse, ends in a
	 * RuntimeException.
	 */
	public Object compareEntity(int type, String nowEntity, String origEntity){		
		if(type == type_path){
			return compareEntity(new File(nowEntity), new File(origEntity));
		}else if(type == type_content){
			try {
				return compareEntity(DocumentHelper.parseText(nowEntity).getRootElement(), DocumentHelper.parseText(origEntity).getRootElement());
			} catch (DocumentException e) {
				throw new RuntimeException("内容错误");
			}
		}else{
			throw new RuntimeException("未知类型");
		}
	}
	
	public EntityResult compareEntity(File nowEntity, File origEntity)
	{
		return this.compareEntity(EntityBuilder.getInstance().builder(nowEntity), EntityBuilder.getInstance().builder(origEntity));
	}
	
	public EntityResult compareEntity(Element nowEntityRoot,Element origEntityRoot)
	{
		return this.compareEntity(EntityBuilder.getInstance().builder(nowEntityRoot), EntityBuilder.getInstance().builder(origEntityRoot));
	}
	
	/**
	 * 比较属性
	 * @param nowEntityAttributes
	 * @param origEntityAttributes
	 * @return
	 */
	protected List<AttributeResult> compareAttribute(List<Attribute> nowEntityAttributes, List<Attribute> origEntityAttributes)
	{
		List<AttributeResult> attributeResults = new ArrayList<AttributeResult>();		
		// The first pass walks the original list: a key missing from the current list becomes a
		// Delete and a changed value an Update, while equal values add nothing.
		for(Attribute origAttribute : origEntityAttributes){
			Attribute nowAttribute = findAttributeByKey(origAttribute.getKey(), nowEntityAttributes);
			if(nowAttribute == null){
				attributeResults.add(new AttributeResult(IResult.ResultType_Delete, origAttribute.getKey(), null, origAttribute.getValue(),Grade.getAttributeGrade(origAttribute.getKey())));
				continue;
			}else if(!origAttribute.getValue().equals(nowAttribute.getValue())){
				attributeResults.add(new AttributeResult(IResult.ResultType_Update,  origAttribute.getKey(), nowAttribute.getValue(), origAttribute.getValue(), Grade.getAttributeGrade(origAttribute.getKey())));
				continue;
			}
		}		
		// The second pass reports only current keys absent from the original, as Add, because
		// matched keys were handled above. Example: orig {a=1,b=2}, now {a=1,b=3,c=4} yields
		// Update b (now 3, orig 2), then Add c.
		for(Attribute nowAttribute : nowEntityAttributes){
			Attribute origAttribute = findAttributeByKey(nowAttribute.getKey(), origEntityAttributes);
			if(origAttribute == null){
				attributeResults.add(new AttributeResult(IResult.ResultType_Add, nowAttribute.getKey(), nowAttribute.getValue(), null, Grade.getAttributeGrade(nowAttribute.getKey())));
				continue;
			}
		}
		return attributeResults;
	}
	
	
	/**
	 * 比较属性
	 * @param nowPropertys
	 * @param origPropertys
	 * @return
	 */
	protected List<PropertyResult> compareProperty(List<Property> nowPropertys, List<Property> origPropertys){
		List<PropertyResult> propertyResults = new ArrayList<PropertyResult>();		
		for(Property origProperty : origPropertys){
			Property nowProperty = findPropertyByName(origProperty.getName(), nowPropertys);
			if(nowProperty == null){
				propertyResults.add(new PropertyResult(origProperty.getName(), IResult.ResultType_Delete, null, origProperty.getValue(),Grade.getPropertyGrade(origProperty.getName())));
			}else{
				// result stays null while the value is equal. It is created here for a value
				// change, or below with just the name when only nested attributes differ; a
				// property with neither change is left out.
				PropertyResult result = null;			
				if(!origProperty.getValue().equals(nowProperty.getValue()))
				{
					result = new PropertyResult(origProperty.getName(), IResult.ResultType_Update, nowProperty.getValue(), origProperty.getValue(),Grade.getPropertyGrade(origProperty.getName()));
				}
				
				List<AttributeResult> attributeResults = this.compareAttribute(nowProperty.getAttributes(), origProperty.getAttributes());
				if(!attributeResults.isEmpty())
				{
					if(result == null){
						result = new PropertyResult(nowProperty.getName());
					}
					result.setAttributeResults(attributeResults);
				}
				
				if(result != null){
					propertyResults.add(result);
				}
			}			
		}	
		for(Property nowProperty : nowPropertys){
			Property origProperty = findPropertyByName(nowProperty.getName(), origPropertys);
			if(origProperty == null){
				propertyResults.add(new PropertyResult(nowProperty.getName(), IResult.ResultType_Add, nowProperty.getValue(), null, Grade.getPropertyGrade(nowProperty.getName())));
			}
		}		
		return propertyResults;
	}
	

	/**
	 * Linear scan that returns the first entry whose key equals the given one, or null; with
	 * duplicate keys, later entries are never matched.
	 */
	protected Attribute findAttributeByKey(String key, List<Attribute> attributes)
	{
		for(Attribute attribute : attributes){
			if(attribute.getKey().equals(key)){
				return attribute;
			}
		}
		return null;
	}
	
	
	protected Property findPropertyByName(String name, List<Property> propertys)
	{
		for(Property property : propertys){
			if(property.getName().equals(name)){
				return property;
			}
		}
		return null;
	}

	protected List<IEntity> getEntities(File got) throws IOException{
		List<IEntity> entitys = new ArrayList<IEntity>();
		List<File> files = FileUtil.getFiles(got, new XMLFileter());
		
		for(File file : files){
			// Canonical paths are compared so that GOT.xml and Ids.xml directly inside the given
			// directory are skipped whatever form the path was given in. Every other XML file
			// returned by FileUtil is parsed into an entity.
			if(file.getCanonicalPath().equals(got.getCanonicalPath() + SystemUtil.getFileSeparator() + "GOT.xml") || file.getCanonicalPath().equals(got.getCanonicalPath() + SystemUtil.getFileSeparator() + "Ids.xml")){
				continue;
			}
			entitys.add(EntityBuilder.getInstance().builder(file));
		}
		return entitys;
	}

	/**
	 * Returns the first entity whose id equals the given id, or null when none does.
	 */
	protected IEntity findEntityById(String id, List<IEntity> entitys) {

		for(IEntity entity : entitys){
			if(id.equals(entity.getId())){
				return entity;
			}
		}
		return null;
	}
}
