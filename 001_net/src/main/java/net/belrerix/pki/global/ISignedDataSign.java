/*
 * One-call signing of a data slice that returns the signed bytes, with methods to attach a
 * signature time stamp and read its time.
 */
package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

public interface ISignedDataSign {
	public byte[] sign(byte[] data, int offset, int len) throws PkiException;
	
    public byte[] attachSignatureTimeStamp() throws PkiException;
	
	public Date getSignatureTimeStampTime() throws PkiException;
}
