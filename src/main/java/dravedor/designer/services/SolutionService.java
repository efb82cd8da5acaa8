/*
 * Creates and packs solutions and their extension packages; packing takes a version string as well
 * as the solution name.
 */
package dravedor.designer.services;

/**
 * 方案及方案扩展包的创建与打包服务
 */
public interface SolutionService {

	void createSolution(String solutionName, String solutionDescription);

	void packSolution(String solutionName, String version);

	void createSolutionExtension(String solutionName);

	void packSolutionExtension(String solutionName, String version);

}
