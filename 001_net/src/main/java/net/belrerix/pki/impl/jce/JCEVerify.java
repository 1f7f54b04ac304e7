/*
 * Adapts a java.security.Signature to the IVerify interface by passing data to update and checking
 * with verify.
 */
package net.belrerix.pki.impl.jce;

import java.security.Signature;
import java.security.SignatureException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IVerify;

public final class JCEVerify implements IVerify {
	private Signature signObj;

	JCEVerify(Signature signObj) {
		this.signObj = signObj;
	}

	public void verifyUpdate(byte[] data, int startPos, int dataLen)
			throws PkiException {
		try {
			signObj.update(data, startPos, dataLen);
		} catch (SignatureException e) {
			throw new PkiException("sign update fail", e);
		}
	}

	/**
	 * A SignatureException during verify is reported as false, whereas update failures throw
	 * PkiException.
	 */
	public boolean verifyFinal(byte[] signData) throws PkiException {
		try {
			return signObj.verify(signData);
		} catch (SignatureException e) {
			return false;
		}
	}
}
