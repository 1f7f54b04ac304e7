package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Unwraps a content key with a key-encryption key.
 */
public interface IKeyUnwrap {

	byte[] keyunwrap(AlgorithmIdentifier algo, byte[] key, byte[] data) throws PkiException;
}
