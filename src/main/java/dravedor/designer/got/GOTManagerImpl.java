/*
 * Loads every GOT entity XML file into in-memory maps keyed by entity type and id, plus a per-type
 * map from name to id, and serves lookups by id, by name or by type as dom4j Elements. initialize
 * rebuilds both maps in parallel fork/join tasks, picks a caching mode from the heap size and
 * entity count, starts a background comparison of the data dictionary with the database, and runs
 * the reference checks. Reads look in CacheHelper first, either a per-id entry or the per-type
 * "Entitys" map, and otherwise parse the stored XML string. Lookups rely on initialize having
 * created the per-type inner maps.
 */
package dravedor.designer.got;

import dravedor.designer.got.ref.RefErrorNode;
import dravedor.designer.got.ref.RefGOT;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.io.File;
import java.io.FileFilter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.RecursiveTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 核心服务GOTManagerImpl，管理、维护所有Gongqi ERP实体，提供序列化、反序列化、合法性检测等服务。
 */
public class GOTManagerImpl implements GOTManager {

	/**
	 * 解析Xml CODE为Element对象。
	 */
	class ParserEntityElementTask extends RecursiveTask<Map<String, Element>> {
		
		/**
		 * A private copy of the input, so each subtask owns its own list instead of a subList view
		 * of its parent's list.
		 */
		List<String> xmls = new ArrayList<String>();
		
		ParserEntityElementTask(Collection<String> xmls){
			this.xmls.addAll(xmls);
		}
		
		@Override
		protected Map<String, Element> compute() {
			// Splits in halves until a chunk holds at most 20 strings; for example 50 strings
			// become 25 and 25, then 12 and 13 per half. An empty input returns an empty map.
			if(xmls.size() <= 20){
				
				Map<String, Element> entityElements = new HashMap<String, Element>();
				for(String xml : xmls) {
					Element element = Dom4jUtils.parserElement(xml);
					// Keyed by the id attribute inside each XML, so two strings with the same id
					// leave only the one parsed last.
					entityElements.put(element.attributeValue("id"), element);
				}
				return entityElements;
			}else{
				
				ParserEntityElementTask leftTask = new ParserEntityElementTask(xmls.subList(0, xmls.size()/2));
				leftTask.fork();
				
				ParserEntityElementTask rightTask = new ParserEntityElementTask(xmls.subList(xmls.size()/2, xmls.size()));
				rightTask.fork();
				
				// The left result is a fresh HashMap built by a leaf or a lower merge, so it can
				// take the right half's entries directly.
				Map<String, Element> entityElements = leftTask.join();
				entityElements.putAll(rightTask.join());
				
				return entityElements;
			}
		}
	}

	/**
	 * The logger is named after the GOTManager interface rather than this class.
	 */
	private static Logger log = Logger.getLogger(GOTManager.class);
	/**
	 * Both values are reset by initialize and read by putEntityCache and putEntitysCache; while
	 * cache is false every cache write is skipped.
	 */
	private boolean cache = false;
	private int cacheExpire = 30;
	
	//按实体类型、实体ID分类存放实例实体XML CODE
	private Map<EntityType, Map<String, String>> entitysMap = new ConcurrentHashMap<EntityType, Map<String, String>>();

	//按实体类型、实体名称分类存放实例实体ID
	private Map<EntityType, Map<String, String>> entityNameIdMapping = new ConcurrentHashMap<EntityType, Map<String, String>>();

