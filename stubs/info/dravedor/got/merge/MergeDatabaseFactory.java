// Stand-in for the maker's info.dravedor.got.merge.MergeDatabaseFactory: hands out the MergeDatabase.
package info.dravedor.got.merge;

public class MergeDatabaseFactory {

	private static final MergeDatabase instance = new MergeDatabaseImpl();

	public static MergeDatabase getInstance() {
		return instance;
	}
}
