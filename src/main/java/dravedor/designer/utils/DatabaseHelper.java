/*
 * Applies table definitions from the data dictionary to the live database schema through the
 * shared Database object. alterTable compares a table's new definition with its previous one,
 * matching fields, array items and indexes by id, and issues create, rename, change and drop calls
 * inside one transaction that is rolled back on any error. synchronizeTable instead compares a
 * definition with the schema read from the database, matching by name, and never drops a column.
 * cleanSplithTable drops every database table that has no matching table entity, and getTableName
 * maps a dotted entity name to a table name.
 */
package dravedor.designer.utils;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * 类描述：数据库助手
 */
public abstract class DatabaseHelper
{

	/**
	 * 描述：更新数据库表结构
	 * 
	 * @param got_table
	 * @param origTable
	 */
	public static void alterTable(Element got_table, Element origTable)
	{
		Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
		Database database = ObjectContainer.getInstance(Database.class);
		// The catch block below rolls back on any Throwable and rethrows it as an ERPException
		// that names the table.
		database.beginTransaction();
		try
		{
			Table currTable = datadictionary.parseTable(got_table);
			Table sourceTable = origTable == null ? null : datadictionary.parseTable(origTable);
			// The diff path runs only when a previous definition is given and its table exists in
			// the database; otherwise the current definition is created as a new table.
			if (sourceTable != null && ObjectContainer.getInstance(Database.class).exitTable(sourceTable.getDBTableName()))
			{
				// Bringing the database in line with the previous definition first means the
				// id-based diff below starts from columns and indexes that match sourceTable.
				synchronizeTable(origTable);	// 更新数据库表结构

				// 数据库表重命名
				if (!currTable.getTableName().equals(sourceTable.getTableName()))
					database.renameTable(sourceTable.getDBTableName(), currTable.getDBTableName());

				for (TableField currTableField : currTable.getTableFields())
				{
					// Fields are matched by id, so a renamed field is still paired with its
					// earlier version.
					TableField sourceTableField = sourceTable.getTableFieldById(currTableField.getFieldId());
					// A changed data type, component fields included, drops the old column and
					// creates a new one after the field's position anchor instead of altering it
					// in place.
					if (sourceTableField != null && currTableField.getDataType() != sourceTableField.getDataType())
					{	// 数据类型不一样了，删除列，重建列
						database.dropColumn(sourceTableField);
						database.createColumn(currTableField, currTable.getFirstTableField(currTableField));
					}
					else if (currTableField.getDataType() != GOTDataType.Component)
					{
						// A new field, or one whose column is absent, is created, and the rename
						// and change checks are skipped.
						if (sourceTableField == null || !database.exitColumn(currTable.getDBTableName(), sourceTableField.getFieldName()))
						{
							database.createColumn(currTableField, currTable.getFirstTableField(currTableField));
							continue;
						}
						// 表字段重命名
						if (!currTableField.getFieldName().equals(sourceTableField.getFieldName()))
							database.renameColumn(sourceTableField, currTableField.getFieldName());
						// 字段类型及字段属性被修改
						if ((currTableField.getDataType() == GOTDataType.String
								&& currTableField.getMax_length() != sourceTableField.getMax_length())
								|| (currTableField.getDataType() == GOTDataType.Decimal
										&& currTableField.getScale() != sourceTableField.getScale())
								|| (currTableField.isAutoIncrement() != sourceTableField.isAutoIncrement())
								|| (currTableField.isAllowNull() != sourceTableField.isAllowNull()))
							database.changeColumn(currTableField);
					}
					else
					{
						// A component field maps to one column per array item, named field_item as
						// the drop loop below builds it, and each item is placed after the
						// previous one so the items stay together.
						List<TableField.ArrayItem> arrayItems = currTableField.getArrayItems();
						for (TableField.ArrayItem arrayItem : arrayItems)
						{
							if (sourceTableField == null)
							{
								// The first item of a new component field goes after the previous
								// field, or after that field's last item when the previous field
								// is itself a component; later items follow the item before them.
								if (arrayItems.indexOf(arrayItem) == 0)
								{
									TableField firstTableField = currTable.getFirstTableField(currTableField);
									if (firstTableField != null && firstTableField.getDataType() == GOTDataType.Component)
									{	// 前一字段为数组字段，新列放在其最后一个数组项之后
										TableField.ArrayItem lastArrayItem = firstTableField.getArrayItems().get(
												firstTableField.getArrayItems().size() - 1);
										database.createColumn(arrayItem, lastArrayItem);
									}
									else
										database.createColumn(arrayItem, firstTableField);
								}
								else
									database.createColumn(arrayItem, arrayItems.get(arrayItems.indexOf(arrayItem) - 1));
							}
							else
							{
								// Existing items are matched by item id. A changed field name or
								// item name renames the column, and a changed length or field
								// nullability alters it.
								TableField.ArrayItem sourceArrayItem = sourceTableField.getArrayItemById(arrayItem.getItemId());
								if (sourceArrayItem == null)
								{
									// A new item in an existing field is anchored the same way,
									// except that the first one goes after the previous field with
									// no component check.
									if (arrayItems.indexOf(arrayItem) == 0)
										database.createColumn(arrayItem, currTable.getFirstTableField(currTableField));
									else
										database.createColumn(arrayItem, arrayItems.get(arrayItems.indexOf(arrayItem) - 1));
								}
								else
								{
									// 表字段重命名、数组项重命名
									if (!currTableField.getFieldName().equals(sourceTableField.getFieldName())
											|| !(arrayItem.getItemName().equals(sourceArrayItem.getItemName())))
										database.renameColumn(sourceArrayItem, currTableField.getFieldName(), arrayItem.getItemName());
									// 字段类型及字段属性被修改
									if (arrayItem.getMax_length() != sourceArrayItem.getMax_length()
											|| currTableField.isAllowNull() != sourceTableField.isAllowNull())
										database.changeColumn(arrayItem);
								}
							}
						}
					}
				}

				// 删除索引
				for (TableIndex sourceTableIndex : sourceTable.getTableIndexs())
				{
					// Indexes whose id is gone from the current definition are dropped, if the
					// database still has them, before any index is created, so a freed name can be
					// reused without tripping the existence check below.
					TableIndex currTableIndex = currTable.getTableIndexById(sourceTableIndex.getIndexId());
					if (currTableIndex == null && database.exitIndex(currTable.getDBTableName(), sourceTableIndex.getIndexName()))
						database.dropIndex(currTable.getDBTableName(), sourceTableIndex.getIndexName());
				}
				// 创建/更新索引
				for (TableIndex currTableIndex : currTable.getTableIndexs())
				{
					TableIndex sourceTableIndex = sourceTable.getTableIndexById(currTableIndex.getIndexId());
					if (sourceTableIndex == null)
					{	// 创建索引
						// A new index whose name already exists in the database aborts the whole
						// change and triggers the rollback.
						if (database.exitIndex(currTable.getDBTableName(), currTableIndex.getIndexName()))
							throw new RuntimeException(String.format("索引【%s】已存在数据库【%s】", currTableIndex.getIndexName(),
									currTable.getTableName()));
						else
							database.createIndex(currTableIndex);
					}
					else
					{
						// A change of name, uniqueness or field count rebuilds the index, and the
						// old one is dropped by its previous name.
						if (!currTableIndex.getIndexName().equals(sourceTableIndex.getIndexName())
								|| currTableIndex.isUnique() != sourceTableIndex.isUnique()
								|| currTableIndex.getIndexFields().size() != sourceTableIndex.getIndexFields().size())
						{	// 索引被修改，删除-->重建，
							if (database.exitIndex(currTable.getDBTableName(), sourceTableIndex.getIndexName()))
								database.dropIndex(currTable.getDBTableName(), sourceTableIndex.getIndexName());
							database.createIndex(currTableIndex);
							continue;
						}
						boolean indexFiledResult = true;
						// With equal counts, fields are compared position by position, so
						// reordering the same fields also rebuilds the index.
						for (int i = 0; i < currTableIndex.getIndexFields().size(); i++)
							if (!currTableIndex.getIndexFields().get(i).equals(sourceTableIndex.getIndexFields().get(i)))
							{
								indexFiledResult = false;
								break;
							}
						if (!indexFiledResult)
						{	// 索引字段被修改，删除-->重建，
							if (database.exitIndex(currTable.getDBTableName(), sourceTableIndex.getIndexName()))
								database.dropIndex(currTable.getDBTableName(), sourceTableIndex.getIndexName());
							database.createIndex(currTableIndex);
							continue;
						}
					}
				}
				// 物理删除 表字段 SQL
				for (TableField sourceTableField : sourceTable.getTableFields())
				{
					// Columns are dropped last, after renames and creates, and the current table
					// name is used because the table may already have been renamed above.
					TableField currTableField = currTable.getTableFieldById(sourceTableField.getFieldId());
					if (sourceTableField.getDataType() != GOTDataType.Component)
					{
						if (currTableField != null)
							continue;
						if (database.exitColumn(currTable.getDBTableName(), sourceTableField.getFieldName()))
							database.dropColumn(currTable.getDBTableName(), sourceTableField.getFieldName());
					}
					else
					{
						List<TableField.ArrayItem> arrayItems = sourceTableField.getArrayItems();
						// An item column is dropped when the whole field or just that item id is
						// gone. The name is built from the old field and item names, so field Addr
						// with item City gives Addr_City.
						for (TableField.ArrayItem sourceArrayItem : arrayItems)
							if ((currTableField == null || currTableField.getArrayItemById(sourceArrayItem.getItemId()) == null)
									&& database.exitColumn(currTable.getDBTableName(),
									String.format("%s_%s", sourceTableField.getFieldName(), sourceArrayItem.getItemName())))
								database.dropColumn(currTable.getDBTableName(), String.format("%s_%s", sourceTableField.getFieldName(),
										sourceArrayItem.getItemName()));
					}
				}
			}
			else
			{
				// When there is no usable previous table, an existing table with the current name
				// is an error and is not overwritten.
				if (ObjectContainer.getInstance(Database.class).exitTable(currTable.getDBTableName()))
					throw new RuntimeException("表已经存在数据库【" + currTable.getTableName() + "】");
				database.createTable(currTable);	// 创建表
			}
			database.commitTransaction();
		} catch (Throwable ex)
		{
			database.rollbackTransaction();

			throw new ERPException(String.format("数据库表%s结构调整错误", got_table.attributeValue("name")), ex);
		}
	}

