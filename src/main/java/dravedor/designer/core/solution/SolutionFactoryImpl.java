/*
 * Creates and recycles solutions on disk. createSolution validates the name, lays out the model
 * tree, writes GOT.xml, Ids.xml and the solution definition, then builds the binary, source and
 * client-source trees and a generated Application.java. recycleSolution validates, rolls back
 * every table XML through the GOT entity manager, then deletes the binary, model, source and
 * classes directories. Every location comes from the SolutionLocator held by ObjectContainer, so
 * creation and recycling resolve the same paths. The model, binary and source steps delete any
 * existing tree before recreating it, and file errors in the shown steps are rethrown as
 * ERPException, stopping the remaining steps.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SolutionFactoryImpl implements SolutionFactory {

	private static Logger log = Logger.getLogger(SolutionFactoryImpl.class);

	/**
	 * Steps run in a fixed order: directories must exist before GOT.xml, Ids.xml and the
	 * definition are written into them, and createSolutionClass writes into the core folder that
	 * createSourceDirs builds. An exception leaves the output of earlier steps on disk.
	 */
	@Override
	public void createSolution(SolutionDefinition solution) {
		log.info(String.format("开始创建方案：%s", solution.getSolutionName()));

		// The length limit is checked before any other validation or file work; a 26-character
		// name throws here, while a 25-character name goes on to the checks.
		if (solution.getSolutionName().length() > 25) {
			throw new ERPException("方案名称总长度不允许超过25位");
		}
		
		// 检查方案建立的合法性
		log.info("检查方案的合法性");
		// Throws if the current layer may not create this name, if the name is blank, or if a
		// solution with this name already exists.
		checkSolutionForCreate(solution.getSolutionName());

		// 在项目的solutions目录下创建新方案的目录
		log.info("在项目的solutions目录下创建新方案的目录及子目录");
		createModelDirs(solution.getSolutionName());

		// 在新创建方案的got子目录下生成GOT.xml文件
		log.info("在新创建方案的got子目录下生成GOT.xml文件");
		createGOTDefination(solution.getSolutionName());

		// 在新创建方案的got子目录下生成Ids.xml文件
		log.info("在新创建方案的got子目录下生成Ids.xml文件");
		createIdDefination(solution.getSolutionName());

		// 在新创建方案的根目录下生成方案定义文件
		log.info(String.format("在新创建方案的根目录下生成方案定义文件%s",
				"Application.xml"));
		createSolutionDefination(solution);

		// 在项目的lib目录下创建新方案的子目录
		log.info("在lib目录下创建方案的目录及子目录");
		createBinaryDirs(solution.getSolutionName());

		// 在项目的src目录下创建新方案的子目录
		log.info("在src目录下创建方案的目录及子目录");
		createSourceDirs(solution.getSolutionName());

		// 在源代码目录下生成方案的实现类
		log.info("在源代码目录下生成方案的实现类");
		createSolutionClass(solution.getSolutionName());

		log.info(String.format("成功创建方案：%s", solution.getSolutionName()));
	}

	/**
	 * Tables are rolled back while the model directory holding their XML files still exists;
	 * removeModelDirs runs later, since deleting it first would leave rollbackTables nothing to
	 * list.
	 */
	@Override
	public void recycleSolution(String solutionName) {
		log.info(String.format("开始销毁（回收）方案：%s", solutionName));

		// 检查待回收方案的合法性
		log.info("检查待回收方案的合法性");
		checkSolutionForRecycle(solutionName);

		// 处理Table
		// 对方案中的所有Table进行回滚操作
		log.info("处理Table，对方案中的所有Table进行回滚操作");
		rollbackTables(solutionName);

		// 删除lib下该方案依赖的第三方Jar包
		log.info("删除lib下该方案依赖的第三方Jar包");
		removeBinaryDirs(solutionName);

		// 删除项目的solutions目录下的方案目录及子目录
		log.info("删除项目的solutions目录下的方案目录及子目录");
		removeModelDirs(solutionName);

		// 删除项目src目录下的方案目录及子目录
		log.info("删除项目src目录下的方案目录及子目录");
		removeSourceDirs(solutionName);

		// 删除方案已编译出来的classes
		log.info("删除方案已编译出来的classes");
		removeClassDirs(solutionName);

		log.info(String.format("成功销毁（回收）方案：%s", solutionName));
	}

	/**
	 * Deleting first keeps files from an earlier solution of the same name from surviving into the
	 * new one.
	 */
	private void createModelDirs(String solutionName) {
		SolutionLocator solutionLocator = ObjectContainer
				.getInstance(SolutionLocator.class);

		// 创建前，删除原先目录（如果有）
		this.removeModelDirs(solutionName);

		File solutionDir = solutionLocator.getSolutionModelDir(solutionName);
		solutionDir.mkdirs();

		File gotDir = solutionLocator.getSolutionGOTDir(solutionName);
		gotDir.mkdirs();

		// rollbackTables later lists table XML files from got/datadictionary/tables, the folder
		// created here.
		File datadictionaryDir = new File(gotDir, "datadictionary");
		datadictionaryDir.mkdirs();
		new File(datadictionaryDir, "datatypes").mkdirs();
		new File(datadictionaryDir, "enums").mkdirs();
		new File(datadictionaryDir, "maps").mkdirs();
		new File(datadictionaryDir, "tables").mkdirs();

		File classesDir = new File(gotDir, "classes");
		classesDir.mkdirs();

		File formsDir = new File(gotDir, "forms");
		formsDir.mkdirs();

		File menuitemsDir = new File(gotDir, "menuitems");
		menuitemsDir.mkdirs();

		File menusDir = new File(gotDir, "menus");
		menusDir.mkdirs();

		File queriesDir = new File(gotDir, "queries");
		queriesDir.mkdirs();

		File reportsDir = new File(gotDir, "reports");
		reportsDir.mkdirs();
		
		File resourceDir = solutionLocator.getSolutionResourceDir(solutionName);
		resourceDir.mkdirs();
	}

	private void createGOTDefination(String solutionName) {
		// The GOT.xml template is copied byte for byte from the classpath into the GOT directory,
		// which createModelDirs has already created.
		URL gotSrcUrl = SolutionFactory.class.getResource("/Template/GOT.xml");
		File gotDestFile = new File(ObjectContainer.getInstance(
				SolutionLocator.class).getSolutionGOTDir(solutionName),
				"GOT.xml");
		try {
			// try-with-resources closes the template stream whether or not the write succeeds.
			try (InputStream input = gotSrcUrl.openStream()) {
				byte[] bytes = IOUtils.toByteArray(input);
				FileUtils.writeByteArrayToFile(gotDestFile, bytes);
			}
		} catch (IOException e) {
			throw new ERPException("为方案创建GOT.xml文件时出现错误！", e);
		}
	}

	private void createIdDefination(String solutionName) {
		String idsPath = new File(ObjectContainer.getInstance(
				SolutionLocator.class).getSolutionGOTDir(solutionName),
				"Ids.xml").getAbsolutePath();

		// Ids.xml is produced by applying Ids.xslt to the empty template, with Layer "app" and
		// LayerLevel 4 passed as stylesheet parameters.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Layer", "app");
		params.put("LayerLevel", 4);

		XMLHelper.transform(
				SolutionFactory.class.getResource("/Xslt/Solution/Ids.xslt"),
				SolutionFactory.class.getResource("/Template/EMPTY.xml"),
				idsPath, params);
	}

	private void createSolutionDefination(SolutionDefinition solution) {
		SolutionDefiner solutionDefiner = ObjectContainer
				.getInstance(SolutionDefiner.class);

		// The registered SolutionDefiner receives the absolute model directory path as its target,
		// along with the full definition.
		solutionDefiner.defineSolution(ObjectContainer.getInstance(
				SolutionLocator.class)
				.getSolutionModelDir(solution.getSolutionName())
				.getAbsolutePath(), solution);
	}

	private void createBinaryDirs(String solutionName) {
		// 创建前，删除原先目录（如果该目录存在）
		removeBinaryDirs(solutionName);

		// The binary directory was just removed; it is recreated together with the classes and lib
		// directories that the locator reports.
		ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionBinaryDir(solutionName).mkdirs();
		ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionClassesDir(solutionName).mkdirs();
		ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionLibDir(solutionName).mkdirs();
	}

	private void createSourceDirs(String solutionName) {
		// 创建前，删除原先目录（如果有）
		this.removeSourceDirs(solutionName);

		File sourceDir = ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionSourceDir(solutionName);
		sourceDir.mkdirs();

		File classesDir = new File(sourceDir, "classes");
		classesDir.mkdirs();

		// mkdirs also creates missing parents, so the nested classes/base and tables/base folders
		// need no separate parent step.
		File classesBaseDir = new File(sourceDir, "classes/base");
		classesBaseDir.mkdirs();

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

		File tablesBaseDir = new File(sourceDir, "tables/base");
		tablesBaseDir.mkdirs();

		File utilDir = new File(sourceDir, "utils");
		utilDir.mkdirs();

		File importsDir = new File(sourceDir, "imports");
		importsDir.mkdirs();

		File menuitemsDir = new File(sourceDir, "menuitems");
		menuitemsDir.mkdirs();

		// 创建客户端代码目录
		this.createClientSourceDir(solutionName);
	}

	/**
	 * 处理客户端代码：1.创建目录； 2.创建相关配置
	 */
	private void createClientSourceDir(String solutionName) {
		// 创建客户端代码目录
		log.info(String.format("创建%s层%s应用客户端源码目录",
				"app", solutionName));

		// 创建根目录
		File clientSourceRootDir = ObjectContainer
				.getInstance(SolutionLocator.class)
				.getSolutionClientSourceRootDir(solutionName);
		// The config files and index.js below are placed relative to this root, so it is created
		// before the source folder beneath it.
		clientSourceRootDir.mkdirs();

		// 创建源码目录
		File clientSourceDir = ObjectContainer
				.getInstance(SolutionLocator.class)
				.getSolutionClientSourceDir(solutionName);
		clientSourceDir.mkdirs();

		new File(clientSourceDir, "forms").mkdirs();

		// 创建配置脚本
		// 1.首先通过copy方式创建配置Js文件，之后对指定的内容进行替换
		log.info(String.format("创建%s层%s应用客户端源代码配置文件",
				"app", solutionName));
		try {
			// Config scripts go into cfgs/app/<solutionName> under the root's grandparent; for a
			// root at /p/x/y/root that gives /p/x/cfgs/app/<solutionName>.
			File configJSDir = new File(clientSourceRootDir.getParentFile()
					.getParentFile(),
					String.format("cfgs/%s", "app"
							+ "/" + solutionName));
			if (!configJSDir.exists()) {
				configJSDir.mkdirs();
			}

			// [begin] 生成Base JS配置文件
			File baseJsFile = new File(configJSDir, "base.js");
			FileUtils.copyURLToFile(
					LayerFactory.class.getResource("/Front/base.js"),
					baseJsFile);
			// The template is copied from the classpath, read back and rewritten with its
			// placeholders replaced. For solution "a.b", ${packageJsDirName} becomes app/a.b,
			// ${packageJsFileName} becomes app_a.b.js, ${relattivePath} becomes /.., and
			// ${sourcePath} becomes /a/b/layers/app, because only the source path turns dots into
			// slashes.
			FileUtils.write(
					baseJsFile,
					FileUtils
							.readFileToString(baseJsFile, "UTF-8")
							.replace(
									"${packageJsDirName}",
									"app" + "/"
											+ solutionName)
							.replace(
									"${packageJsFileName}",
									"app" + "_"
											+ solutionName + ".js")
							.replace("${relattivePath}", "/..")
							.replace(
									"${sourcePath}",
									String.format("/%s/layers/%s",
											solutionName.replace(".", "/"),
											"app")),
					"utf-8");
			// [end] 生成Base JS配置文件

			// [begin] 生成Default JS配置文件
			File defaultJSFile = new File(configJSDir, "defaults.js");
			FileUtils.copyURLToFile(
					LayerFactory.class.getResource("/Front/defaults.js"),
					defaultJSFile);
			// ${relativeSourceDir} is filled with just the last name segment of the client source
			// root, not a full path.
			FileUtils
					.write(defaultJSFile,
							FileUtils.readFileToString(defaultJSFile, "UTF-8")
									.replace("${relativeSourceDir}",
											clientSourceRootDir.getName())
									.replace("${relattivePath}", "/.."),
							"UTF-8");
			// [end] 生成Default JS配置文件

			// [begin] 生成Dist JS配置文件
			File distJSFile = new File(configJSDir, "dist.js");
			FileUtils.copyURLToFile(
					LayerFactory.class.getResource("/Front/dist.js"),
					distJSFile);
			// dist.js receives the same two replacements as defaults.js.
			FileUtils.write(
					distJSFile,
					FileUtils
							.readFileToString(distJSFile, "UTF-8")
							.replace("${relativeSourceDir}",
									clientSourceRootDir.getName())
							.replace("${relattivePath}", "/.."), "UTF-8");
			// [end] 生成Dist JS配置文件

			// 2.创建内容为空的index.js文件
			File indexJSFile = new File(clientSourceRootDir, "index.js");
			// index.js is created with empty content in the client source root, beside the forms
			// folder.
			FileUtils.write(indexJSFile, "", "utf-8");
		} catch (IOException e) {
			// Any IOException from the copies, reads or writes ends the whole client setup with an
			// ERPException naming the layer and solution.
			throw new ERPException(String.format("创建%s层%s应用客户端源代码配置文件错误",
					"app", solutionName), e);
		}
	}

	private void createSolutionClass(String solutionName) {
		String solutionClassPath = new File(ObjectContainer.getInstance(
				SolutionLocator.class).getSolutionSourceDir(solutionName),
				"core/Application.java").getAbsolutePath();

		// Application.java under core is generated by applying Solution.xslt to the empty template
		// with Layer "app" and the solution name as parameters.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Layer", "app");
		params.put("Solution", solutionName);

		XMLHelper.transform(SolutionFactory.class
				.getResource("/Xslt/Solution/Solution.xslt"),
				SolutionFactory.class.getResource("/Template/EMPTY.xml"),
				solutionClassPath, params);
	}

	/**
	 * Authorization is checked first and its message reports the current layer name; then names
	 * that are empty after trimming fail with a WARN exception, then names already known to
	 * SolutionDefinitionManager.
	 */
	private void checkSolutionForCreate(String solution) {
		if (!ObjectContainer.getInstance(SolutionAuthorizationManager.class)
				.canCreate(solution)) {
			throw new ERPException(String.format(
					"当前层为%s，无法创建名为%s的方案！",
					ObjectContainer.getInstance(LayerDefinationManager.class)
							.getCurrentLayer().getLayerName(), solution));
		}

		if ((solution == null) || (solution.trim().equals(""))) {
			throw new ERPException(ERPExceptionType.WARN, "方案名不能为空字符串！");
		}

		SolutionDefinitionManager solutionManager = ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		if (solutionManager.solutionExists(solution)) {
			throw new ERPException(String.format(
					"方案名冲突，系统中已存在名为%s的方案！", solution));
		}
	}

	/**
	 * Here the blank-name check runs before the authorization check, so a blank name fails with a
	 * WARN exception without consulting SolutionAuthorizationManager.
	 */
	private void checkSolutionForRecycle(String solution) {
		if ((solution == null) || (solution.trim().equals(""))) {
			throw new ERPException(ERPExceptionType.WARN, "方案名不能为空字符串！");
		}

		if (!ObjectContainer.getInstance(SolutionAuthorizationManager.class)
				.canRecycle(solution)) {
			throw new ERPException(String.format("不允许回收%s方案！", solution));
		}
	}

	/**
	 * Deletes the whole model tree; createModelDirs and recycleSolution both use it, and an
	 * IOException becomes an ERPException naming the solution.
	 */
	private void removeModelDirs(String solutionName) {
		SolutionLocator solutionLocator = ObjectContainer
				.getInstance(SolutionLocator.class);

		File solutionDir = solutionLocator.getSolutionModelDir(solutionName);
		try {
			FileUtils.deleteDirectory(solutionDir);
		} catch (IOException e) {
			throw new ERPException(String.format(
					"未能删除%s方案的GOT模型根目录！", solutionName), e);
		}
	}
	
	/**
	 * Deletes the solution's binary directory tree, used both before recreation and during
	 * recycling.
	 */
	private void removeBinaryDirs(String solutionName) {
		File bianryDir = ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionBinaryDir(solutionName);
		try {
			FileUtils.deleteDirectory(bianryDir);
		} catch (IOException e) {
			throw new ERPException(
					String.format("未能删除%s方案的Lib根目录！", solutionName), e);
		}
	}

	/**
	 * Deletes the Java source tree, which also holds the generated core/Application.java.
	 */
	private void removeSourceDirs(String solutionName) {
		File sourceDir = ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionSourceDir(solutionName);
		try {
			FileUtils.deleteDirectory(sourceDir);
		} catch (IOException e) {
			throw new ERPException(String.format(
					"未能删除%s方案的Java源代码根目录！", solutionName), e);
		}
	}

	/**
	 * Deletes the directory the locator gives for compiled classes, the last recycling step.
	 */
	private void removeClassDirs(String solutionName) {
		File classDir = ObjectContainer.getInstance(SolutionLocator.class)
				.getSolutionClassesDir(solutionName);
		try {
			FileUtils.deleteDirectory(classDir);
		} catch (IOException e) {
			throw new ERPException(
					String.format("未能删除%s方案的class根目录！", solutionName), e);
		}
	}

	private void rollbackTables(String solutionName) {
		File solutionDir = ObjectContainer
				.getInstance(SolutionLocator.class)
				.getSolutionModelDir(solutionName);

		File tablesDir = new File(solutionDir, "got/datadictionary/tables");
		// A missing tables folder yields an empty array, so a solution without tables logs a count
		// of 0 and skips the loop.
		File[] tables = tablesDir.isDirectory() ? tablesDir.listFiles() : new File[0];

		log.info(String.format("方案中有%s张Table需要进行回滚操作", tables.length));
		for(File table : tables){
			// Only .xml files are treated as tables; a stray readme.txt is logged and skipped.
			if(!table.getName().endsWith(".xml")){
				log.warn(String.format("%s不是合法的Table文件，跳过处理",table.getName()));
				continue;
			}
			
			// The table name is the file name up to the first ".xml"; Customer.xml gives Customer.
			String tableName = table.getName().substring(0,table.getName().indexOf(".xml"));
			// The name is resolved to an entity id, and that id is used to fetch the entity
			// prepared for a Delete operation.
			String tableId = ObjectContainer.getInstance(GOTEntityManager.class).getEntityId(
					EntityType.Table, tableName);
			Entity tableEntity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(
					EntityOperation.Delete, EntityType.Table, tableId);
			
			log.info(String.format("对%s表进行回滚操作", tableName));
			// The text returned by delete(true) is wrapped in a Result element so a fragment with
			// several top-level nodes still parses as one document.
			String result = tableEntity.delete(true);
			try {
				Element resultElement = DocumentHelper.parseText("<Result>"
						+ result + "</Result>").getRootElement();
				// Rollback counts as failed when the trimmed text starts with "false" or any Error
				// child exists; "<Error>x</Error>" fails, "true" passes. Throwing ends the loop,
				// so later tables and the directory deletions in recycleSolution do not run.
				if(resultElement.getTextTrim().startsWith("false") || resultElement.elements("Error").size() > 0){
					throw new ERPException(ERPExceptionType.ERROR,String.format(
							"对%s表进行回滚操作时出现错误：%s", tableName,result));
				}
			} catch (DocumentException e) {
				throw new ERPException(ERPExceptionType.ERROR,String.format(
						"对%s表进行回滚操作时出现错误：%s", tableName, result),e);
			}
		}
	}
}
