/*
 * Decides, per solution plugin name, whether the plugin may be created, edited or recycled.
 */
package dravedor.designer.core.plugin;

/**
 * 方案插件权限管理组件，判断方案插件能否被创建、编辑、回收
 */
public interface SolutionPluginAuthorizationManager {

	boolean canCreate(String solutionPlugin);

	boolean canEdit(String solutionPlugin);

	boolean canRecycle(String solutionPlugin);

}
