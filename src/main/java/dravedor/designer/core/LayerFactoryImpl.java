/*
 * Creates and recycles ERP layers on disk. Creating checks the new layer name against the current
 * layer, lays out the model, binary and source directory trees, and fills them from classpath
 * templates and XSLT transforms. Recycling first checks the layer against the database, and only
 * rolls back its tables and deletes its directories when no mismatches are found. Every
 * collaborator is fetched from ObjectContainer when needed rather than held in fields, so the
 * class keeps no state besides its logger. Paths come from LayerLocator, and the current layer
 * from LayerDefinationManager decides the new layer's lower layer and level.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.DatadictionaryFactory;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Each helper that builds the model, binary or source tree first calls its matching remove helper,
 * so an existing tree of the same name is replaced rather than merged.
 */
public class LayerFactoryImpl implements LayerFactory {

	/** 日志对象 */
	private static Logger log = Logger.getLogger(LayerFactoryImpl.class);

	/**
	 * 创建层（create）
	 * 
	 * @param layer
	 *            层名称
	 * @param enableSpec
	 *            是否启用强制规范
	 */
	@Override
	public void createLayer(String layer, boolean enableSpec) {
		// The steps depend on their order. The name check runs first, so nothing is written for a
		// rejected name. The model directories exist before GOT.xml, Ids.xml and Layer.xml are
		// written into them, and the source tree exists before the Layer, SysDebugHelper and
		// Job001 classes are generated. A failure throws ERPException partway and leaves whatever
		// was already created.
		log.info(String.format("开始创建层：%s", layer));

		log.info("检查层的合法性");
		this.checkLayerForCreate(layer, enableSpec);

		log.info("在项目的layers目录下创建新层的目录及子目录");
		this.createModelDirs(layer);
		
		log.info("在新创建层的got子目录下生成GOT.xml文件");
		this.createGOTDefination(layer);

		log.info("在新创建层的got子目录下生成Ids.xml文件");
		this.createIdDefination(layer);

		log.info("在新创建层的根目录下生成层定义文件Layer.xml");
		this.createLayerDefination(layer, enableSpec);
		
		log.info("在Binary目录下创建层的目录及子目录");
		this.createBinaryDirs(layer);
		
		log.info("创建层的源代码目录");
		this.createSourceDirs(layer);
		
		log.info("在源代码目录下生成层的实现类");
		this.createLayerClass(layer);
		
		log.info("在源代码目录下生成层的SysDebugHelper工具实现类");
		this.createDebugHelperClass(layer);
		
		log.info("在源代码目录下生成层的远程调用类");
		this.createJobClass(layer);

		log.info(String.format("成功创建层：%s", layer));
	}

	/**
	 * 销毁（回收）层（remove、recycle方法）
	 * 
	 * @param layer
	 *            层名称
	 */
	@Override
	public Object recycleLayer(String layer) {
		// Database mismatches come back as a map instead of an exception, and when that map is
		// non-empty nothing is rolled back or deleted. Rule violations are thrown from
		// checkLayerForRecycle instead.
		log.info(String.format("开始销毁（回收）层：%s", layer));

		log.info("检查层的合法性");
		Map<String, Object> errors = this.checkLayerForRecycle(layer);
		if (!errors.isEmpty()) {
			return errors;
		}
		
		log.info("处理Table，对层中的所有Table进行回滚操作");
		// Tables are rolled back before the model directory is removed, because rollbackTables
		// reads the table XML files from inside it.
		this.rollbackTables(layer);

		log.info("删除lib下该层依赖的第三方Jar包");
		this.removeBinaryDirs(layer);
		
		log.info("删除项目的layers目录下的层目录及子目录");
		this.removeModelDirs(layer);
		
		log.info("删除项目src目录下的层目录及子目录");
		this.removeSourceDirs(layer);
		
		log.info("删除层已编译出来的classes");
		this.removeClassDirs(layer);
		
		log.info(String.format("成功销毁（回收）层：%s", layer));
		// An empty result means the layer was recycled. It is the shared immutable
		// Collections.EMPTY_MAP, so callers must not add to it.
		return Collections.EMPTY_MAP;
	}

