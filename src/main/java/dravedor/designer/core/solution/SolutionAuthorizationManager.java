/*
 * Decides, per solution name, whether the solution may be created, edited or recycled.
 */
package dravedor.designer.core.solution;

/**
 * 方案权限管理组件，判断方案能否被创建、编辑、回收
 */
public interface SolutionAuthorizationManager {

	boolean canCreate(String solution);

	boolean canEdit(String solution);

	boolean canRecycle(String solution);

}
