/*
 * One-call verification of a signed-data slice that returns bytes, plus addCert for certificates,
 * a signer certificate getter, and time stamp attachment and time reading.
 */
package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

public interface ISignedDataVerify {
	public byte[] verify(byte[] signedData, int off, int len) throws PkiException;
	
	public void addCert(X509Certificate cert) throws PkiException;
	public X509Certificate getSignCert() throws PkiException;

	public byte[] attachSignatureTimeStamp() throws PkiException;
	
	public Date getSignatureTimeStampTime() throws PkiException;
}
