/*
 * Encrypts a whole buffer with a Cipher that the caller has already created and set up for
 * encryption, wrapping any failure in PkiException.
 */
package net.belrerix.pki.impl.jce;

import javax.crypto.Cipher;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IPublicKeyEncrypt;

public final class JCEPublicKeyEncrypt implements IPublicKeyEncrypt {
	private Cipher cipherObj;
	
	JCEPublicKeyEncrypt(Cipher cipherObj) {
		this.cipherObj = cipherObj;
	}

	@Override
	public byte[] encrypt(byte[] data) throws PkiException {
		try {
			return cipherObj.doFinal(data);
		} catch (Exception e) {
			throw new PkiException("encrypt fail", e);
		}
	}
}
