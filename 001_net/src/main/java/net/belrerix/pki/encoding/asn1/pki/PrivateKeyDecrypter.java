/*
 * Declares one operation mapping an algorithm and a byte range to bytes.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public interface PrivateKeyDecrypter {
	/**
	 * The input is the length bytes of data starting at offset.
	 */
	public byte[] decrypt(
			AlgorithmIdentifier algorithm,
			byte[] data,
			int offset,
			int length) throws PkiException;
}