	/**
	 * 在项目的layers目录下创建层目录及子目录
	 * 
	 * @param layer
	 *            层名称
	 */
	private void createModelDirs(String layer) {
		LayerLocator layerLocator = ObjectContainer
				.getInstance(LayerLocator.class);

		// 如果已存在层目录，则将其删除
		this.removeModelDirs(layer);

		File layerDir = layerLocator.getLayerModelDir(layer);
		// mkdirs also creates any missing parent directories, so the layer directory does not need
		// its parents made first.
		layerDir.mkdirs();

		// 在层目录下创建got模型子目录
		File gotDir = layerLocator.getLayerGOTDir(layer);
		gotDir.mkdirs();

		// 在层的got模型目录下创建数据字典子目录
		File datadictionaryDir = new File(gotDir, "datadictionary");
		datadictionaryDir.mkdirs();

		// 在datadictionary子目录下创建四个实体的子目录
		File datatypesDir = new File(datadictionaryDir, "datatypes");
		datatypesDir.mkdirs();

		File enumsDir = new File(datadictionaryDir, "enums");
		enumsDir.mkdirs();

		File mapsDir = new File(datadictionaryDir, "maps");
		mapsDir.mkdirs();

		// This tables directory is where rollbackTables later looks for one XML file per table.
		File tablesDir = new File(datadictionaryDir, "tables");
		tablesDir.mkdirs();

		// 在层的got模型目录下创建类定义子目录
		File classesDir = new File(gotDir, "classes");
		classesDir.mkdirs();

		// 在层的got模型目录下创建窗体定义子目录
		File formsDir = new File(gotDir, "forms");
		formsDir.mkdirs();

		// 在层的got模型目录下创建菜单项定义子目录
		File menuitemsDir = new File(gotDir, "menuitems");
		menuitemsDir.mkdirs();

		// 在层的got模型目录下创建主菜单定义子目录
		File menusDir = new File(gotDir, "menus");
		menusDir.mkdirs();

		// 在层的got模型目录下创建查询定义子目录
		File queriesDir = new File(gotDir, "queries");
		queriesDir.mkdirs();

		// 在层的got模型目录下创建报表定义子目录
		File reportsDir = new File(gotDir, "reports");
		reportsDir.mkdirs();

		// 在层目录下创建资源文件子目录
		File resourceDir = layerLocator.getLayerResourceDir(layer);
		resourceDir.mkdirs();
	}

	/**
	 * 在已创建的GOT子目录下生成GOT.xml文件
	 * 
	 * @param layer
	 *            层名称
	 */
	private void createGOTDefination(String layer) {

		// The template is read from the classpath and copied byte for byte, so every new layer
		// starts with the same GOT.xml.
		URL gotSrcUrl = LayerFactory.class.getResource("/Template/GOT.xml");
		File gotDestFile = new File(ObjectContainer.getInstance(
				LayerLocator.class).getLayerGOTDir(layer), "GOT.xml");
		try {
			// try-with-resources closes the template stream even when writing fails. The
			// IOException is then rethrown as ERPException.
			try (InputStream input = gotSrcUrl.openStream()) {
				byte[] bytes = IOUtils.toByteArray(input);
				FileUtils.writeByteArrayToFile(gotDestFile, bytes);
			}
		} catch (IOException e) {
			throw new ERPException("为层创建GOT.xml文件时出现错误！", e);
		}
	}
	
