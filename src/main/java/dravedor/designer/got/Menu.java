/*
 * Menu entities exist only as XML under menus/. Both extra hooks return true at once, so saving or
 * deleting a menu produces or removes no source files.
 */
package dravedor.designer.got;

import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

/**
 * 菜单：只有XML，不生成代码
 */
public class Menu extends Entity {

	public Menu(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public Menu(EntityOperation opr, String _id) {
		super(opr, EntityType.Menu, _id);
	}

	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("menus/" + _name);
	}

	@Override
	protected boolean saveOther() {
		return true;
	}

	@Override
	protected boolean deleteOther() {
		return true;
	}
}
