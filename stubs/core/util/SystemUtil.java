// Stand-in for the maker's core.util.SystemUtil: system helpers (only the file separator is used).
package core.util;

import java.io.File;

public class SystemUtil {

	public static String getFileSeparator() {
		return File.separator;
	}
}
