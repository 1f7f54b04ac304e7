/*
 * Creates key pairs and certificates signed by their own keys for the CMS tests, in three kinds:
 * RSA and P-256 keys from the JDK, and SM2 keys from the project's ECC code. Each factory method
 * makes a signer from the private key, issues the certificate through selfSigned with a key usage
 * the caller chooses, and keeps the pieces in public fields. certAndKey then bundles the
 * certificate, signer and decrypter for the CMS classes.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.stubs.StubCerts;

/**
 * Test keys and self-signed certificates made with the JDK (RSA, P-256) and the project's own SM2.
 */
public final class CmsTestKeys {
	public static final String SHA256_RSA = "1.2.840.113549.1.1.11";
	public static final String SHA256_ECDSA = "1.2.840.10045.4.3.2";
	public static final String SM3_SM2 = "1.2.156.10197.1.501";

	/** keyUsage bits: 0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment, 4 keyAgreement */
	public static final boolean[] SIGN = { true, true };
	/**
	 * Each array stops at its highest set bit: SIGN sets bits 0 and 1, this one only bit 2, and
	 * AGREE only bit 4.
	 */
	public static final boolean[] ENCRYPT = { false, false, true };
	public static final boolean[] AGREE = { false, false, false, false, true };

	public final X509Certificate cert;
	public final Signable signer;
	/**
	 * Null for EC keys, which the tests use only for key agreement through JdkEcdh.
	 */
	public final PrivateKeyDecrypter decrypter;
	public final String signAlgo;
	/**
	 * Null for SM2 keys; sm2Keys is in turn null for RSA and EC keys.
	 */
	public final KeyPair jceKeys;
	public final ECCKeyPair sm2Keys;

	private CmsTestKeys(X509Certificate cert, Signable signer, PrivateKeyDecrypter decrypter, String signAlgo,
			KeyPair jceKeys, ECCKeyPair sm2Keys) {
		this.cert = cert;
		this.signer = signer;
		this.decrypter = decrypter;
		this.signAlgo = signAlgo;
		this.jceKeys = jceKeys;
		this.sm2Keys = sm2Keys;
	}

	public static CmsTestKeys rsa(String cn, boolean[] keyUsage) throws Exception {
		KeyPair kp = StubCerts.newKeyPair();
		Signable signer = new JCESigner(kp.getPrivate());
		return new CmsTestKeys(selfSigned(cn, kp.getPublic().getEncoded(), keyUsage, signer, SHA256_RSA),
				signer, new JCEPrivateKeyDecrypter(kp.getPrivate()), SHA256_RSA, kp, null);
	}

	public static CmsTestKeys ec(String cn, boolean[] keyUsage) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair kp = g.generateKeyPair();
		Signable signer = new JCESigner(kp.getPrivate());
		// No decrypter: an EC key here serves signing and key agreement, not key transport.
		return new CmsTestKeys(selfSigned(cn, kp.getPublic().getEncoded(), keyUsage, signer, SHA256_ECDSA), signer,
				null, SHA256_ECDSA, kp, null);
	}

	public static CmsTestKeys sm2(String cn, boolean[] keyUsage) throws Exception {
		ECCKeyPair kp = ECCKeyPair.generateKeyPair(Curve.getSM2Curve());
		Signable signer = new JCESigner(kp);
		return new CmsTestKeys(selfSigned(cn, kp.getPublicKey().getSubjectPublicKeyInfoEncode(), keyUsage, signer,
				SM3_SM2), signer, new JCEPrivateKeyDecrypter(kp), SM3_SM2, null, kp);
	}

	/**
	 * For EC keys the decrypter is null, so the tests build an X509CertificateAndPrivateKey with a
	 * JdkEcdh instead.
	 */
	public X509CertificateAndPrivateKey certAndKey() throws Exception {
		return new X509CertificateAndPrivateKey(cert, signer, decrypter);
	}

	private static X509Certificate selfSigned(String cn, byte[] spki, boolean[] keyUsage, Signable signer,
			String signAlgo) throws Exception {
		Extensions exts = new Extensions();
		// Key usage, marked critical, comes from the caller's bit array. The subject key
		// identifier is the UTF-8 bytes of cn, so cn "rsa" gives the three bytes of "rsa".
		exts.add(new Extension("2.5.29.15", true, new NamedBitStringExtension(keyUsage)));
		exts.add(new Extension("2.5.29.14", false, new OctetStringExtension(cn.getBytes("UTF-8"))));
		// Only the RSA identifier gets an explicit NULL parameter; the ECDSA and SM2 identifiers
		// are built without one. The certificate is signed by signer, the same key it certifies.
		return StubCerts.issue(null, signer, signAlgo.equals(SHA256_RSA) ? AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(signAlgo)
				: AlgorithmIdentifier.CreateAlgorithmIdentifier(signAlgo), "CN=" + cn, SubjectPublicKeyInfo.decode(spki), exts);
	}
}
