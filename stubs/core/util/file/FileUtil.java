// Stand-in for the maker's core.util.file.FileUtil: lists the files under a folder, sub-folders included, that a filter accepts.
package core.util.file;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

	public static List<File> getFiles(File dir, FilenameFilter filter) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException("Not a readable folder: " + dir);
		}
		List<File> files = new ArrayList<File>();
		for (File child : children) {
			if (child.isDirectory()) {
				files.addAll(getFiles(child, filter));
			} else if (filter.accept(dir, child.getName())) {
				files.add(child);
			}
		}
		return files;
	}
}
