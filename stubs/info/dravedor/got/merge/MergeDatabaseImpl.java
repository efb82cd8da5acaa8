// Stand-in for the maker's implementation of info.dravedor.got.merge.MergeDatabase: the comparisons, through Database and Datadictionary.
package info.dravedor.got.merge;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables compared are those of the database whose GOT name ({@link Table#getGOTTableName()}) the
 * dictionary knows; names of columns and indexes match case-insensitively.
 */
class MergeDatabaseImpl implements MergeDatabase {

	@Override
	public void validateGotDatabase(Datadictionary datadictionary, Database database, ProgressMonitorAdapter monitor) {
		try {
			for (Table dbTable : database.readerTables()) {
				Table gotTable = datadictionary.readerTable(dbTable.getGOTTableName());
				if (gotTable != null)
					compareStructure(gotTable, dbTable, monitor);
			}
		} catch (Throwable e) {
			monitor.onException(e);
		}
		monitor.onComplete();
	}

	@Override
	public void validateDatabaseData(Datadictionary current, Datadictionary lower, Database database, ProgressMonitorAdapter monitor) {
		try {
			for (Table dbTable : database.readerTables()) {
				Table currentTable = current.readerTable(dbTable.getGOTTableName());
				if (currentTable != null)
					compareData(currentTable, lower.readerTable(currentTable.getTableName()), dbTable, database, monitor);
			}
		} catch (Throwable e) {
			monitor.onException(e);
		}
		monitor.onComplete();
	}

	private void compareStructure(Table gotTable, Table dbTable, ProgressMonitorAdapter monitor) {
		String id = gotTable.getTableId();
		String name = gotTable.getTableName();
		for (TableField gotField : gotTable.getTableFields()) {
			if (gotField.getDataType() == GOTDataType.Component) {
				for (TableField.ArrayItem item : gotField.getArrayItems())
					compareColumn(id, name, column(item), GOTDataType.String, item.getMax_length(), 0, dbTable, monitor);
			} else
				compareColumn(id, name, gotField.getFieldName(), gotField.getDataType(), gotField.getMax_length(),
						gotField.getScale(), dbTable, monitor);
		}
		for (TableIndex gotIndex : gotTable.getTableIndexs()) {
			TableIndex dbIndex = null;
			for (TableIndex index : dbTable.getTableIndexs())
				if (index.getIndexName().equalsIgnoreCase(gotIndex.getIndexName()))
					dbIndex = index;
			if (dbIndex == null)
				monitor.onWorked(id, name, String.format("数据库表%s缺少索引%s", dbTable.getDBTableName(), gotIndex.getIndexName()));
			else if (gotIndex.isUnique() != dbIndex.isUnique())
				monitor.onWorked(id, name, String.format("索引%s唯一性不一致：GOT为%s，数据库为%s", gotIndex.getIndexName(),
						gotIndex.isUnique(), dbIndex.isUnique()));
			else if (!lowerCase(gotIndex.getIndexFields()).equals(lowerCase(dbIndex.getIndexFields())))
				monitor.onWorked(id, name, String.format("索引%s字段不一致：GOT为%s，数据库为%s", gotIndex.getIndexName(),
						gotIndex.getIndexFields(), dbIndex.getIndexFields()));
		}
	}

	private void compareColumn(String id, String name, String column, GOTDataType dataType, int maxLength, int scale,
			Table dbTable, ProgressMonitorAdapter monitor) {
		TableField dbField = field(dbTable, column);
		if (dbField == null)
			monitor.onWorked(id, name, String.format("数据库表%s缺少字段%s", dbTable.getDBTableName(), column));
		else if (dataType != dbField.getDataType())
			monitor.onWorked(id, name, String.format("字段%s数据类型不一致：GOT为%s，数据库为%s", column, dataType, dbField.getDataType()));
		else if (dataType == GOTDataType.String && maxLength != dbField.getMax_length())
			monitor.onWorked(id, name, String.format("字段%s长度不一致：GOT为%d，数据库为%d", column, maxLength, dbField.getMax_length()));
		else if (dataType == GOTDataType.Decimal && scale != dbField.getScale())
			monitor.onWorked(id, name, String.format("字段%s小数位数不一致：GOT为%d，数据库为%d", column, scale, dbField.getScale()));
	}

	private void compareData(Table currentTable, Table lowerTable, Table dbTable, Database database, ProgressMonitorAdapter monitor) {
		String id = currentTable.getTableId();
		String name = currentTable.getTableName();
		String table = dbTable.getDBTableName();
		if (lowerTable == null) {
			for (TableField dbField : dbTable.getTableFields())
				if (database.maximumLength(table, dbField.getFieldName()) > 0) {
					monitor.onWorked(id, name, String.format("表%s仅存在于当前层，回收后表中数据将丢失", table));
					break;
				}
			return;
		}
		for (TableField currentField : currentTable.getTableFields()) {
			TableField lowerField = lowerTable.getTableFieldById(currentField.getFieldId());
			if (lowerField == null || lowerField.getDataType() != currentField.getDataType()) {
				for (String column : columns(currentField))
					if (field(dbTable, column) != null && database.maximumLength(table, column) > 0)
						monitor.onWorked(id, name, String.format(lowerField == null ? "字段%s仅存在于当前层，回收后字段中数据将丢失"
								: "字段%s回收后将还原为下层的数据类型，字段中数据将丢失", column));
			} else if (currentField.getDataType() == GOTDataType.Component) {
				for (TableField.ArrayItem item : currentField.getArrayItems()) {
					TableField.ArrayItem lowerItem = lowerField.getArrayItemById(item.getItemId());
					checkLength(id, name, table, column(item), lowerItem == null ? 0 : lowerItem.getMax_length(), dbTable, database, monitor);
				}
			} else if (currentField.getDataType() == GOTDataType.String)
				checkLength(id, name, table, currentField.getFieldName(), lowerField.getMax_length(), dbTable, database, monitor);
			else if (currentField.getDataType() == GOTDataType.Decimal && field(dbTable, currentField.getFieldName()) != null) {
				int scale = database.maximumScale(table, currentField.getFieldName());
				if (scale > lowerField.getScale())
					monitor.onWorked(id, name, String.format("字段%s中数据实际精度为%d，大于下层的小数位数%d", currentField.getFieldName(),
							scale, lowerField.getScale()));
			}
		}
		for (TableIndex lowerIndex : lowerTable.getTableIndexs()) {
			TableIndex currentIndex = currentTable.getTableIndexById(lowerIndex.getIndexId());
			if (!lowerIndex.isUnique() || (currentIndex != null && currentIndex.isUnique()
					&& currentIndex.getIndexFields().equals(lowerIndex.getIndexFields())))
				continue;
			boolean columnsExist = !lowerIndex.getIndexFields().isEmpty();
			for (String column : lowerIndex.getIndexFields())
				columnsExist &= field(dbTable, column) != null;
			if (columnsExist && !database.isUniqueColumn(table, lowerIndex.getIndexFields().toArray(new String[0])))
				monitor.onWorked(id, name, String.format("表%s中数据不满足下层唯一索引%s的唯一性", table, lowerIndex.getIndexName()));
		}
	}

	// a String column whose lower size (0: the lower one has no such column) is below the longest value held
	private void checkLength(String id, String name, String table, String column, int lowerLength, Table dbTable,
			Database database, ProgressMonitorAdapter monitor) {
		if (field(dbTable, column) == null)
			return;
		int length = database.maximumLength(table, column);
		if (lowerLength == 0 && length > 0)
			monitor.onWorked(id, name, String.format("字段%s仅存在于当前层，回收后字段中数据将丢失", column));
		else if (lowerLength > 0 && length > lowerLength)
			monitor.onWorked(id, name, String.format("字段%s中数据实际长度为%d，大于下层的长度%d", column, length, lowerLength));
	}

	private static TableField field(Table dbTable, String column) {
		for (TableField field : dbTable.getTableFields())
			if (field.getFieldName().equalsIgnoreCase(column))
				return field;
		return null;
	}

	private static List<String> columns(TableField field) {
		List<String> columns = new ArrayList<String>();
		if (field.getDataType() == GOTDataType.Component)
			for (TableField.ArrayItem item : field.getArrayItems())
				columns.add(column(item));
		else
			columns.add(field.getFieldName());
		return columns;
	}

	private static String column(TableField.ArrayItem item) {
		return item.getTableField().getFieldName() + "_" + item.getItemName();
	}

	private static List<String> lowerCase(List<String> names) {
		List<String> lowerCase = new ArrayList<String>();
		for (String name : names)
			lowerCase.add(name.toLowerCase());
		return lowerCase;
	}
}
