/*
 * Defines the logging calls the library makes: a debug-level check, then debug, warn and error,
 * each taking a plain message, a one-argument format or a throwable. debug and error also take a
 * two-argument format, and only debug takes varargs.
 */
package net.belrerix.pki;

/**
 * The library's logging interface; LoggerFactory hands out an implementation.
 */
public interface Logger {

	boolean isDebugEnabled();

	void debug(String msg);

	void debug(String format, Object arg);

	void debug(String format, Object arg1, Object arg2);

	void debug(String format, Object... args);

	void debug(String msg, Throwable t);

	void warn(String msg);

	void warn(String format, Object arg);

	void warn(String msg, Throwable t);

	void error(String msg);

	void error(String format, Object arg);

	void error(String format, Object arg1, Object arg2);

	void error(String msg, Throwable t);
}