	//GOTManger初始化
	public void initialize() {
		
		//GOTManager初始化
		//清除上次加载的实体缓存；数据库结构校验结果保留到本次加载成功后替换
		for (Map<String, String> entitys : entitysMap.values())
			for (String entityId : entitys.keySet())
				CacheHelper.removeGlobalCache(this, entityId);
		CacheHelper.removeGlobalCache(this, "Entitys");
		entitysMap = new ConcurrentHashMap<EntityType, Map<String, String>>();
		// Every entity type needs its inner map here, because later code calls
		// entitysMap.get(type) and uses the result without a null check.
		entitysMap.put(EntityType.Enum, new ConcurrentHashMap<String, String>());
		entitysMap.put(EntityType.DataType, new ConcurrentHashMap<String, String>());
		entitysMap.put(EntityType.Table, new ConcurrentHashMap<String, String>());
		entitysMap.put(EntityType.Form, new ConcurrentHashMap<String, String>());
		entitysMap.put(EntityType.MenuItem, new ConcurrentHashMap<String, String>());
		entitysMap.put(EntityType.Menu, new ConcurrentHashMap<String, String>());
		entitysMap.put(EntityType.Class, new ConcurrentHashMap<String, String>());
		entitysMap.put(EntityType.Report, new ConcurrentHashMap<String, String>());

		entityNameIdMapping = new ConcurrentHashMap<EntityType, Map<String, String>>();
		entityNameIdMapping.put(EntityType.Enum, new ConcurrentHashMap<String, String>());
		entityNameIdMapping.put(EntityType.DataType, new ConcurrentHashMap<String, String>());
		entityNameIdMapping.put(EntityType.Table, new ConcurrentHashMap<String, String>());
		entityNameIdMapping.put(EntityType.Form, new ConcurrentHashMap<String, String>());
		entityNameIdMapping.put(EntityType.MenuItem, new ConcurrentHashMap<String, String>());
		entityNameIdMapping.put(EntityType.Menu, new ConcurrentHashMap<String, String>());
		entityNameIdMapping.put(EntityType.Class, new ConcurrentHashMap<String, String>());
		entityNameIdMapping.put(EntityType.Report, new ConcurrentHashMap<String, String>());
		
		//解析GOT INFO，实例化所有GOT节点
		List<File> entityXmls = new ArrayList<File>();
		// Files come from GOTLocator, one call per entity type, in the same eight types that the
		// maps were seeded with.
		entityXmls.addAll(ObjectContainer.getInstance(GOTLocator.class).getEntityFiles(EntityType.Enum).values());
		entityXmls.addAll(ObjectContainer.getInstance(GOTLocator.class).getEntityFiles(EntityType.DataType).values());
		entityXmls.addAll(ObjectContainer.getInstance(GOTLocator.class).getEntityFiles(EntityType.Table).values());
		entityXmls.addAll(ObjectContainer.getInstance(GOTLocator.class).getEntityFiles(EntityType.Form).values());
		entityXmls.addAll(ObjectContainer.getInstance(GOTLocator.class).getEntityFiles(EntityType.MenuItem).values());
		entityXmls.addAll(ObjectContainer.getInstance(GOTLocator.class).getEntityFiles(EntityType.Menu).values());
		entityXmls.addAll(ObjectContainer.getInstance(GOTLocator.class).getEntityFiles(EntityType.Class).values());
		entityXmls.addAll(ObjectContainer.getInstance(GOTLocator.class).getEntityFiles(EntityType.Report).values());
		
		long xmlByteCounts = 0;
		for(File entityXmlFile : entityXmls) {
			xmlByteCounts += entityXmlFile.length();
		}

		//计算应采用何种形式缓存
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heapMemory = memoryMXBean.getHeapMemoryUsage();
		// Heap sizes are compared in kB from here on.
		long maxHeap = heapMemory.getMax() / 1024; //最大可用内存kB
		// The share of the heap in use, rounded half up to two decimals; for example 1.5 GB used
		// of 8 GB gives 0.19.
		BigDecimal heapUsage = BigDecimal.valueOf(heapMemory.getUsed()).divide(BigDecimal.valueOf(heapMemory.getMax()), 2, RoundingMode.HALF_UP); //当前使用占比
		// 5*1024*1024 kB is 5 GB and entity count*1024*10 kB is 10 MB per entity, so 1000 entities
		// need more than 10,240,000 kB of maximum heap and less than 20% of it in use.
		if(maxHeap > 5*1024*1024 && maxHeap > entityXmls.size()*1024*10 && heapUsage.compareTo(new BigDecimal("0.2")) < 0) {
			
			//内存缓存（最大堆内存大于5GB，且大于每个实体10MB，且当前使用不超过20%时）
			cache = true;
			// -1 is the expiry passed to CacheHelper for this mode; the other tiers pass seconds,
			// as their log messages show.
			cacheExpire = -1;		
			log.debug(String.format("GOTMode内存缓存模式，堆内存(Max=%skB，Usage=%s)，EntitySize：%s", maxHeap, heapUsage, entityXmls.size()));
		}else if(maxHeap > entityXmls.size()*300*10) {
			
			//定期缓存
			cache = true;
			cacheExpire = 120;
			log.debug(String.format("GOTMode定期缓存，有效期%ss，堆内存(Max=%skB，Usage=%s)，EntitySize：%s", cacheExpire, maxHeap, heapUsage, entityXmls.size()));
		}else if(maxHeap > entityXmls.size()*200*10) {
			
			//定期缓存
			cache = true;
			cacheExpire = 90;
			log.debug(String.format("GOTMode定期缓存，有效期%ss，堆内存(Max=%skB，Usage=%s)，EntitySize：%s", cacheExpire, maxHeap, heapUsage, entityXmls.size()));
		}else if(maxHeap > entityXmls.size()*100*10) {
			
			//定期缓存
			cache = true;
			cacheExpire = 60;
			log.debug(String.format("GOTMode定期缓存，有效期%ss，堆内存(Max=%skB，Usage=%s)，EntitySize：%s", cacheExpire, maxHeap, heapUsage, entityXmls.size()));
		}else if(maxHeap > entityXmls.size()*50*10) {
			
			//定期缓存
			cache = true;
			cacheExpire = 30;
			log.debug(String.format("GOTMode定期缓存，有效期%ss，堆内存(Max=%skB，Usage=%s)，EntitySize：%s", cacheExpire, maxHeap, heapUsage, entityXmls.size()));
		}else {
			
			//不采用缓存
			cache = false;
			cacheExpire = 0;
			log.debug(String.format("GOTMode不采用缓存，堆内存(Max=%skB，Usage=%s)，EntitySize：%s", maxHeap, heapUsage, entityXmls.size()));
		}
		
		//实例化GOT实体交给多线程处理
		class InitializeEntityTask extends RecursiveAction {
			
			/**
			 * Unlike ParserEntityElementTask, this keeps the list it is given, so subtasks work on
			 * subList views of the caller's list.
			 */
			List<File> entityXmls = new ArrayList<File>();
			
			InitializeEntityTask(List<File> entityXmls) {
				this.entityXmls = entityXmls;
			}
			
			@Override
			protected void compute() {
				
				// Chunks of up to 30 files are loaded in one thread; larger lists are halved and
				// both halves are forked and joined.
				if(this.entityXmls.size() <= 30) {

					//初始化所有GOT节点
					for(File xml : entityXmls){
						
						// The file is read before the try block, so a read failure propagates
						// without the wrapper that names the file path.
						Document document = FileUtils.readFileToDocument(xml);
						Element element = document.getRootElement();
						try {
							
							//根据XML CODE实例化GOT节点并放入entitysMap、entityNameIdMapping中
							EntityType entityType = EntityType.valueOf(element.getName());
							
							//entitysMap
							if(entitysMap.get(entityType).putIfAbsent(element.attributeValue("id"), document.asXML()) != null)
								throw new ERPException(ERPExceptionType.ERROR, String.format("%s存在相同Id【%s】实体节点", element.getName(), element.attributeValue("id")));
							
							//entityNameIdMapping
							if(entityNameIdMapping.get(entityType).putIfAbsent(element.attributeValue("name"), element.attributeValue("id")) != null)
								throw new ERPException(ERPExceptionType.ERROR, String.format("%s存在相同name【%s】实体节点", element.getName(), element.attributeValue("name")));
							
							//缓存
							if(cache)putEntitysCache(element, cacheExpire);
						}catch(Exception e) {
							// Every failure, including the duplicate id and name errors above, is
							// rewrapped with the absolute path of the offending file.
							throw new ERPException(ERPExceptionType.ERROR, String.format("无效的GOT节点：%s", xml.getAbsolutePath()), e);
						}
					}
				}else {
					InitializeEntityTask leftTask = new InitializeEntityTask(this.entityXmls.subList(0, this.entityXmls.size()/2));
					leftTask.fork();
					InitializeEntityTask rightTask = new InitializeEntityTask(this.entityXmls.subList(this.entityXmls.size()/2, this.entityXmls.size()));
					rightTask.fork();
					leftTask.join();
					rightTask.join();
				}
			}
			
		}
		// The task tree covers every file that was collected from GOTLocator.
		ExecutorServiceUtils.invoke(new InitializeEntityTask(entityXmls));
		
		//校验GOT模型与数据库结构，不一致项记录到structureDifferences
		CacheHelper.putGlobalCache(this, MergeDatabase.class.getName(), ExecutorServiceUtils.submit(new Callable<List<Map<String,String>>>() {
			public List<Map<String,String>> call() throws Exception {
				
				// Declared final so the anonymous monitor can append to it; each difference
				// reported becomes one map with tableId, tableName and description keys.
				final List<Map<String, String>> structureDifferences = new ArrayList<Map<String, String>>();
				//比对Datadictionary与Database
				MergeDatabaseFactory.getInstance().validateGotDatabase(ObjectContainer.getInstance(Datadictionary.class), ObjectContainer.getInstance(Database.class), new ProgressMonitorAdapter() {
					
					public void onWorked(String tableId, String tableName, String message) {
						Map<String, String> structureDifference = new HashMap<String, String>();
						structureDifference.put("tableId", tableId);
						structureDifference.put("tableName", tableName);
						structureDifference.put("description", message);
						structureDifferences.add(structureDifference);
					}
	
					// Only logs the error; the list that is returned still holds whatever
					// differences were recorded up to that point.
					public void onException(Throwable e) {
						log.error("校验got、database结构一致性错误", e);
					}
	
					public void onComplete() {
						if(structureDifferences.size() > 0){
							log.warn("XML与数据库不一致");
						}
					}
				});
				return structureDifferences;
			}
			
		}));
		
		//引用校验
		RefGOT.init();
	}
	
