/*
 * Implements the same cache interface with no effect: adds and clears do nothing, and every
 * lookup, delete and canCache call returns false, so a caller using it never finds an entry. One
 * shared instance comes from a lazily loaded holder class.
 */
package net.belrerix.pki.encoding.asn1.pki;

/**
 * 本类用于实现空的缓存服务，即不对验证结果做任何缓存。
 * 
 *
 */
public class NullVerifyCertCache implements IVerifyCertCache {
	
	/**
	 * 返回此类的实例。
	 * @return 返回此类的实例。
	 */
	public static NullVerifyCertCache getInstance(){
		return Holder.INSTANCE;
	}
	
	private NullVerifyCertCache(){
	}

	@Override
	public void addCert(X509Certificate issuerCert,X509Certificate cert) {
		
	}
	
	@Override
	public boolean deleteCert(X509Certificate issuerCert,X509Certificate cert) {
		return false;
	}
	
	@Override
	public boolean contains(X509Certificate issuerCert,X509Certificate cert) {
		return false;
	}
	
	@Override
	public void clearCert() {
	}

	@Override
	public void addCRL(X509Certificate issuerCert,X509CRL crl) {
		
	}
	
	@Override
	public boolean deleteCRL(X509Certificate issuerCert,X509CRL crl) {
		return false;
	}
	
	@Override
	public boolean contains(X509Certificate issuerCert,X509CRL crl) {
		return false;
	}
	
	@Override
	public void clearCRL() {
	}

	@Override
	public boolean canCache(X509Certificate issuerCert,X509Certificate cert) {
		// Reports that nothing can be cached, consistent with contains always returning false.
		return false;
	}
	
	@Override
	public boolean canCache(X509Certificate issuerCert,X509CRL crl) {
		return false;
	}
	
	private static class Holder{
		public static NullVerifyCertCache INSTANCE=new NullVerifyCertCache();
	}
}
