/*
 * Streaming encryption in three steps: encryptInit, then encryptUpdate for each input slice, then
 * encryptFinal, each returning output bytes; addCert supplies certificates.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface IEnvelopedDataMultiStepEncrypt {
	public byte[] encryptInit() throws PkiException;
	public byte[] encryptUpdate(byte[] input, int offset, int len) throws PkiException;
	public byte[] encryptFinal() throws PkiException;
	public void addCert(X509Certificate cert) throws PkiException;
}
