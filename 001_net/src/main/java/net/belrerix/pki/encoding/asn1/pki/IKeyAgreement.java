package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Key agreement: a temporary key pair, then the shared secret with the peer's public key.
 */
public interface IKeyAgreement {

	PublicKey generateTempKeyPair(AlgorithmIdentifier algo) throws PkiException;

	byte[] keyAgreement(AlgorithmIdentifier algo, PublicKey pubkey) throws PkiException;
}
