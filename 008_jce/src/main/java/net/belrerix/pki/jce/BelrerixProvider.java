/*
 * Registers algorithm names with the JCA as type.algorithm keys whose values are fully qualified
 * SPI class names in this package. The constructor builds them from a loop over hashes, fixed
 * signature, cipher and EC lines, and a loop over certificate store names. add prefixes the
 * package, so every class name listed here is relative. Nothing is instantiated here; the JCA
 * loads the named class when that algorithm is requested.
 */
package net.belrerix.pki.jce;

import java.security.Provider;

/**
 * The JCE provider over the native library BelrerixJCrypto: maps the standard algorithm names to
 * the SPI classes of this package. Install it with
 * java.security.Security.addProvider(new BelrerixProvider()).
 */
public final class BelrerixProvider extends Provider {
	private static final long serialVersionUID = 1L;
	public static final String NAME = "BelrerixJCrypto";
	private static final String PACKAGE = "net.belrerix.pki.jce.";

	public BelrerixProvider() {
		super(NAME, 5.11, "Native digests, HMACs, block and stream ciphers, RSA, ECC/SM2, and key stores over certificate stores, devices and JSON");

		// JCA name and the nested class suffix of DigestBase, Hmac and the RSA/ECDSA signatures
		String[][] hashes = { { "MD5", "MD5" }, { "SHA-1", "SHA1" }, { "SHA-224", "SHA224" }, { "SHA-256", "SHA256" },
				{ "SHA-384", "SHA384" }, { "SHA-512", "SHA512" }, { "SM3", "SM3" }, { "SHA-512/224", "SHA512_224" },
				{ "SHA-512/256", "SHA512_256" }, { "SHA3-224", "SHA3_224" }, { "SHA3-256", "SHA3_256" },
				{ "SHA3-384", "SHA3_384" }, { "SHA3-512", "SHA3_512" } };
		// Every hash gets a digest, an HMAC and an RSA signature. OAEP is added for all but MD5
		// and SM3, and ECDSA also skips the SHA-512/t truncations. For example, SHA-256 yields
		// SHA256withRSA, SHA256withECDSA and RSA/ECB/OAEPWithSHA-256AndMGF1Padding.
		for (String[] h : hashes) {
			// Only a hyphen right after SHA is dropped, so SHA-512/224 becomes SHA512/224, while
			// SHA3-256 stays as it is and gives HmacSHA3-256.
			String plain = h[0].replace("SHA-", "SHA");
			boolean md5OrSM3 = h[1].equals("MD5") || h[1].equals("SM3");
			add("MessageDigest", h[0], "DigestBase$" + h[1]);
			add("Mac", "Hmac" + plain, "Hmac$Hmac_" + h[1]);
			add("Signature", plain + "withRSA", "Signature$" + h[1] + "WithRSA");
			if (!md5OrSM3) {
				// The OAEP name keeps the hyphenated JCA digest name, unlike the Mac and Signature
				// names.
				add("Cipher", "RSA/ECB/OAEPWith" + h[0] + "AndMGF1Padding", "RSACipher$OAEPWith" + h[1] + "AndMGF1Padding");
			}
			if (!md5OrSM3 && !h[1].startsWith("SHA512_")) {
				add("Signature", plain + "withECDSA", "Signature$ECDSAWITH" + h[1]);
			}
		}
		add("Signature", "MD5andSHA1withRSA", "Signature$MD5ANDSHA1WITHRSA");
		add("Signature", "SM3withSM2", "Signature$SM3WithSM2");
		add("Signature", "NONEwithRSA", "SignHash$NONEWITHRSA");
		add("Signature", "NONEwithECDSA", "SignHash$NONEWITHECDSA");

		add("Cipher", "DES", "BlockCipherBase$DES");
		add("Cipher", "DESede", "BlockCipherBase$TDES");
		add("Cipher", "RC2", "BlockCipherBase$RC2");
		add("Cipher", "AES", "BlockCipherBase$AES");
		add("Cipher", "AES_128", "BlockCipherBase$AES_128");
		add("Cipher", "AES_192", "BlockCipherBase$AES_192");
		add("Cipher", "AES_256", "BlockCipherBase$AES_256");
		add("Cipher", "SM4", "BlockCipherBase$SM4");
		add("Cipher", "AESWrap", "BlockCipherBase$AESWrap");
		add("Cipher", "AESWrap_128", "BlockCipherBase$AESWrap128");
		add("Cipher", "AESWrap_192", "BlockCipherBase$AESWrap192");
		add("Cipher", "AESWrap_256", "BlockCipherBase$AESWrap256");
		add("Cipher", "SM4Wrap", "BlockCipherBase$SM4Wrap");
		add("Cipher", "RC4", "StreamCipherBase$RC4");
		add("Cipher", "RSA", "RSACipher");
		add("Cipher", "SM2", "SM2Cipher");

		add("KeyPairGenerator", "EC", "ECKeyPairGenerator");
		add("KeyFactory", "EC", "ECPublicKeyFactory");
		add("KeyAgreement", "ECDH", "ECDHKeyAgreement");
		add("AlgorithmParameters", "EC", "ECAlgorithmParameters");

		// Key stores over the native certificate stores: current user, and _LM for local machine
		String[] stores = { "MY", "CA", "ROOT", "OTHERS" };
		// Each store is registered twice, plain and with the _LM suffix, which makes eight
		// KeyStore types from this loop.
		for (String s : stores) {
			add("KeyStore", s, "KeyStoreFromCertStore$" + s);
			add("KeyStore", s + "_LM", "KeyStoreFromCertStore$" + s + "_LM");
		}
		add("KeyStore", "DEVICE_CERTS", "KeyStoreFromCertStore$DEVICE");
		add("KeyStore", "PFX", "KeyStoreFromCertStore$PFX");
		add("KeyStore", "DEVICE", "KeyStoreFromDevice$DEVICE");
		add("KeyStore", "DEVICE_SERVER", "KeyStoreFromDevice$DEVICE_SERVER");
		add("KeyStore", "JSON", "KeyStoreFromJson");
	}

	/**
	 * Provider.put stores a key such as Cipher.SM4 with the full class name as its value.
	 */
	private void add(String type, String algorithm, String className) {
		put(type + "." + algorithm, PACKAGE + className);
	}
}
