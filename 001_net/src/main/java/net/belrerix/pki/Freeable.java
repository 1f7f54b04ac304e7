/*
 * Adapts free() to AutoCloseable, so try-with-resources releases through free().
 */
package net.belrerix.pki;

public interface Freeable extends AutoCloseable {
	public abstract void free();

	/**
	 * Declares no checked exception, so callers need no catch.
	 */
	@Override
	default void close() {
		free();
	}
}
