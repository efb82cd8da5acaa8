// Stand-in for the maker's dravedor.erp.framework.core.FrameworkVersion: the version of the framework stand-in.
package dravedor.erp.framework.core;

/**
 * 框架版本
 */
public final class FrameworkVersion {

	private static final FrameworkVersion instance = new FrameworkVersion();

	private FrameworkVersion() {
	}

	public static FrameworkVersion getInstance() {
		return instance;
	}

	public String getVersion() {
		return "1.0";
	}
}