	//发现和聚合实体xml文件
	private List<File> aggregatorEntityFiles() {
		
		Map<EntityType, Map<String, File>> entityFiles = new HashMap<EntityType, Map<String, File>>();
		// Walks the layers starting at the root layer, following each layer's upper layer until
		// the "Dravedor_ERP_No_More_Layer" marker is reached.
		LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();
		while(currentLayer != null) {
			
			File gotBasePath = new File(currentLayer.getLayerModelDir(), "got");
			class EntityFileFilter implements FileFilter {
				
				private EntityType entityType;
				
				EntityFileFilter(EntityType entityType){
					this.entityType = entityType;
				}
				
				/**
				 * Records files by bare file name within each type, so a layer visited later
				 * replaces an earlier layer's file of the same name. A name is accepted when it
				 * ends in xml, with or without a dot before it.
				 */
				public boolean accept(File file) {
					if(file.isFile() && file.getName().endsWith("xml")){
						if(!entityFiles.containsKey(entityType))entityFiles.put(entityType, new HashMap<String, File>());
						entityFiles.get(entityType).put(file.getName(), file);
						return true;
					}
					return false;
				}
				
			}
			
			//enums
			new File(gotBasePath, "/datadictionary/enums").listFiles(new EntityFileFilter(EntityType.Enum));
			//datatypes
			new File(gotBasePath, "/datadictionary/datatypes").listFiles(new EntityFileFilter(EntityType.DataType));
			//tables
			new File(gotBasePath, "/datadictionary/tables").listFiles(new EntityFileFilter(EntityType.Table));
			//forms
			new File(gotBasePath, "/forms").listFiles(new EntityFileFilter(EntityType.Form));
			//menuitems
			new File(gotBasePath, "/menuitems").listFiles(new EntityFileFilter(EntityType.MenuItem));
			//menus
			new File(gotBasePath, "/menus").listFiles(new EntityFileFilter(EntityType.Menu));
			//reports
			new File(gotBasePath, "/reports").listFiles(new EntityFileFilter(EntityType.Report));
			//classes
			new File(gotBasePath, "/classes").listFiles(new EntityFileFilter(EntityType.Class));
			
			String upperLayerName = currentLayer.getUpperLayer();
			if(!upperLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(upperLayerName);
			}else {
				break;
			}
		}
		
		// The returned list has no ordering by type or layer; it follows HashMap iteration.
		List<File> entityXmls = new ArrayList<File>();
		for(Iterator<Map.Entry<EntityType, Map<String, File>>> iterator = entityFiles.entrySet().iterator(); iterator.hasNext();) {
			
			Map.Entry<EntityType, Map<String, File>> entry = iterator.next();
			entityXmls.addAll(entry.getValue().values());
		}
		
		return entityXmls;
	}
	
