/*
 * Implements Logger with methods that ignore their arguments, shared as one instance through
 * getInstance.
 */
package net.belrerix.pki;

/**
 * Logger used when logging is turned off: every call does nothing.
 */
final class NullLogger implements Logger {

	/**
	 * Created eagerly, and the private constructor keeps other code from making more instances.
	 */
	private static final NullLogger INSTANCE = new NullLogger();

	private NullLogger() {
	}

	static NullLogger getInstance() {
		return INSTANCE;
	}

	/**
	 * Returning false lets callers skip building debug messages that would be thrown away.
	 */
	public boolean isDebugEnabled() {
		return false;
	}

	public void debug(String msg) {
	}

	public void debug(String format, Object arg) {
	}

	public void debug(String format, Object arg1, Object arg2) {
	}

	public void debug(String format, Object... args) {
	}

	public void debug(String msg, Throwable t) {
	}

	public void warn(String msg) {
	}

	public void warn(String format, Object arg) {
	}

	public void warn(String msg, Throwable t) {
	}

	public void error(String msg) {
	}

	public void error(String format, Object arg) {
	}

	public void error(String format, Object arg1, Object arg2) {
	}

	public void error(String msg, Throwable t) {
	}
}