	/**
	 * 描述：按照GOT，更新数据库表字段，但不会删除数据库中多余的列
	 * 
	 * @param got_table
	 */
	public static void synchronizeTable(Element got_table)
	{
		// A missing table is created from the definition, and nothing else is compared.
		if (got_table == null)
			throw new NullPointerException("table element is null");
		Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
		Database database = ObjectContainer.getInstance(Database.class);
		Table gotTable = datadictionary.parseTable(got_table);
		if (!database.exitTable(gotTable.getDBTableName()))
		{
			database.createTable(gotTable);
			return;
		}
		else
		{
			// The schema is read only once, so it does not reflect changes this method makes
			// later.
			Table databaseTable = database.readerTable(gotTable.getDBTableName());	// 获取数据库表信息
			/*-----------------------------------------1、开始修正表名 ---------------------------------------------------*/
			if (!gotTable.getTableName().equals(databaseTable.getTableName()))
			{
				// Only a difference in case is repaired. The table passes through a temporary name
				// with the current millis appended, so the change is made as two renames between
				// distinct names; any other name difference is left alone.
				if (gotTable.getTableName().equalsIgnoreCase(databaseTable.getTableName()))
				{
					String tempTableName = databaseTable.getTableName() + System.currentTimeMillis();
					database.renameTable(databaseTable.getTableName(), tempTableName);	// 表名改为临时名
					database.renameTable(tempTableName, gotTable.getTableName());		// 表名修改为正式名								
				}
			}
			/*-----------------------------------------2、开始修正字段 ---------------------------------------------------*/
			for (TableField gotField : gotTable.getTableFields())
			{
				if (gotField.getDataType() == GOTDataType.Component)
				{
					// Each array item is its own column, and an existing one is altered only when
					// its length differs from the column named field_item in the schema read
					// above.
					List<TableField.ArrayItem> gotArrayItems = gotField.getArrayItems();
					for (TableField.ArrayItem gotArrayItem : gotArrayItems)
					{
						// 检查数据库是否有此数组项，有才改，没有则添加

						if (database.exitColumn(gotArrayItem))
						{
							TableField databaseFieldItem = databaseTable.getTableFieldByName(String.format("%s_%s", gotArrayItem
									.getTableField().getFieldName(), gotArrayItem.getItemName()));
							if (gotArrayItem.getMax_length() != databaseFieldItem.getMax_length())
								database.changeColumn(gotArrayItem); // 存在字段 且 长度被修改，--->修改字段
						}
						else
						{
							// 判断上一个数组项是否存在
							TableField.ArrayItem preArrayItem = gotField.getFirstArrayItem(gotArrayItem);
							// A missing item goes after the previous item if that column exists,
							// and otherwise gets no anchor. The first item is anchored on the
							// previous field in both branches.
							if (preArrayItem != null)
							{
								if (database.exitColumn(preArrayItem))
									database.createColumn(gotArrayItem, preArrayItem);
								else
									database.createColumn(gotArrayItem, (TableField.ArrayItem) null);
							}
							else
							{
								TableField preTableField = gotTable.getFirstTableField(gotField);
								if (preTableField != null && database.exitColumn(preTableField))
									database.createColumn(gotArrayItem, preTableField);
								else
									database.createColumn(gotArrayItem, preTableField);
							}
						}
					}
				}
				else
				{
					// An existing column is altered when a String length or Decimal scale differs,
					// when its name differs only in case, or, for Date, Time and DateTime only,
					// when nullability differs; nullability of other types is not synced here.
					if (database.exitColumn(gotField))
					{
						// 检查数据库此字段是否改名、改类型、改字段属性，有才改，没有则忽略，
						TableField databaseField = databaseTable.getTableFieldByName(gotField.getFieldName());
						// Falls back to a case-insensitive match, so a column whose name differs
						// only in case is still paired with its definition.
						if (databaseField == null)
							for (TableField field : databaseTable.getTableFields())
								if (gotField.getFieldName().equalsIgnoreCase(field.getFieldName()))
								{
									databaseField = field;
									break;
								}
						// A type mismatch raises a WARN-type ERPException that ends the method,
						// leaving later fields and all indexes unsynchronized; inside alterTable
						// it also causes the rollback.
						if (gotField.getDataType() != databaseField.getDataType())
						{	// 仅仅报警，不做任何处理
							throw new ERPException(ERPExceptionType.WARN, String.format(
									"got与database【%s %s】表字段数据类型不一致", gotTable.getTableName(), gotField.getFieldName()));
						} // 字段类型及字段属性被修改
						else if ((gotField.getDataType() == GOTDataType.String && gotField.getMax_length() != databaseField.getMax_length())
								|| (gotField.getDataType() == GOTDataType.Decimal && gotField.getScale() != databaseField
										.getScale())
								|| (!gotField.getFieldName().equals(databaseField.getFieldName()) && gotField.getFieldName()
										.equalsIgnoreCase(databaseField.getFieldName())))
							database.changeColumn(gotField);
						else if ((gotField.getDataType() == GOTDataType.Date || gotField.getDataType() == GOTDataType.Time || gotField
								.getDataType() == GOTDataType.DateTime) && gotField.isAllowNull() != databaseField.isAllowNull())
							database.changeColumn(gotField);
					}
					else
					{
						// A missing column is created after the previous field, and both branches
						// pass the same anchor.
						TableField preTableField = gotTable.getFirstTableField(gotField);
						if (preTableField != null && database.exitColumn(preTableField))
							database.createColumn(gotField, preTableField);
						else
							database.createColumn(gotField, preTableField);
					}
				}
			}
			/*-----------------------------------------3、开始修正索引 ---------------------------------------------------*/
			List<TableIndex> gotIndexs = gotTable.getTableIndexs();
			// Indexes are matched by name. An index in the database that the definition lacks is
			// kept, and an existing one is rebuilt when uniqueness, field count or any field in
			// order differs.
			for (TableIndex gotIndex : gotIndexs)
			{
				if (database.exitIndex(gotIndex))
				{
					TableIndex databaseIndex = databaseTable.getTableIndexByName(gotIndex.getIndexName());
					if (gotIndex.isUnique() != databaseIndex.isUnique() || gotIndex.getIndexFields().size() != databaseIndex.getIndexFields().size())
					{
						database.dropIndex(databaseIndex);
						database.createIndex(gotIndex);
					}
					else
					{
						List<String> gotIndexFields = gotIndex.getIndexFields();
						for (int i = 0; i < gotIndexFields.size(); i++)
							if (!gotIndexFields.get(i).equals(databaseIndex.getIndexFields().get(i)))
							{
								database.dropIndex(databaseIndex);
								database.createIndex(gotIndex);
								break;
							}
					}
				}
				else
				{
					database.createIndex(gotIndex);
				}
			}
		}
	}

