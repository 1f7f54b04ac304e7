package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * A key derivation function chosen by an algorithm identifier.
 */
public interface IKDF {

	byte[] kdf(AlgorithmIdentifier algo, byte[] key, byte[] data, int len) throws PkiException;
}
