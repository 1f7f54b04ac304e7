package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * A hash: in one call, or in steps (init, update, digest).
 */
public interface Hashable {

	byte[] hash(AlgorithmIdentifier hashAlgo, byte[] data, int dataOff, int dataLen) throws PkiException;

	void init(AlgorithmIdentifier hashAlgo) throws PkiException;

	void update(byte[] data, int dataOff, int dataLen) throws PkiException;

	byte[] digest() throws PkiException;
}
