/*
 * Finds the XML file of a GOT entity on disk. The instance lookup reads the entity element from
 * GOTManager and passes its modifiedLayer to the static helper. LayeredEntityManagerImpl calls
 * that helper directly with other layer names. The helper builds a file name from a type subfolder
 * plus the entity name. It then picks the base directory from the entity kind and the layer name.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.Element;

/**
 * 实体定位器：实体的XML文件位于其所在层（modifiedLayer）的GOT目录下
 */
class GOTEntityLocatorImpl implements GOTEntityLocator {

	@Override
	public File getEntityXml(String entityId) {
		Element entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		if (entity == null) {
			return null;
		}
		// The element name is read as an EntityType constant name; EntityType.valueOf throws
		// IllegalArgumentException if no constant matches.
		return getEntityXml(EntityType.valueOf(entity.getName()), entity, entity.attributeValue("modifiedLayer"));
	}

	/**
	 * 实体在指定层中的XML文件（与Entity.getPathXml一致），方案实体不在普通层中时返回null
	 */
	static File getEntityXml(EntityType entityType, Element entity, String layerName) {
		String entityId = entity.attributeValue("id");
		// For example, a Form named CustomerForm gives forms/CustomerForm.xml, and the same
		// relative name is used under every possible base directory.
		String fileName = getEntityTypeDir(entityType) + entity.attributeValue("name") + ".xml";

		GOTEntityManager entityManager = ObjectContainer.getInstance(GOTEntityManager.class);
		// Non-solution entities go straight to LayerLocator's GOT directory for layerName,
		// whatever that name is.
		if (!entityManager.isSolutionEntityId(entityId)) {
			return new File(ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(layerName), fileName);
		}

		if ("app".equals(layerName)) {
			// The hosting solution comes from the entity id, not from the current DesignerContext.
			String solutionName = entityManager.getEntityHostingSolution(entityId);
			return new File(ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(solutionName), fileName);
		} else if ("plg".equals(layerName)) {
			String solutionPluginName = entityManager.getEntityHostingSolutionPlugin(entityId);
			SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
					.getSolutionPlugin(solutionPluginName);
			if (solutionPlugin == null) {
				// 非方案插件的实体（如方案扩展的实体）不在方案插件层中
				return null;
			}
			return new File(ObjectContainer.getInstance(SolutionPluginLocator.class)
					.getSolutionPluginGOTDir(solutionPlugin.getSolutionName(), solutionPluginName), fileName);
		} else if ("ext".equals(layerName)) {
			String solutionName;
			// In the extension layer, an entity created in plg is filed under the extension of its
			// plugin's owning solution. Any other entity uses its hosting solution directly.
			if ("plg".equals(entity.attributeValue("createdLayer"))) {
				String solutionPluginName = entityManager.getEntityHostingSolutionPlugin(entityId);
				solutionName = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugin(solutionPluginName).getSolutionName();
			} else {
				solutionName = entityManager.getEntityHostingSolution(entityId);
			}
			return new File(ObjectContainer.getInstance(SolutionExtensionLocator.class)
					.getSolutionExtensionGOTDir(solutionName), fileName);
		}
		// A solution entity asked for under any layer other than app, plg or ext yields null, so
		// callers must check for null.
		return null;
	}

	/**
	 * 各类实体在GOT目录下的子目录
	 */
	private static String getEntityTypeDir(EntityType entityType) {
		switch (entityType) {
		case Table:
			return "datadictionary/tables/";
		case DataType:
			return "datadictionary/datatypes/";
		case Enum:
			return "datadictionary/enums/";
		case Form:
			return "forms/";
		case MenuItem:
			return "menuitems/";
		case Menu:
			return "menus/";
		case Report:
			return "reports/";
		case Class:
			return "classes/";
		// Entity types without their own folder map to the GOT root directory itself.
		default:
			return "";
		}
	}

}
