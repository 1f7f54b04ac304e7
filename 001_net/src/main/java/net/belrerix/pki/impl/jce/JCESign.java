/*
 * Signs data with a private key through a JCA Signature: the constructor picks the algorithm and
 * binds the key, signUpdate feeds bytes in any number of chunks, and signFinal returns the
 * signature.
 */
package net.belrerix.pki.impl.jce;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.ISign;

public final class JCESign implements ISign {
	private java.security.Signature signature;
	
	JCESign(String algo, PrivateKey privateKey) throws PkiException {
		try {
			signature = Signature.getInstance(algo);
			signature.initSign(privateKey);
		} catch (NoSuchAlgorithmException e) {
			throw new PkiException("unsupport algo " + algo, e);
		} catch (InvalidKeyException e) {
			throw new PkiException("bad private key", e);
		}
	}

	@Override
	public void signUpdate(byte[] data, int offset, int length) throws PkiException {
		try {
			signature.update(data, offset, length);
		} catch (SignatureException e) {
			throw new PkiException("sign update fail", e);
		}
	}
	
	@Override
	public byte[] signFinal() throws PkiException {
		try {
			// sign() resets the Signature, so a further signUpdate starts a new message with the
			// same key.
			return signature.sign();
		} catch (SignatureException e) {
			throw new PkiException("sign fail fail", e);
		}
	}
}
