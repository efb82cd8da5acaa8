/*
 * Caches the designer's Schemas XML as a string in a static field, backed by Schemas.xml under the
 * Dravedor install directory. get returns null until load has run. set writes the file first and
 * updates the cache only after the write succeeds. All three methods lock on the class.
 */
package dravedor.designer.core;

import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 设计器的Schemas：保存在项目的designer/Schemas.xml中，启动时加载
 */
public class Resolver {

	private static String schemas;

	private static File getSchemasFile() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/designer/Schemas.xml");
	}

	/**
	 * 加载Schemas，项目中尚无Schemas时为空的Schemas
	 */
	public static synchronized void load() {
		File file = getSchemasFile();
		if (!file.exists()) {
			// A missing file gives an empty Schemas root instead of an error.
			schemas = "<Schemas/>";
			return;
		}
		try {
			schemas = FileUtils.readFileToString(file, "UTF-8");
		} catch (IOException e) {
			throw new ERPException(String.format("加载Schemas失败：%s", file.getAbsolutePath()), e);
		}
	}

	public static synchronized String get() {
		return schemas;
	}

	/**
	 * 保存Schemas
	 */
	public static synchronized String set(String schemaXml) {
		File file = getSchemasFile();
		try {
			FileUtils.write(file, schemaXml, "UTF-8");
		} catch (IOException e) {
			throw new ERPException(String.format("保存Schemas失败：%s", file.getAbsolutePath()), e);
		}
		// This is reached only after a successful write, so a failed save leaves the cached text
		// unchanged.
		schemas = schemaXml;
		return ProjectConst.TRUE;
	}

}
