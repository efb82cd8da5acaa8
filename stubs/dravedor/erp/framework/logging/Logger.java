// Stand-in for the maker's dravedor.erp.framework.logging.Logger: the framework's logger, on log4j.
package dravedor.erp.framework.logging;

/**
 * 框架日志，委托给log4j
 */
public class Logger {

	private final org.apache.log4j.Logger logger;

	private Logger(org.apache.log4j.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void info(String message, Throwable t) {
		logger.info(message, t);
	}

	public void warn(String message) {
		logger.warn(message);
	}
}
