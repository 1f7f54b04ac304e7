/*
 * Remembers issuer/certificate pairs and issuer/CRL pairs in two sets held by one lazily created
 * instance. Certificate entries are keyed by the DER bytes of both certificates. CRL entries are
 * keyed by the issuer's DER bytes plus the identity of the CRL object. Each add, delete, contains
 * and clear method is synchronized on the instance. canCache checks only the issuer's public key
 * algorithm OID against a fixed list of three.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Arrays;
import java.util.HashSet;

//验证证书和 CRL 的缓存，包括信任锚+中间证书
//注意 是线程安全的
public class NormalVerifyCertCache implements IVerifyCertCache {
	private HashSet<CertItem> certs;
	private HashSet<CRLItem> crls;
	
	
	public static NormalVerifyCertCache getInstance() {
		return Holder.INSTANCE;
	}
	
	/**
	 * The instance is created when Holder is first loaded, that is on the first getInstance call.
	 */
	private static class Holder {
	     public static NormalVerifyCertCache INSTANCE = new NormalVerifyCertCache();
	}
	
	private NormalVerifyCertCache() {
		certs = new HashSet<CertItem>();
		crls = new HashSet<CRLItem>();
	}
	
	/**
	 * Entries compare by the content of both encodings, so two separately decoded copies of the
	 * same certificates match. hashCode sums the two content hashes, which agrees with equals.
	 */
	class CertItem {
		byte[] issuerCert;
		byte[] cert;
		
		@Override
		public boolean equals(Object obj) {
			CertItem item = (CertItem) obj;
			
			if(!Arrays.equals(this.issuerCert, item.issuerCert)) {
				return false;
			}
			
			return Arrays.equals(this.cert, item.cert);
		}
		
		@Override
		public int hashCode() {
			return Arrays.hashCode(issuerCert) + Arrays.hashCode(cert);
		}
	}
	
	/**
	 * The issuer compares by content but the CRL only by reference, so an equal CRL decoded a
	 * second time is a different entry.
	 */
	class CRLItem {
		byte[] issuerCert;
		X509CRL crl;
		
		@Override
		public boolean equals(Object obj) {
			CRLItem item = (CRLItem) obj;
			
			if(!Arrays.equals(this.issuerCert, item.issuerCert)) {
				return false;
			}
			
			if(this.crl == item.crl) {
				return true;
			}
			
			return false;
		}
		
		@Override
		public int hashCode() {
			return Arrays.hashCode(issuerCert) + crl.hashCode();
		}
	}
	
	@Override
	public synchronized void addCert(X509Certificate issuerCert, X509Certificate cert) {
		CertItem certItem = new CertItem();
		certItem.issuerCert = issuerCert.derEncode();
		certItem.cert = cert.derEncode();
		certs.add(certItem);
	}
	
	@Override
	public synchronized boolean deleteCert(X509Certificate issuerCert, X509Certificate cert) {
		CertItem certItem = new CertItem();
		certItem.issuerCert = issuerCert.derEncode();
		certItem.cert = cert.derEncode();
		return certs.remove(certItem);
	}
	
	@Override
	public synchronized boolean contains(X509Certificate issuerCert, X509Certificate cert) {
		CertItem certItem = new CertItem();
		certItem.issuerCert = issuerCert.derEncode();
		certItem.cert = cert.derEncode();
		return certs.contains(certItem);
	}
	
	@Override
	public synchronized void clearCert() {
		certs.clear();
	}

	@Override
	public synchronized void addCRL(X509Certificate issuerCert, X509CRL crl) {
		CRLItem crlItem = new CRLItem();
		crlItem.issuerCert = issuerCert.derEncode();
		crlItem.crl = crl;
		crls.add(crlItem);
	}
	
	@Override
	public synchronized boolean deleteCRL(X509Certificate issuerCert, X509CRL crl) {
		CRLItem crlItem = new CRLItem();
		crlItem.issuerCert = issuerCert.derEncode();
		crlItem.crl = crl;
		return crls.remove(crlItem);
	}
	
	@Override
	public synchronized boolean contains(X509Certificate issuerCert, X509CRL crl) {
		CRLItem crlItem = new CRLItem();
		crlItem.issuerCert = issuerCert.derEncode();
		crlItem.crl = crl;
		return crls.contains(crlItem);
	}
	
	@Override
	public synchronized void clearCRL() {
		crls.clear();
	}
	
	@Override
	public boolean canCache(X509Certificate issuerCert,X509Certificate cert) {
		String oid = issuerCert.getPublicKeyAlgorithmOid();
		if(oid.equals("1.2.840.10045.2.1") || oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.10")) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean canCache(X509Certificate issuerCert,X509CRL crl) {
		String oid = issuerCert.getPublicKeyAlgorithmOid();
		if(oid.equals("1.2.840.10045.2.1") || oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.10")) {
			return true;
		}
		
		return false;
	}
}
