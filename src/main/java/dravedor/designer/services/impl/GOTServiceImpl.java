/*
 * Implements the designer's GOT service. Every call fetches its collaborators from
 * ObjectContainer, and there are no instance fields, so all shared state lives in those container
 * instances. Most methods delegate straight to them. The save, delete, revert and promote
 * operations call EntityManager first. Only when isSuccess accepts the returned string do they
 * parse the same XML and queue a PluginListenerUtils command. getGOTEnttiys filters the loaded
 * model by the edit layer, solution and plugin held in DesignerContext. synchronizeColumnOrder and
 * adjustCreatedLayer rewrite entity XML, generated Java sources and database tables after checking
 * layer levels, deployment modes and references.
 */
package dravedor.designer.services.impl;

import com.alibaba.fastjson.JSONObject;

import dravedor.designer.compare.EntityCompare;
import dravedor.designer.compare.entity.IEntity;
import dravedor.designer.compare.result.EntityResult;
import dravedor.designer.core.DesignerContext;
import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.GOTIdGenerator;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.ref.RefEntity;
import dravedor.designer.got.ref.RefGOT;
import dravedor.designer.got.ref.RefInner;
import dravedor.designer.got.tracing.NodeHelper;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.KettleService;
import dravedor.designer.utils.DesignDoc;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.PluginListenerUtils;
import dravedor.designer.utils.ZipUtil;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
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

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stateless service facade, so each ObjectContainer lookup decides which manager instance the call
 * acts on.
 */
public class GOTServiceImpl implements GOTService {

	@Override
	public String updateEntityAlone(String xml) {
		// Returns the manager's result string unchanged; unlike saveEntity, no plugin-listener
		// command is queued here.
		return ObjectContainer.getInstance(EntityManager.class).updateEntityAlone(xml);
	}

	@Override
	public String deleteEntity(String xml) {
		// The manager's result string is the return value; the listener command below is added
		// only after a successful delete.
		String result = ObjectContainer.getInstance(EntityManager.class).deleteEntity(xml);
		if (isSuccess(result)) {
			try {
				// The incoming XML is parsed again only to read the root element name (the entity
				// type) and its name attribute for the listener command.
				Element entityElement = DocumentHelper.parseText(xml).getRootElement();
				PluginListenerUtils.appendDeleteEntityCommand(entityElement.getName(), 
						entityElement.attributeValue("name"));
			} catch (DocumentException e) {
				// A parse failure surfaces as ERPException even though the manager call above has
				// already run.
				throw new ERPException(e);
			}
		}
		return result;
	}

	@Override
	public String getNodeExtends(String nodeType, String entityId, String innerId) {
		return NodeHelper.getNodeExtends(nodeType, entityId, innerId);
	}

	@Override
	public String getNodeRef(String nodeType, String entityId, String innerId) {
		return NodeHelper.getNodeRef(nodeType, entityId, innerId);
	}

	@Override
	public String getEntity(String id) {
		// Returns null instead of an empty string when the id is not in the loaded model.
		Element element = ObjectContainer.getInstance(GOTManager.class).getEntity(id);
		if (element != null) {
			return element.asXML();
		}
		return null;
	}

