package net.belrerix.pki.encoding.asn1.pki;

import java.util.Iterator;

/**
 * 是否可迭代的
 *
 * @param <T> T
 */
public interface Iterable<T> {

	/**
	 * This is declared in this package, not java.lang, so a for-each loop cannot take an
	 * implementation directly. Call iterator() instead.
	 */
	Iterator<T> iterator();

}
