/*
 * Decides, per solution name, whether that solution's extension may be created, edited or
 * recycled.
 */
package dravedor.designer.core.extension;

/**
 * 方案扩展包权限管理组件，判断方案扩展包能否被创建、编辑、回收
 */
public interface SolutionExtensionAuthorizationManager {

	boolean canCreate(String solution);

	boolean canEdit(String solution);

	boolean canRecycle(String solution);

}
