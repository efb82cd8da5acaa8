/*
 * Starts, reloads and stops the designer server, tracking progress in the static status string,
 * which moves from notStarted to starting and then to started or error. start checks the
 * directory, publishes it as the g3.dir system property, loads conf/environment.cfg, resets the
 * temporary directory, registers all objects through DesignerManager and then loads the GOT. The
 * public entry points are static synchronized on the class, so their status changes happen one at
 * a time. stop closes the database, destroys the GOT manager, clears the container and resets
 * status, while reloadGOT reinitializes the GOT in place.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.designer.reference.RefEntityReferenceUniformityHelp;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.cfg.Configuration;
import info.dravedor.got.database.Database;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 公启设计器服务器端启动类
 * 
 * 
 */
public class DesignerServer {
	private static Logger log = Logger.getLogger(DesignerServer.class);

	public static String status = "notStarted";

	public static Collection<String> db_ignoreRegexs = Arrays.asList("act_.*",
			"ACT_.*");

	/**
	 * 启动，加载GOT
	 */
	public static synchronized void start(File dravedorDir) {
		// isDirectory is already false for a path that does not exist, so a missing path is
		// rejected by the first test alone.
		if (!dravedorDir.isDirectory() || !dravedorDir.exists()) {
			throw new ERPException("无效的GongqiDir目录："
					+ dravedorDir.getAbsolutePath());
		}

		System.setProperty("g3.dir", dravedorDir.getAbsolutePath());

		Configuration.initConfiguration(new File(dravedorDir,
				"conf/environment.cfg"));

		File tempDir = new File(System.getProperty("java.io.tmpdir"),
				"DravedorDesigner");
		try {
			// The DravedorDesigner folder under java.io.tmpdir is wiped on every start; if
			// deletion fails, a UUID-named folder is used instead so the run still gets an empty
			// temp directory.
			if (tempDir.exists()) {
				FileUtils.deleteDirectory(tempDir);
			}
		} catch (IOException e) {
			log.warn(String.format(
					"删除临时目录出现错误：%s",
					tempDir.getAbsolutePath()), e);
			// 如果删除错误，就将临时目录设置为随机目录
			tempDir = new File(System.getProperty("java.io.tmpdir"), UUID
					.randomUUID().toString());
			log.warn("临时目录由于删除错误，本次运行临时工作目录设置为："
					+ tempDir.getAbsolutePath());
		}
		tempDir.mkdirs();
		// 设定临时文件存放目录
		FileUtils.setTempDirectory(tempDir);

		// 注册公启框架中必须对象
		DesignerManager.registerObjects();

		// 加载GOT
		loadGOT();

	}


	/**
	 * 启动，加载GOT
	 */
	private static synchronized void loadGOT() {
		// Only notStarted proceeds; when already started this returns without reloading, which is
		// what a second start call reaches after DesignerManager.registerObjects has run again.
		if (status.equals("starting")) {
			throw new ERPException(ERPExceptionType.WARN, "GOT正在加载中，不能重复加载");
		} else if (status.equals("started")) {
			return;
		} else if (status.equals("error")) {
			throw new ERPException(ERPExceptionType.WARN, "之前加载GOT出错，不能重复加载");
		} else if (!status.equals("notStarted")) {
			throw new ERPException(ERPExceptionType.WARN, "状态不正确：" + status);
		}

		status = "starting";

		try {
			log.info("Resolver loading...");
			// The resolver is loaded before GOTManager.initialize is called.
			Resolver.load();

			// 设计器启动时，调用加载GOTManager
			log.info("GOTModel initialize...");
			GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
			manager.initialize();
			log.info("GOT模型初始化完成");

			status = "started";

		} catch (Throwable e) {
			log.error("DravedorDesigner启动出错", e);
			// Status stays at error after a failure, and both loadGOT and reloadGOT then refuse to
			// run until stop resets it to notStarted.
			status = "error";
			throw new ERPException(e);
		} finally {
			// 释放内存
			System.gc();
		}

	}

	private static void checkRef() {

		RefEntityReferenceUniformityHelp.checkAll();

	}



	/**
	 * 停止运行，释放相关对象
	 */
	public static synchronized void stop() {

		// No status check is made here; the database is closed first, then the GOT manager
		// destroyed, then the container cleared, so both objects must still be registered when
		// this runs.
		ObjectContainer.getInstance(Database.class).close();

		GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
		manager.destroy();

		ObjectContainer.clear(ObjectContainer.class.getName());

		status = "notStarted";

		log.info("DravedorDesigner关闭");
	}

	/**
	 * 重新加载GOT
	 */
	public static synchronized void reloadGOT() {
		if (status.equals("starting")) {
			throw new ERPException(ERPExceptionType.WARN, "GOT正在加载中，不能重复加载");
		} else if (status.equals("error")) {
			throw new ERPException(ERPExceptionType.WARN, "之前加载GOT出错，不能重复加载");
		} else if (status.equals("started")) {
			// Unlike loadGOT, a started GOT is accepted here: status drops to notStarted so the
			// check below passes.
			status = "notStarted";
		}

		if (!status.equals("notStarted")) {
			throw new ERPException(ERPExceptionType.WARN, "状态不正确：" + status);
		}

		status = "starting";

		try {
			log.info("GOT重新加载loading...");
			GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
			manager.initialize();

			// The reference check runs only when initialize did not leave the manager in safe
			// mode.
			if (!manager.isSafeMode()) {

				checkRef();
			}

			if (manager.isSafeMode()) {
				log.info("G0T重新加载完成，但存在问题，以[安全模式]启动!!!");
			} else {
				log.info("GOT重新加载完成!!!");
			}

			status = "started";

		} catch (Throwable e) {
			log.error("GOT重新加载出错", e);
			status = "error";
			throw new ERPException(ERPExceptionType.WARN, e);
		}

	}

}
