/*
 * Adapts a Signature to ISign: signUpdate feeds data, signFinal returns the signature bytes, and
 * free releases the wrapped Signature, which getSignatureObject exposes.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.global.ISign;

public class BelrerixSign implements ISign, Freeable {
	private Signature sign;
	BelrerixSign(Signature sign) {
		this.sign=sign;
	}
	@Override
	public void free() {
		sign.free();
	}
	@Override
	public void signUpdate(byte[] data, int offset, int length) throws PkiException {
		sign.update(data, offset, length);
	}
	@Override
	public byte[] signFinal() throws PkiException {
		return sign.sign();
	}
	public Signature getSignatureObject() {
		return sign;
	}
}
