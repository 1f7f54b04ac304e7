/*
 * Builds enveloped data on one native EnvelopedData object for the recipient certificates added
 * through addCert. Encryption runs either in one call through encrypt or in steps through
 * encryptInit, encryptUpdate and encryptFinal, each of which returns the bytes the native object
 * produces for that step.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.EnvelopedData;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IEnvelopedDataEncrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepEncrypt;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixEnvelopedDataEncrypt implements IEnvelopedDataEncrypt, IEnvelopedDataMultiStepEncrypt, Freeable {

	private EnvelopedData env = null;
	/**
	 * Read once from the global setting at construction, so a later change to that setting does
	 * not affect certificates added to this object.
	 */
	private boolean useKeyId = false;

	public BelrerixEnvelopedDataEncrypt() throws PkiException {
		useKeyId = EnvelopedData.isUseSubjectKeyIdentifier();
		env = EnvelopedData.newEnvelopedDataEncryptObject();
		if (env == null) {
			throw new PkiException("EnvelopedData.newEnvelopedDataEncryptObject fail");
		}
	}

	@Override
	public void free() {
		env.free();
	}

	@Override
	public void addCert(X509Certificate cert) throws PkiException {
		// BelrerixX509Certificate hands over its native object directly; any other implementation is
		// re-parsed from DER into a temporary object freed after adding.
		if (cert instanceof BelrerixX509Certificate) {
			env.addCertificate(((BelrerixX509Certificate) cert).getCertificateObject(), useKeyId);
		} else {
			// The temporary copy is freed in the finally even if adding it fails.
			Certificate newCert = new Certificate(cert.derEncode());
			try {
				env.addCertificate(newCert, useKeyId);
			} finally {
				newCert.free();
			}
		}
	}

	@Override
	public byte[] encrypt(byte[] data, int offset, int length) throws PkiException {
		return env.encrypt(data, offset, length);
	}

	@Override
	public byte[] encryptInit() throws PkiException {
		return env.encryptInit();
	}

	@Override
	public byte[] encryptUpdate(byte[] data, int offset, int length) throws PkiException {
		return env.encryptUpdate(data, offset, length);
	}

	@Override
	public byte[] encryptFinal() throws PkiException {
		return env.encryptFinal();
	}

	/**
	 * Returns the wrapped native object itself; free() on this wrapper still frees it.
	 */
	public EnvelopedData getEnvelopedDataObject() {
		return env;
	}
}
