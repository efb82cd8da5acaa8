// Stand-in for the maker's info.dravedor.cfg.Configuration: the installation's settings, read from conf/environment.cfg (Java properties).
package info.dravedor.cfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Keys: rmi.host and rmi.port (the RMI registry where the IDE's code service is bound),
 * svn.url, svn.user and svn.password (the SVN repository of the project).
 */
public class Configuration {

	private static volatile Properties properties = new Properties();

	public static void initConfiguration(File cfgFile) {
		Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(cfgFile)) {
			loaded.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the settings " + cfgFile.getAbsolutePath(), e);
		}
		properties = loaded;
	}

	public static String getRMIHost() {
		return properties.getProperty("rmi.host");
	}

	public static int getRMIPort() {
		return Integer.parseInt(properties.getProperty("rmi.port").trim());
	}

	public static String getSVNUrl() {
		return properties.getProperty("svn.url");
	}

	public static String getSVNUser() {
		return properties.getProperty("svn.user");
	}

	public static String getSVNPassword() {
		return properties.getProperty("svn.password");
	}
}
