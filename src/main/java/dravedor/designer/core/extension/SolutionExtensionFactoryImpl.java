/*
 * Creates and removes solution extension packages on disk. Creation validates the name, then
 * rebuilds the model, binary and source directory trees and fills them from classpath templates: a
 * copied GOT.xml, XSLT-generated Ids.xml and core/Extension.java, a definition written through
 * SolutionExtensionDefiner, and client-side JS config files. Recycling validates, rolls back every
 * table entity described in the package's model files, then deletes the binary, model, source-root
 * and classes directories. Every path comes from a SolutionExtensionLocator fetched from
 * ObjectContainer on each call, so the class keeps no state between calls. Validation must run
 * first in both flows because the later steps delete existing directories.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The class holds no instance fields; each helper fetches its collaborators from ObjectContainer
 * and works only from the solution name.
 */
public class SolutionExtensionFactoryImpl implements SolutionExtensionFactory {
	private static Logger log = Logger.getLogger(SolutionExtensionFactoryImpl.class);
	
	@Override
	public void createSolutionExtension(String solutionName) {
		log.info(String.format("开始创建方案扩展包：%s", solutionName));
		
		log.info("检查方案扩展包的合法性");
		this.checkSolutionExtensionForCreate(solutionName);
		
		log.info("在项目的solutionExtensions目录下创建新方案扩展包的目录及子目录");
		this.createModelDirs(solutionName);
		log.info("在新创建方案扩展包的got子目录下生成GOT.xml文件");
		this.createGOTDefination(solutionName);
		log.info("在新创建方案扩展包的got子目录下生成Ids.xml文件");
		this.createIdDefination(solutionName);
		log.info(String.format("在新创建方案扩展包的根目录下生成方案扩展包定义文件%s", "Extension.xml"));
		this.createSolutionExtensionDefination(solutionName);
		
		log.info("在lib目录下创建方案扩展包的目录及子目录");
		this.createBinaryDirs(solutionName);
		
		log.info("在src目录下创建方案扩展包的目录及子目录");
		this.createSourceDirs(solutionName);
		log.info("在源代码目录下生成方案扩展包的实现类");
		this.createSolutionExtensionClass(solutionName);
		
		log.info(String.format("成功创建方案扩展包：%s", solutionName));
	}
	
	/**
	 * Deletes the whole existing model directory first, so a rebuild starts empty, then recreates
	 * the GOT folder tree under the locator's GOT directory. mkdirs also creates missing parents.
	 */
	private void createModelDirs(String solutionName) {
		SolutionExtensionLocator solutionExtensionLocator = 
				ObjectContainer.getInstance(SolutionExtensionLocator.class);
		
		this.removeModelDirs(solutionName);
		
		File solutionExtensionDir = solutionExtensionLocator.getSolutionExtensionModelDir(solutionName);
		solutionExtensionDir.mkdirs();
		
		File gotDir = solutionExtensionLocator.getSolutionExtensionGOTDir(solutionName);
		gotDir.mkdirs();
		
		File datadictionaryDir = new File(gotDir, "datadictionary");
		datadictionaryDir.mkdirs();
		new File(datadictionaryDir, "datatypes").mkdirs();
		new File(datadictionaryDir, "enums").mkdirs();
		new File(datadictionaryDir, "tables").mkdirs();
		
		File classesDir = new File(gotDir, "classes");
		classesDir.mkdirs();
		
		File formsDir = new File(gotDir, "forms");
		formsDir.mkdirs();
		
		File menuitemsDir = new File(gotDir, "menuitems");
		menuitemsDir.mkdirs();
		
		File menusDir = new File(gotDir, "menus");
		menusDir.mkdirs();
		
		File reportsDir = new File(gotDir, "reports");
		reportsDir.mkdirs();
		
		File resourceDir = solutionExtensionLocator.getSolutionExtensionResourceDir(solutionName);
		resourceDir.mkdirs();
	}
	
