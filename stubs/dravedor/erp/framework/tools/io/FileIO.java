// Stand-in for the maker's dravedor.erp.framework.tools.io.FileIO: text files (UTF-8) and folders by path.
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * 文本文件及目录操作
 */
public final class FileIO {

	private FileIO() {
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * 读取整个文本文件
	 */
	public static String load(String path) {
		try {
			return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ERPException(String.format("读取文件失败：%s", path), e);
		}
	}

	/**
	 * 写入文本文件（必要时创建上级目录），成功返回true
	 */
	public static boolean save(String path, String content) {
		try {
			FileUtils.write(new File(path), content, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 删除文件，文件不存在时也返回true
	 */
	public static boolean delete(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}

	public static boolean rename(String fromPath, String toPath) {
		return new File(fromPath).renameTo(new File(toPath));
	}

	/**
	 * 目录不存在时创建，之后为目录则返回true
	 */
	public static boolean findOrCreateFolder(String path) {
		File folder = new File(path);
		folder.mkdirs();
		return folder.isDirectory();
	}

	/**
	 * 递归删除目录，目录不存在时也返回true
	 */
	public static boolean xDeleteFolder(String path) {
		try {
			FileUtils.deleteDirectory(new File(path));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
