// Stand-in for the maker's MySQL implementation of info.dravedor.got.database.Database: the work done over JDBC in MySQL/MariaDB SQL.
package info.dravedor.got.database;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One JDBC connection, used by one caller at a time. Column types: String VARCHAR(size), Long BIGINT, Decimal
 * DECIMAL(32, decimals), Date DATE, Time TIME, DateTime DATETIME, Boolean TINYINT(1), Enum INT, Blob LONGBLOB,
 * Clob LONGTEXT, and a Component field one VARCHAR(size) column per array item; the structures read back from
 * the database map these types the other way. An auto-increment column is made the primary key.
 */
class MySQLDatabase implements Database {

	private static final Logger log = Logger.getLogger(MySQLDatabase.class);

	private final Connection connection;
	private final Collection<String> ignoreRegexs;
	// lower-cased old name -> new name, so that the fields of a table read before its renaming still find it
	private final Map<String, String> renamedTables = new HashMap<String, String>();

	MySQLDatabase(Connection connection, Collection<String> ignoreRegexs) {
		this.connection = connection;
		this.ignoreRegexs = ignoreRegexs == null ? new ArrayList<String>() : ignoreRegexs;
	}

	@Override
	public synchronized Table readerTable(String dbTableName) {
		String name = storedTableName(dbTableName);
		if (name == null)
			return null;
		Table table = new Table();
		table.setTableName(name);
		table.setDBTableName(name);
		for (Object[] row : query("SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_SCALE, IS_NULLABLE, EXTRA"
				+ " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION", name)) {
			TableField field = new TableField();
			field.setFieldName((String) row[0]);
			field.setDataType(toGOTDataType((String) row[1]));
			if (field.getDataType() == GOTDataType.String && row[2] != null)
				field.setMax_length(((Number) row[2]).intValue());
			if (field.getDataType() == GOTDataType.Decimal && row[3] != null)
				field.setScale(((Number) row[3]).intValue());
			field.setAllowNull("YES".equals(row[4]));
			field.setAutoIncrement(String.valueOf(row[5]).toLowerCase().contains("auto_increment"));
			table.addTableField(field);
		}
		for (Object[] row : query("SELECT INDEX_NAME, NON_UNIQUE, COLUMN_NAME FROM information_schema.STATISTICS"
				+ " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND INDEX_NAME <> 'PRIMARY' ORDER BY INDEX_NAME, SEQ_IN_INDEX", name)) {
			TableIndex index = table.getTableIndexByName((String) row[0]);
			if (index == null) {
				index = new TableIndex();
				index.setIndexName((String) row[0]);
				index.setUnique(((Number) row[1]).intValue() == 0);
				table.addTableIndex(index);
			}
			index.getIndexFields().add((String) row[2]);
		}
		return table;
	}

	@Override
	public synchronized Collection<Table> readerTables() {
		List<Table> tables = new ArrayList<Table>();
		TABLE: for (Object[] row : query("SELECT TABLE_NAME FROM information_schema.TABLES"
				+ " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME")) {
			for (String ignoreRegex : ignoreRegexs)
				if (((String) row[0]).matches(ignoreRegex))
					continue TABLE;
			tables.add(readerTable((String) row[0]));
		}
		return tables;
	}

	@Override
	public synchronized boolean exitTable(String dbTableName) {
		return storedTableName(dbTableName) != null;
	}

	@Override
	public synchronized void createTable(Table table) {
		List<String> definitions = new ArrayList<String>();
		for (TableField field : table.getTableFields())
			for (Map.Entry<String, String> column : columns(field).entrySet())
				definitions.add(quote(column.getKey()) + " " + column.getValue());
		for (TableField field : table.getTableFields())
			if (field.isAutoIncrement())
				definitions.add("PRIMARY KEY (" + quote(field.getFieldName()) + ")");
		for (TableIndex index : table.getTableIndexs())
			definitions.add((index.isUnique() ? "UNIQUE INDEX " : "INDEX ") + quote(index.getIndexName()) + " ("
					+ quoteAll(index.getIndexFields()) + ")");
		execute("CREATE TABLE " + quote(table.getDBTableName()) + " (" + String.join(", ", definitions) + ")");
	}

	@Override
	public synchronized void dropTable(String dbTableName) {
		execute("DROP TABLE " + quote(tableOf(dbTableName)));
	}

	@Override
	public synchronized void renameTable(String fromDBTableName, String toDBTableName) {
		execute("RENAME TABLE " + quote(tableOf(fromDBTableName)) + " TO " + quote(toDBTableName));
		renamedTables.put(fromDBTableName.toLowerCase(), toDBTableName);
	}

