/*
 * Builds the designer's object registry by binding interfaces to newly created implementation
 * instances in ObjectContainer, in a fixed sequence inside registerObjects. Framework objects come
 * first, then the shared designer context, the GOT, entity and layer managers and the designer
 * services. Midway it reads DataArea.xml to find the development data area, opens that area's
 * configuration file, takes the Hibernate connection URL, user and password from it and builds the
 * Database. Only after that does it register the solution, plugin and extension groups.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionAuthorizationManager;
import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.designer.core.extension.SolutionExtensionDefinerV1Impl;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.extension.SolutionExtensionFactoryImpl;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGeneratorImpl;
import dravedor.designer.core.extension.SolutionExtensionSerializer;
import dravedor.designer.core.extension.SolutionExtensionSerializerImpl;
import dravedor.designer.core.extension.SolutionExtensionSourcePacker;
import dravedor.designer.core.extension.SolutionExtensionSourcePackerImpl;
import dravedor.designer.core.extension.SourceBasedSolutionExtensionAuthorizationManagerImpl;
import dravedor.designer.core.plugin.SolutionPluginAuthorizationManager;
import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.designer.core.plugin.SolutionPluginDefinerImpl;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.plugin.SolutionPluginFactoryImpl;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGeneratorImpl;
import dravedor.designer.core.plugin.SolutionPluginSourcePacker;
import dravedor.designer.core.plugin.SolutionPluginSourcePackerImpl;
import dravedor.designer.core.plugin.SourceBasedSolutionPluginAuthorizationManagerImpl;
import dravedor.designer.core.solution.SolutionAuthorizationManager;
import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.designer.core.solution.SolutionDefinerV1Impl;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.core.solution.SolutionFactoryImpl;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.core.solution.SolutionGOTIdGeneratorImpl;
import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.designer.core.solution.SolutionSerializerImpl;
import dravedor.designer.core.solution.SolutionSourcePacker;
import dravedor.designer.core.solution.SolutionSourcePackerImpl;
import dravedor.designer.core.solution.SourceBasedSolutionAuthorizationManagerImpl;
import dravedor.designer.got.EntityManager;
import dravedor.designer.got.EntityManagerImpl;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.GOTManagerImpl;
import dravedor.designer.services.CodeService;
import dravedor.designer.services.ComponentDataTypeService;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.KettleService;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.ModuleService;
import dravedor.designer.services.ResolverService;
import dravedor.designer.services.SVNService;
import dravedor.designer.services.SolutionService;
import dravedor.designer.services.impl.CodeServiceImpl;
import dravedor.designer.services.impl.ComponentDataTypeServiceImpl;
import dravedor.designer.services.impl.DatabaseServiceImpl;
import dravedor.designer.services.impl.GOTServiceImpl;
import dravedor.designer.services.impl.KettleServiceImpl;
import dravedor.designer.services.impl.LayerServiceImpl;
import dravedor.designer.services.impl.ModuleServiceImpl;
import dravedor.designer.services.impl.ResolverServiceImpl;
import dravedor.designer.services.impl.SVNServiceImpl;
import dravedor.designer.services.impl.SolutionServiceImpl;
import dravedor.designer.utils.DesignerDatadictionaryImpl;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 设计器初始化类
 * 
 */
class DesignerManager {