	/**
	 * Copies the classpath template GOT.xml byte for byte into the GOT directory, overwriting any
	 * existing file. An IOException from reading or writing is wrapped in ERPException.
	 */
	private void createGOTDefination(String solutionName) {
		URL gotSrcUrl = SolutionExtensionFactory.class.getResource("/Template/GOT.xml");
		SolutionExtensionLocator solutionExtensionLocator = 
				ObjectContainer.getInstance(SolutionExtensionLocator.class);
		File gotDestFile = new File(solutionExtensionLocator.getSolutionExtensionGOTDir(solutionName), "GOT.xml");
		
		// try-with-resources closes the template stream even when the write fails.
		try (InputStream input = gotSrcUrl.openStream();) {
			byte[] bytes = IOUtils.toByteArray(input);
			FileUtils.writeByteArrayToFile(gotDestFile, bytes);
		} catch (IOException e) {
			throw new ERPException("为方案创建GOT.xml文件时出现错误！", e);
		}
	}
	
	/**
	 * Ids.xml is produced by running the Ids.xslt stylesheet over the EMPTY.xml template. The
	 * fixed layer name "ext" and level 6 are passed as stylesheet parameters, so the output
	 * depends only on these values and not on the solution name.
	 */
	private void createIdDefination(String solutionName) {		
		String idsPath = new File(ObjectContainer.getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionGOTDir(solutionName), "Ids.xml").getAbsolutePath();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Layer", "ext");
		params.put("LayerLevel", 6);
		XMLHelper.transform(SolutionExtensionFactory.class.getResource("/Xslt/Solution/Ids.xslt"),
				SolutionExtensionFactory.class.getResource("/Template/EMPTY.xml"), idsPath, params);
	}
	
	/**
	 * Delegates to SolutionExtensionDefiner with the solution name and the absolute path of the
	 * model directory, which must already exist from createModelDirs.
	 */
	private void createSolutionExtensionDefination(String solutionName) {
		SolutionExtensionDefiner solutionExtensionDefiner = 
				ObjectContainer.getInstance(SolutionExtensionDefiner.class);
		
		solutionExtensionDefiner.defineSolutionExtension(solutionName, 
				ObjectContainer.getInstance(SolutionExtensionLocator.class).
					getSolutionExtensionModelDir(solutionName).getAbsolutePath());
	}
	
	/**
	 * Deletes the binary directory and then recreates the binary, classes and lib directories
	 * named by the locator. Only the binary directory is deleted here.
	 */
	private void createBinaryDirs(String solutionName) {
		this.removeBinaryDirs(solutionName);
		
		ObjectContainer.getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionBinaryDir(solutionName).mkdirs();
		ObjectContainer.getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionClassesDir(solutionName).mkdirs();
		ObjectContainer.getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionLibDir(solutionName).mkdirs();
	}
	
	/**
	 * Deletes the source root directory, not just the Java source directory, before recreating the
	 * package folders. Because the client source folders are rebuilt by createClientSourceDir
	 * afterwards, this call must stay after the deletion.
	 */
	private void createSourceDirs(String solutionName) {
		this.removeSourceDirs(solutionName);
		
		File sourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionSourceDir(solutionName);
		sourceDir.mkdirs();
		
		// classes
		File classesDir = new File(sourceDir, "classes");
		classesDir.mkdirs();
		// A forward slash inside the child path works on every platform in java.io.File, and
		// mkdirs creates "classes" as a parent if it is missing.
		File classesBaseDir = new File(sourceDir, "classes/base");
		classesBaseDir.mkdirs();
		
		// core
		File coreDir = new File(sourceDir, "core");
		coreDir.mkdirs();
		
		// datatypes
		File datatypesDir = new File(sourceDir, "datatypes");
		datatypesDir.mkdirs();
		
		// enums
		File enumsDir = new File(sourceDir, "enums");
		enumsDir.mkdirs();
		
		// forms
		File formsDir = new File(sourceDir, "forms");
		formsDir.mkdirs();
		
		// jobs
		File jobsDir = new File(sourceDir, "jobs");
		jobsDir.mkdirs();
		
		// maps
		File mapsDir = new File(sourceDir, "maps");
		mapsDir.mkdirs();
		File mapsBaseDir = new File(sourceDir, "maps/base");
		mapsBaseDir.mkdirs();
		
		// queries
		File queriesDir = new File(sourceDir, "queries");
		queriesDir.mkdirs();
		
		// reports
		File reportsDir = new File(sourceDir, "reports");
		reportsDir.mkdirs();
		
		// services
		File servicesDir = new File(sourceDir, "services");
		servicesDir.mkdirs();
		
		// tables
		File tablesDir = new File(sourceDir, "tables");
		tablesDir.mkdirs();
		File tablesBaseDir = new File(sourceDir, "tables/base");
		tablesBaseDir.mkdirs();
		
		// utils
		File utilDir = new File(sourceDir, "utils");
		utilDir.mkdirs();
		
		// imports
		File importsDir = new File(sourceDir, "imports");
		importsDir.mkdirs();
		
		// menuitems
		File menuitemsDir = new File(sourceDir, "menuitems");
		menuitemsDir.mkdirs();
		
		// 重要：为应用客户端的方案扩展包创建目录和配置文件
		this.createClientSourceDir(solutionName);
	}
	
