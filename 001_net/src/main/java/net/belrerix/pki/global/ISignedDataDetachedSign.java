/*
 * Detached signing: detachedSignUpdate takes input slices and detachedSignFinal returns the signed
 * bytes; the other methods attach a signature time stamp and read its time.
 */
package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

public interface ISignedDataDetachedSign {
	public void detachedSignUpdate(byte[] input, int offset, int len) throws PkiException;
	public byte[] detachedSignFinal() throws PkiException;
	
    public byte[] attachSignatureTimeStamp() throws PkiException;
	
	public Date getSignatureTimeStampTime() throws PkiException;
}