	/**
	 * Each call below adds one binding, so calling this method a second time creates and registers
	 * fresh instances again, including a new context and a new Database.
	 */
	public static void registerObjects() {
		// 首先注册公启框架的对象
		FrameworkManager.registerObjects();

		// 设计器的上下文对象
		DynamicDesignerContext context = new DynamicDesignerContext();
		// One DynamicDesignerContext object is bound under both DesignerContext and
		// DesignerContextSwitcher, so a switch made through the switcher interface is what readers
		// of the context interface see; two separate instances would break that link.
		ObjectContainer.registerInstance(DesignerContext.class, context);
		ObjectContainer.registerInstance(DesignerContextSwitcher.class,
				context);

		// GOTManager
		ObjectContainer.registerInstance(GOTManager.class, new GOTManagerImpl());

		// EntityManager
		// 用于在内存中管理GOT的实体对象
		ObjectContainer.registerInstance(EntityManager.class,
				new EntityManagerImpl());
		// GOT entities get the layered id generator; the solution, plugin and extension groups
		// further down each register their own generator type as well.
		ObjectContainer.registerInstance(GOTIdGenerator.class,
				new GOTLayeredIdGeneratorImpl());

		// 初始化实体定位器
		ObjectContainer.registerInstance(GOTEntityLocator.class,
				new GOTEntityLocatorImpl());

		// GOTEntityManager
		// 用于对GOT实体的数据操作
		ObjectContainer.registerInstance(GOTEntityManager.class,
				new GOTEntityManagerForSolutionsImpl());

		// GOTEntityAuthorizationManager
		ObjectContainer
				.registerInstance(GOTEntityAuthorizationManager.class,
						new GOTEntityAuthorizationManagerForSolutionsImpl());
				
		// 初始化层级的工具类
		ObjectContainer.registerInstance(GOTLocator.class,
				new LayeredGOTLocatorImpl());

		// Layer group: level management, layered entity handling, the layered GOT entity manager,
		// and the definer, source-based authorization manager and factory for layers.
		ObjectContainer.registerInstance(LayerLevelManager.class,
				new LayerLevelManagerImpl());

		ObjectContainer.registerInstance(LayeredEntityManager.class,
				new LayeredEntityManagerImpl());

		ObjectContainer.registerInstance(LayeredGOTEntityManager.class,
				new LayeredGOTEntityManagerForSolutionsImpl());

		ObjectContainer.registerInstance(LayerDefiner.class,
				new LayerDefinerV1Impl());
		ObjectContainer.registerInstance(LayerAuthorizationManager.class,
				new SourceBasedLayerAuthorizationManagerImpl());
		ObjectContainer.registerInstance(LayerFactory.class,
				new LayerFactoryImpl());
		
		
		// Service facades come after the managers and layer types above, each as a single shared
		// instance for the whole designer.
		ObjectContainer.registerInstance(LayerService.class,
				new LayerServiceImpl());

		ObjectContainer.registerInstance(ComponentDataTypeService.class,
				new ComponentDataTypeServiceImpl());
		
		ObjectContainer.registerInstance(CodeService.class,
				new CodeServiceImpl());
		ObjectContainer.registerInstance(DatabaseService.class,
				new DatabaseServiceImpl());
		ObjectContainer.registerInstance(ResolverService.class,
				new ResolverServiceImpl());
		ObjectContainer.registerInstance(SVNService.class,
				new SVNServiceImpl());
		ObjectContainer.registerInstance(GOTService.class,
				new GOTServiceImpl());
		ObjectContainer.registerInstance(ModuleService.class,
				new ModuleServiceImpl());
		ObjectContainer.registerInstance(KettleService.class,
				new KettleServiceImpl());

		
		// DravedorEnvironment is not registered in this method, so it must already be in the
		// container from the earlier framework registration; its container directory is the base
		// for both configuration files read below.
		DravedorEnvironment environment = ObjectContainer
				.getInstance(DravedorEnvironment.class);
		
		File containerDir  = environment.getContainerDir();
		
		
		// The child path starts with a slash but is resolved under containerDir, giving
		// containerDir/WEB-INF/config/DataArea.xml.
		File dataAreaXml = new File(containerDir, "/WEB-INF/config/DataArea.xml");
		Document dataAreaXmlDoc = FileUtils.readFileToDocument(dataAreaXml);
		// XPath picks, under general-configuration, the property element whose name attribute is
		// dravedor.framework.data.dev_data_area; if there is no such element the result is null
		// and the getText call on the next line throws a NullPointerException, stopping
		// registration partway.
		Element node = (Element) dataAreaXmlDoc.getRootElement().selectSingleNode("./general-configuration/property[@name='dravedor.framework.data.dev_data_area']");
		String devDataArea = node.getText();
		
		
		// The element text names the data area file: a value such as dev gives
		// WEB-INF/config/dataArea/dataArea.dev.xml under the container directory, and the text is
		// used as is, so whitespace around it in the XML ends up in the file name.
		File devDataAreaXml  = new File(containerDir, String.format("/WEB-INF/config/dataArea/dataArea.%s.xml",devDataArea));
		
		Document dataAreaConfiguration = FileUtils.readFileToDocument(devDataAreaXml);
				
		Element rootElement = dataAreaConfiguration.getRootElement();
		
		// node is reused, now holding the session-factory element of the data area file, from
		// which the three connection properties are read by name attribute.
		node = (Element) rootElement.selectSingleNode("./hibernate-configuration/session-factory");
		
		// Each lookup needs the property to be present; a missing url, username or password
		// property yields null and getText throws before any Database is built.
		String url = node.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.url"))
				.getText();
		String username = node.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.username"))
				.getText();
		String password = node.selectSingleNode(String.format("./property[@name='%s']", "hibernate.connection.password"))
				.getText();
		
		// The Database is built from the three connection values plus
		// DesignerServer.db_ignoreRegexs, the static list act_.* and ACT_.*, passed as its ignore
		// patterns.
		Database database = DatabaseFactory.createDatabase(url, username, password,
				DesignerServer.db_ignoreRegexs);

		// Database and Datadictionary are bound before the solution, plugin and extension groups,
		// so those groups are registered only once the connection settings have been read.
		ObjectContainer.registerInstance(Database.class, database);
		ObjectContainer.registerInstance(Datadictionary.class,new DesignerDatadictionaryImpl());
		
		// Solution group: id generator, V1 definer, serializer, source packer, factory and
		// source-based authorization manager, followed by the solution service.
		ObjectContainer.registerInstance(SolutionGOTIdGenerator.class,
				new SolutionGOTIdGeneratorImpl());
		
		ObjectContainer.registerInstance(SolutionDefiner.class,
				new SolutionDefinerV1Impl());
		ObjectContainer.registerInstance(SolutionSerializer.class,
				new SolutionSerializerImpl());
		ObjectContainer.registerInstance(SolutionSourcePacker.class,
				new SolutionSourcePackerImpl());
		
		ObjectContainer.registerInstance(SolutionFactory.class,
				new SolutionFactoryImpl());
		ObjectContainer.registerInstance(SolutionAuthorizationManager.class,
				new SourceBasedSolutionAuthorizationManagerImpl());
		
		
		ObjectContainer.registerInstance(SolutionService.class,
				new SolutionServiceImpl());

		// Plugin group follows the solution pattern but registers no serializer and no service.
		ObjectContainer.registerInstance(SolutionPluginGOTIdGenerator.class,new SolutionPluginGOTIdGeneratorImpl());
		
		ObjectContainer.registerInstance(SolutionPluginDefiner.class,
				new SolutionPluginDefinerImpl());
		
		ObjectContainer.registerInstance(SolutionPluginSourcePacker.class,
				new SolutionPluginSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionPluginFactory.class,
				new SolutionPluginFactoryImpl());
		ObjectContainer.registerInstance(SolutionPluginAuthorizationManager.class,
				new SourceBasedSolutionPluginAuthorizationManagerImpl());
		
		
		// Extension group has the same six roles as the solution group, with a V1 definer and a
		// serializer, but no service of its own.
		ObjectContainer.registerInstance(SolutionExtensionGOTIdGenerator.class,new SolutionExtensionGOTIdGeneratorImpl());
		ObjectContainer.registerInstance(SolutionExtensionDefiner.class,new SolutionExtensionDefinerV1Impl());
		ObjectContainer.registerInstance(SolutionExtensionSerializer.class,new SolutionExtensionSerializerImpl());
		ObjectContainer.registerInstance(SolutionExtensionSourcePacker.class,new SolutionExtensionSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionExtensionFactory.class,new SolutionExtensionFactoryImpl());
		ObjectContainer.registerInstance(SolutionExtensionAuthorizationManager.class,new SourceBasedSolutionExtensionAuthorizationManagerImpl());
		
	}
	

	
	public static void init(){
		
		
	}
}
