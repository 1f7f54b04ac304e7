/*
 * Incremental verification: verifyUpdate feeds data slices, and verifyFinal takes the signature
 * and returns a boolean.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface IVerify {
	public void verifyUpdate(byte[] data, int offset, int len) throws PkiException;
	public boolean verifyFinal(byte[] sign) throws PkiException;
}
