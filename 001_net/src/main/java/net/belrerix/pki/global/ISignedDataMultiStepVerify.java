/*
 * Streaming verification: verifyUpdate takes signed-data slices and returns bytes at each step,
 * and verifyFinal returns nothing; the remaining methods cover certificates and the signature time
 * stamp time.
 */
package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

public interface ISignedDataMultiStepVerify {
	public byte[] verifyUpdate(byte[] input, int offset, int len) throws PkiException;
	
	public void verifyFinal() throws PkiException;
	
	public void addCert(X509Certificate cert) throws PkiException;
	public X509Certificate getSignCert() throws PkiException;
	
	public Date getSignatureTimeStampTime() throws PkiException;
}
