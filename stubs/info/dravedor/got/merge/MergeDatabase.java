// Stand-in for the maker's info.dravedor.got.merge.MergeDatabase: compares a GOT data dictionary with the live database.
package info.dravedor.got.merge;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

/**
 * Each finding goes to {@link ProgressMonitorAdapter#onWorked(String, String, String)} with the Table entity's
 * id and name; a failure goes to onException, and onComplete ends a run.
 */
public interface MergeDatabase {

	/**
	 * Reports where the database tables of the dictionary's Table entities lack a column or an index, or hold
	 * a column or index that differs from the dictionary (type, size, decimals, uniqueness, index columns).
	 * Extra database columns and indexes are not reported.
	 */
	void validateGotDatabase(Datadictionary datadictionary, Database database, ProgressMonitorAdapter monitor);

	/**
	 * Reports what taking the database tables back from the current dictionary to the lower one would lose or
	 * break in the data held: tables and columns of the current one only that hold data, columns whose type
	 * changes and hold data, values longer or with more decimals than the lower size, and rows that break a
	 * unique index of the lower one.
	 */
	void validateDatabaseData(Datadictionary current, Datadictionary lower, Database database, ProgressMonitorAdapter monitor);
}
