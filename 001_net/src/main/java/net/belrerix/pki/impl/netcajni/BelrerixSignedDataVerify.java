/*
 * Verifies non-detached signed data in one of two modes. verify takes the whole encoded message at
 * once, runs the post check and returns the embedded content. verifyUpdate and verifyFinal stream
 * the message in chunks instead. The firstUpdate flag makes the first verifyUpdate call start the
 * native verification. The instance owns the SignedData and releases it in free.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.global.ISignedDataMultiStepVerify;
import net.belrerix.pki.global.ISignedDataVerify;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixSignedDataVerify implements ISignedDataVerify, Freeable, ISignedDataMultiStepVerify {
	private SignedData signedData;
	/**
	 * True until the first verifyUpdate call and never set back, so a second streaming pass on the
	 * same instance would skip verifyInit.
	 */
	private boolean firstUpdate = true;

	public BelrerixSignedDataVerify() throws PkiException {

		signedData = SignedData.newSignedDataVerifyObject();

		if (null == signedData) {
			throw new PkiException("SignedData.newSignedDataVerifyObject fail");
		}
	}
	
	/**
	 * Each certificate fetched from the store is freed right after it is added; on any
	 * PkiException the SignedData is freed before rethrowing, since no instance reaches the
	 * caller.
	 */
	public BelrerixSignedDataVerify(CertStore store) throws PkiException {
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

	public byte[] verifyUpdate(byte[] data, int dataOffset, int dataLen) throws PkiException {
		// Initialisation is deferred to the first chunk, so a caller needs no separate init call;
		// keepTbs(false) is set just before verifyInit.
		if (firstUpdate) {
			signedData.keepTbs(false);
			signedData.verifyInit();
			firstUpdate = false;
		}
		// Returns whatever bytes the native update yields for this chunk, which the caller
		// collects as output.
		return signedData.verifyUpdate(data, dataOffset, dataLen);
	}

	/**
	 * Calling this without any prior verifyUpdate means verifyInit never ran on this instance.
	 */
	public void verifyFinal() throws PkiException {
		signedData.verifyFinal();
		signedData.verifyPostCheck();
	}

	public X509Certificate getSignCert() throws PkiException {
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

	/**
	 * keepTbs(true) is set before verifying, and the content is returned only if both the native
	 * verify and the post check succeed.
	 */
	public byte[] verify(byte[] sign, int signOffset, int signLen) throws PkiException {
		signedData.keepTbs(true);
		byte[] tbs = signedData.verify(sign, signOffset, signLen);
		signedData.verifyPostCheck();
		return tbs;
	}

	public byte[] attachSignatureTimeStamp() throws PkiException {
		return signedData.attachSignatureTimeStamp();
	}

	public Date getSignatureTimeStampTime() throws PkiException {
		// Returns null rather than throwing when the first signer has no timestamp.
		if (!signedData.hasTimeStamp(0)) {
			return null;
		} else {
			return signedData.getTimeStampTime(0);
		}
	}
	/**
	 * A BelrerixX509Certificate passes its native object directly and stays owned by the caller;
	 * any other implementation is converted through DER into a temporary Certificate that is freed
	 * after being added.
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
