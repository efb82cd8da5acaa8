// Stand-in for the maker's dravedor.erp.framework.tools.StringHelper: string tests and first-letter case, on commons-lang.
package dravedor.erp.framework.tools;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具
 */
public final class StringHelper {

	private StringHelper() {
	}

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StringUtils.isNotBlank(s);
	}

	/**
	 * 首字母大写
	 */
	public static String upperFirst(String s) {
		return StringUtils.capitalize(s);
	}

	/**
	 * 首字母小写
	 */
	public static String lowerFirst(String s) {
		return StringUtils.uncapitalize(s);
	}
}
