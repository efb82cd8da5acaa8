// Stand-in for the maker's dravedor.erp.framework.core.extension.SolutionExtensionLocator: where a solution extension's model, binaries and sources lie in the installation.
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

/**
 * 方案扩展包的目录定位（只计算路径，不要求目录存在），以被扩展的方案名区分：
 * 模型 Project/Server/DravedorERP/solutionExtensions/&lt;方案&gt;，二进制 Project/Server/DravedorERP/lib/solutionExtensions/&lt;方案&gt;，
 * 服务端源码根 Project/Server/DravedorERP/src/solutionExtensions/&lt;方案&gt;，客户端源码根 Project/Client/DravedorERP/solutionExtensions/&lt;方案&gt;
 */
public class SolutionExtensionLocator {

	public SolutionExtensionLocator() {
	}

	/**
	 * 各方案扩展包模型目录的上级目录
	 */
	File getSolutionExtensionsDir() {
		return new File(getProjectDir(), "solutionExtensions");
	}

	public File getSolutionExtensionModelDir(String solution) {
		return new File(getSolutionExtensionsDir(), solution);
	}

	public File getSolutionExtensionGOTDir(String solution) {
		return new File(getSolutionExtensionModelDir(solution), "got");
	}

	public File getSolutionExtensionResourceDir(String solution) {
		return new File(getSolutionExtensionModelDir(solution), "resources");
	}

	public File getSolutionExtensionBinaryDir(String solution) {
		return new File(getProjectDir(), "lib/solutionExtensions/" + solution);
	}

	public File getSolutionExtensionClassesDir(String solution) {
		return new File(getSolutionExtensionBinaryDir(solution), "classes");
	}

	public File getSolutionExtensionLibDir(String solution) {
		return new File(getSolutionExtensionBinaryDir(solution), "lib");
	}

	public File getSolutionExtensionSourceRootDir(String solution) {
		return new File(getProjectDir(), "src/solutionExtensions/" + solution);
	}

	public File getSolutionExtensionSourceDir(String solution) {
		return new File(getSolutionExtensionSourceRootDir(solution), solution.replace(".", "/") + "/layers/ext");
	}

	public File getSolutionExtensionClientSourceRootDir(String solution) {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Client/DravedorERP/solutionExtensions/" + solution);
	}

	public File getSolutionExtensionClientSourceDir(String solution) {
		return new File(getSolutionExtensionClientSourceRootDir(solution), solution.replace(".", "/") + "/layers/ext");
	}

	private static File getProjectDir() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP");
	}
}
