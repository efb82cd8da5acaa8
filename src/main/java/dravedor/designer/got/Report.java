/*
 * Places report XML under reports/ and gives each report's generated source its own folder named
 * after the simple name.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

public class Report extends Entity {

	public Report(EntityOperation opr, Document doc) {
		super(opr, doc);
	}

	public Report(EntityOperation opr, String _id) {
		super(opr, EntityType.Report, _id);
	}

	@Override
	protected String getPathXml(String _name) {
		return super.getPathXml("reports/" + _name);
	}

	@Override
	protected String getPathJava(String _name, String suffix) {
		String simpleName = ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(_name);
		// Example: the simple name Sales gives reports/Sales/Report_Sales, with the suffix added
		// by the superclass.
		return super.getPathJava("reports/" + simpleName + "/Report_" + simpleName, suffix);
	}
}
