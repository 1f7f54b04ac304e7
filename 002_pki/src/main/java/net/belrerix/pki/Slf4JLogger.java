/*
 * Adapts an SLF4J logger to the library's Logger interface. Each method passes its arguments
 * unchanged to the SLF4J method of the same name, so level filtering and placeholder formatting
 * are left to SLF4J.
 */
package net.belrerix.pki;

/**
 * Logger that hands every call on to an SLF4J logger.
 */
class Slf4JLogger implements Logger {

	/**
	 * Set once in the constructor, and every call goes to it.
	 */
	private final org.slf4j.Logger logger;

	Slf4JLogger(org.slf4j.Logger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void debug(String format, Object arg) {
		logger.debug(format, arg);
	}

	public void debug(String format, Object arg1, Object arg2) {
		logger.debug(format, arg1, arg2);
	}

	/**
	 * The array goes in as SLF4J's varargs parameter, so its elements fill the format's
	 * placeholders in order.
	 */
	public void debug(String format, Object... args) {
		logger.debug(format, args);
	}

	public void debug(String msg, Throwable t) {
		logger.debug(msg, t);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void warn(String format, Object arg) {
		logger.warn(format, arg);
	}

	public void warn(String msg, Throwable t) {
		logger.warn(msg, t);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(String format, Object arg) {
		logger.error(format, arg);
	}

	public void error(String format, Object arg1, Object arg2) {
		logger.error(format, arg1, arg2);
	}

	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}
}
