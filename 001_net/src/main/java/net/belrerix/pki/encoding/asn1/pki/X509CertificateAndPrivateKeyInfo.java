package net.belrerix.pki.encoding.asn1.pki;

/**
 * 证书及与其公钥匹配的私钥（PrivateKeyInfo），如从PFX中解出的证书及私钥对
 */
public final class X509CertificateAndPrivateKeyInfo {
	private X509Certificate cert;
	private PrivateKeyInfo privateKey;

	public X509CertificateAndPrivateKeyInfo(X509Certificate cert, PrivateKeyInfo privateKey) {
		this.cert = cert;
		this.privateKey = privateKey;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public PrivateKeyInfo getPrivateKey() {
		return privateKey;
	}
}
