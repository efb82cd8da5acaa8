// Stand-in for the maker's info.dravedor.got.TableField: one field of a table; a Component field has one column per array item.
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain bean: table (the owner), fieldId (TableField/@id; null for a database column), fieldName,
 * dataType, max_length (String size), scale (decimals), autoIncrement, allowNull and, for a Component
 * field, arrayItems in order (column {@code <fieldName>_<itemName>} each). Items added through
 * addArrayItem point back to this field.
 */
public class TableField {

	private Table table;
	private String fieldId;
	private String fieldName;
	private GOTDataType dataType;
	private int max_length;
	private int scale;
	private boolean autoIncrement;
	private boolean allowNull;
	private List<ArrayItem> arrayItems = new ArrayList<ArrayItem>();

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public GOTDataType getDataType() {
		return dataType;
	}

	public void setDataType(GOTDataType dataType) {
		this.dataType = dataType;
	}

	public int getMax_length() {
		return max_length;
	}

	public void setMax_length(int max_length) {
		this.max_length = max_length;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	public List<ArrayItem> getArrayItems() {
		return arrayItems;
	}

	public void addArrayItem(ArrayItem arrayItem) {
		arrayItem.setTableField(this);
		arrayItems.add(arrayItem);
	}

	public ArrayItem getArrayItemById(String itemId) {
		for (ArrayItem arrayItem : arrayItems)
			if (itemId != null && itemId.equals(arrayItem.getItemId()))
				return arrayItem;
		return null;
	}

	/**
	 * The array item just before the given one; null for the first.
	 */
	public ArrayItem getFirstArrayItem(ArrayItem arrayItem) {
		int index = arrayItems.indexOf(arrayItem);
		return index > 0 ? arrayItems.get(index - 1) : null;
	}

	/**
	 * One item of a Component field: itemId (DataTypeArrayItem/@id), itemName, max_length (String size)
	 * and tableField (the owner).
	 */
	public static class ArrayItem {

		private TableField tableField;
		private String itemId;
		private String itemName;
		private int max_length;

		public TableField getTableField() {
			return tableField;
		}

		public void setTableField(TableField tableField) {
			this.tableField = tableField;
		}

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		public String getItemName() {
			return itemName;
		}

		public void setItemName(String itemName) {
			this.itemName = itemName;
		}

		public int getMax_length() {
			return max_length;
		}

		public void setMax_length(int max_length) {
			this.max_length = max_length;
		}
	}
}
