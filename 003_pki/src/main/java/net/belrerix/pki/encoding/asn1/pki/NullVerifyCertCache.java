/*
 * No-op IVerifyCertCache singleton. Adds and clears do nothing, and every delete, contains and
 * canCache call returns false.
 */
package net.belrerix.pki.encoding.asn1.pki;

//不缓存任何证书和 CRL 的验证缓存
public class NullVerifyCertCache implements IVerifyCertCache {
	public static NullVerifyCertCache getInstance() {
		return Holder.INSTANCE;
	}
	
	/**
	 * Created on the first getInstance call when Holder is loaded.
	 */
	private static class Holder {
	     public static NullVerifyCertCache INSTANCE = new NullVerifyCertCache();
	}
	
	private NullVerifyCertCache() {
	}
	
	@Override
	public void addCert(X509Certificate issuerCert, X509Certificate cert) {
	}
	
	@Override
	public boolean deleteCert(X509Certificate issuerCert, X509Certificate cert) {
		return false;
	}
	
	@Override
	public boolean contains(X509Certificate issuerCert, X509Certificate cert) {
		return false;
	}
	
	@Override
	public void clearCert() {
	}

	@Override
	public void addCRL(X509Certificate issuerCert, X509CRL crl) {
		
	}
	
	@Override
	public boolean deleteCRL(X509Certificate issuerCert, X509CRL crl) {
		return false;
	}
	
	@Override
	public boolean contains(X509Certificate issuerCert, X509CRL crl) {
		return false;
	}
	
	@Override
	public void clearCRL() {
	}
	
	/**
	 * Reports every issuer/certificate pair as not cacheable.
	 */
	@Override
	public boolean canCache(X509Certificate issuerCert,X509Certificate cert) {
		return false;
	}
	
	/**
	 * Reports every issuer/CRL pair as not cacheable.
	 */
	@Override
	public boolean canCache(X509Certificate issuerCert,X509CRL crl) {
		return false;
	}
}
