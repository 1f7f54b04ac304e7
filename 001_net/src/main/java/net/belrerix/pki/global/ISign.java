/*
 * Incremental signing: signUpdate takes input slices, and signFinal returns the signature bytes.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface ISign {
	public void signUpdate(byte[] input, int offset, int len) throws PkiException;
	public byte[] signFinal() throws PkiException;
}
