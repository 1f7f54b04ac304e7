/*
 * Detached verification: detachedVerifyInit takes the signed-data slice, detachedVerifyUpdate
 * takes the separate content in slices, and detachedVerifyFinal returns nothing, so no boolean
 * result is given.
 */
package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

public interface ISignedDataDetachedVerify {
	public void detachedVerifyInit(byte[] signedData, int off, int len) throws PkiException;
	public void detachedVerifyUpdate(byte[] data, int offset, int len) throws PkiException;
	public void detachedVerifyFinal() throws PkiException;
	
	/**
	 * addCert supplies certificates, and getSignCert returns the signer's certificate.
	 */
	public void addCert(X509Certificate cert) throws PkiException;
	public X509Certificate getSignCert() throws PkiException;
	
	public byte[] attachSignatureTimeStamp() throws PkiException;
	
	public Date getSignatureTimeStampTime() throws PkiException;
}
