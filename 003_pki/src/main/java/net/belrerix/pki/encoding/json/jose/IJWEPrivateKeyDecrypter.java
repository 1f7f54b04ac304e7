/*
 * Declares decrypting a ciphertext range with a private key the implementation holds itself.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

public interface IJWEPrivateKeyDecrypter {
	public byte[] decrypt(String alg,byte[] ct,int offset,int len) throws PkiException;
}
