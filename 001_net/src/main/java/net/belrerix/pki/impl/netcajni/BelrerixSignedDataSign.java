/*
 * Produces non-detached signed data with the certificate given to the constructor, which also
 * applies the sign configuration before any signing. Output comes either from one sign call or
 * from the sequence signInit, signUpdate for each chunk, then signFinal, with each step returning
 * bytes. The instance owns the SignedData, and free also resets the global Configure state.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.Configure;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.global.ISignedDataMultiStepSign;
import net.belrerix.pki.global.ISignedDataSign;

public class BelrerixSignedDataSign implements ISignedDataSign, Freeable, ISignedDataMultiStepSign {
	private SignedData signedData;

	public BelrerixSignedDataSign(BelrerixX509Certificate cert) throws PkiException {
		signedData = new SignedData(true);
		try {
			signedData.setSignCertificate(cert.getCertificateObject());
			signedData.setDetached(false);
			signedData.applySignConfig();
		} catch (PkiException e) {
			// The SignedData is released here because a failed constructor leaves the caller
			// nothing to free.
			signedData.free();
			throw e;
		}
	}

	public void free() {
		signedData.free();
		try {
			// A failure of Configure.reset is swallowed so that free never throws after the native
			// object is already released.
			Configure.reset();
		} catch (PkiException e) {
		}
	}

	public byte[] sign(byte[] data, int dataOffset, int dataLen) throws PkiException {
		// keepTbs is set to true for the one-shot path and to false in signInit, so whichever
		// entry point runs last decides the setting.
		signedData.keepTbs(true);
		return signedData.sign(data, dataOffset, dataLen);
	}

	public byte[] signInit() throws PkiException {
		signedData.keepTbs(false);
		return signedData.signInit();
	}

	public byte[] signUpdate(byte[] data, int dataOffset, int dataLen) throws PkiException {
		return signedData.signUpdate(data, dataOffset, dataLen);
	}

	public byte[] signFinal() throws PkiException {
		return signedData.signFinal();
	}

	public SignedData getSignedDataObject() {
		return signedData;
	}

	public byte[] attachSignatureTimeStamp() throws PkiException {
		// Delegates directly; the timestamp applies to whatever signature the native object
		// currently holds.
		return signedData.attachSignatureTimeStamp();
	}

	public Date getSignatureTimeStampTime() throws PkiException {
		if (!signedData.hasTimeStamp(0)) {
			return null;
		} else {
			return signedData.getTimeStampTime(0);
		}
	}
}