	@Override
	public synchronized boolean exitColumn(String dbTableName, String columnName) {
		return storedColumnName(tableOf(dbTableName), columnName) != null;
	}

	@Override
	public synchronized boolean exitColumn(TableField field) {
		String column = lastColumn(field);
		return column != null && exitColumn(field.getTable().getDBTableName(), column);
	}

	@Override
	public synchronized boolean exitColumn(TableField.ArrayItem item) {
		return exitColumn(item.getTableField().getTable().getDBTableName(), column(item));
	}

	@Override
	public synchronized void createColumn(TableField field, TableField after) {
		String table = tableOf(field.getTable().getDBTableName());
		String position = after == null ? " FIRST" : after(table, lastColumn(after));
		for (Map.Entry<String, String> column : columns(field).entrySet()) {
			execute("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column.getKey()) + " " + column.getValue() + position
					+ primaryKey(table, field));
			position = " AFTER " + quote(column.getKey());
		}
	}

	@Override
	public synchronized void createColumn(TableField.ArrayItem item, TableField.ArrayItem after) {
		String table = tableOf(item.getTableField().getTable().getDBTableName());
		addColumn(table, item, after == null ? "" : after(table, column(after)));
	}

	@Override
	public synchronized void createColumn(TableField.ArrayItem item, TableField after) {
		String table = tableOf(item.getTableField().getTable().getDBTableName());
		addColumn(table, item, after == null ? " FIRST" : after(table, lastColumn(after)));
	}

	@Override
	public synchronized void dropColumn(TableField field) {
		String table = tableOf(field.getTable().getDBTableName());
		for (String column : columns(field).keySet())
			if (storedColumnName(table, column) != null)
				execute("ALTER TABLE " + quote(table) + " DROP COLUMN " + quote(column));
	}

	@Override
	public synchronized void dropColumn(String dbTableName, String columnName) {
		execute("ALTER TABLE " + quote(tableOf(dbTableName)) + " DROP COLUMN " + quote(columnName));
	}

	@Override
	public synchronized void renameColumn(TableField source, String newFieldName) {
		execute("ALTER TABLE " + quote(tableOf(source.getTable().getDBTableName())) + " RENAME COLUMN "
				+ quote(source.getFieldName()) + " TO " + quote(newFieldName));
	}

	@Override
	public synchronized void renameColumn(TableField.ArrayItem source, String newFieldName, String newItemName) {
		execute("ALTER TABLE " + quote(tableOf(source.getTableField().getTable().getDBTableName())) + " RENAME COLUMN "
				+ quote(column(source)) + " TO " + quote(newFieldName + "_" + newItemName));
	}

	@Override
	public synchronized void changeColumn(TableField field) {
		String table = tableOf(field.getTable().getDBTableName());
		for (Map.Entry<String, String> column : columns(field).entrySet())
			changeColumn(table, column.getKey(), column.getValue() + primaryKey(table, field));
	}

	@Override
	public synchronized void changeColumn(TableField.ArrayItem item) {
		String table = tableOf(item.getTableField().getTable().getDBTableName());
		changeColumn(table, column(item), definition(item));
	}

	@Override
	public synchronized boolean exitIndex(String dbTableName, String indexName) {
		return !query("SELECT 1 FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?"
				+ " AND LOWER(INDEX_NAME) = LOWER(?)", tableOf(dbTableName), indexName).isEmpty();
	}

	@Override
	public synchronized boolean exitIndex(TableIndex index) {
		return exitIndex(index.getTable().getDBTableName(), index.getIndexName());
	}

	@Override
	public synchronized void createIndex(TableIndex index) {
		execute("CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX " + quote(index.getIndexName()) + " ON "
				+ quote(tableOf(index.getTable().getDBTableName())) + " (" + quoteAll(index.getIndexFields()) + ")");
	}

	@Override
	public synchronized void dropIndex(TableIndex index) {
		dropIndex(index.getTable().getDBTableName(), index.getIndexName());
	}

	@Override
	public synchronized void dropIndex(String dbTableName, String indexName) {
		execute("DROP INDEX " + quote(indexName) + " ON " + quote(tableOf(dbTableName)));
	}

	@Override
	public synchronized int maximumLength(String dbTableName, String columnName) {
		String table = tableOf(dbTableName);
		if (storedColumnName(table, columnName) == null)
			return 0;
		Object length = query("SELECT MAX(CHAR_LENGTH(" + quote(columnName) + ")) FROM " + quote(table)).get(0)[0];
		return length == null ? 0 : ((Number) length).intValue();
	}

