/*
 * Registers the software algorithm names with the JCA, each as a type.algorithm key whose value is
 * the fully qualified name of an SPI class in this package. The constructor lists the digests one
 * by one, then loops over six hash names for HMAC, PBKDF2 and three signature families. After that
 * it adds ciphers, EC key classes, and the PKCS12, X.509 and PKIX entries. Nothing is instantiated
 * here; the JCA loads a class by name when its algorithm is requested.
 */
package net.belrerix.pki.jce.software;

import java.security.Provider;

/**
 * The software JCE provider: maps the standard algorithm names to the SPI classes of this package.
 * Install it with java.security.Security.addProvider(new SoftwareProvider()).
 */
public final class SoftwareProvider extends Provider {
	private static final long serialVersionUID = 1L;
	public static final String NAME = "BelrerixSoftware";
	private static final String PACKAGE = "net.belrerix.pki.jce.software.";

	public SoftwareProvider() {
		super(NAME, 5.11, "Software digests, MACs, PBKDF2, AES/SM4, RSA, ECC/SM2, PKCS12, X.509 and PKIX");

		// MessageDigest entries use the hyphenated JCA names, while the loop below uses the short
		// forms such as SHA256.
		add("MessageDigest", "SHA-1", "DigestBase$SHA1");
		add("MessageDigest", "SHA-224", "DigestBase$SHA224");
		add("MessageDigest", "SHA-256", "DigestBase$SHA256");
		add("MessageDigest", "SHA-384", "DigestBase$SHA384");
		add("MessageDigest", "SHA-512", "DigestBase$SHA512");
		add("MessageDigest", "SM3", "DigestBase$SM3");

		String[] hashes = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "SM3" };
		// Each of the six names yields five entries, thirty in all. For example, SHA256 gives
		// HmacSHA256, PBKDF2WithHmacSHA256, SHA256withRSA, SHA256withRSAandMGF1 and
		// SHA256withECDSA.
		for (String h : hashes) {
			add("Mac", "Hmac" + h, "Hmac$Hmac_" + h);
			add("SecretKeyFactory", "PBKDF2WithHmac" + h, "PBKDF2SecretKeyFactory$PBKDF2WithHmac" + h);
			add("Signature", h + "withRSA", "RSASignature$" + h + "WithRSA");
			// These PSS entries point at the nested RSAPSSSignature subclasses, which fix the
			// default hash.
			add("Signature", h + "withRSAandMGF1", "RSAPSSSignature$" + h + "WithRSAandMGF1");
			add("Signature", h + "withECDSA", "ECDSA$ECDSAWith" + h);
		}
		add("Signature", "NONEwithRSA", "RSASignHash");
		add("Signature", "NONEwithECDSA", "ECDSASignHash");
		add("Signature", "SM3withSM2", "SM2Signature");
		add("Signature", "NONEwithSM2", "SM2SignHash");

		add("Cipher", "AES", "BlockCipherBase$AES");
		add("Cipher", "AES_128", "BlockCipherBase$AES128");
		add("Cipher", "AES_192", "BlockCipherBase$AES192");
		add("Cipher", "AES_256", "BlockCipherBase$AES256");
		add("Cipher", "AESWrap", "BlockCipherBase$AESWrap");
		add("Cipher", "AESWrap_128", "BlockCipherBase$AESWrap128");
		add("Cipher", "AESWrap_192", "BlockCipherBase$AESWrap192");
		add("Cipher", "AESWrap_256", "BlockCipherBase$AESWrap256");
		add("Cipher", "SM4", "BlockCipherBase$SM4");
		add("Cipher", "SM4Wrap", "BlockCipherBase$SM4Wrap");
		add("Cipher", "RSA", "RSACipher");
		add("Cipher", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding", "RSACipher$OAEPWithSHA1AndMGF1Padding");
		add("Cipher", "RSA/ECB/OAEPWithSHA-224AndMGF1Padding", "RSACipher$OAEPWithSHA224AndMGF1Padding");
		add("Cipher", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "RSACipher$OAEPWithSHA256AndMGF1Padding");
		add("Cipher", "RSA/ECB/OAEPWithSHA-384AndMGF1Padding", "RSACipher$OAEPWithSHA384AndMGF1Padding");
		add("Cipher", "RSA/ECB/OAEPWithSHA-512AndMGF1Padding", "RSACipher$OAEPWithSHA512AndMGF1Padding");
		add("Cipher", "RSA/ECB/OAEPWithSM3AndMGF1Padding", "RSACipher$OAEPWithSM3AndMGF1Padding");
		add("Cipher", "SM2", "SM2Cipher");

		add("KeyPairGenerator", "EC", "ECKeyPairGenerator");
		add("KeyFactory", "EC", "ECKeyFactory");
		// The two names map to different nested classes of ECDHKeyAgreement.
		add("KeyAgreement", "ECDH", "ECDHKeyAgreement$ECDH");
		add("KeyAgreement", "ECCDH", "ECDHKeyAgreement$ECCDH");
		add("AlgorithmParameters", "EC", "ECAlgorithmParameters");

		add("KeyStore", "PKCS12", "PFXKeyStore");
		add("CertificateFactory", "X.509", "X509CertificateFactory");
		add("CertPathBuilder", "PKIX", "X509CertPathBuilder");
		add("CertPathValidator", "PKIX", "X509CertPathValidator");
	}

	/**
	 * The class name given is relative, and the package prefix is added here.
	 */
	private void add(String type, String algorithm, String className) {
		put(type + "." + algorithm, PACKAGE + className);
	}
}
