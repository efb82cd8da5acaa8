/*
 * Hands out the next unused entity id for the layer being edited. Requests for the "app", "plg"
 * and "ext" layers are first checked: the name must be set, the definition must exist, and it must
 * be deployed as source. They are then delegated to the solution, solution plugin or solution
 * extension id generator. Any other layer must pass LayerAuthorizationManager.canEdit. After that,
 * its counter is read from got/Ids.xml under the layer's model directory, advanced by one and
 * written back. Every failure ends in an ERPException rather than a null result.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

class GOTLayeredIdGeneratorImpl implements GOTIdGenerator{

	/**
	 * Synchronized so that two threads sharing this generator cannot both read the same "next"
	 * value before either one saves the increment.
	 */
	@Override
	public synchronized String getId(String editLayerName,
			String editSolutionName, String editSolutionPlugin,
			EntityType entityType) {
		if("app".equals(editLayerName)){
    		//方案层
    		if(StringUtils.isBlank(editSolutionName)){
    			throw new ERPException(ERPExceptionType.ERROR,"未设置编辑方案");
    		}
    		else if(!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(editSolutionName)){
    			throw new ERPException(ERPExceptionType.ERROR,String.format("系统中不存在%s方案",editSolutionName));
    		}
    		else{
    			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(editSolutionName);
    			if(solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source)
        		{
        			//如果要求部署为源码模式
        			throw new ERPException(ERPExceptionType.ERROR,String.format("%s方案非源码形式部署",solutionDefinition.getSolutionName()));
        		}
    			SolutionGOTIdGenerator generator = ObjectContainer.getInstance(SolutionGOTIdGenerator.class);
    			return generator.getId(solutionDefinition.getSolutionName(), entityType);
    		}
		}
		else if("plg".equals(editLayerName)){
    		//方案插件层
    		if(StringUtils.isBlank(editSolutionPlugin)){
    			// The plugin layer is checked and keyed by editSolutionPlugin alone;
    			// editSolutionName plays no part on this path.
    			throw new ERPException(ERPExceptionType.ERROR,"未设置编辑方案插件");
    		}
    		else if(!ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(editSolutionPlugin)){
    			throw new ERPException(ERPExceptionType.ERROR,String.format("系统中不存在%s方案插件",editSolutionPlugin));
    		}
    		else{
    			SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(editSolutionPlugin);
    			if(solutionPlugin.getDeploymentMode() != SolutionPluginDeploymentMode.Source)
        		{
        			//如果要求部署为源码模式
        			throw new ERPException(ERPExceptionType.ERROR,String.format("%s方案插件非源码形式部署",solutionPlugin.getName()));
        		}
    			SolutionPluginGOTIdGenerator generator = ObjectContainer.getInstance(SolutionPluginGOTIdGenerator.class);
    			return generator.getId(solutionPlugin.getName(), entityType);
    		}
		}
		else if("ext".equals(editLayerName)){
    		//扩展层
    		if(StringUtils.isBlank(editSolutionName)){
    			throw new ERPException(ERPExceptionType.ERROR,"未设置编辑方案");
    		}
    		else if(!ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists(editSolutionName)){
    			throw new ERPException(ERPExceptionType.ERROR,String.format("系统中不存在%s方案扩展",editSolutionName));
    		}
    		else{
    			// The extension is looked up by editSolutionName, but its id generator is keyed by
    			// the name of the solution the extension belongs to.
    			SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(editSolutionName);
    			if(solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source)
        		{
        			//如果要求部署为源码模式
        			throw new ERPException(ERPExceptionType.ERROR,String.format("%s方案扩展非源码形式部署",solutionExtension.getSolutionDefinition().getSolutionName()));
        		}
    			SolutionExtensionGOTIdGenerator generator = ObjectContainer.getInstance(SolutionExtensionGOTIdGenerator.class);
    			return generator.getId(solutionExtension.getSolutionDefinition().getSolutionName(), entityType);
    		}
		}
		else{
			LayerAuthorizationManager lam = ObjectContainer.getInstance(LayerAuthorizationManager.class);
			// Layers other than the three solution layers need edit permission before their id
			// file is read or written.
			if (lam.canEdit(editLayerName)==false)
			{
				throw new ERPException(ERPExceptionType.WARN,String.format("当前运行层为：%s，您并没有当前层的编辑权限！",editLayerName));
			}
			
			LayerDefinationManager ldm=ObjectContainer.getInstance(LayerDefinationManager.class);
			
			// Each layer keeps its own counters in got/Ids.xml under its model directory, so ids
			// are allocated separately for each layer.
			String pathIds = new File(ldm.getLayer(editLayerName).getLayerModelDir(),"got/Ids.xml").getAbsolutePath();
			Document doc = FileIOXML.loadDocument(pathIds);
			
			Attribute attType = doc.getRootElement().attribute("type");
			String xpath = "";
			
			// Without a root "type" attribute, the file holds Id elements for each entity type
			// directly under the root, matched by an XPath relative to the root.
			if(attType == null){
				xpath = String.format("Id[@type='%s']", entityType);
			}
			else{
				String idsType = doc.getRootElement().attribute("type").getValue();
				// In "multi-user" files each editing user has a separate User element with its own
				// counters, so the current edit user id must be set. Any other type value is
				// rejected as a malformed file.
				if("multi-user".equals(idsType)){
					String userId = ObjectContainer.getInstance(DesignerContext.class).getEditUserId();
					if(StringUtils.isBlank(userId)){
						throw new ERPException(ERPExceptionType.WARN,String.format("获取%s层%s实体节点编号错误，未设置用户", editLayerName, entityType));
					}
					xpath = String.format("User[@id='%s']/Id[@type='%s']", userId,entityType);
				}
				else{
					throw new ERPException("Ids.xml文件的格式不正确");
				}
			}
		
			Element element = (Element) doc.getRootElement().selectSingleNode(xpath);
			if (element != null)
			{
				String sId = element.attribute("next").getValue();	
				
				GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
				// The stored value is refused if GOTManager already has an entity with that id,
				// which stops the counter from handing out an id that is already in use.
				if(gotManager.getEntity(sId) != null) {
					throw new ERPException("与之前的entityId存在重复" + sId + "...");
				}
				else{
					// The value handed out is the one read before incrementing: next="30000012"
					// returns "30000012" and saves "30000013". A non-numeric value makes
					// Long.valueOf throw.
					Long nextId = Long.valueOf(sId);
					nextId++;
					element.attribute("next").setValue(nextId.toString());
					// The id is returned only once the incremented counter has been saved. If
					// saving fails, or no matching Id element exists, control falls through to the
					// error below.
					if(FileIOXML.saveDocument(pathIds, doc))
					{
						return sId;
					}
				}
			}
		}
		throw new ERPException(ERPExceptionType.ERROR,String.format("获取%s类型节点Id错误", entityType.name()));
	}

}