	@Override
	public synchronized int maximumScale(String dbTableName, String columnName) {
		String table = tableOf(dbTableName);
		if (storedColumnName(table, columnName) == null)
			return 0;
		Object scale = query("SELECT MAX(IF(LOCATE('.', v) = 0, 0, CHAR_LENGTH(v) - LOCATE('.', v))) FROM (SELECT TRIM(TRAILING '0' FROM CAST("
				+ quote(columnName) + " AS CHAR)) v FROM " + quote(table) + ") t").get(0)[0];
		return scale == null ? 0 : ((Number) scale).intValue();
	}

	@Override
	public synchronized boolean isUniqueColumn(String dbTableName, String[] columnNames) {
		String table = tableOf(dbTableName);
		if (storedTableName(table) == null)
			return true;
		List<String> notNull = new ArrayList<String>();
		for (String columnName : columnNames)
			notNull.add(quote(columnName) + " IS NOT NULL");
		String columns = quoteAll(java.util.Arrays.asList(columnNames));
		return query("SELECT 1 FROM " + quote(table) + " WHERE " + String.join(" AND ", notNull) + " GROUP BY " + columns
				+ " HAVING COUNT(*) > 1 LIMIT 1").isEmpty();
	}

	@Override
	public synchronized void synchronizeColumnOrder(Table table) {
		String name = tableOf(table.getDBTableName());
		Map<String, String> current = new LinkedHashMap<String, String>();	// lower-cased name -> stored name and definition
		Map<String, String> stored = new HashMap<String, String>();
		for (Object[] row : query("SELECT COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, EXTRA FROM information_schema.COLUMNS"
				+ " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION", name)) {
			String column = (String) row[0];
			stored.put(column.toLowerCase(), column);
			current.put(column.toLowerCase(), row[1] + ("YES".equals(row[2]) ? " NULL" : " NOT NULL") + " " + row[3]);
		}
		List<String> wanted = new ArrayList<String>();
		for (TableField field : table.getTableFields())
			for (String column : columns(field).keySet())
				if (current.containsKey(column.toLowerCase()))
					wanted.add(column.toLowerCase());
		List<String> order = new ArrayList<String>(wanted);
		for (String column : current.keySet())
			if (!order.contains(column))
				order.add(column);
		if (order.equals(new ArrayList<String>(current.keySet())))
			return;
		List<String> changes = new ArrayList<String>();
		String position = " FIRST";
		for (String column : wanted) {
			changes.add("MODIFY COLUMN " + quote(stored.get(column)) + " " + current.get(column) + position);
			position = " AFTER " + quote(stored.get(column));
		}
		execute("ALTER TABLE " + quote(name) + " " + String.join(", ", changes));
	}

