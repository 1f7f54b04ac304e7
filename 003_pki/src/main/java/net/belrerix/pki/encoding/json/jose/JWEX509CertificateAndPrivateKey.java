/*
 * Pairs a recipient certificate with the means to recover a content key: a private-key decrypter
 * or a key-agreement implementation. Each constructor sets just one of them, so the other getter
 * returns null.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public class JWEX509CertificateAndPrivateKey {

	private X509Certificate 		cert;
	private IJWEPrivateKeyDecrypter decrypter;
	private IJWEKeyAgreement 		keyAgreementObj;
	
	/**
	 * Both arguments must be non-null, otherwise construction throws.
	 */
	public JWEX509CertificateAndPrivateKey(X509Certificate cert,IJWEPrivateKeyDecrypter privateKeyDecryper) throws PkiException{
		if( cert==null || privateKeyDecryper == null) throw new PkiException("cert  or privateKeyDecryper is null");
		this.cert = cert;
		this.decrypter = privateKeyDecryper;
	}
	
	public JWEX509CertificateAndPrivateKey(X509Certificate cert,IJWEKeyAgreement keyAgreementImpl) throws PkiException{
		if( cert==null || keyAgreementImpl == null) throw new PkiException("cert  or IJWEKeyAgreement is null");
		this.cert = cert;
		this.keyAgreementObj = keyAgreementImpl;
	}
	public X509Certificate getCert() {
		return this.cert;
	}
	public IJWEPrivateKeyDecrypter getPrivateKeyDecrypter() {
		return this.decrypter;
	}
	public IJWEKeyAgreement getKeyAgreementObject() {
		return this.keyAgreementObj;
	}
}
