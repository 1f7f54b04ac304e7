/*
 * Declares signing a byte range for alg with a key the implementation holds.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

public interface IJWSSign {
	public byte[] sign(String alg,byte[] pt,int offset,int len) throws PkiException;
}
