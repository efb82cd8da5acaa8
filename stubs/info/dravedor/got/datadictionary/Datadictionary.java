// Stand-in for the maker's info.dravedor.got.datadictionary.Datadictionary: a read-only view of the GOT data dictionary as table structures.
package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;

import org.dom4j.Element;

public interface Datadictionary {

	/**
	 * The structure of a {@code <Table>} entity element.
	 */
	Table parseTable(Element tableEntity);

	/**
	 * The structure of the Table entity of that GOT name in this dictionary; null if there is none.
	 */
	Table readerTable(String tableEntityName);
}
