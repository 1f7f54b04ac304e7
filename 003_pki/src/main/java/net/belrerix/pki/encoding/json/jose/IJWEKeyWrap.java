/*
 * Declares wrapping the content key cek under key-encryption key kek for alg.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

public interface IJWEKeyWrap {
	public byte[] keywrap(String alg,byte[] kek,byte[] cek) throws PkiException;
}
