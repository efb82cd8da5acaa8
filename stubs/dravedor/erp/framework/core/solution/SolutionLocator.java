// Stand-in for the maker's dravedor.erp.framework.core.solution.SolutionLocator: where a solution's model, binaries and sources lie in the installation.
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

/**
 * 方案的目录定位（只计算路径，不要求目录存在）：
 * 模型 Project/Server/DravedorERP/solutions/&lt;方案&gt;，二进制 Project/Server/DravedorERP/lib/solutions/&lt;方案&gt;，
 * 服务端源码根 Project/Server/DravedorERP/src/solutions/&lt;方案&gt;，客户端源码根 Project/Client/DravedorERP/solutions/&lt;方案&gt;
 */
public class SolutionLocator {

	public SolutionLocator() {
	}

	/**
	 * 各方案模型目录的上级目录
	 */
	File getSolutionsDir() {
		return new File(getProjectDir(), "solutions");
	}

	public File getSolutionModelDir(String solution) {
		return new File(getSolutionsDir(), solution);
	}

	public File getSolutionGOTDir(String solution) {
		return new File(getSolutionModelDir(solution), "got");
	}

	public File getSolutionResourceDir(String solution) {
		return new File(getSolutionModelDir(solution), "resources");
	}

	public File getSolutionBinaryDir(String solution) {
		return new File(getProjectDir(), "lib/solutions/" + solution);
	}

	public File getSolutionClassesDir(String solution) {
		return new File(getSolutionBinaryDir(solution), "classes");
	}

	public File getSolutionLibDir(String solution) {
		return new File(getSolutionBinaryDir(solution), "lib");
	}

	public File getSolutionSourceRootDir(String solution) {
		return new File(getProjectDir(), "src/solutions/" + solution);
	}

	public File getSolutionSourceDir(String solution) {
		return new File(getSolutionSourceRootDir(solution), solution.replace(".", "/") + "/layers/app");
	}

	public File getSolutionClientSourceRootDir(String solution) {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Client/DravedorERP/solutions/" + solution);
	}

	public File getSolutionClientSourceDir(String solution) {
		return new File(getSolutionClientSourceRootDir(solution), solution.replace(".", "/") + "/layers/app");
	}

	private static File getProjectDir() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP");
	}
}
