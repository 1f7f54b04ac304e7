/*
 * Keeps in-memory sets of issuer/certificate and issuer/CRL pairs behind one lazily created
 * instance, so a caller can record a pair, later ask whether it was recorded, and remove or clear
 * entries. Certificates are keyed by their DER encodings, so two distinct objects with the same
 * bytes match. A CRL is keyed by its issuer's encoding plus the CRL object's identity. Every set
 * access is synchronized on the instance, and canCache allows caching only for issuers with EC,
 * RSA or RSASSA-PSS keys.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Arrays;
import java.util.HashSet;

/**
 * 本类用于实现缺省的缓存服务，缓存证书、CRL的验证结果。
 * 
 *
 */
public class NormalVerifyCertCache implements IVerifyCertCache {
	/**
	 * Pairs here are compared by encoded bytes, through CertItem's equals and hashCode.
	 */
	private HashSet<CertItem> certs=new HashSet<CertItem>();
	private HashSet<CRLItem> crls=new HashSet<CRLItem>();
	
	/**
	 * 返回此类的实例。
	 * @return 返回此类的实例。
	 */
	public static NormalVerifyCertCache getInstance(){
		// Holder is initialised on the first call, and the JVM runs that initialisation once, so
		// every caller gets the same instance.
		return Holder.INSTANCE;
	}
	
	private NormalVerifyCertCache(){
	}

	@Override
	public synchronized void addCert(X509Certificate issuerCert,X509Certificate cert) {
		// A new probe key is built from fresh DER encodings on each call; add, delete and contains
		// build it the same way, so their keys match.
		CertItem item=new CertItem();
		item.issuerCert=issuerCert.derEncode();
		item.cert=cert.derEncode();
		certs.add(item);
	}
	
	@Override
	public synchronized boolean deleteCert(X509Certificate issuerCert,X509Certificate cert) {
		CertItem item=new CertItem();
		item.issuerCert=issuerCert.derEncode();
		item.cert=cert.derEncode();
		return certs.remove(item);
	}
	
	@Override
	public synchronized boolean contains(X509Certificate issuerCert,X509Certificate cert) {
		CertItem item=new CertItem();
		item.issuerCert=issuerCert.derEncode();
		item.cert=cert.derEncode();
		return certs.contains(item);
	}
	
	@Override
	public synchronized void clearCert() {
		certs.clear();
	}
	
	class CertItem{
		byte[] issuerCert;
		byte[] cert;
		
		@Override
		public boolean equals(Object o) {
			CertItem item=(CertItem)o;
			if(!Arrays.equals(issuerCert, item.issuerCert))return false;
			if(!Arrays.equals(cert, item.cert))return false;
			
			return true;
		}

		@Override
		public int hashCode() {
			// Sums both array hashes, matching equals, which compares both arrays by content;
			// swapping issuer and cert gives the same hash, but equals still tells the two pairs
			// apart.
			return Arrays.hashCode(issuerCert)+Arrays.hashCode(cert);
		}
	}

	@Override
	public synchronized void addCRL(X509Certificate issuerCert,X509CRL crl) {
		CRLItem item=new CRLItem();
		item.issuerCert=issuerCert.derEncode();
		item.crl=crl;
		crls.add(item);
	}
	
	@Override
	public synchronized boolean deleteCRL(X509Certificate issuerCert,X509CRL crl) {
		CRLItem item=new CRLItem();
		item.issuerCert=issuerCert.derEncode();
		item.crl=crl;
		return crls.remove(item);
	}
	
	@Override
	public synchronized boolean contains(X509Certificate issuerCert,X509CRL crl) {
		CRLItem item=new CRLItem();
		item.issuerCert=issuerCert.derEncode();
		item.crl=crl;
		return crls.contains(item);
	}
	
	@Override
	public synchronized void clearCRL() {
		crls.clear();
	}
	
	class CRLItem{
		byte[] issuerCert;
		X509CRL crl;
		
		@Override
		public boolean equals(Object o) {
			CRLItem item=(CRLItem)o;
			if(!Arrays.equals(issuerCert, item.issuerCert))return false;
			// The CRL is compared by reference, so the same CRL decoded a second time is a
			// different key.
			if(crl!=item.crl)return false;
			
			return true;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(issuerCert)+crl.hashCode();
		}
	}

	@Override
	public boolean canCache(X509Certificate issuerCert,X509Certificate cert) {
		String oid=issuerCert.getPublicKeyAlgorithmOid();
		// Only these three issuer key algorithm OIDs allow caching; any other, such as a DSA key,
		// returns false.
		if(!oid.equals("1.2.840.10045.2.1")//EC
				&&!oid.equals("1.2.840.113549.1.1.1")//RSA
				&&!oid.equals("1.2.840.113549.1.1.10")//RSASSA-PSS
				){
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean canCache(X509Certificate issuerCert,X509CRL crl) {
		String oid=issuerCert.getPublicKeyAlgorithmOid();
		if(!oid.equals("1.2.840.10045.2.1")//EC
				&&!oid.equals("1.2.840.113549.1.1.1")//RSA
				&&!oid.equals("1.2.840.113549.1.1.10")//RSASSA-PSS
				){
			return false;
		}
		
		return true;
	}
	
	private static class Holder{
		public static NormalVerifyCertCache INSTANCE=new NormalVerifyCertCache();
	}
}
