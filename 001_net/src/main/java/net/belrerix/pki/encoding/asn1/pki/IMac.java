package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * A MAC chosen by an algorithm identifier.
 */
public interface IMac {

	byte[] mac(AlgorithmIdentifier macAlgo, byte[] key, byte[] data, int offset, int length) throws PkiException;
}
