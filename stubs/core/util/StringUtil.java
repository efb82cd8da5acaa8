// Stand-in for the maker's core.util.StringUtil: string helpers (only isEmpty is used).
package core.util;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
