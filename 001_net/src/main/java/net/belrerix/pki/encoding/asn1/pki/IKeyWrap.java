package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Wraps a content key with a key-encryption key.
 */
public interface IKeyWrap {

	byte[] keywrap(AlgorithmIdentifier algo, byte[] key, byte[] data) throws PkiException;
}
