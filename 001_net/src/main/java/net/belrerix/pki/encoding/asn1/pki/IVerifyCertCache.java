package net.belrerix.pki.encoding.asn1.pki;

public interface IVerifyCertCache {

	/**
	 * 证书 cert由証书issuerCert签发 是否可以缓存
	 * 
	 * @param cert
	 * @param issuerCert
	 * @return
	 */
	boolean canCache(X509Certificate cert, X509Certificate issuerCert);

	/**
	 * 缓存 证书 cert由証书issuerCert签发
	 * 
	 * @param cert
	 * @param issuerCert
	 */
	void addCert(X509Certificate cert, X509Certificate issuerCert);

	/**
	 * 从缓存删除
	 * 
	 * 证书 cert由証书issuerCert签发
	 * 
	 * @param cert
	 * @param issuerCert
	 * @return
	 */
	boolean deleteCert(X509Certificate cert, X509Certificate issuerCert);

	/**
	 * 证书cert与issuerCert是否包含
	 * 
	 * @param cert
	 * @param issuerCert
	 * @return
	 */
	boolean contains(X509Certificate cert, X509Certificate issuerCert);

	void clearCert();

	/**
	 * 証书cert签发的CRL crl 是否可以缓存
	 * 
	 * @param cert
	 * @param crl
	 * @return
	 */
	boolean canCache(X509Certificate cert, X509CRL crl);

	/**
	 * 缓存証书cert签发的CRL crl
	 * 
	 * @param cert
	 * @param crl
	 */
	void addCRL(X509Certificate cert, X509CRL crl);

	/**
	 * 从缓存中删除,証书cert签发的CRL crl
	 * 
	 * @param cert
	 * @param crl
	 * @return
	 */
	boolean deleteCRL(X509Certificate cert, X509CRL crl);

	boolean contains(X509Certificate cert, X509CRL crl);

	void clearCRL();

}