	//GOTManager回收资源
	public void destroy() {
		// Clearing the outer maps drops the per-type inner maps too, so lookups depend on
		// initialize to rebuild them.
		this.entitysMap.clear();
		this.entityNameIdMapping.clear();
		// Any exception from the cache removal is ignored so that destroy always returns normally.
		try{CacheHelper.removeGlobalCache(this, null);}catch(Exception e){}
	}
	
	//存在引用错误或结构不一致时返回true，表示当前处于安全模式
	public boolean isSafeMode() {
		
		// Both entries are cast and dereferenced without null checks, so initialize must have
		// stored the "db" value and RefGOT must have set its error list.
		Map<String, Object> modelErrors = getModelErrors();
		List<RefErrorNode> refErrors = (List<RefErrorNode>)modelErrors.get("ref");
		List<Map<String, String>> structureDifferences = (List<Map<String, String>>)modelErrors.get("db");
		if(refErrors.isEmpty() && structureDifferences.isEmpty()) {
			
			return false;
		}
		return true;
	}	
	
	//获取当前GOTManager内存GOT框架下所有错误
	public Map<String, Object> getModelErrors(){
		
		Map<String, Object> errorMap = new HashMap<String, Object>();
		errorMap.put("ref", RefGOT.refErrorNodes);
		errorMap.put("db", CacheHelper.getGlobalCache(this, MergeDatabase.class.getName()));
		
		return errorMap;
	}
	
