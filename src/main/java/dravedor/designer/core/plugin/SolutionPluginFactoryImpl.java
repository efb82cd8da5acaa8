/*
 * Builds and tears down a solution plugin on disk. Creation validates the names, then lays out the
 * model, binary and source directory trees and fills them from bundled templates. Recycling rolls
 * back the plugin's tables before deleting its directories. Both public methods run their private
 * steps in a fixed order and stop at the first ERPException, and shared services are fetched from
 * ObjectContainer on each use rather than held in fields. Creation uses the two-argument remove
 * helpers, which find paths through SolutionPluginLocator from solution and plugin names;
 * recycling uses the one-argument helpers, which start from the registered
 * SolutionPluginDefinition.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SolutionPluginFactoryImpl implements SolutionPluginFactory {
	private static Logger log = Logger.getLogger(SolutionPluginFactoryImpl.class);

	/**
	 * Order matters here: validation runs before any disk change, and the GOT directory made by
	 * createModelDirs then receives GOT.xml and Ids.xml. The core source directory made by
	 * createSourceDirs receives the generated ApplicationPlugin.java last. Each directory step
	 * first deletes any existing tree at the same location, so a rerun starts from empty
	 * directories.
	 */
	@Override
	public void createSolutionPlugin(String solutionName, String solutionPluginName, String descrption) {
		log.info(String.format("开始创建方案插件：%s", solutionName));
		log.info("检查方案插件的合法性");
		checkSolutionPluginForCreate(solutionName, solutionPluginName);
		log.info("创建新方案插件的目录及子目录");
		createModelDirs(solutionName, solutionPluginName);
		log.info("在新创建方案插件的got子目录下生成GOT.xml文件");
		createGOTDefination(solutionName, solutionPluginName);
		log.info("在新创建方案插件的got子目录下生成Ids.xml文件");
		createIdDefination(solutionName, solutionPluginName);
		log.info(String.format("在新创建方案插件的根目录下生成方案插件定义文件%s", "ApplicationPlugin.xml"));
		createSolutionPluginDefination(solutionName, solutionPluginName, descrption);
		log.info("在binary目录下创建方案扩展包的目录及子目录");
		createBinaryDirs(solutionName, solutionPluginName);
		log.info("在源码目录下创建方案插件的目录及子目录");
		createSourceDirs(solutionName, solutionPluginName);
		log.info("在源代码目录下生成方案扩展包的实现类");
		createSolutionPluginClass(solutionName, solutionPluginName);
		log.info(String.format("成功创建方案插件：%s", solutionName));
	}

	/**
	 * Throws ERPException when the current layer may not create this plugin name, when the
	 * solution is unknown or not deployed as Package, when the plugin name is blank, or when the
	 * name is already used by a plugin or by a solution. The checks run in that order, so the
	 * first failing one decides the message.
	 */
	private void checkSolutionPluginForCreate(String solutionName, String pluginName) {
		SolutionPluginAuthorizationManager pluginAuthorizationManager = ObjectContainer
				.getInstance(SolutionPluginAuthorizationManager.class);
		if (!pluginAuthorizationManager.canCreate(pluginName)) {
			// The current layer is looked up only to build the message once authorization has
			// failed.
			throw new ERPException(String.format("当前层为%s，无法创建名为%s的方案插件！",
					ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName(),
					pluginName));
		}
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
		if (null == solutionDefinition) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s不存在，无法创建方案插件", solutionName));
		}
		// Only Package deployment is accepted; any other SolutionDeploymentMode stops creation.
		if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Package) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("方案%s非二进制形式部署，不允许创建方案插件", solutionName));
		}
		if (StringUtils.isBlank(pluginName)) {
			throw new ERPException(ERPExceptionType.ERROR, "插件名称不允许为空");
		}
		SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		if (pluginDefinitionManager.solutionPluginExists(pluginName)) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("存在相同名称的方案插件：%s，无法创建方案插件", pluginName));
		}
		solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		// A plugin may not share its name with a solution either, so the solution registry is
		// checked as well as the plugin registry.
		if (solutionDefinitionManager.solutionExists(pluginName)) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("存在相同名称的方案：%s，无法创建方案插件", pluginName));
		}
	}

	/**
	 * Recreates the plugin's model tree. The old model directory is deleted first. The GOT
	 * directory then gets datadictionary (with datatypes, enums and tables), classes, forms,
	 * menuitems, menus and reports, and a resource directory is added. mkdirs creates missing
	 * parents and returns false rather than failing when a directory already exists.
	 */
	private void createModelDirs(String solutionName, String solutionPluginName) {
		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		removeModelDirs(solutionName, solutionPluginName);
		File modelDir = solutionPluginLocator.getSolutionPluginModelDir(solutionName, solutionPluginName);
		modelDir.mkdirs();
		File got = solutionPluginLocator.getSolutionPluginGOTDir(solutionName, solutionPluginName);
		got.mkdirs();
		File datadictionary = new File(got, "datadictionary");
		datadictionary.mkdirs();
		new File(datadictionary, "datatypes").mkdirs();
		new File(datadictionary, "enums").mkdirs();
		new File(datadictionary, "tables").mkdirs();
		File classes = new File(got, "classes");
		classes.mkdirs();
		File forms = new File(got, "forms");
		forms.mkdirs();
		File menuitems = new File(got, "menuitems");
		menuitems.mkdirs();
		File menus = new File(got, "menus");
		menus.mkdirs();
		File reports = new File(got, "reports");
		reports.mkdirs();
		File resDir = solutionPluginLocator.getSolutionPluginResourceDir(solutionName, solutionPluginName);
		resDir.mkdirs();
	}

	private void createGOTDefination(String solutionName, String solutionPluginName) {
		// Copies the bundled GOT.xml template, read from the classpath through
		// SolutionExtensionFactory, byte for byte into the plugin's GOT directory; an IOException
		// while reading or writing becomes an ERPException.
		URL gotSrcUrl = SolutionExtensionFactory.class.getResource("/Template/GOT.xml");
		File gotDestFile = new File(
				ObjectContainer.getInstance(SolutionPluginLocator.class)
						.getSolutionPluginGOTDir(solutionName, solutionPluginName),
				"GOT.xml");
		try {
			// try-with-resources closes the template stream even when the write fails.
			try (InputStream in = gotSrcUrl.openStream()) {
				byte[] gotFileContent = IOUtils.toByteArray(in);
				FileUtils.writeByteArrayToFile(gotDestFile, gotFileContent);
			}
		} catch (IOException ex) {
			throw new ERPException("为方案创建GOT.xml文件时出现错误！", ex);
		}
	}

	/**
	 * Generates Ids.xml by running the Ids.xslt stylesheet over the empty template. The layer name
	 * plg and a LayerLevel of 5 are passed as stylesheet variables, and the output goes to the
	 * absolute path of GOT/Ids.xml.
	 */
	private void createIdDefination(String solutionName, String solutionPluginName) {
		File gotDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginGOTDir(solutionName, solutionPluginName);
		File idDefinationFile = new File(gotDir, "Ids.xml");
		String idDefinationFilePath = idDefinationFile.getAbsolutePath();
		Map<String, Object> xsltVariableMap = new HashMap<String, Object>();
		xsltVariableMap.put("Layer", "plg");
		xsltVariableMap.put("LayerLevel", 5);
		XMLHelper.transform(SolutionExtensionFactory.class.getResource("/Xslt/Solution/Ids.xslt"),
				SolutionExtensionFactory.class.getResource("/Template/EMPTY.xml"), idDefinationFilePath,
				xsltVariableMap);
	}

	/**
	 * Registers the plugin definition through SolutionPluginDefiner. It passes the parent
	 * solution's name and version, a fresh random UUID string, the plugin name with a starting
	 * version of 1.0.0, the description and the absolute model directory path. The solution lookup
	 * relies on checkSolutionPluginForCreate having already confirmed that the solution exists.
	 */
	private void createSolutionPluginDefination(String solutionName, String solutionPluginName, String description) {
		SolutionPluginDefiner solutionPluginDefiner = ObjectContainer.getInstance(SolutionPluginDefiner.class);
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionName);
		solutionPluginDefiner.defineSolution(solutionName, solutionDefinition.getSolutionVersion(),
				UUID.randomUUID().toString(), solutionPluginName, "1.0.0", description,
				ObjectContainer.getInstance(SolutionPluginLocator.class)
						.getSolutionPluginModelDir(solutionName, solutionPluginName).getAbsolutePath());
	}

	/**
	 * Deletes any previous binary tree, then makes the locator's binary, classes and lib
	 * directories for this plugin.
	 */
	private void createBinaryDirs(String solutionName, String solutionPluginName) {
		removeBinaryDirs(solutionName, solutionPluginName);
		ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginBinaryDir(solutionName, solutionPluginName).mkdirs();
		ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginClassesDir(solutionName, solutionPluginName).mkdirs();
		ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginLibDir(solutionName, solutionPluginName).mkdirs();
	}

	/**
	 * Recreates the Java source tree. The old source directory is deleted, then a fixed set of
	 * package directories is made, including the nested classes/base and tables/base, and the
	 * client-side tree is built last. The core directory made here is where
	 * createSolutionPluginClass later writes its class.
	 */
	private void createSourceDirs(String solutionName, String solutionPluginName) {
		removeSourceDirs(solutionName, solutionPluginName);
		File sourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginSourceDir(solutionName, solutionPluginName);
		sourceDir.mkdirs();
		File classesDir = new File(sourceDir, "classes");
		classesDir.mkdirs();
		File classes_baseDir = new File(sourceDir, "classes/base");
		classes_baseDir.mkdirs();
		File coreDir = new File(sourceDir, "core");
		coreDir.mkdirs();
		File datatypesDir = new File(sourceDir, "datatypes");
		datatypesDir.mkdirs();
		File enumsDir = new File(sourceDir, "enums");
		enumsDir.mkdirs();
		File formsDir = new File(sourceDir, "forms");
		formsDir.mkdirs();
		File jobsDir = new File(sourceDir, "jobs");
		jobsDir.mkdirs();
		File reportsDir = new File(sourceDir, "reports");
		reportsDir.mkdirs();
		File servicesDir = new File(sourceDir, "services");
		servicesDir.mkdirs();
		File tablesDir = new File(sourceDir, "tables");
		tablesDir.mkdirs();
		File tables_baseDir = new File(sourceDir, "tables/base");
		tables_baseDir.mkdirs();
		File utilsDir = new File(sourceDir, "utils");
		utilsDir.mkdirs();
		File importsDir = new File(sourceDir, "imports");
		importsDir.mkdirs();
		File menuItemsDir = new File(sourceDir, "menuitems");
		menuItemsDir.mkdirs();
		createClientSourceDir(solutionName, solutionPluginName);
	}

	/**
	 * Builds the client source directories and the front-end config scripts for layer plg. The
	 * scripts go to cfgs/plg/<solution>/<plugin> two levels above the client source root. Each
	 * script is copied from a classpath template and then rewritten with its placeholders
	 * replaced.
	 */
	private void createClientSourceDir(String solutionName, String solutionPluginName) {
		String layerName = "plg";
		log.info(String.format("创建%s层%s插件客户端源码目录", layerName, solutionPluginName));
		File sourceRootDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginClientSourceRootDir(solutionName, solutionPluginName);
		sourceRootDir.mkdirs();
		File sourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginClientSourceDir(solutionName, solutionPluginName);
		sourceDir.mkdirs();
		new File(sourceDir, "forms").mkdirs();
		log.info(String.format("创建%s层%s插件客户端源代码配置文件", layerName, solutionPluginName));
		try {
			// For solution Sales and plugin a.b this gives plg/Sales/a.b. base.js then gets the
			// file name plg_a.b.js and the source path /a/b/layers/plg, because dots in the plugin
			// name become slashes.
			String packageJsDirName = String.format("%s/%s/%s", layerName, solutionName, solutionPluginName);
			File configJSDir = new File(sourceRootDir.getParentFile().getParentFile(), String.format("cfgs/%s",
					String.format("%s/%s/%s", layerName, solutionName, solutionPluginName)));
			if (!configJSDir.exists())
				configJSDir.mkdirs();
			File baseJSFile = new File(configJSDir, "base.js");
			// Each template is copied to disk, read back as UTF-8 and written over with the
			// substituted text; String.replace substitutes every occurrence of a placeholder.
			FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/base.js"), baseJSFile);
			FileUtils.write(baseJSFile,
					FileUtils.readFileToString(baseJSFile, "UTF-8").replace("${packageJsDirName}", packageJsDirName)
							.replace("${packageJsFileName}", String.format("%s_%s.js", layerName, solutionPluginName))
							.replace("${relattivePath}", "/../..")
							.replace("${sourcePath}",
									String.format("/%s/layers/%s", solutionPluginName.replace(".", "/"), layerName)),
					"utf-8");
			File defaultJSFile = new File(configJSDir, "defaults.js");
			FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/defaults.js"), defaultJSFile);
			// defaults.js and dist.js receive the same two substitutions: the client source root's
			// own directory name and the fixed relative path /../..
			FileUtils.write(defaultJSFile, FileUtils.readFileToString(defaultJSFile, "UTF-8")
					.replace("${relativeSourceDir}", sourceRootDir.getName()).replace("${relattivePath}", "/../.."),
					"UTF-8");
			File distJSFile = new File(configJSDir, "dist.js");
			FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/dist.js"), distJSFile);
			FileUtils.write(distJSFile,
					FileUtils.readFileToString(distJSFile, "UTF-8").replace("${relativeSourceDir}", sourceRootDir.getName())
							.replace("${relattivePath}", "/../.."),
					"UTF-8");
			// index.js is created as an empty file in the client source root.
			File indexJSFile = new File(sourceRootDir, "index.js");
			FileUtils.write(indexJSFile, "", "utf-8");
		} catch (IOException ex) {
			throw new ERPException(String.format("创建%s层%s插件客户端源代码配置文件错误", layerName, solutionPluginName), ex);
		}
	}

	/**
	 * Writes core/ApplicationPlugin.java by running SolutionPlugin.xslt over the empty template,
	 * with the layer plg and the plugin name as stylesheet variables.
	 */
	private void createSolutionPluginClass(String solutionName, String solutionPluginName) {
		File solutionDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginSourceDir(solutionName, solutionPluginName);
		File solutionPluginFile = new File(solutionDir, "core/ApplicationPlugin.java");
		String solutionPluginClassPath = solutionPluginFile.getAbsolutePath();
		Map<String, Object> xsltVariableMap = new HashMap<String, Object>();
		xsltVariableMap.put("Layer", "plg");
		xsltVariableMap.put("SolutionPlugin", solutionPluginName);
		XMLHelper.transform(SolutionExtensionFactory.class.getResource("/Xslt/Solution/SolutionPlugin.xslt"),
				SolutionExtensionFactory.class.getResource("/Template/EMPTY.xml"), solutionPluginClassPath,
				xsltVariableMap);
	}

	/**
	 * Deletes the whole model directory when it exists. deleteDirectory removes it recursively,
	 * and its IOException becomes an ERPException that stops creation.
	 */
	private void removeModelDirs(String solutionName, String solutionPluginName) {
		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		File modelRootDir = solutionPluginLocator.getSolutionPluginModelDir(solutionName, solutionPluginName);
		try {
			if (modelRootDir.exists())
				FileUtils.deleteDirectory(modelRootDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案%s插件的GOT模型根目录！", solutionName, solutionPluginName), e);
		}
	}

	/**
	 * Same pattern for the binary root, located from the solution and plugin names.
	 */
	private void removeBinaryDirs(String solutionName, String solutionPluginName) {
		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		File binaryRootDir = solutionPluginLocator.getSolutionPluginBinaryDir(solutionName, solutionPluginName);
		try {
			if (binaryRootDir.exists())
				FileUtils.deleteDirectory(binaryRootDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案扩展包的Binary根目录！", solutionName), e);
		}
	}

	/**
	 * Same pattern for the Java source directory that createSourceDirs rebuilds.
	 */
	private void removeSourceDirs(String solutionName, String solutionPluginName) {
		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		File sourceDir = solutionPluginLocator.getSolutionPluginSourceDir(solutionName, solutionPluginName);
		try {
			if (sourceDir.exists())
				FileUtils.deleteDirectory(sourceDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案插件的Java源代码根目录！", solutionName), e);
		}
	}

	/**
	 * Recycling runs checks, then table rollback, then removes the binary, model, Java source and
	 * compiled class directories. An exception from the rollback ends the call before any
	 * directory is deleted, so no files are removed when a table cannot be rolled back.
	 */
	@Override
	public void recycleSolutionPlugin(String solutionPluginName) {
		log.info(String.format("开始销毁（回收）方案插件：%s", solutionPluginName));
		log.info("检查待回收方案插件的合法性");
		checkSolutionPluginForRecycle(solutionPluginName);
		log.info("处理Table，对方案插件中的所有Table进行回滚操作");
		rollbackTables(solutionPluginName);
		log.info("删除binary下该方案插件依赖的第三方Jar包");
		removeBinaryDirs(solutionPluginName);
		log.info("删除model目录下的方案插件模型目录及子目录");
		removeModelDirs(solutionPluginName);
		log.info("删除项目源码目录下的方案插件目录及子目录");
		removeSourceDirs(solutionPluginName);
		log.info("删除方案插件已编译出来的classes");
		removeClassDirs(solutionPluginName);
		log.info(String.format("成功销毁（回收）方案插件：%s", solutionPluginName));
	}

	/**
	 * Only two checks apply here. A blank name fails with a WARN-typed ERPException before the
	 * authorization manager is consulted.
	 */
	private void checkSolutionPluginForRecycle(String solutionPluginName) {
		if (StringUtils.isBlank(solutionPluginName))
			throw new ERPException(ERPExceptionType.WARN, "方案插件名称不能为空字符串！");
		SolutionPluginAuthorizationManager pluginAuthorizationManager = ObjectContainer
				.getInstance(SolutionPluginAuthorizationManager.class);
		if (!pluginAuthorizationManager.canRecycle(solutionPluginName)) {
			throw new ERPException(String.format("不允许回收%s方案插件！", solutionPluginName));
		}
	}

	/**
	 * Rolls back each Table entity the plugin lists. The file name gives the table name,
	 * GOTEntityManager maps that name to an entity id, and the entity fetched for the Delete
	 * operation is deleted with true as its argument. Files whose names do not end in .xml are
	 * logged and skipped.
	 */
	private void rollbackTables(String solutionPluginName) {
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager
				.getSolutionPlugin(solutionPluginName);
		Map<String, File> tableFiles = solutionPluginDefinition.getEntityFiles(EntityType.Table);
		log.info(String.format("方案插件中有%s张Table需要进行回滚操作", tableFiles.size()));
		for (File table : tableFiles.values()) {
			if (table.getName().endsWith(".xml")) {
				// Cuts at the first .xml, so Customer.xml gives the table name Customer.
				String tableName = table.getName().substring(0, table.getName().indexOf(".xml"));
				String id = ObjectContainer.getInstance(GOTEntityManager.class).getEntityId(EntityType.Table,
						tableName);
				Entity entity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Delete,
						EntityType.Table, id);
				log.info(String.format("对%s表进行回滚操作", tableName));
				// The returned string is checked before the next table is handled, so the first
				// failing table ends the loop and later tables are left as they are.
				String result = entity.delete(true);
				try {
					// The delete result is an XML fragment; wrap it so it can be parsed as one document
					Document doc = DocumentHelper.parseText("<Result>" + result + "</Result>");
					Element rootElement = doc.getRootElement();
					// A failure is either root text that starts with false after trimming, as in
					// <Result>false</Result>, or at least one direct Error child element. A result
					// that is not well-formed XML is also reported as a failure, through the
					// DocumentException branch.
					if (rootElement.getTextTrim().startsWith("false") || rootElement.elements("Error").size() > 0)
						throw new ERPException(ERPExceptionType.ERROR,
								String.format("对%s表进行回滚操作时出现错误：%s", tableName, result));
				} catch (DocumentException ex) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("对%s表进行回滚操作时出现错误：%s", tableName, result), ex);
				}
			} else {
				log.warn(String.format("%s不是合法的Table文件，跳过处理", table.getName()));
			}
		}
	}

	/**
	 * Unlike the two-argument overloads, this and the following helpers take their paths from the
	 * plugin definition registered under the plugin name.
	 */
	private void removeBinaryDirs(String solutionPluginName) {
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager
				.getSolutionPlugin(solutionPluginName);
		File binaryRootDir = new File(solutionPluginDefinition.getPluginBinaryDir());
		try {
			if (binaryRootDir.exists())
				FileUtils.deleteDirectory(binaryRootDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案插件的Binary根目录！", solutionPluginName), e);
		}
	}

	private void removeModelDirs(String solutionPluginName) {
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager
				.getSolutionPlugin(solutionPluginName);
		File modelRootDir = new File(solutionPluginDefinition.getPluginModelDir());
		try {
			if (modelRootDir.exists())
				FileUtils.deleteDirectory(modelRootDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案插件的GOT模型根目录！", solutionPluginName), e);
		}
	}

	/**
	 * The source root is located from the solution name stored in the plugin's definition, and the
	 * whole root directory is deleted.
	 */
	private void removeSourceDirs(String solutionPluginName) {
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager
				.getSolutionPlugin(solutionPluginName);
		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		File sourceRootDir = solutionPluginLocator.getSolutionPluginSourceRootDir(
				solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName);
		try {
			if (sourceRootDir.exists())
				FileUtils.deleteDirectory(sourceRootDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案插件的Java源代码根目录！", solutionPluginName), e);
		}
	}

	/**
	 * Deletes the compiled classes directory, found by the locator from the definition's solution
	 * name and the plugin name; this is the last step of recycling.
	 */
	private void removeClassDirs(String solutionPluginName) {
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager
				.getSolutionPlugin(solutionPluginName);
		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		File classesDir = solutionPluginLocator.getSolutionPluginClassesDir(
				solutionPluginDefinition.getSolutionDefinition().getSolutionName(), solutionPluginName);
		try {
			if (classesDir.exists())
				FileUtils.deleteDirectory(classesDir);
		} catch (IOException e) {
			throw new ERPException(String.format("未能删除%s方案插件的class根目录！", solutionPluginName), e);
		}
	}
}
