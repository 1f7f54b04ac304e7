package net.belrerix.pki.encoding.globalplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.security.spec.ECGenParameterSpec;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

public class CertificateTest {

	// JCA SHA256withECDSA in the shape of the library's Signable and Verifible (ASN.1 signatures).
	static Signable signer(KeyPair keys) {
		return (algo, data, off, len) -> {
			try {
				Signature s = Signature.getInstance("SHA256withECDSA");
				s.initSign(keys.getPrivate());
				s.update(data, off, len);
				return s.sign();
			} catch (Exception e) {
				throw new PkiException("sign fail", e);
			}
		};
	}

	static final Verifible VERIFIER = (key, algo, data, off, len, sig) -> {
		try {
			Signature s = Signature.getInstance("SHA256withECDSA");
			s.initVerify(KeyFactory.getInstance("EC").generatePublic(
					new X509EncodedKeySpec(key.toSubjectPublicKeyInfo().getASN1Object().encode())));
			s.update(data, off, len);
			return s.verify(sig);
		} catch (Exception e) {
			throw new PkiException("verify fail", e);
		}
	};

	@Test
	public void certificateIsBuiltSignedParsedAndVerified() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair keys = gen.generateKeyPair();
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.decode(keys.getPublic().getEncoded());
		ECCPublicKey key = new ECCPublicKey(spki);
		assertArrayEquals(keys.getPublic().getEncoded(),
				key.toSubjectPublicKeyInfo().getASN1Object().encode());

		Certificate cert = new Certificate();
		cert.setSerialNumber(new byte[] { 1, 2, 3 });
		cert.setCAIdentifier(new byte[] { 0x11, 0x22 });
		cert.setSubjectIdentifier(new byte[] { 0x33, 0x44 });
		cert.setKeyUsage(Certificate.DIGITAL_SIGNATURE | Certificate.KEYAGREEMENT);
		cert.setEffectiveDate("20240101");
		cert.setExpirationDate("20341231");
		cert.setDiscretionaryData(new byte[] { 0x55 }, Certificate.CERT_TYPE_SM_DP);
		cert.setPublicKey(key);
		AlgorithmIdentifier ecdsa = AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.2");
		byte[] encode = cert.sign(signer(keys), ecdsa);

		Certificate parsed = new Certificate(encode);
		assertEquals("20341231", parsed.getExpirationDate());
		assertEquals(Certificate.DIGITAL_SIGNATURE | Certificate.KEYAGREEMENT, parsed.getKeyUsage());
		assertEquals(Certificate.CERT_TYPE_SM_DP, parsed.getServerCertType());
		assertArrayEquals(key.encode(), parsed.getPublicKey().encode());
		assertTrue(parsed.verify(VERIFIER,
				parsed.getPublicKey().toSubjectPublicKeyInfo().getPublicKey(), ecdsa));

		encode[encode.length - 1] ^= 1;
		assertFalse(new Certificate(encode).verify(VERIFIER, spki.getPublicKey(), ecdsa));
	}
}