	/**
	 * Example: a.b.Order becomes a_b$Order, and a name with no dot is returned unchanged.
	 */
	public static String getTableName(String entityName)
	{
		if (entityName.contains("."))
		{
			String solutionName = entityName.substring(0, entityName.lastIndexOf("."));
			String tableEntityName = entityName.substring(entityName.lastIndexOf(".") + 1);
			entityName = solutionName.replace(".", "_") + "$" + tableEntityName;
		}
		return entityName;
	}

	/**
	 * 描述：清除无用的分表信息
	 * 
	 * @return
	 */
	public static List<String> cleanSplithTable()
	{
		// Collects and returns the names of the dropped tables. Tables prefixed act_ are always
		// kept, and any other table whose GOT table name has no table entity is dropped at once,
		// with no transaction begun here.
		List<String> listSplith = new ArrayList<String>();
		Database database = ObjectContainer.getInstance(Database.class);
		Collection<Table> tables = database.readerTables();
		for (Table table : tables)
		{
			if (table.getDBTableName().startsWith("act_"))
				continue;
			Element tableEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table,
					table.getGOTTableName());
			if (tableEntity == null)
			{
				listSplith.add(table.getDBTableName());
				ObjectContainer.getInstance(Database.class).dropTable(table.getDBTableName());
			}
		}
		return listSplith;
	}

}
