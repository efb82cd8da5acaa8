/*
 * Contract for getting a unique Id, per solution name and entity type, to use when creating a new
 * entity.
 */
package dravedor.designer.core.extension;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 方案开发者通过该组件来为自己创建的实体获取一个创建时使用的唯一Id
 */
public interface SolutionExtensionGOTIdGenerator {

	String getId(String solutionName, EntityType entityType);

}
