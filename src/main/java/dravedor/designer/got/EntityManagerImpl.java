/*
 * Parses client XML into a typed entity object and passes each operation to it. The root element's
 * name selects the EntityType, and each method fixes the operation tag; update-alone and promote
 * both use Save. Bulk sync walks every id of one type in GOTManager. Menu order lives in a file in
 * the edit layer's GOT directory and is merged with the live menu list when read.
 */
package dravedor.designer.got;

import dravedor.designer.core.DesignerContext;
import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 实体的保存、删除（撤销）、同步、提升
 */
public class EntityManagerImpl implements EntityManager {

	/**
	 * 编辑层GOT目录下保存菜单顺序的文件
	 */
	private static final String MENU_ORDER_FILE = "MenuOrder.xml";

	/**
	 * 将客户端的实体XML解析为对应类型的实体对象
	 */
	private Entity getEntity(EntityOperation operation, String xml) {
		Document doc;
		try {
			doc = DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			// Malformed XML surfaces as ERPException wrapping the parse error.
			throw new ERPException(e);
		}
		// valueOf throws IllegalArgumentException when the root element name matches no EntityType
		// constant.
		EntityType entityType = EntityType.valueOf(doc.getRootElement().getName());
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntity(operation, entityType, doc);
	}

	@Override
	public String saveEntity(String xml) {
		return getEntity(EntityOperation.Save, xml).save();
	}

	@Override
	public String deleteEntity(String xml) {
		return getEntity(EntityOperation.Delete, xml).delete(false);
	}

	@Override
	public String syncEntity(String xml) {
		return getEntity(EntityOperation.Sync, xml).sync();
	}

	@Override
	public String syncEntitys(EntityType entityType) {
		// 各实体自行判断能否同步（下层的Table仍同步数据库表结构）
		StringBuilder sb = new StringBuilder();
		for (String entityId : ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType).keySet()) {
			Entity entity = ObjectContainer.getInstance(GOTEntityManager.class).getEntity(EntityOperation.Sync, entityType, entityId);
			// Each entity's result is followed by a newline, in the key order of the map
			// GOTManager returns; a type with no entities yields an empty string.
			sb.append(entity.sync()).append("\n");
		}
		return sb.toString();
	}

	@Override
	public String updateEntityAlone(String xml) {
		return getEntity(EntityOperation.Save, xml).updateAlone();
	}

	@Override
	public String promoteEntity(String xml) {
		return getEntity(EntityOperation.Save, xml).promote();
	}

	private File getMenuOrderFile() {
		String editLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(editLayer), MENU_ORDER_FILE);
	}

	@Override
	public List<String> getMenuOrder() {
		// The TreeSet removes duplicate names and keeps the leftover menus in alphabetical order.
		Set<String> names = new TreeSet<String>();
		for (Element menu : ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Menu).values()) {
			names.add(menu.attributeValue("name"));
		}
		// 先按保存的顺序，其余（新建的）菜单按名称排在后面
		List<String> menus = new ArrayList<String>();
		File file = getMenuOrderFile();
		if (file.isFile()) {
			for (Element menu : FileIOXML.loadDocument(file.getAbsolutePath()).getRootElement().elements("Menu")) {
				String name = menu.attributeValue("name");
				// remove returns false for names that are no longer menus or were already placed,
				// so stale or repeated file entries are dropped. Example: live menus {A, B, C} and
				// a file listing C, X, A give C, A, B.
				if (names.remove(name))
					menus.add(name);
			}
		}
		menus.addAll(names);
		return menus;
	}

	@Override
	public void saveMenuOrder(List<String> menus) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("MenuOrder");
		for (String name : menus) {
			root.addElement("Menu").addAttribute("name", name);
		}
		// The list is written exactly as given, duplicates included; getMenuOrder filters them on
		// the next read.
		if (!FileIOXML.saveDocument(getMenuOrderFile().getAbsolutePath(), doc))
			throw new ERPException("保存菜单顺序失败");
	}
}
