/*
 * One-call decryption of the input slice starting at offset for len bytes, plus a getter for the
 * decrypting certificate.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface IEnvelopedDataDecrypt {
	public byte[] decrypt(byte[] input, int offset, int len) throws PkiException;
	public X509Certificate getDecryptCert() throws PkiException;
}
