/*
 * Encrypts data under a certificate's public key for JWE. It turns the JWE algorithm name into an
 * ASN.1 AlgorithmIdentifier and hands the work to a JCEPublicKeyEncrypter. The private-key
 * decrypter in this package reuses the same protected lookup, so a name added here is accepted for
 * decryption too.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEPublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.RSAESOAEPParams;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWEPublicKeyEncrypter;

public class JCEJWEPublicKeyEncrypter implements IJWEPublicKeyEncrypter {
	private JCEPublicKeyEncrypter jceJCEPublicKeyEncrypter = null;

	public JCEJWEPublicKeyEncrypter() {
		jceJCEPublicKeyEncrypter = new JCEPublicKeyEncrypter();
	}

	public JCEJWEPublicKeyEncrypter(String cipherProvider, String keyFactoryProvider) {
		jceJCEPublicKeyEncrypter = new JCEPublicKeyEncrypter(cipherProvider, keyFactoryProvider);
	}

	/**
	 * Names are matched exactly and case-sensitively with equals. A null algo throws
	 * NullPointerException, and any other unlisted name throws PkiException.
	 */
	protected static AlgorithmIdentifier getAlgorithmIdentifierAlgo(String algo) throws PkiException {
		if (algo.equals("SM2_3"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.301.3");
		else if (algo.equals("RSA1_5"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.1");
		else if (algo.equals("RSA-OAEP")) {
			// Both OAEP names share one OAEP identifier. They differ only in the digest
			// identifier, passed for both hash and mask generation, and each uses an empty label.
			return new AlgorithmIdentifier("1.2.840.113549.1.1.7",
					new RSAESOAEPParams("1.3.14.3.2.26", "1.3.14.3.2.26", new byte[0]).getASN1Object());
		} else if (algo.equals("RSA-OAEP-256")) {
			return new AlgorithmIdentifier("1.2.840.113549.1.1.7",
					new RSAESOAEPParams("2.16.840.1.101.3.4.2.1", "2.16.840.1.101.3.4.2.1", new byte[0])
							.getASN1Object());
		} else
			throw new PkiException("unsupport sign algo " + algo);
	}

	@Override
	public byte[] encrypt(SubjectPublicKeyInfo pubkey, String algo, byte[] data, int offset, int length)
			throws PkiException {
		// pubkey.getPublicKey() is evaluated before the name lookup, so a null pubkey fails before
		// an unknown name would be reported.
		return jceJCEPublicKeyEncrypter.encrypt(pubkey.getPublicKey(), getAlgorithmIdentifierAlgo(algo), data, offset,
				length);
	}
}
