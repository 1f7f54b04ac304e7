/*
 * Streaming signing in three calls; unlike ISign, every step returns bytes, so output is produced
 * while input is still being fed.
 */
package net.belrerix.pki.global;

import net.belrerix.pki.PkiException;

public interface ISignedDataMultiStepSign {
	//return signeddata_head
	public byte[] signInit() throws PkiException;

	//return signeddata_mid
	public byte[] signUpdate(byte[] input, int offset, int len) throws PkiException;

	//return signeddata_tail
	public byte[] signFinal() throws PkiException;
}