	@Override
	public Map<EntityType, Map<String, String>> getGOTEnttiys() {
		// The eight common types are pre-seeded with empty maps, so callers always find these keys
		// even when nothing matches or no edit layer is set.
		Map<EntityType, Map<String, String>> entityXmls = new HashMap<EntityType, Map<String, String>>();
		entityXmls.put(EntityType.Enum, new HashMap<String, String>());
		entityXmls.put(EntityType.DataType, new HashMap<String, String>());
		entityXmls.put(EntityType.Table, new HashMap<String, String>());
		entityXmls.put(EntityType.Form, new HashMap<String, String>());
		entityXmls.put(EntityType.MenuItem, new HashMap<String, String>());
		entityXmls.put(EntityType.Menu, new HashMap<String, String>());
		entityXmls.put(EntityType.Report, new HashMap<String, String>());
		entityXmls.put(EntityType.Class, new HashMap<String, String>());
		
		// All three filters come from the current designer context; solutionName and
		// solutionPluginName are used only by the app, plg and ext branches.
		String layerName = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		String solutionName = ObjectContainer.getInstance(DesignerContext.class).getEditSolution();
		String solutionPluginName = ObjectContainer.getInstance(DesignerContext.class).getEditSolutionPlugin();
		
		// 开发层设置
		if (StringUtils.isBlank(layerName)) {
			// With no edit layer, the result holds only the pre-seeded empty maps.
			return entityXmls;
		}
		
		// Layer levels are compared numerically; an entity is hidden when its last modifying layer
		// sits above the edit layer.
		int level = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(layerName);
		Collection<Element> entityElements = ObjectContainer.getInstance(GOTManager.class).getEntitys().values();
		for (Element entityElement : entityElements) {
			String createdLayer = entityElement.attributeValue("createdLayer");
			String modifiedLayer = entityElement.attributeValue("modifiedLayer");
			// Example: with an edit layer of level 3, an entity whose modifiedLayer has level 5 is
			// skipped, while one at level 3 or lower stays.
			if(ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(modifiedLayer) > level) {
				continue;
			}
			
			String entityId = entityElement.attributeValue("id");
			// The extra solution filtering below applies only to ids the entity manager classifies
			// as solution entities; other ids pass straight to grouping.
			if (ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(entityId)) {
				// In the app layer only the current solution's own entities are kept, judged by
				// the id prefix; for example, with solution "sales", an id starting "sales"
				// passes.
				if ("app".equals(layerName)) {
					// 解决方案层合并隐藏
					if(!entityId.startsWith(solutionName)) {
						continue;
					}
				} else if ("plg".equals(layerName)) {
					// 解决方案插件层合并隐藏
					// 本方案插件
					String hostingSolutionPluginName = ObjectContainer.getInstance(GOTEntityManager.class).getEntityHostingSolutionPlugin(entityId);
					// In the plg layer an entity must be hosted by the plugin being edited;
					// solution entities hosted by a different plugin are dropped.
					if(!hostingSolutionPluginName.equals(solutionPluginName)) {
						continue;
					}
					// 不是本方案（其他方案的解决方案插件）
					SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(
						SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
					// The edited plugin must also belong to the edited solution, otherwise the
					// entity is hidden as well.
					if(!solutionPlugin.getSolutionName().equals(solutionName)) {
						continue;
					}
				} else if ("ext".equals(layerName)) {
					// 解决方案扩展层合并隐藏
					if ("plg".equals(createdLayer)) {
						// 解决方案插件实体
						String hostingSolutionPluginName = ObjectContainer.getInstance(GOTEntityManager.class)
							.getEntityHostingSolutionPlugin(entityId);
						// In the ext layer, plugin-created entities are kept only if their hosting
						// plugin belongs to the edited solution.
						SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(
							SolutionPluginDefinitionManager.class).getSolutionPlugin(hostingSolutionPluginName);
						if(!solutionPlugin.getSolutionName().equals(solutionName)) {
							continue;
						}
					} else {
						// 解决方案实体
						// 不是本方案
						if(!entityId.startsWith(solutionName)) {
							// Entities not created in plg fall back to the same id-prefix rule
							// used for the app layer.
							continue;
						}
					}
				}
			}
			
			// The root element name must match an EntityType constant; otherwise Enum.valueOf
			// throws IllegalArgumentException.
			EntityType entityType = EntityType.valueOf(entityElement.getName());
			if (!entityXmls.containsKey(entityType)) {
				entityXmls.put(entityType, new HashMap<String, String>());
			}
			// Entities are grouped by type and keyed by id, so a repeated id within one type keeps
			// only the last XML seen.
			entityXmls.get(entityType).put(entityId, entityElement.asXML());
		}
		return entityXmls;
	}
	
	@Override
	public String getEntityId(EntityType entityType) {
		
		// 开发层
		String layerName = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		// 解决方案
		String solutionName = ObjectContainer.getInstance(DesignerContext.class).getEditSolution();
		// 解决方案插件
		String solutionPluginName = ObjectContainer.getInstance(DesignerContext.class).getEditSolutionPlugin();
		
		// The new id depends on the current edit layer, solution and plugin, so the same type can
		// yield differently formed ids in different contexts.
		return ObjectContainer.getInstance(GOTIdGenerator.class).getId(layerName, solutionName, solutionPluginName, entityType);
	}
	
	@Override
	public String syncEntity(String xml) {
		return ObjectContainer.getInstance(EntityManager.class).syncEntity(xml);
	}
	
	@Override
	public String saveEntity(String xml) {
		// Same pattern as deleteEntity: persist first, then queue a save command carrying the
		// entity type and name only when the result counts as success.
		String result = ObjectContainer.getInstance(EntityManager.class).saveEntity(xml);
		if (isSuccess(result)) {
			try {
				Element entityElement = DocumentHelper.parseText(xml).getRootElement();
				PluginListenerUtils.appendSaveEntityCommand(entityElement.getName(), entityElement.attributeValue("name"));
			} catch (DocumentException e) {
				throw new ERPException(e);
			}
		}
		return result;
	}

	@Override
	public List<String> getMenuOrder() {
		return ObjectContainer.getInstance(EntityManager.class).getMenuOrder();
	}

	@Override
	public void saveMenuOrder(List<String> menus) {
		ObjectContainer.getInstance(EntityManager.class).saveMenuOrder(menus);
	}

	@Override
	public String syncEntitys(EntityType entityType) {
		// syncDataDictionary and syncGOT build on this and concatenate the per-type results.
		return ObjectContainer.getInstance(EntityManager.class).syncEntitys(entityType);
	}

	@Override
	public String syncDataDictionary() {
		// Synchronises Enum, then DataType, then Table, and joins their result strings in that
		// order without separators.
		StringBuilder sb = new StringBuilder();
		sb.append(syncEntitys(EntityType.Enum));
		sb.append(syncEntitys(EntityType.DataType));
		sb.append(syncEntitys(EntityType.Table));
		return sb.toString();
	}

	@Override
	public String printRefGOT() {
		return RefGOT.print();
	}

	@Override
	public EntityResult compareEntity(IEntity nowEntity, IEntity origEntity) {
		return new EntityCompare().compareEntity(nowEntity, origEntity);
	}

	@Override
	public boolean isSafeMode() {
		return ObjectContainer.getInstance(GOTManager.class).isSafeMode();
	}

	@Override
	public Object getErrors() {
		return ObjectContainer.getInstance(GOTManager.class).getModelErrors();
	}

	@Override
	public void setDesignDoc(String entityId, String innerId, String text, String remark) {
		DesignDoc.setDoc(entityId, innerId, text, remark);
	}

	@Override
	public String getDesignDoc(String entityId, String innerId) {
		return DesignDoc.getDoc(entityId, innerId);
	}

	@Override
	public String syncGOT() {
		// Runs the data dictionary sync first, then Menu, MenuItem, Form, Report and Class in that
		// order, concatenating every result.
		StringBuilder sb = new StringBuilder();
		sb.append(syncDataDictionary());
		sb.append(syncEntitys(EntityType.Menu));
		sb.append(syncEntitys(EntityType.MenuItem));
		sb.append(syncEntitys(EntityType.Form));
		sb.append(syncEntitys(EntityType.Report));
		sb.append(syncEntitys(EntityType.Class));
		return sb.toString();
	}

	@Override
	public String revertEntity(String xml) {
		// Reverting uses the manager's deleteEntity; only the listener command differs from
		// deleteEntity in this class.
		String result = ObjectContainer.getInstance(EntityManager.class).deleteEntity(xml);
		if (isSuccess(result)) {
			try {
				Element entityElement = DocumentHelper.parseText(xml).getRootElement();
				// The listener receives the layer the entity was last modified in, taken from the
				// incoming XML.
				String hostingLayer = entityElement.attributeValue("modifiedLayer");
				PluginListenerUtils.appendRevertEntityCommand(entityElement.getName(), 
						entityElement.attributeValue("name"), hostingLayer);
			} catch (DocumentException e) {
				throw new ERPException(e);
			}
		}
		return result;
	}

	@Override
	public String promoteEntity(String xml) {
		String hostingLayer = null;
		try {
			// Parsing happens before promotion, so malformed XML is rejected before the manager
			// changes anything.
			Element entityElement = DocumentHelper.parseText(xml).getRootElement();
			hostingLayer = entityElement.attributeValue("modifiedLayer");
		} catch (DocumentException e) {
			throw new ERPException(e);
		}
		// hostingLayer keeps the modifiedLayer read from the incoming XML, and it is passed to the
		// listener after a successful promotion.
		String result = ObjectContainer.getInstance(EntityManager.class).promoteEntity(xml);
		if (isSuccess(result)) {
			try {
				Element entityElement = DocumentHelper.parseText(xml).getRootElement();
				PluginListenerUtils.appendPromoteEntity(entityElement.getName(), 
						entityElement.attributeValue("name"), hostingLayer);
			} catch (DocumentException e) {
				throw new ERPException(e);
			}
		}
		return result;
	}
	
	private boolean isSuccess(String result) {
		// Only two result shapes count as failure: a leading "false" line or a leading Error
		// element; any other string, including an empty one, is success.
		if (result.startsWith("false\n")) {
			return false;
		}
		if (result.startsWith("<Error>")) {
			return false;
		}
		
		return true;
	}

	@Override
	public String validateDeleteTableField(String tableId, String objTableFieldIds) {
		// The field ids arrive comma-separated, for example "f1,f2" gives two items to check.
		String[] items = objTableFieldIds.split(",");
		RefEntity refEntity = RefGOT.getRefEntity(tableId);
		if (refEntity == null) {
			return null;
		}
		
		if (items == null) {
			return null;
		}
		
		String result = null;
		for (String item : items) {
			RefInner refInner = refEntity.getRefInner(item);
			if (refInner != null) {
				// Counts, per table field, the references that block deletion; field ids with no
				// RefInner entry are skipped.
				int i = 0;
				List<Element> refElements = refInner.getRefElements();
				if (refElements.size() > 0) {
					for (Element e : refElements) {
						// References whose property sits two levels below a FormDataSourceField
						// element are ignored. Example: 3 references, 2 of them inside form data
						// source fields, give a count of 1.
						if (!e.getParent().getParent().getName().equals("FormDataSourceField")) {
							i = i + 1;
						}
					}
				}
				if (i != 0) {
					if (result == null) {
						result = "";
					}
					// Each blocking field adds one line with its name and reference count; the
					// result stays null while no field has a blocking reference.
					result = result + "\nTableField:" + refInner.getElement().attributeValue("name") + "存在" + i + "个节点间关联。";
				}
			}
		}
		if (result != null) {
			// The trailer lines are added only when at least one field blocked deletion; a null
			// return means every listed field may be deleted.
			result = result + "\n以上字段不允许被删除。";
			result = result + "\n注：FormDataSourceField不计入。";
		}
		return result;
	}

	@Override
	public void exportModule(String entityPrefix) {
	}

	@Override
	public void importModule(String moduleFile) {
	}

	@Override
	public void deleteModule(String entityPrefix) {
	}

	@Override
	public void exportDataTransferScript(String connectionMap, String tables) {
		// The connection map comes in as a JSON object string and is read as a plain
		// string-to-string map.
		Map<String, String> map = (Map<String, String>) JSONObject.parseObject(connectionMap, Map.class);
		// The literal text "null" is treated the same as a missing table list.
		if("null".equals(tables)) {
			tables = null;
		}
		String[] tableNames = null;
		if(tables != null) {
			// A JSON array such as ["A","B"] becomes the array {"A","B"}; otherwise a null array
			// is passed on.
			List<String> list = JSONObject.parseArray(tables, String.class);
			tableNames = list.toArray(new String[list.size()]);
		}
		ObjectContainer.getInstance(KettleService.class).exportDataTransferScript(map, tableNames);
	}

	@Override
	public byte[] synchronizeColumnOrder(String tableName) {
		// Looks up the table entity by its name; every entity that references the table is then
		// visited through RefGOT.
		Element tableElement = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableName);
		Map<String,Element> forms = new HashMap<String, Element>();
		// These are the property elements, across all entities, that point at this table.
		List<Element> refElements = RefGOT.getRefEntity(tableElement.attributeValue("id")).getRefElements();
		// 遍历引用节点
		for (Element refElement : refElements) {
			// 同一实体的多处引用在同一副本上调整
			Element entityElement = GOTHelper.getEntityElement(refElement);
			// Form copies are cached by entity id, so several references from one form all edit
			// the same copy.
			Element refEntity = forms.get(entityElement.attributeValue("id"));
			if(refEntity == null) {
				// The model element itself is never edited; changes go to a copy that is saved
				// later through saveEntity.
				refEntity = entityElement.createCopy();
			}
			// 实体类型判断
			EntityType entityType = ObjectContainer.getInstance(GOTEntityManager.class).getEntityType(refEntity.attributeValue("id"));
			// Only forms are adjusted; references from other entity types get a copy that is not
			// stored or saved.
			if(entityType == EntityType.Form) {
				// The property sits under Properties inside the referencing node, so its
				// grandparent is the node that holds the reference.
				Element innerElement = refElement.getParent().getParent();
				// 是否是数据源
				if("FormDataSource".equals(innerElement.getName())) {
					// Finds the field list of the data source whose id matches the referencing
					// node inside the form copy.
					Element formDataSourceFields = (Element) refEntity.selectSingleNode(String.format(
							"./FormDataSources/FormDataSource[@id='%s']/FormDataSourceFields",innerElement.attributeValue("id")));
					// A snapshot of the original fields is kept for lookups while the live list is
					// rebuilt in table order.
					Element sourceFormDataSourceFields = formDataSourceFields.createCopy();
					// After this, only fields matched to a table field below are added back;
					// entries that match none are not copied back.
					formDataSourceFields.elements("FormDataSourceField").clear();
					// Table fields are visited in their XML order, and that order becomes the new
					// order of the form fields.
					List<Element> tableFields = (List) tableElement.selectNodes("./TableFields/TableField");
					for (int i = 0; i < tableFields.size(); i++) {
						Element tableFieldElement = tableFields.get(i);
						// Component fields first pull in their sub-fields, one for each item of
						// the component data type, in the data type's item order.
						if(tableFieldElement.attributeValue("type").equals("Component")) {
							// The component's data type is the entity named by the refentityid of
							// the field's Extends property.
							Element componentDataType = ObjectContainer.getInstance(GOTManager.class).getEntity(GOTHelper.getProperty(tableFieldElement, "Extends").attributeValue("refentityid"));
							List<Element> dataTypeArrayItems = (List) componentDataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
							for (Element dataTypeArrayItem : dataTypeArrayItems) {
								// Matches a form field whose Property refers to this table and
								// field and whose Field value is "field.item"; for example, table
								// field "Amount" with items "Cur" and "Val" yields "Amount.Cur",
								// then "Amount.Val". The path then climbs back to the
								// FormDataSourceField element.
								Element formDataSourceField = (Element) sourceFormDataSourceFields.selectSingleNode(String.format(
										"./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s.%s']/../../..",
										tableElement.attributeValue("id"),tableFieldElement.attributeValue("id"),tableFieldElement.attributeValue("name"),dataTypeArrayItem.attributeValue("name")));
								if(formDataSourceField != null) {
									formDataSourceFields.add(formDataSourceField.createCopy());
									sourceFormDataSourceFields.remove(formDataSourceField);
								}
							}
						}
						// Then the field itself is matched by a Field value equal to the bare
						// field name, so a component's sub-fields end up ahead of it.
						Element formDataSourceField = (Element) sourceFormDataSourceFields.selectSingleNode(String.format(
								"./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../Value[text()='%s']/../../..",
								tableElement.attributeValue("id"),tableFieldElement.attributeValue("id"),tableFieldElement.attributeValue("name")));
						// Each matched field is copied into the rebuilt list and removed from the
						// snapshot, so it cannot be matched twice.
						if(formDataSourceField != null) {
							formDataSourceFields.add(formDataSourceField.createCopy());
							sourceFormDataSourceFields.remove(formDataSourceField);
						}
					}
					// Stores the adjusted copy once, so later references from the same form reuse
					// it through the lookup above.
					if(forms.get(refEntity.attributeValue("id")) == null) {
						forms.put(refEntity.attributeValue("id"), refEntity);
					}
				}
			}
		}
		
		// Each adjusted form is persisted through saveEntity, which also queues its listener
		// command, and its XML is collected for the return value.
		StringBuffer formBuffer = new StringBuffer();
		for (Iterator<Element> iterator = forms.values().iterator(); iterator.hasNext();) {
			Element form = iterator.next();
			String xml = form.asXML();
			// The save result string is not checked here.
			saveEntity(xml);
			formBuffer.append(xml);
		}
		
		Database database = ObjectContainer.getInstance(Database.class);
		Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
		// After the forms are saved, the physical table read from the data dictionary has its
		// column order synchronised by the database service.
		Table table = datadictionary.readerTable(tableElement.attributeValue("name"));
		database.synchronizeColumnOrder(table);
		
		// Returns the concatenated XML of all saved forms, compressed; with no adjusted forms it
		// compresses an empty string.
		return ZipUtil.compress(formBuffer.toString());
	}

