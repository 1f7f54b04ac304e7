/*
 * Declares two key derivations, one from a password, salt and iteration count, one from a shared
 * value; each returns len bytes.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

public interface IJWEKDF {
	public byte[] pkcs5PBKDF2(String hmacAlgo,byte[] pwd,byte[] salt,int iterationCount,int len) throws PkiException;
	public byte[] eccKDF(String hashAlgo,byte[] shared_value,byte[] agreement_algo,int len) throws PkiException;
}
