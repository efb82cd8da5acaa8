// Stand-in for the maker's info.dravedor.got.database.Database: one connection to the ERP database, its table structures and their changes.
package info.dravedor.got.database;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.util.Collection;

/**
 * Table and column names are the physical ones and match case-insensitively. A method given a TableField,
 * an ArrayItem or a TableIndex works on the table that it belongs to; the column of an array item is
 * {@code <field>_<item>}. Every method throws unchecked exceptions only.
 */
public interface Database {

	/** The structure of a table as the database holds it (its stored name, columns and indexes); null if there is none. */
	Table readerTable(String dbTableName);

	/** Every table of the database but those whose name matches an ignore pattern. */
	Collection<Table> readerTables();

	boolean exitTable(String dbTableName);

	/** Creates the table with all its columns and indexes. */
	void createTable(Table table);

	void dropTable(String dbTableName);

	void renameTable(String fromDBTableName, String toDBTableName);

	boolean exitColumn(String dbTableName, String columnName);

	boolean exitColumn(TableField field);

	boolean exitColumn(TableField.ArrayItem item);

	/** Adds the field's column(s) just after those of the given field, first when it is null, last when its column is missing. */
	void createColumn(TableField field, TableField after);

	void createColumn(TableField.ArrayItem item, TableField.ArrayItem after);

	void createColumn(TableField.ArrayItem item, TableField after);

	void dropColumn(TableField field);

	void dropColumn(String dbTableName, String columnName);

	void renameColumn(TableField source, String newFieldName);

	void renameColumn(TableField.ArrayItem source, String newFieldName, String newItemName);

	/** Gives the column the field's type, size, nullability and exact name. */
	void changeColumn(TableField field);

	void changeColumn(TableField.ArrayItem item);

	boolean exitIndex(String dbTableName, String indexName);

	boolean exitIndex(TableIndex index);

	void createIndex(TableIndex index);

	void dropIndex(TableIndex index);

	void dropIndex(String dbTableName, String indexName);

	/** The longest value held in the column, in characters; 0 when there is none. */
	int maximumLength(String dbTableName, String columnName);

	/** The most decimal places that a value of the column uses (trailing zeros aside); 0 when there is none. */
	int maximumScale(String dbTableName, String columnName);

	/** Whether no two rows hold the same values in these columns. */
	boolean isUniqueColumn(String dbTableName, String[] columnNames);

	/** Puts the columns of the table in the order of its fields. */
	void synchronizeColumnOrder(Table table);

	void beginTransaction();

	void commitTransaction();

	void rollbackTransaction();

	void close();
}
