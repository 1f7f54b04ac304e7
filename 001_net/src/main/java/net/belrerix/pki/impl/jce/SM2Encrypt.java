/*
 * Encrypts data with an SM2 public key, drawing randomness from JCESecureRandomGenerator on each
 * call, and returns the resulting SM2Cipher in encoded form.
 */
package net.belrerix.pki.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.global.IPublicKeyEncrypt;

public final class SM2Encrypt implements IPublicKeyEncrypt {
	ECCPublicKey publicKey;
	
	SM2Encrypt(ECCPublicKey publicKey) {
		this.publicKey = publicKey;
	}
	
	public byte[] encrypt(byte[] input) throws PkiException {
		// A null cipher becomes a PkiException, so callers never receive null.
		SM2Cipher cipher = publicKey.SM2Encrypt(input, JCESecureRandomGenerator.getInstance());
		if (cipher == null) {
			throw new PkiException("sm2 encrypt fail");
		}
		return cipher.encode();
	}
}
