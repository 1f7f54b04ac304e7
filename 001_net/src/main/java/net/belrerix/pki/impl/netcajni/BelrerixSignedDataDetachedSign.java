/*
 * Creates a detached signed-data signer for one certificate. The constructor configures and
 * initialises a SignedData, detachedSignUpdate feeds content, and detachedSignFinal returns the
 * output. The timestamp methods act on signer index 0.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.Configure;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.global.ISignedDataDetachedSign;

public class BelrerixSignedDataDetachedSign implements ISignedDataDetachedSign, Freeable {
	private SignedData signedData;
	public BelrerixSignedDataDetachedSign(BelrerixX509Certificate cert) throws PkiException {
		signedData=new SignedData(true);
		try {
			signedData.setSignCertificate(cert.getCertificateObject());
			signedData.setDetached(true);
			// The global sign configuration is applied before signInit, so it must already be set,
			// as BelrerixPki.initSign does.
			signedData.applySignConfig();
			signedData.signInit();
		} catch(PkiException e) {
			signedData.free();
			throw e;
		}
	}
	@Override
	public void free() {
		signedData.free();
		// After releasing the SignedData, free also calls Configure.reset, as both BelrerixPki
		// constructors do; an exception from it is discarded.
		try {
			Configure.reset();
		} catch (PkiException e) {
		}
	}
	@Override
	public void detachedSignUpdate(byte[] data, int offset, int length)
			throws PkiException {
		signedData.signUpdate(data, offset, length);
	}
	@Override
	public byte[] detachedSignFinal() throws PkiException {
		return signedData.signFinal();
	}
	public SignedData getSignedDataObject() {
		return this.signedData;
	}
	@Override
	public byte[] attachSignatureTimeStamp() throws PkiException {
		return signedData.attachSignatureTimeStamp();
	}
	@Override
	public Date getSignatureTimeStampTime() throws PkiException {
		// Returns null rather than throwing when signer 0 has no timestamp, e.g. before
		// attachSignatureTimeStamp.
		if (!signedData.hasTimeStamp(0)) {
			return null;
		}
		return signedData.getTimeStampTime(0);
	}
}
