/*
 * Places menu item XML under menuitems/ with the name as given, and generated source under
 * menuitems/ with the simple name.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

public class MenuItem extends Entity {

	public MenuItem(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public MenuItem(EntityOperation opr, String _id) {
		super(opr, EntityType.MenuItem, _id);
	}

	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("menuitems/" + _name);
	}

	@Override
	protected String getPathJava(String _name, String suffix) {
		// Only the source path is reduced to the simple name; the XML path keeps the full name
		// passed in.
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
		return super.getPathJava("menuitems/" + simpleName, suffix);
	}
}
