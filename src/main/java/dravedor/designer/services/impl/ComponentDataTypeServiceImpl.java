/*
 * Forwards each component data type change (adding an item, reordering items, renaming the type or
 * renaming one item) unchanged to the matching static method of ComponentDataTypeAdjust, adding no
 * checks of its own.
 */
package dravedor.designer.services.impl;

import dravedor.designer.got.ComponentDataTypeAdjust;
import dravedor.designer.services.ComponentDataTypeService;

public class ComponentDataTypeServiceImpl implements ComponentDataTypeService {
	@Override
	public void addItem(String dataTypeId, String arrayItemId) {
		ComponentDataTypeAdjust.addItem(dataTypeId, arrayItemId);
	}

	@Override
	public void changeItemOrder(String dataTypeId) {
		ComponentDataTypeAdjust.changeItemOrder(dataTypeId);
	}

	@Override
	public void rename(String dataTypeId) {
		ComponentDataTypeAdjust.rename(dataTypeId);
	}

	@Override
	public void renameItem(String dataTypeId, String arrayItemId, String origName) {
		ComponentDataTypeAdjust.renameItem(dataTypeId, arrayItemId, origName);
	}
}
