// Stand-in for the maker's dravedor.erp.framework.tools.ZipUtil: zips files and folders into one archive.
package dravedor.erp.framework.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public final class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * 将文件（目录递归）压缩到zipFile，条目名为basePath加上各文件的名称
	 */
	public static void zipFiles(File zipFile, String basePath, File[] files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : files) {
				zip(out, basePath + file.getName(), file);
			}
		}
	}

	private static void zip(ZipOutputStream out, String entryName, File file) throws IOException {
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(entryName + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					zip(out, entryName + "/" + child.getName(), child);
				}
			}
		} else {
			out.putNextEntry(new ZipEntry(entryName));
			Files.copy(file.toPath(), out);
			out.closeEntry();
		}
	}
}
