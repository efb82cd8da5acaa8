// Stand-in for the maker's dravedor.erp.gotmodel.core.GOTLocator: finds the entity XML files of the running project.
package dravedor.erp.gotmodel.core;

import java.io.File;
import java.util.Map;

public interface GOTLocator {

	/**
	 * One XML file per visible entity of the type, keyed by file name.
	 */
	Map<String, File> getEntityFiles(EntityType entityType);
}
