/*
 * One-call encryption of the input slice starting at offset for len bytes, with addCert for
 * supplying certificates.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface IEnvelopedDataEncrypt {
	public byte[] encrypt(byte[] input, int offset, int len) throws PkiException;
	public void addCert(X509Certificate cert) throws PkiException;
}