	/**
	 * Builds the client source root and source directory with a forms folder. It then writes three
	 * JS config files into cfgs/ext/<solution>, two directory levels above the client source root.
	 * Each file is copied from a classpath template, read back as UTF-8, filled by literal
	 * placeholder replacement (String.replace replaces every occurrence) and written again. Any
	 * IOException is wrapped in ERPException.
	 */
	private void createClientSourceDir(String solutionName) {
		log.info(String.format("创建%s层%s扩展客户端源码目录", "app", solutionName));
		
		File clientSourceRootDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionClientSourceRootDir(solutionName);
		clientSourceRootDir.mkdirs();
		
		File clientSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionClientSourceDir(solutionName);
		
		clientSourceDir.mkdirs();
		
			// forms
			File clientSourceFormDir = new File(clientSourceDir, "forms");
			clientSourceFormDir.mkdirs();
			
		log.info(String.format("创建%s层%s扩展客户端源代码配置文件", "app", solutionName));
		
		try {
			// base.js, defaults.js, dist.js
			File configJSDir = new File(clientSourceRootDir.getParentFile().getParentFile(),
					String.format("cfgs/%s", "ext/" + solutionName));
			if (!configJSDir.exists()) {
				configJSDir.mkdirs();
			}
			
			File baseJsFile = new File(configJSDir, "base.js");
			FileUtils.copyURLToFile(LayerFactory.class.getResource("/Front/base.js"), baseJsFile);
			String baseJsFileContent = FileUtils.readFileToString(baseJsFile, "UTF-8");
			// Worked example for solution "a.b": packageJsDirName becomes "ext/a.b",
			// packageJsFileName becomes "ext_a.b.js", and sourcePath becomes "/a/b/layers/ext"
			// because the dots in the name turn into path separators.
			baseJsFileContent = baseJsFileContent.replace("${packageJsDirName}", "ext/" + solutionName);
			baseJsFileContent = baseJsFileContent.replace("${packageJsFileName}", "ext_" + solutionName + ".js");
			baseJsFileContent = baseJsFileContent.replace("${relattivePath}", "/..");
			baseJsFileContent = baseJsFileContent.replace("${sourcePath}", String.format("/%s/layers/%s", solutionName.replace(".", "/"), "ext"));
			FileUtils.write(baseJsFile, baseJsFileContent, "utf-8");
			
			File defaultJSFile = new File(configJSDir, "defaults.js");
			FileUtils.copyURLToFile(
					LayerFactory.class.getResource("/Front/defaults.js"), defaultJSFile);
			String defaultJSFileContent = FileUtils.readFileToString(defaultJSFile, "UTF-8");
			// relativeSourceDir is only the last path segment of the client source root, not a
			// full path; defaults.js and dist.js receive the same value.
			defaultJSFileContent = defaultJSFileContent.replace("${relativeSourceDir}", clientSourceRootDir.getName());
			defaultJSFileContent = defaultJSFileContent.replace("${relattivePath}", "/..");
			FileUtils.write(defaultJSFile, defaultJSFileContent, "UTF-8");
			
			File distJSFile = new File(configJSDir, "dist.js");
			FileUtils.copyURLToFile(
					LayerFactory.class.getResource("/Front/dist.js"), distJSFile);
			String distJSFileContent = FileUtils.readFileToString(distJSFile, "UTF-8");
			distJSFileContent = distJSFileContent.replace("${relativeSourceDir}", clientSourceRootDir.getName());
			distJSFileContent = distJSFileContent.replace("${relattivePath}", "/..");
			FileUtils.write(distJSFile, distJSFileContent, "UTF-8");
			
			// index.js
			File indexJSFile = new File(clientSourceRootDir, "index.js");
			// index.js is created empty, and any existing content is overwritten.
			FileUtils.write(indexJSFile, "", "utf-8");
		} catch (IOException e) {
			throw new ERPException(
					String.format("创建%s层%s扩展客户端源代码配置文件错误", "app", solutionName), e);
		}
	}
	