	/**
	 * 在已创建的GOT子目录下生成Ids.xml文件
	 * 
	 * @param layer
	 *            层名称
	 */
	private void createIdDefination(String layer) {

		String currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		// The new layer sits one level above the current layer. If the current layer has level 2,
		// Ids.xml is generated with LayerLevel 3.
		int layerLevel = ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel(currentLayer) + 1;
		
		String idsPath = new File(ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(layer), "Ids.xml").getAbsolutePath();
		
		Map<String, Object> params = new HashMap<>();
		params.put("Layer", layer);
		params.put("LayerLevel", layerLevel);
		
		// EMPTY.xml only serves as the input document. What is written to Ids.xml comes from
		// Ids.xslt and its Layer and LayerLevel parameters.
		XMLHelper.transform(LayerFactory.class.getResource("/Xslt/Layer/Ids.xslt"), 
				LayerFactory.class.getResource("/Template/EMPTY.xml"), idsPath, params);
	}

	/**
	 * 生成层的定义文件Layer.xml
	 * 
	 * @param layer
	 *            层名称
	 * @param enableSpec
	 *            是否启用强制规范
	 */
	private void createLayerDefination(String layer, boolean enableSpec) {
		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefiner layerDefiner = ObjectContainer.getInstance(LayerDefiner.class);
		String layerModelDir = ObjectContainer.getInstance(LayerLocator.class).getLayerModelDir(layer).getAbsolutePath();
		// The current layer becomes the lower layer of the new one. It is the same layer whose
		// level createIdDefination adds one to.
		String lowerLayerName = layerManager.getCurrentLayer().getLayerName();
		layerDefiner.defineLayer(layerModelDir, layer, lowerLayerName, enableSpec);
	}
	
	/**
	 * 在Binary目录下创建层的目录及子目录
	 * 
	 * @param layer
	 *            层名称
	 */
	private void createBinaryDirs(String layer) {
		// Removing first means an existing binary tree for this layer name is replaced rather than
		// merged.
		this.removeBinaryDirs(layer);

		// 创建层的Lib根目录
		ObjectContainer.getInstance(LayerLocator.class).getLayerBinaryDir(layer).mkdirs();

		// 创建层的Classes根目录
		ObjectContainer.getInstance(LayerLocator.class).getLayerClassesDir(layer).mkdirs();

		// 创建层的第三方Jar包目录
		ObjectContainer.getInstance(LayerLocator.class).getLayerLibDir(layer).mkdirs();
	}
	
	//创建层的服务端与客户端源码目录。
	private void createSourceDirs(String layer) {
		// The server and client source trees are both removed first, so the directories below
		// start empty.
		this.removeSourceDirs(layer);
		
		//创建层的服务端源码目录
		File sourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layer);
		sourceDir.mkdirs();
		
		//classes子目录。
		File classesDir = new File(sourceDir, "classes");
		classesDir.mkdirs();
		
		//classes/base子目录。
		File classesBaseDir = new File(sourceDir, "classes/base");
		classesBaseDir.mkdirs();
		
		//core子目录。
		File coreDir = new File(sourceDir, "core");
		coreDir.mkdirs();
		
		//datatypes子目录。
		File datatypesDir = new File(sourceDir, "datatypes");
		datatypesDir.mkdirs();
		
		//enums子目录。
		File enumsDir = new File(sourceDir, "enums");
		enumsDir.mkdirs();
		
		//forms子目录。
		File formsDir = new File(sourceDir, "forms");
		formsDir.mkdirs();
		
		//jobs子目录。
		File jobsDir = new File(sourceDir, "jobs");
		jobsDir.mkdirs();
		
		//reports子目录。
		File reportsDir = new File(sourceDir, "reports");
		reportsDir.mkdirs();
		
		//services子目录。
		File servicesDir = new File(sourceDir, "services");
		servicesDir.mkdirs();
		
		//tables子目录。
		File tablesDir = new File(sourceDir, "tables");
		tablesDir.mkdirs();
		
		//tables/base子目录。
		File tablesBaseDir = new File(sourceDir, "tables/base");
		tablesBaseDir.mkdirs();
		
