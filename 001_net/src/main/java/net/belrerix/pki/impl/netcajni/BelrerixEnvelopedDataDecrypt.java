/*
 * Decrypts enveloped data on one native EnvelopedData object, either in one call through decrypt
 * or in steps through decryptUpdate followed by decryptFinal. A decryption certificate can be
 * added at construction, and getDecryptCert returns a wrapped copy of the certificate the native
 * object reports.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.EnvelopedData;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IEnvelopedDataDecrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepDecrypt;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixEnvelopedDataDecrypt implements Freeable, IEnvelopedDataDecrypt, IEnvelopedDataMultiStepDecrypt {

	private EnvelopedData env = null;
	/**
	 * Cleared on the first decryptUpdate and never reset, so decryptInit runs only once per
	 * object.
	 */
	private boolean firstUpdate = true;

	public BelrerixEnvelopedDataDecrypt() throws PkiException {
		env = EnvelopedData.newEnvelopedDataDecryptObject();
		if (env == null) {
			throw new PkiException("EnvelopedData.newEnvelopedDataDecryptObject fail");
		}
	}

	public BelrerixEnvelopedDataDecrypt(BelrerixX509Certificate cert) throws PkiException {
		env = EnvelopedData.newEnvelopedDataDecryptObject();
		if (env == null) {
			throw new PkiException("EnvelopedData.newEnvelopedDataDecryptObject fail");
		}
		try {
			env.addDecryptCertificate(cert.getCertificateObject());
		} catch (PkiException e) {
			// If adding the certificate fails, the native object is freed before rethrowing so the
			// unfinished instance holds nothing.
			env.free();
			env = null;
			throw e;
		}
	}

	public byte[] decryptUpdate(byte[] data, int offset, int length) throws PkiException {
		if (firstUpdate) {
			env.decryptInit();
			firstUpdate = false;
		}
		return env.decryptUpdate(data, offset, length);
	}

	public void decryptFinal() throws PkiException {
		env.decryptFinal();
		// The post-check runs only after decryptFinal succeeds; a failure in either step throws
		// PkiException.
		env.decryptPostCheck();
	}

	public X509Certificate getDecryptCert() throws PkiException {
		Certificate cert = env.getDecryptCertificate();
		try {
			return new BelrerixX509Certificate(cert);
		} finally {
			// The native certificate is freed after wrapping, also if wrapping throws.
			cert.free();
		}
	}

	public void free() {
		env.free();
	}

	public EnvelopedData getEnvelopedDataObject() {
		return env;
	}

	@Override
	public byte[] decrypt(byte[] data, int offset, int length) throws PkiException {
		return env.decrypt(data, offset, length);
	}
}