	@Override
	public synchronized void beginTransaction() {
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot begin a transaction", e);
		}
	}

	@Override
	public synchronized void commitTransaction() {
		try {
			connection.commit();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot commit the transaction", e);
		}
	}

	@Override
	public synchronized void rollbackTransaction() {
		try {
			connection.rollback();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			log.warn("Cannot roll the transaction back", e);
		}
	}

	@Override
	public synchronized void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			log.warn("Cannot close the database connection", e);
		}
	}

	// ---------------------------------------------------------------- names

	// the name under which the database stores the table (matched case-insensitively, exact case first); null if none
	private String storedTableName(String dbTableName) {
		String found = null;
		for (Object[] row : query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND LOWER(TABLE_NAME) = LOWER(?)", dbTableName))
			if (found == null || row[0].equals(dbTableName))
				found = (String) row[0];
		return found;
	}

	// the table to name in SQL: the stored one, else the one it was renamed to, else the name given
	private String tableOf(String dbTableName) {
		String stored = storedTableName(dbTableName);
		if (stored == null && renamedTables.containsKey(dbTableName.toLowerCase()))
			stored = storedTableName(renamedTables.get(dbTableName.toLowerCase()));
		return stored == null ? dbTableName : stored;
	}

	private String storedColumnName(String table, String columnName) {
		List<Object[]> rows = query("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND TABLE_NAME = ? AND LOWER(COLUMN_NAME) = LOWER(?)", table, columnName);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	private static String column(TableField.ArrayItem item) {
		return item.getTableField().getFieldName() + "_" + item.getItemName();
	}

	// the last column of a field (its last array item's for a Component); null for a Component without items
	private static String lastColumn(TableField field) {
		if (field.getDataType() != GOTDataType.Component)
			return field.getFieldName();
		List<TableField.ArrayItem> items = field.getArrayItems();
		return items.isEmpty() ? null : column(items.get(items.size() - 1));
	}

	// " AFTER column" when that column exists, else "" (the new column goes last)
	private String after(String table, String column) {
		return column != null && storedColumnName(table, column) != null ? " AFTER " + quote(column) : "";
	}

	private static String quote(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	private static String quoteAll(List<String> names) {
		List<String> quoted = new ArrayList<String>();
		for (String name : names)
			quoted.add(quote(name));
		return String.join(", ", quoted);
	}

	// ---------------------------------------------------------------- types

	// column name -> definition, in order: one column, or one per array item of a Component
	private static Map<String, String> columns(TableField field) {
		Map<String, String> columns = new LinkedHashMap<String, String>();
		if (field.getDataType() == GOTDataType.Component)
			for (TableField.ArrayItem item : field.getArrayItems())
				columns.put(column(item), definition(item));
		else
			columns.put(field.getFieldName(), sqlType(field) + (field.isAllowNull() ? " NULL" : " NOT NULL")
					+ (field.isAutoIncrement() ? " AUTO_INCREMENT" : ""));
		return columns;
	}

	private static String definition(TableField.ArrayItem item) {
		return "VARCHAR(" + item.getMax_length() + ")" + (item.getTableField().isAllowNull() ? " NULL" : " NOT NULL");
	}

	private static String sqlType(TableField field) {
		switch (field.getDataType()) {
		case String:
			return "VARCHAR(" + field.getMax_length() + ")";
		case Long:
			return "BIGINT";
		case Decimal:
			return "DECIMAL(32, " + field.getScale() + ")";
		case Date:
			return "DATE";
		case Time:
			return "TIME";
		case DateTime:
			return "DATETIME";
		case Boolean:
			return "TINYINT(1)";
		case Enum:
			return "INT";
		case Blob:
			return "LONGBLOB";
		case Clob:
			return "LONGTEXT";
		default:
			throw new IllegalArgumentException("No column type for " + field.getDataType());
		}
	}

	private static GOTDataType toGOTDataType(String sqlType) {
		switch (sqlType.toLowerCase()) {
		case "varchar":
		case "char":
			return GOTDataType.String;
		case "bigint":
			return GOTDataType.Long;
		case "decimal":
			return GOTDataType.Decimal;
		case "date":
			return GOTDataType.Date;
		case "time":
			return GOTDataType.Time;
		case "datetime":
		case "timestamp":
			return GOTDataType.DateTime;
		case "tinyint":
			return GOTDataType.Boolean;
		case "int":
			return GOTDataType.Enum;
		case "blob":
		case "mediumblob":
		case "longblob":
			return GOTDataType.Blob;
		case "text":
		case "mediumtext":
		case "longtext":
			return GOTDataType.Clob;
		default:
			return null;
		}
	}

	// ", ADD PRIMARY KEY (column)" for an auto-increment field of a table without a primary key (MySQL wants the column keyed)
	private String primaryKey(String table, TableField field) {
		if (!field.isAutoIncrement() || !query("SELECT 1 FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND TABLE_NAME = ? AND INDEX_NAME = 'PRIMARY'", table).isEmpty())
			return "";
		return ", ADD PRIMARY KEY (" + quote(field.getFieldName()) + ")";
	}

	// ---------------------------------------------------------------- SQL

	private void addColumn(String table, TableField.ArrayItem item, String position) {
		execute("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column(item)) + " " + definition(item) + position);
	}

	// CHANGE COLUMN, so that a name differing only in case takes the given one
	private void changeColumn(String table, String column, String definition) {
		String stored = storedColumnName(table, column);
		execute("ALTER TABLE " + quote(table) + " CHANGE COLUMN " + quote(stored == null ? column : stored) + " " + quote(column)
				+ " " + definition);
	}

	private void execute(String sql) {
		log.info(sql);
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	private List<Object[]> query(String sql, Object... parameters) {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++)
				statement.setObject(i + 1, parameters[i]);
			List<Object[]> rows = new ArrayList<Object[]>();
			try (ResultSet resultSet = statement.executeQuery()) {
				int count = resultSet.getMetaData().getColumnCount();
				while (resultSet.next()) {
					Object[] row = new Object[count];
					for (int i = 0; i < count; i++)
						row[i] = resultSet.getObject(i + 1);
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}
}
