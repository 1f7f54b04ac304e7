/*
 * Adapts a native Signature to IVerify: each chunk goes to update, and verifyFinal returns the
 * boolean result of checking the given signature bytes. The instance owns the Signature and frees
 * it in free.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.global.IVerify;

public class BelrerixVerify implements IVerify, Freeable {
	private Signature sign;

	/**
	 * Package-private constructor; it stores the given Signature without copying it, so this
	 * object becomes responsible for freeing it.
	 */
	BelrerixVerify(Signature sign) {
		this.sign = sign;
	}

	public void free() {
		sign.free();
	}

	public void verifyUpdate(byte[] data, int dataOffset, int dataLen) throws PkiException {
		sign.update(data, dataOffset, dataLen);
	}

	public boolean verifyFinal(byte[] signData) throws PkiException {
		return sign.verify(signData);
	}
	public Signature getSignatureObject() {
		return sign;
	}
}
