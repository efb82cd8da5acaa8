// Stand-in for the maker's info.dravedor.got.merge.ProgressMonitorAdapter: the listener of a MergeDatabase run, doing nothing until overridden.
package info.dravedor.got.merge;

public class ProgressMonitorAdapter {

	/** One finding about a table. */
	public void onWorked(String tableId, String tableName, String message) {
	}

	/** The run stopped on this failure. */
	public void onException(Throwable ex) {
	}

	/** The run is over. */
	public void onComplete() {
	}
}
