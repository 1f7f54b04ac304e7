/*
 * Wraps a native SignedData verify object to check a detached signature, where the signature and
 * the signed content arrive separately. Calls must run in order: detachedVerifyInit with the
 * signature bytes, then detachedVerifyUpdate for each chunk of content, then detachedVerifyFinal.
 * The signer certificate and timestamp are read afterwards. The instance owns the SignedData and
 * releases it in free, while getSignedDataObject hands out that same object without giving up
 * ownership.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.global.ISignedDataDetachedVerify;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixSignedDataDetachedVerify implements ISignedDataDetachedVerify, Freeable {
	private SignedData signedData;

	public BelrerixSignedDataDetachedVerify() throws PkiException {
		signedData = SignedData.newSignedDataVerifyObject();
		if (null == signedData) {
			throw new PkiException("SignedData.newSignedDataVerifyObject fail");
		}
	}

	/**
	 * Each certificate fetched from the store is freed in the finally block right after it is
	 * added, so this loop is responsible for releasing every copy it fetches. If any PkiException
	 * occurs, the half-built SignedData is freed before rethrowing, because the caller never gets
	 * an instance on which to call free.
	 */
	public BelrerixSignedDataDetachedVerify(CertStore store) throws PkiException {
		signedData = SignedData.newSignedDataVerifyObject();
		if (null == signedData) {
			throw new PkiException("SignedData.newSignedDataVerifyObject fail");
		}
		try {
			int count = store.getCertificateCount();
			Certificate cert = null;
			for (int i = 0; i < count; i++) {
				cert = store.getCertificate(i);
				try {
					signedData.addCertificate(cert);
				} finally {
					if (null != cert) {
						cert.free();
					}
				}
			}
		} catch (PkiException e) {
			signedData.free();
			throw e;
		}
	}

	public void free() {
		signedData.free();
	}

	public void detachedVerifyInit(byte[] sign, int signOffset, int signLen) throws PkiException {
		signedData.detachedVerifyInit(sign, signOffset, signLen);
	}

	public void detachedVerifyUpdate(byte[] data, int dataOffset, int dataLen) throws PkiException {
		signedData.detachedVerifyUpdate(data, dataOffset, dataLen);
	}

	public void detachedVerifyFinal() throws PkiException {
		signedData.detachedVerifyFinal();
		// The post check runs only after detachedVerifyFinal returns normally, and an exception
		// from either step reaches the caller.
		signedData.verifyPostCheck();
	}

	public X509Certificate getSignCert() throws PkiException {
		// Only the first signer (index 0) is examined; the wrapper clones the native certificate,
		// so freeing it in finally leaves the returned object valid.
		Certificate cert = signedData.getSignCertificate(0);
		if (null == cert) {
			return null;
		} else {
			try {
				return new BelrerixX509Certificate(cert);
			} finally {
				cert.free();
			}
		}
	}

	public SignedData getSignedDataObject() {
		return signedData;
	}

	public byte[] attachSignatureTimeStamp() throws PkiException {
		return signedData.attachSignatureTimeStamp();
	}

	public Date getSignatureTimeStampTime() throws PkiException {
		// Returns null rather than throwing when the first signer carries no timestamp.
		if (!signedData.hasTimeStamp(0)) {
			return null;
		} else {
			return signedData.getTimeStampTime(0);
		}
	}
	/**
	 * A BelrerixX509Certificate passes its own native object, which is not freed here because the
	 * caller still owns it; any other implementation is re-parsed from its DER into a temporary
	 * Certificate that is freed after being added.
	 */
	public void addCert(X509Certificate cert) throws PkiException {
		if (cert instanceof BelrerixX509Certificate) {
			signedData.addCertificate(((BelrerixX509Certificate) cert).getCertificateObject());
		} else {
			Certificate jniCert = null;
			try {
				jniCert = new Certificate(cert.derEncode());
				signedData.addCertificate(jniCert);
			} finally {
				if (null != jniCert) {
					jniCert.free();
				}
			}
		}
	}
}
