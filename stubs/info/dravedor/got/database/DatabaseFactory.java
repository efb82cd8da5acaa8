// Stand-in for the maker's info.dravedor.got.database.DatabaseFactory: opens the Database of a JDBC URL.
package info.dravedor.got.database;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;

public class DatabaseFactory {

	/**
	 * Connects to a MySQL or MariaDB database; tables whose name matches one of ignoreRegexs are left out of
	 * {@link Database#readerTables()}.
	 */
	public static Database createDatabase(String url, String user, String password, Collection<String> ignoreRegexs) {
		if (url.startsWith("jdbc:mysql:"))
			url = "jdbc:mariadb:" + url.substring("jdbc:mysql:".length());
		if (!url.startsWith("jdbc:mariadb:"))
			throw new IllegalArgumentException("Unsupported database: " + url);
		try {
			return new MySQLDatabase(DriverManager.getConnection(url, user, password), ignoreRegexs);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot connect to " + url, e);
		}
	}
}
