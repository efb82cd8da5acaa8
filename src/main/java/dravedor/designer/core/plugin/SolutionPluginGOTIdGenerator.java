/*
 * Issues a unique id for a new entity of the given type inside the named solution plugin.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案插件开发者通过该组件来为自己创建的实体获取一个创建时使用的唯一Id
 */
public interface SolutionPluginGOTIdGenerator {

	String getId(String solutionPluginName, EntityType entityType);

}