	//根据实体ID获取实体
	public Element getEntity(String entityId) {
		
		Element element = getEntityCache(entityId);
		if(element != null)return element;
		
		// The entity type comes from LayeredGOTEntityManager and not from the XML, and it selects
		// which inner map is searched.
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		String xml = this.entitysMap.get(entityType).get(entityId);
		if(StringUtils.isNotBlank(xml)) {
			
			element = Dom4jUtils.parserElement(xml);
			// The cache takes a copy, so changes the caller makes to the returned element do not
			// reach the cached one.
			putEntityCache(element.createCopy(), this.cacheExpire);
			return element;
		}
		return null;
	}
	
	//根据实体名称获取实体
	public Element getEntityByName(EntityType entityType, String entityName) {
		
		// An unknown name yields a null id, and getEntityCache returns null for a blank id, so the
		// lookup falls through to the checks below.
		String entityId = this.entityNameIdMapping.get(entityType).get(entityName);
		Element element = getEntityCache(entityId);
		if(element != null)return element;
		if(StringUtils.isNotBlank(entityId) && this.entitysMap.get(entityType).containsKey(entityId)) {
			
			String xml = this.entitysMap.get(entityType).get(entityId);
			if(StringUtils.isNotBlank(xml)) {
				
				element = Dom4jUtils.parserElement(xml);
				putEntityCache(element.createCopy(), this.cacheExpire);
				return element;
			}
		}
		return null;
	}
	
	//根据实体类型获取特定类型的实体
	public Map<String, Element> getEntitys(EntityType entityType){
		
		// On a hit this returns the cached per-type map itself, not a copy.
		Map<String, Element> entitysCacheMap = getEntitysCache(entityType);
		if(entitysCacheMap != null)return entitysCacheMap;
		
		Map<String, Element> entitys = new HashMap<String, Element>();
		List<String> xmls = new ArrayList<String>();
		for(Iterator<Map.Entry<String, String>> iterator = this.entitysMap.get(entityType).entrySet().iterator(); iterator.hasNext();) {
			
			Map.Entry<String, String> entry = iterator.next();
			// getEntity parses and caches on a miss, so only ids for which it returns null are
			// left for the parallel parser below.
			Element element = getEntity(entry.getKey());
			if(element != null) {
				entitys.put(entry.getKey(), element);
			}else {
				xmls.add(entry.getValue());
			}
		}
		// The parser keys its results by the id attribute inside each XML, which may differ from
		// the map key used above.
		entitys.putAll(ExecutorServiceUtils.invoke(new ParserEntityElementTask(xmls)));
		return entitys;
	}

	//获取所有实体
	public Map<String, Element> getEntitys(){
		
		// Entity ids shared by two types collide here, and the type added later wins, with Report
		// added last.
		Map<String, Element> entitys = new HashMap<String, Element>();
		entitys.putAll(getEntitys(EntityType.Enum));
		entitys.putAll(getEntitys(EntityType.DataType));
		entitys.putAll(getEntitys(EntityType.Table));
		entitys.putAll(getEntitys(EntityType.Form));
		entitys.putAll(getEntitys(EntityType.MenuItem));
		entitys.putAll(getEntitys(EntityType.Menu));
		entitys.putAll(getEntitys(EntityType.Class));
		entitys.putAll(getEntitys(EntityType.Report));
		return entitys;
	}
	
	//向GOTManager实体管理器中添加或替换实体
	public void addEntity(String entityid, String xml){
		
		Element element = Dom4jUtils.parserElement(xml);
		EntityType entityType = EntityType.valueOf(element.getName());
		// The stored key is the id attribute from the XML; the entityid parameter is not used.
		this.entitysMap.get(entityType).put(element.attributeValue("id"), element.getDocument().asXML());
		// Removes the old name entry that points to this id, so a renamed entity no longer
		// resolves under its previous name.
		this.entityNameIdMapping.get(entityType).values().remove(element.attributeValue("id"));
		this.entityNameIdMapping.get(entityType).put(element.attributeValue("name"), element.attributeValue("id"));
		// Unlike getEntity, this caches the parsed element itself rather than a copy.
		putEntityCache(element, this.cacheExpire);
		Map<String, Element> entitysCache = getEntitysCache(entityType);
		// The per-type map is updated only when it already exists for this type.
		if(entitysCache != null)entitysCache.put(element.attributeValue("id"), element);
	}
	
