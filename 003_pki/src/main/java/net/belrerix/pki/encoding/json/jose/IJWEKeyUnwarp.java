/*
 * Declares unwrapping the key cek with the key-encryption key kek under alg.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

public interface IJWEKeyUnwarp {
	public byte[] keyunwrap(String alg,byte[] kek,byte[] cek) throws PkiException;
}
