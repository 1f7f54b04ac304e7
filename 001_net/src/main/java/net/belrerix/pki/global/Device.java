/*
 * Abstract contract for a certificate-holding device, covering password checks and changes,
 * certificate listing, request creation, installation and deletion; every method is abstract and
 * declares PkiException, so subclasses supply all behaviour.
 */
package net.belrerix.pki.global;

import java.util.List;

import net.belrerix.pki.PkiException;

public abstract class Device {
	public abstract String getId() throws PkiException;
    
	public abstract boolean verifyPwd(String password) throws PkiException;
	
	public abstract int getPwdRetryNumber() throws PkiException;
	
	public abstract boolean changePwd(String oldPassword, String newPassword) throws PkiException;

	public abstract boolean unlockPwd(String unlockCode, String newPassword) throws PkiException;
	
	public abstract List<X509Certificate> getAllCertificates() throws PkiException;
	
	public abstract String createCertificationRequest(int alg, int bits, String subject) throws PkiException;

	public abstract void installCert(X509Certificate cert) throws PkiException;

	/**
	 * Overload that takes separate signing and encryption certificates, a password and a key
	 * package byte array; the other overload takes a single certificate only.
	 */
	public abstract void installCert(X509Certificate signCert, X509Certificate encCert, String password, byte[] keyPackage) throws PkiException;
	    
	public abstract void installEncCert(X509Certificate cert, String certPassword, byte[] encKey) throws PkiException;

	public abstract void deleteCert(X509Certificate cert) throws PkiException;
}