	//从GOTManager实体管理器中删除实体
	public void removeEntity(String entityId){
		
		EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
		// getEntity may put the entity back into the cache just before removeEntityCache clears
		// it; an id that cannot be found is ignored.
		Element element = getEntity(entityId);
		if(element != null) {
			
			this.entitysMap.get(entityType).remove(entityId);
			this.entityNameIdMapping.get(entityType).remove(element.attributeValue("name"));
			removeEntityCache(element);
		}
	}
	
	//实体缓存操作
	private Element getEntityCache(String entityId) {
		
		if(StringUtils.isBlank(entityId))return null;
		
		// The per-id entry is checked first, then the per-type "Entitys" map.
		Element cacheElement = (Element)CacheHelper.getGlobalCache(this, entityId);
		if(cacheElement == null) {
			EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
			Map<String, Element> entitysCache = getEntitysCache(entityType);
			if(entitysCache != null) {
				cacheElement = entitysCache.get(entityId);
			}
		}
		
		if(cacheElement != null) {
			// Stores the hit under its id again with the current expiry, so an entity found only
			// in the per-type map also gains a per-id entry.
			putEntityCache(cacheElement, this.cacheExpire);
			// The copy is wrapped in a new Document, so it has an owning document as a freshly
			// parsed element does, and the cached original is never handed out.
			return DocumentHelper.createDocument(cacheElement.createCopy()).getRootElement();
		}
		return null;
	}
	
	//根据实体类型获取实体缓存
	@SuppressWarnings("unchecked")
	private Map<String, Element> getEntitysCache(EntityType entityType){
		
		Map<EntityType, Map<String, Element>> entityTypesCache = (Map<EntityType, Map<String, Element>>)CacheHelper.getGlobalCache(this, "Entitys");
		if(entityTypesCache != null) {
			
			// Returns null if the type has no map yet, in the same way as when no "Entitys" entry
			// exists at all.
			return entityTypesCache.get(entityType);
		}
		return null;
	}
	
	//缓存实体集合	
	private synchronized void putEntitysCache(Element entityElement, int cacheExpire) {
		// Synchronized because the check and create of the shared "Entitys" map below would
		// otherwise race between fork/join workers.
		if(!cache)return;
		
		@SuppressWarnings("unchecked")
		Map<EntityType, Map<String, Element>> entitysCache = (Map<EntityType, Map<String, Element>>)CacheHelper.getGlobalCache(this, "Entitys");
		if(entitysCache == null) {
			entitysCache = new ConcurrentHashMap<EntityType, Map<String, Element>>();
			// The expiry is applied only when the aggregate map is first created; later calls only
			// add to it.
			CacheHelper.putGlobalCache(this, "Entitys", entitysCache, cacheExpire);
		}
		EntityType entityType = EntityType.valueOf(entityElement.getName());
		if(!entitysCache.containsKey(entityType)) {
			entitysCache.put(entityType, new ConcurrentHashMap<String, Element>());
		}
		entitysCache.get(entityType).put(entityElement.attributeValue("id"), entityElement);
	}
	
	//缓存实体
	private void putEntityCache(Element entityElement, int cacheExpire) {
		// Skipped when caching is off, so the no-cache mode parses the stored XML on every lookup.
		if(!cache)return;
		
		CacheHelper.putGlobalCache(this, entityElement.attributeValue("id"), entityElement, cacheExpire);
	}
	
	//删除实体缓存
	@SuppressWarnings("unchecked")
	private void removeEntityCache(Element entityElement) {
		
		// Runs whatever the cache flag is, removing both the per-id entry and the entry in the
		// per-type map.
		CacheHelper.removeGlobalCache(this, entityElement.attributeValue("id"));
		Map<EntityType, Map<String, Element>> entitysCache = (Map<EntityType, Map<String, Element>>)CacheHelper.getGlobalCache(this, "Entitys");
		if(entitysCache != null) {
			EntityType entityType = EntityType.valueOf(entityElement.getName());
			if(entitysCache.containsKey(entityType)) {
				entitysCache.get(entityType).remove(entityElement.attributeValue("id"));
			}
		}
	}

}
