// Stand-in for the maker's info.dravedor.got.Table: the structure of one database table (from a GOT Table entity or from the database).
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain bean: tableId (the GOT entity id; null for a table read from the database), tableName (the GOT
 * entity name, or the table name as the database stores it), dBTableName (the physical name: {@code a.b.T}
 * becomes {@code a_b$T}), tableFields in order and tableIndexs. Fields and indexes added through
 * addTableField/addTableIndex point back to this table.
 */
public class Table {

	private String tableId;
	private String tableName;
	private String dbTableName;
	private List<TableField> tableFields = new ArrayList<TableField>();
	private List<TableIndex> tableIndexs = new ArrayList<TableIndex>();

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDBTableName() {
		return dbTableName;
	}

	public void setDBTableName(String dbTableName) {
		this.dbTableName = dbTableName;
	}

	/**
	 * The name of the GOT Table entity that owns the physical table: {@code a_b$T} gives {@code a.b.T}.
	 */
	public String getGOTTableName() {
		int index = dbTableName.indexOf("$");
		if (index < 0)
			return dbTableName;
		return dbTableName.substring(0, index).replace("_", ".") + "." + dbTableName.substring(index + 1);
	}

	public List<TableField> getTableFields() {
		return tableFields;
	}

	public void addTableField(TableField tableField) {
		tableField.setTable(this);
		tableFields.add(tableField);
	}

	public TableField getTableFieldByName(String fieldName) {
		for (TableField tableField : tableFields)
			if (tableField.getFieldName().equals(fieldName))
				return tableField;
		return null;
	}

	public TableField getTableFieldById(String fieldId) {
		for (TableField tableField : tableFields)
			if (fieldId != null && fieldId.equals(tableField.getFieldId()))
				return tableField;
		return null;
	}

	/**
	 * The field just before the given one; null for the first.
	 */
	public TableField getFirstTableField(TableField tableField) {
		int index = tableFields.indexOf(tableField);
		return index > 0 ? tableFields.get(index - 1) : null;
	}

	public List<TableIndex> getTableIndexs() {
		return tableIndexs;
	}

	public void addTableIndex(TableIndex tableIndex) {
		tableIndex.setTable(this);
		tableIndexs.add(tableIndex);
	}

	public TableIndex getTableIndexByName(String indexName) {
		for (TableIndex tableIndex : tableIndexs)
			if (tableIndex.getIndexName().equals(indexName))
				return tableIndex;
		return null;
	}

	public TableIndex getTableIndexById(String indexId) {
		for (TableIndex tableIndex : tableIndexs)
			if (indexId != null && indexId.equals(tableIndex.getIndexId()))
				return tableIndex;
		return null;
	}
}
