/*
 * Removes database indexes and columns that a designer table definition no longer describes, and
 * passes split-table cleanup straight through to DatabaseHelper. cleanSplithColumnIndex parses the
 * named table's definition element into a Table, then reads the live table with the same database
 * name. It drops each live index whose name the definition lacks, then each live column that is
 * neither a defined field nor an item column of a component field.
 */
package dravedor.designer.services.impl;

import dravedor.designer.got.GOTManager;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.utils.DatabaseHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.List;

import org.dom4j.Element;

public class DatabaseServiceImpl implements DatabaseService {
	@Override
	public Object cleanSplithTable() {
		return DatabaseHelper.cleanSplithTable();
	}

	@Override
	public void cleanSplithColumnIndex(String tableEntityName) {
		// The table is found by entity name; its definition is the reference, and only the live
		// database side is changed.
		Element tableElement = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table,
				tableEntityName);
		Table gotTable = ObjectContainer.getInstance(Datadictionary.class).parseTable(tableElement);
		Database database = ObjectContainer.getInstance(Database.class);
		Table dbTable = database.readerTable(gotTable.getDBTableName());
		List<TableIndex> tableIndexs = dbTable.getTableIndexs();
		for (TableIndex tableIndex : tableIndexs) {
			// Indexes are matched by name alone, so a live index keeps its place whenever the
			// definition has an index of the same name.
			if (gotTable.getTableIndexByName(tableIndex.getIndexName()) == null) {
				database.dropIndex(tableIndex);
			}
		}

		List<TableField> tableFields = dbTable.getTableFields();
		for (TableField tableField : tableFields) {
			TableField gotField = gotTable.getTableFieldByName(tableField.getFieldName());
			if (gotField != null) {
				continue;
			}
			// Columns named "<componentField>_<item>" belong to a component field and are kept
			if (tableField.getFieldName().contains("_")) {
				boolean exit = false;
				int index = -1;
				// Tries every '_' as a split point. "Addr_City_Code" tests prefixes "Addr" and
				// then "Addr_City". The column is kept only if a prefix is a Component field with
				// an item whose "<field>_<item>" equals the whole column name.
				while ((index = tableField.getFieldName().indexOf("_", index + 1)) != -1) {
					String prefix = tableField.getFieldName().substring(0, index);
					gotField = gotTable.getTableFieldByName(prefix);
					if (gotField != null) {
						if (gotField.getDataType() == GOTDataType.Component) {
							List<TableField.ArrayItem> arrayItems = gotField.getArrayItems();
							for (TableField.ArrayItem arrayItem : arrayItems) {
								if (String.format("%s_%s", gotField.getFieldName(), arrayItem.getItemName())
										.equals(tableField.getFieldName())) {
									exit = true;
									break;
								}
							}
						}
					}
				}
				if (exit) {
					continue;
				}
			}
			// Reached only for columns with no field of their own and no matching component item.
			database.dropColumn(tableField);
		}
	}

}
