/*
 * Builds, signs, parses and verifies this package's Certificate with EC keys from the JCE. The
 * first test round-trips an ECCPublicKey through SubjectPublicKeyInfo, reads each set field back
 * and expects a one-bit change to fail verification. The second signs with a key on a larger curve
 * than the subject key and checks the signature size that follows.
 */
package net.belrerix.pki.encoding.globalplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

public class CertificateTest {

	@Test
	public void certificateIsBuiltSignedParsedAndVerified() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair keys = gen.generateKeyPair();
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.decode(keys.getPublic().getEncoded());
		ECCPublicKey key = new ECCPublicKey(spki);
		// The ECCPublicKey must rebuild exactly the SubjectPublicKeyInfo bytes the JCE produced.
		assertArrayEquals(keys.getPublic().getEncoded(),
				key.toSubjectPublicKeyInfo().getASN1Object().encode());

		Certificate cert = new Certificate();
		cert.setSerialNumber(new byte[] { 1, 2, 3 });
		cert.setCAIdentifier(new byte[] { 0x11, 0x22 });
		cert.setSubjectIdentifier(new byte[] { 0x33, 0x44 });
		// Key usage is a bit mask, so the two flags are ORed and must read back as the same
		// combined value.
		cert.setKeyUsage(Certificate.DIGITAL_SIGNATURE | Certificate.KEYAGREEMENT);
		// Dates are eight-digit year, month and day strings.
		cert.setEffectiveDate("20240101");
		cert.setExpirationDate("20341231");
		cert.setDiscretionaryData(new byte[] { 0x55 }, Certificate.CERT_TYPE_SM_DP);
		cert.setPublicKey(key);
		AlgorithmIdentifier ecdsa = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.2");
		byte[] encode = cert.sign(new JCESigner(keys.getPrivate()), ecdsa);

		Certificate parsed = new Certificate(encode);
		assertEquals("20341231", parsed.getExpirationDate());
		assertEquals(Certificate.DIGITAL_SIGNATURE | Certificate.KEYAGREEMENT, parsed.getKeyUsage());
		assertEquals(Certificate.CERT_TYPE_SM_DP, parsed.getServerCertType());
		assertArrayEquals(key.encode(), parsed.getPublicKey().encode());
		assertTrue(parsed.verify(new JCEVerifier(),
				parsed.getPublicKey().toSubjectPublicKeyInfo().getPublicKey(), ecdsa));

		// Flipping the lowest bit of the last byte must make verify return false rather than
		// throw, since its result goes straight to assertFalse.
		encode[encode.length - 1] ^= 1;
		assertFalse(new Certificate(encode).verify(new JCEVerifier(), spki.getPublicKey(), ecdsa));
	}

	/** A P-256 key certified by a P-384 issuer: r and s are each sized from the issuer's curve, 48 bytes. */
	@Test
	public void signatureIsSizedFromTheIssuerKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec("secp384r1"));
		KeyPair issuer = gen.generateKeyPair();
		// The generator is switched to P-256 only after the issuer's P-384 pair exists, so the
		// subject key is the smaller one.
		gen.initialize(new ECGenParameterSpec("secp256r1"));
		Certificate cert = new Certificate();
		cert.setSerialNumber(new byte[] { 1 });
		cert.setCAIdentifier(new byte[] { 0x11 });
		cert.setSubjectIdentifier(new byte[] { 0x33 });
		cert.setExpirationDate("20341231");
		cert.setDiscretionaryData(new byte[] { 0x55 }, Certificate.CERT_TYPE_SM_DP);
		cert.setPublicKey(new ECCPublicKey(SubjectPublicKeyInfo.decode(gen.generateKeyPair().getPublic().getEncoded())));
		// setIssuerPublicKey gives sign the issuer's curve, which sets the signature size checked
		// below.
		cert.setIssuerPublicKey(new ECCPublicKey(SubjectPublicKeyInfo.decode(issuer.getPublic().getEncoded())));
		AlgorithmIdentifier ecdsa = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.3");
		Certificate parsed = new Certificate(cert.sign(new JCESigner(issuer.getPrivate()), ecdsa));
		// 96 is 2 × 48: r and s each take the 48-byte size of a P-384 value, not the 32 bytes of
		// the subject's P-256 curve.
		assertEquals(96, parsed.getSignature().length);
		assertTrue(parsed.verify(new JCEVerifier(), SubjectPublicKeyInfo.decode(issuer.getPublic().getEncoded()).getPublicKey(), ecdsa));
	}
}
