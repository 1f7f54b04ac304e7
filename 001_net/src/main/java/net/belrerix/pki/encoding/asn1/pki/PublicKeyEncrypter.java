/*
 * Contract for encrypting length bytes of buffer, starting at offset, under a public key and
 * algorithm identifier.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public interface PublicKeyEncrypter
{
	byte[] encrypt(PublicKey key,AlgorithmIdentifier encryptionAlgorithm,
			byte[] buffer,int offset,int length) throws PkiException;
}
