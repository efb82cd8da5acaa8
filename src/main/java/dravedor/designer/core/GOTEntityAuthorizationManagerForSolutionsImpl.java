/*
 * Decides whether a GOT entity may be edited or deleted. Final entities never may, and
 * non-solution entities always may. A solution entity may be edited only when the DesignerContext
 * edit layer and scope match the entity's owner. Deletion follows the edit rule exactly.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 考虑方案的实体编辑权限：下层锁定的实体不能编辑；方案实体只能在其所属的方案、方案插件或扩展包中编辑
 */
class GOTEntityAuthorizationManagerForSolutionsImpl implements GOTEntityAuthorizationManager {

	@Override
	public boolean canEdit(Entity entity) {
		if (entity.isFinal()) {
			return false;
		}
		if (!entity.isSolutionEntity()) {
			return true;
		}

		DesignerContext context = ObjectContainer.getInstance(DesignerContext.class);
		String editLayer = context.getEditLayer();
		if ("app".equals(editLayer)) {
			// In the solution layer, plugin entities are excluded even when they belong to the
			// solution being edited.
			return !entity.isSolutionPluginEntity() && entity.getSolutionName().equals(context.getEditSolution());
		} else if ("plg".equals(editLayer)) {
			return entity.getSolutionPluginName().equals(context.getEditSolutionPlugin());
		} else if ("ext".equals(editLayer)) {
			return entity.getSolutionName().equals(context.getEditSolution());
		}
		// 普通层中不能编辑方案实体
		return false;
	}

	@Override
	public boolean canDelete(Entity entity) {
		return canEdit(entity);
	}

}
