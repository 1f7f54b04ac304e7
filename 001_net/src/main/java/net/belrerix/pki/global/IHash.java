/*
 * Incremental digest: update feeds input slices, then doFinal returns the result bytes.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface IHash {
	public void update(byte[] input, int offset, int len) throws PkiException;
	public byte[] doFinal() throws PkiException;
}
