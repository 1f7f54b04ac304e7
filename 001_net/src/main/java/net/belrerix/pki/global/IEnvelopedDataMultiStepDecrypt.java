/*
 * Streaming decryption: decryptUpdate returns output bytes for each input slice, decryptFinal
 * returns nothing, and getDecryptCert reports the certificate.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface IEnvelopedDataMultiStepDecrypt {
	public byte[] decryptUpdate(byte[] input, int offset, int len) throws PkiException;
	public void decryptFinal() throws PkiException;
	public X509Certificate getDecryptCert() throws PkiException;
}
