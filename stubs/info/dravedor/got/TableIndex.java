// Stand-in for the maker's info.dravedor.got.TableIndex: one index of a table.
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain bean: table (the owner), indexId (TableIndex/@id; null for a database index), indexName, unique
 * and indexFields (the column names in order; a Component field's column is {@code <field>_<item>}).
 */
public class TableIndex {

	private Table table;
	private String indexId;
	private String indexName;
	private boolean unique;
	private List<String> indexFields = new ArrayList<String>();

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public List<String> getIndexFields() {
		return indexFields;
	}
}