	/**
	 * Generates core/Extension.java under the Java source directory by running
	 * SolutionExtension.xslt over EMPTY.xml with the layer "ext" and the solution name as
	 * parameters. The core folder must already exist from createSourceDirs.
	 */
	private void createSolutionExtensionClass(String solutionName) {
		String solutionExtensionClassPath = new File(ObjectContainer.
				getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionSourceDir(solutionName), "core/Extension.java").
				getAbsolutePath();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("Layer", "ext");
		params.put("Solution", solutionName);
		
		XMLHelper.transform(SolutionExtensionFactory.class.getResource("/Xslt/Solution/SolutionExtension.xslt"),
				SolutionExtensionFactory.class.getResource("/Template/EMPTY.xml"), solutionExtensionClassPath, params);
	}
	
	/**
	 * The checks run in this order: authorization (the error names the current layer), a blank or
	 * null name (reported with WARN type), a name clash with an existing extension, and finally
	 * the base solution's deployment mode. The first failing check throws, so the later checks are
	 * not run.
	 */
	private void checkSolutionExtensionForCreate(String solution) {
		if (!ObjectContainer.getInstance(SolutionExtensionAuthorizationManager.class).
				canCreate(solution)) {
			throw new ERPException(String.format("当前层为%s，无法创建名为%s的方案扩展包！",
					ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName(),
					solution));
		}
		
		if (solution == null || solution.trim().equals("")) {
			throw new ERPException(ERPExceptionType.WARN, "方案名不能为空字符串！");
		} else {
			SolutionExtensionDefinitionManager solutionExtensionManager = 
					ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
			
			if (solutionExtensionManager.solutionExtensionExists(solution)) {
				throw new ERPException(String.format("方案名冲突，系统中已存在名为%s的方案扩展包！", solution));
			}
			
			SolutionDefinition solutionDefinition = ObjectContainer.
					getInstance(SolutionDefinitionManager.class).getSolution(solution);
			
			// Only solutions deployed in Package mode can be extended; any other mode is rejected.
			if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Package) {
				throw new ERPException(String.format("方案%s非二进制形式部署，无法创建扩展包", solution));
			}
		}
	}
	
	/**
	 * For recycling, a blank name is rejected before the authorization check. Whether the
	 * extension exists is not checked here.
	 */
	private void checkSolutionExtensionForRecycle(String solution) {
		if (solution == null || solution.trim().equals("")) {
			throw new ERPException(ERPExceptionType.WARN, "方案名不能为空字符串！");
		} else {
			if (!ObjectContainer.getInstance(SolutionExtensionAuthorizationManager.class).
					canRecycle(solution)) {
				throw new ERPException(String.format("不允许回收%s方案扩展包！", solution));
			}
		}
	}
	
	/**
	 * commons-io deleteDirectory returns quietly when the directory does not exist, so creating a
	 * new extension passes through this step. A failed deletion becomes ERPException with the
	 * cause attached.
	 */
	private void removeModelDirs(String solutionName) {
		SolutionExtensionLocator solutionExtensionLocator = 
				ObjectContainer.getInstance(SolutionExtensionLocator.class);
		File solutionDir = solutionExtensionLocator.getSolutionExtensionModelDir(solutionName);
		try {
			FileUtils.deleteDirectory(solutionDir);
		} catch (IOException e) {
			throw new ERPException(
					String.format("未能删除%s方案扩展包的GOT模型根目录！", solutionName), e);
		}
	}
	
	private void removeBinaryDirs(String solutionName) {
		File bianryDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionBinaryDir(solutionName);
		try {
			FileUtils.deleteDirectory(bianryDir);
		} catch (IOException e) {
			throw new ERPException(
					String.format("未能删除%s方案扩展包的Binary根目录！", solutionName), e);
		}
	}
	
	private void removeSourceDirs(String solutionName) {
		File sourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionSourceRootDir(solutionName);
		try {
			FileUtils.deleteDirectory(sourceDir);
		} catch (IOException e) {
			throw new ERPException(
					String.format("未能删除%s方案扩展包的Java源代码根目录！", solutionName), e);
		}
	}
	
	/**
	 * Used only by recycling; creation recreates the classes directory in createBinaryDirs
	 * instead.
	 */
	private void removeClassDirs(String solutionName) {
		File classDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).
				getSolutionExtensionClassesDir(solutionName);
		try {
			FileUtils.deleteDirectory(classDir);
		} catch (IOException e) {
			throw new ERPException(
					String.format("未能删除%s方案扩展包的class根目录！", solutionName), e);
		}
	}
	
	/**
	 * Reads the table definitions from <model dir>/got/datadictionary/tables. Each entry whose
	 * name ends in ".xml" (case-sensitive) is treated as a table: the name is cut at the first
	 * ".xml", its id is resolved, and the entity is deleted with delete(true). A missing directory
	 * yields an empty array, so nothing is rolled back. The first table that fails throws and
	 * stops both the loop and the rest of the recycle.
	 */
	private void rollbackTables(String solutionName) {
		File solutionExtensionDir = ObjectContainer.getInstance(
				SolutionExtensionLocator.class).getSolutionExtensionModelDir(solutionName);
		File tablesDir = new File(solutionExtensionDir, "got/datadictionary/tables");
		File[] tables = tablesDir.isDirectory() ? tablesDir.listFiles() : new File[0];
		
		// The count includes every directory entry, including files that are later skipped as
		// non-XML.
		log.info(String.format("方案扩展包中有%s张Table需要进行回滚操作", tables.length));
		for (File table : tables) {
			if (table.getName().endsWith(".xml")) {
				String tableName = 
						table.getName().substring(0, table.getName().indexOf(".xml"));
				String tableId = ObjectContainer.getInstance(GOTEntityManager.class).
						getEntityId(EntityType.Table, tableName);
				Entity tableEntity = ObjectContainer.getInstance(GOTEntityManager.class).
						getEntity(EntityOperation.Delete, EntityType.Table, tableId);
				
				log.info(String.format("对%s表进行回滚操作", tableName));
				
				String result = tableEntity.delete(true);
				
				try {
					// Wrapping the result in a Result element gives the text a single root, so
					// plain text or several sibling elements still parse; text that is not
					// well-formed XML reaches the DocumentException branch and is reported as an
					// error.
					Document document = DocumentHelper.parseText("<Result>" + result + "</Result>");
					Element root = document.getRootElement();
					// getTextTrim reads only the root's own text nodes. A result such as "false
					// ..." fails here, and so does one containing any top-level Error element,
					// even if the text says otherwise.
					if (root.getTextTrim().startsWith("false") || root.elements("Error").size() > 0) {
						throw new ERPException(ERPExceptionType.ERROR, 
								String.format("对%s表进行回滚操作时出现错误：%s", tableName, result));						
					}
				} catch (DocumentException e) {
					throw new ERPException(ERPExceptionType.ERROR, 
							String.format("对%s表进行回滚操作时出现错误：%s", tableName, result), e);
				}
			} else {
				// Subdirectories and non-XML files end up here as well; they are logged and left
				// untouched.
				log.warn(String.format("%s不是合法的Table文件，跳过处理", table.getName()));
			}
		}
	}
	
	@Override
	public void recycleSolutionExtension(String solutionName) {
		log.info(String.format("开始销毁（回收）方案扩展包：%s", solutionName));
		
		log.info("检查待回收方案扩展包的合法性");
		this.checkSolutionExtensionForRecycle(solutionName);
		
		log.info("处理Table，对方案扩展包中的所有Table进行回滚操作");
		this.rollbackTables(solutionName);
		
		log.info("删除lib下该方案扩展包依赖的第三方Jar包");
		this.removeBinaryDirs(solutionName);
		
		log.info("删除项目的solutionExtensions目录下的方案目录及子目录");
		this.removeModelDirs(solutionName);
		
		log.info("删除项目src目录下的方案扩展包目录及子目录");
		this.removeSourceDirs(solutionName);
		
		log.info("删除方案扩展包已编译出来的classes");
		this.removeClassDirs(solutionName);
		
		log.info(String.format("成功销毁（回收）方案扩展包：%s", solutionName));
	}
}
