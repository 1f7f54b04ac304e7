/*
 * Decrypts data with a private key through a JCA Cipher, which the constructor looks up by
 * transformation name and puts in decrypt mode once.
 */
package net.belrerix.pki.impl.jce;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IPrivateKeyDecrypt;

public final class JCEPrivateKeyDecrypt implements IPrivateKeyDecrypt {
	private Cipher cipher;

	JCEPrivateKeyDecrypt(String algo, PrivateKey privateKey) throws PkiException {
		// Each checked JCA exception is rewrapped as PkiException with the cause kept.
		try {
			cipher = Cipher.getInstance(algo);
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
		} catch (NoSuchAlgorithmException e) {
			throw new PkiException("unsupport algo " + algo, e);
		} catch (InvalidKeyException e) {
			throw new PkiException("bad private key", e);
		} catch (NoSuchPaddingException e) {
			throw new PkiException("bad padding", e);
		}
	}
	
	@Override
	public byte[] decrypt(byte[] cipherData) throws PkiException {
		try {
			// Failures such as bad padding become PkiException; doFinal returns the Cipher to its
			// initialized state, so decrypt can repeat.
			return cipher.doFinal(cipherData);
		} catch (Exception e) {
			throw new PkiException("decrypt fail", e);
		}
	}
}
