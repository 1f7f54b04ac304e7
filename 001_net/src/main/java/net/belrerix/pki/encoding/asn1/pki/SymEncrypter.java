/*
 * Encrypts or decrypts a byte range under a key and algorithm identifier.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public interface SymEncrypter {
	byte[] cipher(boolean isEncrypt, byte[] key, AlgorithmIdentifier algo, byte[] data, int offset, int length)
			throws PkiException;
}