	@Override
	public void adjustCreatedLayer(String entityId, String targetLayerName, String targetSolutionName,
			String targetSolutionPluginName) {
		// 校验实体是否存在
		Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		// Moves an entity to another created layer. Every check runs first, and files are changed
		// only after all checks and reference checks pass.
		if(entityElement == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("无效的实体节点：%s", entityId));
		}
		// Keeps only the part after the last dot, for example "sales.Customer" becomes "Customer",
		// so it can be re-prefixed for the target.
		String simpleEntityName = entityElement.attributeValue("name");
		if(simpleEntityName.contains(".")) {
			simpleEntityName = simpleEntityName.substring(simpleEntityName.lastIndexOf(".") + 1);
		}
		
		// 校验创建层
		String createdLayer = entityElement.attributeValue("createdLayer");
		// 校验提升层
		String modifiedLayer = entityElement.attributeValue("modifiedLayer");
		// 获取原始层等级
		int sourceLayerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(createdLayer);
		// 获取目标层等级
		int targetLayerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(targetLayerName);
		// 目标层与原始层不一致
		if(sourceLayerLevel == targetLayerLevel) {
			// A move needs a different layer level; moving to the same level is rejected.
			throw new ERPException(ERPExceptionType.WARN, "原始层与目标层一致，无法修改创建层");
		}
		// 创建层与提升层不一致
		if(!createdLayer.equals(modifiedLayer)) {
			// An entity that has been promoted (modifiedLayer differs from createdLayer) cannot
			// have its created layer changed.
			throw new ERPException(ERPExceptionType.WARN, String.format("实体节点【%s】已被提升，无法修改创建层", entityId));
		}
		// 检测源部署方式
		if("app".equals(createdLayer)) {
			// For app, plg and ext ids the owner name is everything before the last dot, for
			// example "sales.1001" gives "sales"; the owner must be source-deployed because its
			// files are rewritten.
			String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolution(solutionName);
			if(solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("应用【%s】非源码形式部署，无法修改创建层", 
						solutionName));
			}
		}else if("plg".equals(createdLayer)) {
			String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
					.getSolutionPlugin(solutionPluginName);
			if(solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("应用【%s】插件【%s】非源码形式部署，无法修改创建层", 
						solutionPluginDefinition.getSolutionName(),solutionPluginDefinition.getName()));
			}
		}else if("ext".equals(createdLayer)) {
			String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
			SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(
				SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
			if(solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("应用扩展【%s】非源码形式部署，无法修改创建层", 
						solutionName));
			}
		}else {
			// Plain layers are looked up by the layer name itself rather than by an id prefix.
			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(createdLayer);
			if(layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("层【%s】非源码形式部署，无法修改创建层", 
						createdLayer));
			}
		}
		
		// 校验目标层
		if("app".equals(targetLayerName)) {
			// The target must exist and be source-deployed, checked with the definition type that
			// matches the target layer kind.
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(
				SolutionDefinitionManager.class).getSolution(targetSolutionName);
			if(solutionDefinition == null) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】不存在，无法修改创建层", 
						targetSolutionName));
			}
			// 检测目标源部署方式
			if(solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】非源码形式部署，无法修改创建层", 
						targetSolutionName));
			}
		}else if("plg".equals(targetLayerName)) {
			SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(
				SolutionPluginDefinitionManager.class).getSolutionPlugin(targetSolutionPluginName);
			if(solutionPluginDefinition == null) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】插件【%s】不存在，无法修改创建层", 
						targetSolutionName, targetSolutionPluginName));
			}
			// 检测目标源部署方式
			if(solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用【%s】插件【%s】非源码形式部署，无法修改创建层", 
						solutionPluginDefinition.getSolutionName(),solutionPluginDefinition.getName()));
			}
		}else if("ext".equals(targetLayerName)) {
			SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(
				SolutionExtensionDefinitionManager.class).getSolutionExtension(targetSolutionName);
			if(solutionExtension == null) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用扩展【%s】不存在，无法修改创建层", 
						targetSolutionName));
			}
			// 检测目标源部署方式
			if(solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标应用扩展【%s】非源码形式部署，无法修改创建层", 
						targetSolutionName));
			}
		}else {
			// Targets other than app, plg and ext are treated as plain layers.
			LayerDefination layerDefination = ObjectContainer.getInstance(
				LayerDefinationManager.class).getLayer(targetLayerName);
			if(layerDefination == null) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标层【%s】不存在，无法修改创建层", 
						targetLayerName));
			}
			// 检测目标源部署方式
			if(layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
				throw new ERPException(ERPExceptionType.WARN, String.format("目标层【%s】非源码形式部署，无法修改创建层", 
						targetLayerName));
			}
		}
		
		// Reference problems are collected into one message and thrown together below, rather than
		// failing on the first one.
		StringBuffer errorMsgBuffer = new StringBuffer();
		String lineSeparator = System.getProperty("line.separator");
		// 解析文档中所有的属性【@refentityid】节点
		List<Element> refEntityIdPropertys = (List) entityElement.selectNodes(".//*[@refentityid]");
		// Outgoing references: every element with a refentityid must point to an existing entity
		// or inner node whose modifiedLayer is not above the target level.
		for (Element refEntityProperty : refEntityIdPropertys) {
			String refEntityId = refEntityProperty.attributeValue("refentityid");
			// 校验引用实体
			Element refEntityElement = ObjectContainer.getInstance(GOTManager.class)
					.getEntity(refEntityId);
			// A missing referenced entity is recorded and no further checks run for that
			// reference.
			if(refEntityElement == null) {
				errorMsgBuffer.append(String.format("实体节点【%s】关联实体节点【%s】不存在", entityId, refEntityId))
						.append(lineSeparator);
				continue;
			}
			// 实体间关联
			if(refEntityProperty.attribute("refinnerid") == null) {
				// Entity-level references (no refinnerid) are judged by the referenced entity's
				// modifiedLayer level.
				int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(
						refEntityElement.attributeValue("modifiedLayer"));
				// Example: with target level 2, a reference to an entity modified at level 4 would
				// be a lower layer pointing up, so it is recorded.
				if(layerLevel > targetLayerLevel) {
					errorMsgBuffer.append(String.format("当前实体节点【%s】存在引用实体节点【%s】，创建层修改为【%s】层，引用关系无效（下层引用上层）", 
							entityId, refEntityId, targetLayerName))
							.append(lineSeparator);
				}
				continue;
			}
			// 引用的实体内部节点编号
			String refInnerId = refEntityProperty.attributeValue("refinnerid");
			// 校验引用实体内部节点
			Element refInnerElement = (Element) refEntityElement.selectSingleNode(String.format(".//*[@id='%s']", refInnerId));
			// The inner node is searched anywhere in the referenced entity by its id attribute.
			if(refInnerElement == null) {
				errorMsgBuffer.append(String.format("实体节点【%s】关联实体内部节点【%s.%s】不存在", 
						entityId, refEntityId, refInnerId))
						.append(lineSeparator);
				continue;
			}
			// Inner references are judged by the inner node's own modifiedLayer rather than the
			// entity's.
			int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(
					refInnerElement.attributeValue("modifiedLayer"));
			if(layerLevel > targetLayerLevel) {
				errorMsgBuffer.append(String.format("当前实体节点【%s】存在引用实体内部节点【%s.%s】，创建层修改为【%s】层，引用关系无效（下层引用上层）", 
						entityId, refEntityId, refInnerId, targetLayerName))
						.append(lineSeparator);
			}
		}
		// 解析当前节点的所有引用节点关系
		RefEntity refEntity = RefGOT.getRefEntity(entityId);
		// Incoming references, both to the whole entity and to its inner nodes, must also stay
		// valid after the move.
		if(refEntity != null) {
			List<Element> refEntittyElements = refEntity.getRefElements();
			for (Element propertyElement : refEntittyElements) {
				Element element = GOTHelper.getEntityElement(propertyElement);
				// The referencing node is the property's grandparent, and its modifiedLayer
				// decides the level check.
				String hostingLayerName = propertyElement.getParent().getParent().attributeValue("modifiedLayer");
				int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(hostingLayerName);
				// A referrer below the target level would end up pointing up a layer, so it is
				// recorded.
				if(layerLevel < targetLayerLevel) {
					errorMsgBuffer.append(String.format("当前实体节点【%s】被实体节点【%s】引用，当前节点创建层修改为【%s】层，引用关系无效（下层引用上层）", 
							entityId, element.attributeValue("id"), targetLayerName))
							.append(lineSeparator);
					continue;
				}
				// 检测源部署方式
				if("app".equals(hostingLayerName)) {
					// Referrers are rewritten on disk later, so their owner (id prefix before the
					// last dot) must be source-deployed.
					String solutionName = element.attributeValue("id").substring(0,
						element.attributeValue("id").lastIndexOf("."));
					SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
							.getSolution(solutionName);
					if(solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
						errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改",
								entityId, element.attributeValue("id")));
					}
				}else if("plg".equals(hostingLayerName)) {
					String solutionPluginName = element.attributeValue("id").substring(0,
						element.attributeValue("id").lastIndexOf("."));
					SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(
						SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
					if(solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
						errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改",
								entityId, element.attributeValue("id")));
					}
				}else if("ext".equals(hostingLayerName)) {
					String solutionName = element.attributeValue("id").substring(0,
						element.attributeValue("id").lastIndexOf("."));
					SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
						SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
					if(solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
						errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改",
								entityId, element.attributeValue("id")));
					}
				}else {
					LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
							.getLayer(hostingLayerName);
					if(layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
						errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改",
								entityId, element.attributeValue("id")));
					}
				}
			}
			// The same two checks repeat for references to each inner node, keyed by the inner
			// node id.
			for (Iterator<Map.Entry<String, RefInner>> refInnerIterator = refEntity.getRefInners()
					.entrySet().iterator(); refInnerIterator.hasNext();) {
				Map.Entry<String, RefInner> entry = refInnerIterator.next();
				List<Element> refInnerElements = entry.getValue().getRefElements();
				for (Element propertyElement : refInnerElements) {
					Element element = GOTHelper.getEntityElement(propertyElement);
					String hostingLayerName = propertyElement.getParent().getParent().attributeValue("modifiedLayer");
					int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(hostingLayerName);
					if(layerLevel < targetLayerLevel) {
						errorMsgBuffer.append(String.format("当前实体内部节点【%s.%s】被实体节点【%s】引用，当前节点创建层修改为【%s】层，引用关系无效（下层引用上层）", 
								entityId, entry.getKey(), element.attributeValue("id"), targetLayerName))
								.append(lineSeparator);
						continue;
					}
					// 检测源部署方式
					if("app".equals(hostingLayerName)) {
						String solutionName = element.attributeValue("id").substring(0,
							element.attributeValue("id").lastIndexOf("."));
						SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
								.getSolution(solutionName);
						if(solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
							errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改",
									entityId, element.attributeValue("id")));
						}
					}else if("plg".equals(hostingLayerName)) {
						String solutionPluginName = element.attributeValue("id").substring(0,
							element.attributeValue("id").lastIndexOf("."));
						SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(
							SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
						if(solutionPluginDefinition.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
							errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改",
									entityId, element.attributeValue("id")));
						}
					}else if("ext".equals(hostingLayerName)) {
						String solutionName = element.attributeValue("id").substring(0,
							element.attributeValue("id").lastIndexOf("."));
						SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(
							SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
						if(solutionExtensionDefinition.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
							errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改",
									entityId, element.attributeValue("id")));
						}
					}else {
						LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
								.getLayer(hostingLayerName);
						if(layerDefination.getDeploymentMode() != LayerDeploymentMode.Source) {
							errorMsgBuffer.append(String.format("实体节点【%s】被非源码形式层实体【%s】引用，由于引用无法调整，导致创建层无法修改",
									entityId, element.attributeValue("id")));
						}
					}
				}
			}
		}
		// 如果不为空 抛出异常
		if(errorMsgBuffer.length() > 0) {
			// Any recorded problem aborts the move before ids are generated or files touched.
			throw new ERPException(ERPExceptionType.WARN, errorMsgBuffer.toString());
		}
		// 生成目标实体编号
		String targetEntityId = ObjectContainer.getInstance(GOTIdGenerator.class).getId(
				targetLayerName, targetSolutionName, targetSolutionPluginName,
				EntityType.valueOf(entityElement.getName()));
		// A blank id or "-1" from the generator is treated as failure.
		if(StringUtils.isBlank(targetEntityId) || "-1".equals(targetEntityId)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("生成目标层【%s】实体编号错误", targetLayerName));
		}
		// 目标实体名称
		String targetEntityName = simpleEntityName;
		if(targetEntityId.contains(".")) {
			// Example: target id "crm.2001" with simple name "Customer" gives "crm.Customer"; an
			// id without a dot gives the bare simple name.
			targetEntityName = targetEntityId.substring(0, targetEntityId.lastIndexOf(".")) +"."+simpleEntityName;
		}
		// 调整使用下一内部编号（10000 * 实体层等级）
		long nextInnerId = targetLayerLevel * 10000;
		// 创建目标实体
		Element targetEntityElement = entityElement.createCopy();
		// Copies of referencing entities, keyed by entity id, so several references from one
		// entity are edited in one copy and saved once.
		Map<String, Element> targetRefEntityMap = new HashMap<String, Element>();
		// 关联调整
		if(refEntity != null) {
			List<Element> refEntittyElements = refEntity.getRefElements();
			// Entity-level references get the new entity id and their Value text set to the new
			// name.
			for (Element propertyElement : refEntittyElements) {
				Element element = GOTHelper.getEntityElement(propertyElement);
				if(!targetRefEntityMap.containsKey(element.attributeValue("id"))) {
					targetRefEntityMap.put(element.attributeValue("id"), element.createCopy());
				}
				String propertyPath = GOTHelper.getPropertyPath(propertyElement);
				// The property is located in the copy by the path computed from the model element.
				Element refPropertyElement = (Element) targetRefEntityMap.get(element.attributeValue("id")).selectSingleNode(propertyPath);
				refPropertyElement.addAttribute("refentityid", targetEntityId);
				refPropertyElement.element("Value").setText(targetEntityName);
			}
		}
		// 获取所有带id的内部节点
		List<Element> innerElements = (List) targetEntityElement.selectNodes(".//*[@id]");
		// 获取目标编号
		for (Element innerElement : innerElements) {
			// Ids are handed out in document order of the descendants that have an id; the root's
			// id is set separately below.
			String targetInnerId = Long.toString(nextInnerId++);
			// 节点间关联
			if(refEntity != null) {
				// Incoming references to this inner node are pointed at the new entity id and its
				// new inner id.
				RefInner refInner = refEntity.getRefInner(innerElement.attributeValue("id"));
				if(refInner != null) {
					List<Element> refInnerElements = refInner.getRefElements();
					for (Element propertyElement : refInnerElements) {
						Element element = GOTHelper.getEntityElement(propertyElement);
						if(!targetRefEntityMap.containsKey(element.attributeValue("id"))) {
							targetRefEntityMap.put(element.attributeValue("id"), element.createCopy());
						}
						String propertyPath = GOTHelper.getPropertyPath(propertyElement);
						Element refPropertyElement = (Element) targetRefEntityMap.get(element.attributeValue("id"))
								.selectSingleNode(propertyPath);
						// Only the ref attributes change here; the Value text of inner references
						// is not rewritten.
						refPropertyElement.addAttribute("refentityid", targetEntityId);
						refPropertyElement.addAttribute("refinnerid", targetInnerId);
					}
				}
			}
			// 节点内间引用
			List<Element> propertyElements = (List) targetEntityElement.selectNodes(
					String.format(".//*[@innerid='%s']", innerElement.attributeValue("id")));
			// References inside the entity itself, held in innerid attributes, are renumbered to
			// match before the node's own id changes.
			for (Element propertyElement : propertyElements) {
				propertyElement.addAttribute("innerid", targetInnerId);
			}
			// 调整内部id
			innerElement.addAttribute("id", targetInnerId);
		}
		// 调整层次
		innerElements = (List) targetEntityElement.selectNodes(".//*[@createdLayer or @modifiedLayer]");
		// Every descendant carrying either layer attribute gets both set to the target layer.
		for (Element innerElement : innerElements) {
			innerElement.addAttribute("createdLayer", targetLayerName);
			innerElement.addAttribute("modifiedLayer", targetLayerName);
		}
		// 目标编号及名称
		targetEntityElement.addAttribute("id", targetEntityId);
		// The new id and name replace the originals on the root of the copy.
		targetEntityElement.addAttribute("name", targetEntityName);
		// 版本号
		targetEntityElement.addAttribute("version", Long.toString(Long.valueOf(
				targetEntityElement.attributeValue("version")) + 1));
		// 调整内部编号
		targetEntityElement.addAttribute("nextInnerId", Long.toString(nextInnerId));
		// 创建层
		targetEntityElement.addAttribute("createdLayer", targetLayerName);
		// The version is bumped by one, for example "7" becomes "8", and nextInnerId records the
		// first unused inner id.
		targetEntityElement.addAttribute("modifiedLayer", targetLayerName);
		// 保存目标实体xml报文
		File targetEntityXmlPath = GOTHelper.getEntityXmlPath(targetEntityElement);
		// The target XML is written first; the source XML is deleted only if it exists.
		FileIOXML.saveDocument(targetEntityXmlPath.getAbsolutePath(), 
				DocumentHelper.createDocument(targetEntityElement));
		// 删除源实体xml报文（如果存在）
		File sourceEntityXmlPath = GOTHelper.getEntityXmlPath(entityElement);
		if(sourceEntityXmlPath.exists()) {
			sourceEntityXmlPath.delete();
		}
		try {
			// Generated Java files move with the entity, and the type decides how many files are
			// rewritten.
			File sourceEntityJavaPath = GOTHelper.getEntityJavaPath(entityElement);
			File targetEntityJavaPath = GOTHelper.getEntityJavaPath(targetEntityElement);
			EntityType entityType = EntityType.valueOf(targetEntityElement.getName());
			// 仅调整包名
			if(entityType == EntityType.Enum
					|| entityType == EntityType.DataType
					|| entityType == EntityType.MenuItem) {
				// For Enum, DataType and MenuItem only the package line of the single source file
				// is rewritten and written to the new path.
				String javaCodeText = FileUtils.readFileToString(sourceEntityJavaPath, "UTF-8");
				javaCodeText = javaCodeText.replace(
						String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), 
						String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
				FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");
				if(sourceEntityJavaPath.exists()) {
					sourceEntityJavaPath.delete();
				}
			}else if(entityType == EntityType.Table 
				|| entityType == EntityType.Class) {
				String javaCodeText = FileUtils.readFileToString(sourceEntityJavaPath, "UTF-8");
				javaCodeText = javaCodeText.replace(
						String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), 
						String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
				// Table and Class sources also import their base class, so that import line is
				// rewritten as well.
				javaCodeText = javaCodeText.replace(
						String.format("%s.base.Base%s;", 
							GOTHelper.getEntityJavaPackage(entityElement), simpleEntityName), 
						String.format("%s.base.Base%s;", 
							GOTHelper.getEntityJavaPackage(targetEntityElement), simpleEntityName));
				FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");
				if(sourceEntityJavaPath.exists()) {
					sourceEntityJavaPath.delete();
				}
				// The base class lives in a base subfolder next to the source file; its package
				// and references to the entity class are rewritten too.
				File sourceBaseJavaPath = new File(sourceEntityJavaPath.getParentFile(), 
						String.format("/base/Base%s.java", simpleEntityName));
				javaCodeText = FileUtils.readFileToString(sourceBaseJavaPath, "UTF-8");
				javaCodeText = javaCodeText.replace(
						String.format("package %s.base;", GOTHelper.getEntityJavaPackage(entityElement)),
						String.format("package %s.base;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
				javaCodeText = javaCodeText.replace(
						String.format("%s.%s", GOTHelper.getEntityJavaPackage(entityElement) , simpleEntityName),
						String.format("%s.%s", GOTHelper.getEntityJavaPackage(targetEntityElement) , simpleEntityName));
				File targetBaseJavaPath = new File(targetEntityJavaPath.getParentFile(), 
						String.format("/base/Base%s.java", simpleEntityName));
				FileUtils.write(targetBaseJavaPath, javaCodeText, "UTF-8");
				if(sourceBaseJavaPath.exists()) {
					sourceBaseJavaPath.delete();
				}
			}else if(entityType == EntityType.Form) {
				// 采用整个文件夹复制方式
				FileUtils.copyDirectory(sourceEntityJavaPath.getParentFile(), targetEntityJavaPath.getParentFile());
				// Forms and reports move their whole folder, so files that are not rewritten, such
				// as resources, travel along.
				try {
					FileUtils.deleteDirectory(sourceEntityJavaPath.getParentFile());
				} catch (Exception e) {
				}
				// 表单java
				String javaCodeText = FileUtils.readFileToString(targetEntityJavaPath, "UTF-8");
				// The copied files still carry the old packages, so each one is rewritten in place
				// at the target path.
				javaCodeText = javaCodeText.replace(
						String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), 
						String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
				FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");
				// 表单基类
				File targetBaseJavaPath = new File(targetEntityJavaPath.getParentFile(), 
						String.format("/base/FormBase_%s.java", simpleEntityName));
				// The form base class sits in the base subfolder as FormBase_ plus the simple
				// name.
				javaCodeText = FileUtils.readFileToString(targetBaseJavaPath, "UTF-8");
				javaCodeText = javaCodeText.replace(
						String.format("package %s.base;", GOTHelper.getEntityJavaPackage(entityElement)),
						String.format("package %s.base;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
				FileUtils.write(targetBaseJavaPath, javaCodeText, "UTF-8");
				// 遍历数据源
				List<Element> formDataSourceElements = (List) targetEntityElement.selectNodes("./FormDataSources/FormDataSource");
				// Each data source has a class and a base class, named from the form's simple name
				// and the data source name.
				for (Element formDataSourceElement : formDataSourceElements) {
					// 数据源
					File formDataSourceJavaPath = new File(targetEntityJavaPath.getParentFile(), 
							String.format("/datasource/Form_%s_DataSource_%s.java",
									simpleEntityName, formDataSourceElement.attributeValue("name")));
					javaCodeText = FileUtils.readFileToString(formDataSourceJavaPath, "UTF-8");
					javaCodeText = javaCodeText.replace(
							String.format("package %s.datasource;", GOTHelper.getEntityJavaPackage(entityElement)),
							String.format("package %s.datasource;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
					FileUtils.write(formDataSourceJavaPath, javaCodeText, "UTF-8");
					// 数据源基类
					File formDataSourceBaseJavaPath = new File(targetEntityJavaPath.getParentFile(), 
							String.format("/datasource/base/Form_%s_DataSourceBase_%s.java", 
									simpleEntityName, formDataSourceElement.attributeValue("name")));
					javaCodeText = FileUtils.readFileToString(formDataSourceBaseJavaPath, "UTF-8");
					javaCodeText = javaCodeText.replace(
							String.format("package %s.datasource.base;", GOTHelper.getEntityJavaPackage(entityElement)),
							String.format("package %s.datasource.base;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
					FileUtils.write(formDataSourceBaseJavaPath, javaCodeText, "UTF-8");
				}
			}else if(entityType == EntityType.Report) {
				// 采用整个文件夹复制方式
				FileUtils.copyDirectory(sourceEntityJavaPath.getParentFile(), targetEntityJavaPath.getParentFile());
				try {
					FileUtils.deleteDirectory(sourceEntityJavaPath.getParentFile());
				} catch (Exception e) {
				}
				// 报表java
				String javaCodeText = FileUtils.readFileToString(targetEntityJavaPath, "UTF-8");
				// Report folders only need the main report class rewritten.
				javaCodeText = javaCodeText.replace(
						String.format("package %s;", GOTHelper.getEntityJavaPackage(entityElement)), 
						String.format("package %s;", GOTHelper.getEntityJavaPackage(targetEntityElement)));
				FileUtils.write(targetEntityJavaPath, javaCodeText, "UTF-8");
			}
		} catch (IOException e) {
			// IO failures in the Java step are rethrown as a warning-level ERPException.
			throw new ERPException(ERPExceptionType.WARN, "调整Java源码错误", e);
		}
		// Referencing entities rewritten above are saved only after the entity itself has moved.
		for (Iterator<Map.Entry<String, Element>> iterator = targetRefEntityMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Element> entry = iterator.next();
			File entityXmlPath = GOTHelper.getEntityXmlPath(entry.getValue());
			FileIOXML.saveDocument(entityXmlPath.getAbsolutePath(), 
					DocumentHelper.createDocument(entry.getValue()));
		}
		// 修改表名处理
		if(EntityType.valueOf(entityElement.getName()) == EntityType.Table 
			&& !entityElement.attributeValue("name").equals(targetEntityElement.attributeValue("name"))) {
			// A table whose name changed also has its physical database table renamed, with both
			// names derived from the old and new elements.
			Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
			Table targetTable = datadictionary.parseTable(targetEntityElement);
			Table sourceTable = datadictionary.parseTable(entityElement);
			Database database = ObjectContainer.getInstance(Database.class);
			database.renameTable(sourceTable.getDBTableName(), targetTable.getDBTableName());
		}
	}

	@Override
	public void reloadGOT() {
		// Delegates to DesignerServer to reload the GOT model.
		DesignerServer.reloadGOT();
	}
	
	@Override
	public List<String> getEditUsers(String layerName, String solutionName, String solutionPluginName) {
		// Users are read from got/Ids.xml in the model folder that matches the layer kind.
		List<String> identityIdUsers = new ArrayList<String>();
		File idsXmlFile = null;
		// 是否是应用
		if("app".equals(layerName)) {
			// App, plg and ext layers must exist and be source-deployed before their Ids file is
			// read; plain layers are not checked.
			SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
			// 验证应用有效性
			if(!solutionDefinitionManager.solutionExists(solutionName)) {
				throw new ERPException(String.format("当前环境不存在%s方案", solutionName));
			}
			// 验证应用部署方式
			SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
			if(solutionDefinition.getDeploymentMode()!=SolutionDeploymentMode.Source) {
				throw new ERPException(String.format("%s方案不是源码部署，无法获取用户列表", solutionName));
			}
			// The definition is fetched again from the container rather than reusing the instance
			// validated above.
			idsXmlFile = new File(ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolution(solutionName).getSolutionModelDir(), "got/Ids.xml");
		}else if("plg".equals(layerName)) {
			SolutionPluginDefinitionManager pluginDefinitionManager =
					ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
			// 验证插件有效性
			if(!pluginDefinitionManager.solutionPluginExists(solutionPluginName)) {
				throw new ERPException(String.format("当前环境不存在%s方案插件", solutionPluginName));
			}
			// 验证插件部署方式
			SolutionPluginDefinition solutionPluginDefinition = pluginDefinitionManager.getSolutionPlugin(solutionPluginName);
			if(solutionPluginDefinition.getDeploymentMode()!=SolutionPluginDeploymentMode.Source) {
				throw new ERPException(String.format("%s方案插件不是源码部署，无法获取用户列表", solutionPluginName));
			}
			idsXmlFile = new File(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
					.getSolutionPlugin(solutionPluginName).getPluginModelDir(), "got/Ids.xml");
		}else if("ext".equals(layerName)) {
			SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
			// 验证应用有效性
			if(!extensionDefinitionManager.solutionExtensionExists(solutionName)) {
				throw new ERPException(String.format("当前环境不存在%s方案扩展", solutionName));
			}
			// 验证应用部署方式
			SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
			if(extensionDefinition.getDeploymentMode()!=SolutionExtensionDeploymentMode.Source) {
				throw new ERPException(String.format("%s方案扩展不是源码部署，无法获取用户列表", solutionName));
			}
			idsXmlFile = new File(ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
					.getSolutionExtension(solutionName).getExtensionModelDir(), "got/Ids.xml");
		}else{
			// For plain layers the layer definition is used without a null or deployment-mode
			// check.
			idsXmlFile = new File(ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(layerName).getLayerModelDir(), "got/Ids.xml");
		}
		// 实体节点对应的Ids文件读取
		if(idsXmlFile != null 
				&& idsXmlFile.exists() 
				&& idsXmlFile.isFile()) {
			// A missing file or a path that is not a regular file leaves the list empty.
			Document doc = FileIOXML.loadDocument(idsXmlFile.getAbsolutePath());
			// An Ids file without a type attribute yields the single user "admin".
			if(doc.getRootElement().attribute("type") == null) {
				identityIdUsers.add("admin");
			}else if("multi-user".equals(doc.getRootElement().attributeValue("type"))) {
				// A multi-user file yields the id of each User child; any other type value gives
				// an empty list.
				List<Element> elements = doc.getRootElement().elements("User");
				for (Element element : elements) {
					identityIdUsers.add(element.attributeValue("id"));
				}
				return identityIdUsers;
			}
		}
		// Reached for a missing file, an admin-only file or an unrecognised type.
		return identityIdUsers;
	}
}