		//web子目录。
		File webDir = new File(sourceDir, "web");
		webDir.mkdirs();
		
		//util子目录
		File utilDir = new File(sourceDir, "utils");
		utilDir.mkdirs();
		
		//imports目录
		File importsDir = new File(sourceDir,"imports");
		importsDir.mkdirs();
		
		//menuItems目录
		File menuitemsDir = new File(sourceDir,"menuitems");
		menuitemsDir.mkdirs();
		
		//创建层的客户端源码目录
		createClientSourceDir(layer);
	}
	/**
	 * Builds the client source tree, then writes base.js, defaults.js and dist.js under
	 * cfgs/<layer> from the /Front templates, and adds an empty index.js in the client source
	 * root.
	 */
	private void createClientSourceDir(String layerName){
		log.info(String.format("创建%s层客户端源码目录", layerName));
		
		// 创建层的客户端源码目录
		File clientSourceRootDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceRootDir(layerName);
		clientSourceRootDir.mkdirs();

		File clientSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceDir(layerName);
		clientSourceDir.mkdirs();

		// 窗体目录
		new File(clientSourceDir, "forms").mkdirs();

		log.info(String.format("创建%s层客户端源代码配置文件", layerName));

		try {
			// 创建配置文件所在的目录
			File configJSDir = new File(clientSourceRootDir.getParentFile().getParentFile(), String.format("cfgs/%s", layerName));
			if (!configJSDir.exists()) {
				configJSDir.mkdirs();
			}

			File baseJsFile = new File(configJSDir, "base.js");
			// Each config file is first copied from its template, then read back, has its
			// placeholders replaced, and is rewritten in place. For layer abc, ${packageJsDirName}
			// becomes abc, ${packageJsFileName} becomes abc.js, ${sourcePath} becomes
			// /dravedor/erp/layers/abc, and ${relattivePath} is blanked.
			FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/base.js"), baseJsFile);
			FileUtils.write(
					baseJsFile,
					FileUtils.readFileToString(baseJsFile, "UTF-8")
							.replace("${packageJsDirName}", layerName)
							.replace("${relattivePath}", "")
							.replace("${packageJsFileName}", layerName + ".js")
							.replace("${sourcePath}", String.format("/dravedor/erp/layers/%s", layerName)), "utf-8");

			File defaultJSFile = new File(configJSDir, "defaults.js");
			FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/defaults.js"), defaultJSFile);
			// defaults.js and dist.js only take the client source root's directory name and an
			// empty relative path.
			FileUtils.write(defaultJSFile, FileUtils.readFileToString(defaultJSFile, "UTF-8")
					.replace("${relativeSourceDir}", clientSourceRootDir.getName())
					.replace("${relattivePath}", ""), "UTF-8");

			File distJSFile = new File(configJSDir, "dist.js");
			FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/dist.js"), distJSFile);
			FileUtils.write(distJSFile,
					FileUtils.readFileToString(distJSFile, "UTF-8").replace("${relativeSourceDir}", clientSourceRootDir.getName()).replace("${relattivePath}", ""),
					"UTF-8");

			File indexJSFile = new File(clientSourceRootDir, "index.js");

			FileUtils.write(indexJSFile, "", "utf-8");
		} catch (IOException e) {
			throw new ERPException(String.format("创建%s层客户端源代码配置文件错误", layerName), e);
		}
	}
	
	//创建层的Layer源码类。
	private void createLayerClass(String layer) {
		// checkLayerForCreate has already ensured three lowercase letters, so both substrings are
		// safe; for example, abc gives Abc.
		String layerPascal = layer.substring(0, 1).toUpperCase() + layer.substring(1);
		
		// The class is written to core/Layer.java in the server source tree, which
		// createSourceDirs has just built.
		String layerClassPath = 
				new File(ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layer), "core/Layer.java").getAbsolutePath();
		//构建XSLT参数
		
		Map<String, Object> params = new HashMap<>();
		params.put("Layer", layer);
		params.put("LayerPascal", layerPascal);
		XMLHelper.transform(LayerFactory.class.getResource("/Xslt/Layer/Layer.xslt"), 
				LayerFactory.class.getResource("/Template/EMPTY.xml"), layerClassPath, params);
	}
	
	//创建层的调试工具SysDebugHelper源码类。
	private void createDebugHelperClass(String layer) {
		String layerClassPath = 
				new File(ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layer), "core/SysDebugHelper.java").getAbsolutePath();
		//构建XSLT参数
		
		Map<String, Object> params = new HashMap<>();
		params.put("Layer", layer);
		XMLHelper.transform(LayerFactory.class.getResource("/Xslt/Layer/SysDebugHelper.xslt"), 
				LayerFactory.class.getResource("/Template/EMPTY.xml"), layerClassPath, params);
	}
	
	//创建层的远程调用类
	private void createJobClass(String layer) {
		
		// The Number parameter 001 matches the Job001.java file name, so the two must change
		// together.
		String layerClassPath = 
				new File(ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layer), "jobs/Job001.java").getAbsolutePath();
		//构建XSLT参数
		
		Map<String, Object> params = new HashMap<>();
		params.put("Layer", layer);
		params.put("Number", "001");
		XMLHelper.transform(LayerFactory.class.getResource("/Xslt/Layer/Job.xslt"), 
				LayerFactory.class.getResource("/Template/EMPTY.xml"), layerClassPath, params);
	}
	
	/**
	 * 处理Table，对层中的所有Table进行回滚操作
	 * @param layer
	 *            层名称
	 */
	private void rollbackTables(String layer) {
		
		// Tables are found through the layer definition's directory rather than through
		// LayerLocator.
		String layerDir = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer).getLayerDir();
		File tablesDir = new File(layerDir+"/got/datadictionary/tables");
		
		// 获取层中的所有Table文件
		File[] tables = tablesDir.isDirectory() ? tablesDir.listFiles() : new File[0];
		
		log.info(String.format("层中有%s张Table需要进行回滚操作", tables.length));
		
		// 依次对每个表进行回滚操作
		for (File table : tables) {
			
			// Only .xml files count as tables. Anything else is logged and skipped.
			if(table.getName().endsWith(".xml")){
				
				// 根据文件名获取table名
				String tableName = table.getName().substring(0, table.getName().indexOf(".xml"));
				// The table name is the file name up to its first .xml; for example, Customer.xml
				// gives Customer. That name is turned into an id, and then into an entity opened
				// in Delete mode.
				String tableId = ObjectContainer.getInstance(GOTEntityManager.class).getEntityId(EntityType.Table, tableName);
				
				// 创建table实体
				Entity tableEntity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Delete, EntityType.Table, tableId);
				
				// 回滚
				log.info(String.format("对%s表进行回滚操作", tableName));
				String result = tableEntity.delete(true);
				try {
					// The result text is wrapped in a single Result root so that text holding
					// several elements, or none, still parses as one document. Rollback counts as
					// failed if the text starts with false or contains any Error element;
					// unparsable text fails as well.
					Element resultElement = DocumentHelper.parseText("<Result>" + result + "</Result>").getRootElement();
					if (resultElement.getTextTrim().startsWith("false") || resultElement.elements("Error").size() > 0) {
						// Throwing stops at the first failed table, so the remaining tables and
						// every directory deletion in recycleLayer are skipped.
						throw new ERPException(ERPExceptionType.ERROR, String.format("对%s表进行回滚操作时出现错误：%s", tableName, result));
					}
				} catch (DocumentException e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("对%s表进行回滚操作时出现错误：%s", tableName, result), e);
				}
			}else{
				log.warn(String.format("%s不是合法的Table文件，跳过处理", table.getName()));
			}

		}
	}

	/**
	 * 删除项目layers目录下的层目录（GOT模型根目录）
	 * 
	 * @param layer
	 *            层名称
	 */
	private void removeModelDirs(String layer) {
		LayerLocator layerLocator = ObjectContainer
				.getInstance(LayerLocator.class);
		File layerDir = layerLocator.getLayerModelDir(layer);
		try {
			// Used both by recycleLayer and by createModelDirs, which clears an existing model
			// directory before building it again.
			FileUtils.deleteDirectory(layerDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s层的GOT模型根目录！", layer), e);
		}
	}
	
	/**
	 * 删除Binary目录下层的字目录（包括Lib、Classes目录）
	 * 
	 * @param layer
	 *            层名称
	 */
	private void removeBinaryDirs(String layer) {
		File binaryDir = ObjectContainer.getInstance(LayerLocator.class).getLayerBinaryDir(layer);
		try {
			FileUtils.deleteDirectory(binaryDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s层的Lib根目录！", layer), e);
		}
	}

	//删除服务端与客户端源码目录。
	private void removeSourceDirs(String layer) {
		File sourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerSourceDir(layer);
		try {
			// Each source tree is deleted only if it exists. The server tree goes first, and a
			// failure there leaves the client tree untouched.
			if (sourceDir.exists()) {
				FileUtils.deleteDirectory(sourceDir);
			}				
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s层的Java源代码根目录！", layer), e);
		}

		File clientSourceDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClientSourceDir(layer);
		try {
			if (clientSourceDir.exists()) {
				FileUtils.deleteDirectory(clientSourceDir);
			}
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s层的H5源代码根目录！", layer), e);
		}
	}
	
	/**
	 * 删除层已编译出来的classes目录
	 * 
	 * @param layer
	 *            层名称
	 */
	private void removeClassDirs(String layer) {
		File classDir = ObjectContainer.getInstance(LayerLocator.class).getLayerClassesDir(layer);
		try {
			FileUtils.deleteDirectory(classDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s层的class根目录！", layer), e);
		}
	}

	/**
	 * 检查层的合法性
	 * 
	 * @param layer
	 *            层名称
	 * @param enableSpec
	 *            是否启用强制规范
	 */
	private void checkLayerForCreate(String layer, boolean enableSpec) {
		// 层名称不能为空，且应为3个小写字母
		if (layer == null || layer.trim().equals("") || layer.length() != 3
				|| !layer.matches("^[a-z]{3}$")) {
			// The null test must come before matches, which cannot be called on null. The regex
			// alone enforces the rest: abc passes, while ab1, Abc and abcd fail.
			throw new ERPException(ERPExceptionType.WARN,
					"层名只能由小写字母组成，且只能为3位！");
		}

		// The remaining rules depend on the current layer. Switching the specification off is only
		// allowed directly above sys, app and ext cannot be created, a layer above app must be
		// ext, and the name must not already exist.
		LayerDefinationManager layerManager = ObjectContainer
				.getInstance(LayerDefinationManager.class);

		// 只有下层是sys层时，才允许创建不开启强制规范的层
		if (!enableSpec
				&& !layerManager.getCurrentLayer().getLayerName().equals("sys")) {
			throw new ERPException("只有下层是sys层时，才允许创建不开启强制规范的层！");
		}

		// 方案层和扩展层为虚拟层，不允许创建
		if ("app".equals(layer) || "ext".equals(layer)) {
			throw new ERPException(String.format(
					"方案层（%s）与扩展层（%s）为虚拟层，不允许创建", "app", "ext"));
		}

		// 如果当前层为方案层，则创建的层必须为扩展层
		if (layerManager.getCurrentLayer().getLayerName().equals("app")
				&& !"ext".equals(layer)) {
			throw new ERPException(String.format("方案层（%s）直接上层仅允许为扩展层（%s）",
					"app", "ext"));
		}

		// 检查层名重复性
		if (layerManager.layerExists(layer)) {
			throw new ERPException(String.format("层名冲突，系统中已存在名为%s的层！",
					layer));
		}
	}

	/**
	 * 检查层的合法性
	 * 
	 * @param layer
	 *            层名称
	 * @return 错误信息
	 */
	private Map<String, Object> checkLayerForRecycle(String layer) {
		// errors stays empty unless the database checks find mismatches; rule violations throw
		// instead.
		Map<String, Object> errors = new HashMap<String, Object>();
		
		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// 层必须为当前层
		if (!layer.equals(layerManager.getCurrentLayer().getLayerName())) {
			// Only the current layer may be recycled, so layers are removed from the top down.
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层为非当前层，不允许回收当前层下方的层！", layer));
		}

		// 检查权限
		if (!ObjectContainer.getInstance(LayerAuthorizationManager.class).canRecycle(layer)) {
			throw new ERPException(String.format("不允许回收%s层！", layer));
		}

		// Recycling the root layer skips the database checks and returns no errors.
		LayerDefination layerDefination = layerManager.getRootLayer();
		if(layerDefination.getLayerName().equals(layer)){
			return errors;
		}else{
			File origPath = null;
			File path = null;
			try {
				// Two dictionaries are merged into separate temp directories: one up to the
				// recycled layer, and one up to the layer below it. This lets the validators
				// compare the layer's definitions with those it would fall back to.
				origPath = this.aggregateDatadictionary(layer);
				path = this.aggregateDatadictionary(layerManager.getCurrentLayer().getLowerLayer());
				// 构建错误信息列表
				final List<Map<String, String>> results = new ArrayList<Map<String, String>>();
				
				//获取层的数据字典
				Datadictionary currentLayerDatadictionary = DatadictionaryFactory.createLocalDatadictionary(new File(origPath, "datadictionary"));
				Datadictionary lowerLayerDatadictionary = DatadictionaryFactory.createLocalDatadictionary(new File(path, "datadictionary"));
				// 获取数据库连接
				Database database = ObjectContainer.getInstance(Database.class);
				
				// 校验当前层got数据字典与数据库是否一致
				MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();
				// Both validators report each mismatch through onWorked into the shared results
				// list, which is final so the anonymous adapters can capture it. onException turns
				// any failure into ERPException, which ends the check.
				mergeDatabase.validateGotDatabase(currentLayerDatadictionary, database, new ProgressMonitorAdapter() {

					/**
					 * 当校验数据库中的表与数据字典中的定义不一致时的处理
					 * 
					 * @param tableId
					 *            Table Id
					 * @param tableName
					 *            Table Name
					 * @param errorMessage
					 *            错误描述
					 */
					@Override
					public void onWorked(String tableId, String tableName,
							String errorMessage) {
						Map<String, String> resultItem = new HashMap<String, String>();
						resultItem.put("tableId", tableId);
						resultItem.put("tableName", tableName);
						resultItem.put("description", errorMessage);
						results.add(resultItem);
					}

					/**
					 * 当校验过程中出现异常时的处理
					 * 
					 * @param ex
					 *            异常
					 */
					@Override
					public void onException(Throwable ex) {
						throw new ERPException("校验当前层got、database结构一致性错误", ex);
					}

				});
				
				// 校验层数据字典与层数据库结构版本兼容性
				mergeDatabase.validateDatabaseData(currentLayerDatadictionary, lowerLayerDatadictionary, database, new ProgressMonitorAdapter() {

					/**
					 * 当校验数据库中的表与数据字典中的定义不一致时的处理
					 * 
					 * @param tableId
					 *            Table Id
					 * @param tableName
					 *            Table Name
					 * @param errorMessage
					 *            错误描述
					 */
					@Override
					public void onWorked(String tableId, String tableName,
							String errorMessage) {
						Map<String, String> resultItem = new HashMap<String, String>();
						resultItem.put("tableId", tableId);
						resultItem.put("tableName", tableName);
						resultItem.put("description", errorMessage);
						results.add(resultItem);
					}

					/**
					 * 当校验过程中出现异常时的处理
					 * 
					 * @param ex
					 *            异常
					 */
					@Override
					public void onException(Throwable ex) {
						throw new ERPException("校验层database数据兼容性错误", ex);
					}

				});
				
				// 将检查结果放入错误对象中
				if (!results.isEmpty()) {
					// Mismatches are returned under the database key, each entry holding tableId,
					// tableName and description.
					errors.put("database", results);
				}
			} catch (IOException e) {
				throw new ERPException("数据库拟合检查异常", e);
			}finally{
				// The temp directories are removed even when validation throws. If deletion fails,
				// they are scheduled for deletion at JVM exit instead.
				if(origPath!=null){
					try {
						FileUtils.deleteDirectory(origPath);
					} catch (IOException e) {
						origPath.deleteOnExit();
					}
				}
				if(path!=null){
					try {
						FileUtils.deleteDirectory(path);
					} catch (IOException e) {
						path.deleteOnExit();
					}
				}
			}
			
			return errors;
		}
	}
	
	/**
	 * 聚合数据字典
	 * @param layerName 层名称
	 * @return 存放聚合后数据字典的临时目录
	 * @throws IOException 复制数据字典文件失败时
	 */
	private File aggregateDatadictionary(String layerName) throws IOException{
		// A random UUID names the temp directory so that repeated calls never share output. The
		// caller owns the directory and must delete it.
		File tempDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		LayerLevelManager layerLevelManager = ObjectContainer.getInstance(LayerLevelManager.class);
		int layerLevel = layerLevelManager.getLayerLevel(layerName);
		
		//获取层定义字典
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		//从基层开始解析
		LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		// The walk starts at the root layer, so an empty layer chain or an unknown layer name
		// stops it before anything is copied.
		if(layerDefination==null)
			throw new ERPException(ERPExceptionType.WARN, "当前层链为空，无法聚合数据字典");
		if(layerDefinationManager.getLayer(layerName)==null){
			throw new ERPException(String.format("当前层链不存在【%s】层", layerName));
		}
		
		String upperLayer = "";
		// Layers are visited from the root upward. The walk ends after the requested layer, at the
		// no-more-layer marker, or when the next layer's level is higher than the requested one.
		do{
			File layerDataDictionary = new File(layerDefination.getLayerModelDir(), "got/datadictionary");
			// Every .xml file under each visited layer's got/datadictionary is copied, searching
			// subdirectories as well.
			for(File file: FileUtils.listFiles(layerDataDictionary, new String[]{"xml"}, true)){
				if(file.getAbsolutePath().startsWith(layerDataDictionary.getAbsolutePath())){
					// The target keeps the path that follows the got directory, so
					// <model>/got/datadictionary/tables/T.xml lands at
					// <temp>/datadictionary/tables/T.xml. That is why callers open datadictionary
					// under the returned directory. A file at the same relative path in a later,
					// higher layer is written to the same target.
					File target = new File(tempDir, file.getAbsolutePath().substring(layerDataDictionary.getParentFile().getAbsolutePath().length()));
					FileUtils.copyFile(file, target);
				}
			}
			
			//复制完指定层后停止
			if(layerDefination.getLayerName().equals(layerName))
				break;
			
			//获取上一层
			upperLayer = layerDefination.getUpperLayer();
			if(upperLayer.equals("Dravedor_ERP_No_More_Layer"))
				break;
			// The level check compares against the level of the requested layer, which was read
			// once before the walk.
			if(layerLevelManager.getLayerLevel(upperLayer)>layerLevel)
				break;
			
			//获取上层定义
			layerDefination = layerDefinationManager.getLayer(upperLayer);
		}while(true);
		return tempDir;
	}
	
}
