/*
 * Signs a small JSON payload with RSA, RSA-PSS, ECDSA and SM2 keys in compact serialization, and
 * with MACs in JSON serialization, then decodes each token and verifies it. The roundTrip helper
 * signs, encodes and decodes, attaching verifier and MAC implementations so that callers only
 * check results. Further cases cover a detached payload, an unencoded payload with non-ASCII text,
 * and a token checked against a certificate other than its signer's.
 */
package net.belrerix.pki.encoding.json.jose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;

import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWSSigner;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWSVerifier;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEMac;

public class JWSTest {
	private static final byte[] PAYLOAD = "{\"iss\":\"joe\"}".getBytes();
	private static KeyPair rsa, p256, sm2;
	private static X509Certificate rsaCert, p256Cert, sm2Cert;

	@BeforeClass
	public static void keys() throws Exception {
		JoseKeys.installProvider();
		rsa = JoseKeys.rsa();
		p256 = JoseKeys.ec("1.2.840.10045.3.1.7");
		sm2 = JoseKeys.ec(JoseKeys.SM2);
		rsaCert = JoseKeys.cert("rsa", rsa, 0);
		p256Cert = JoseKeys.cert("p256", p256, 0);
		sm2Cert = JoseKeys.cert("sm2", sm2, 0);
	}

	/**
	 * Each signer names its certificate with JWS.CERTID_TYPE_X5C_ONLY_CERT and signs with the JCE
	 * private key of the same pair.
	 */
	private static JWSSigner signer(String alg, X509Certificate cert, KeyPair keys) throws PkiException {
		return JWSSigner.getInstance().setSignCert(JWS.CERTID_TYPE_X5C_ONLY_CERT, alg, cert,
				new JCEJWSSigner(keys.getPrivate()));
	}

	private static JWS roundTrip(JWSBuilder builder, int type) throws PkiException {
		String encoded = builder.setPayload(PAYLOAD).sign().encode();
		return JWS.decode(type, encoded).setVerifyImplement(new JCEJWSVerifier()).setMacImplement(new JCEMac());
	}

	@Test
	public void signsAndMacsInEveryFormAndVerifies() throws Exception {
		String[] algs = { "RS256", "RS384", "RS512", "PS256", "PS384", "PS512", "ES256", "SM2_1" };
		// The three arrays run in parallel: index i pairs an algorithm with a certificate and key
		// of its family.
		X509Certificate[] certs = { rsaCert, rsaCert, rsaCert, rsaCert, rsaCert, rsaCert, p256Cert, sm2Cert };
		KeyPair[] keys = { rsa, rsa, rsa, rsa, rsa, rsa, p256, sm2 };
		for (int i = 0; i < algs.length; i++) {
			JWS jws = roundTrip(JWSBuilder.getInstance(JWS.COMPACT_SERIALIZATION).addSigner(signer(algs[i], certs[i], keys[i])),
					JWS.COMPACT_SERIALIZATION);
			assertEquals(algs[i], jws.getSignerInfo(0).getAlgo());
			// No certificate is passed, so the check relies on what the decoded token itself
			// identifies.
			assertTrue(algs[i], jws.verifySignature(0, null));
			assertArrayEquals(PAYLOAD, jws.getPayload());
		}

		// The first bytes differ (1 and 2) so the two MAC keys are distinct: 32 bytes for HSM3 and
		// HS256, 64 for HS512.
		byte[] key256 = new byte[32], key512 = new byte[64];
		key256[0] = 1;
		key512[0] = 2;
		// flattened: one MAC signer in JSON form, detached, the payload given back to verify
		String encoded = JWSBuilder.getInstance(JWS.JSON_SERIALIZATION).setFlag(JWS.FLAG_DETACHED)
				.addSigner(JWSSigner.getInstance().setMacImplement(new JCEMac()).setMacKey(key512, "HS512"))
				.setPayload(PAYLOAD).sign().encode();
		// Detached means the encoded token has no payload member, so PAYLOAD is handed back with
		// setPayload before verifyMac.
		assertFalse(encoded.contains("payload"));
		JWS flat = JWS.decode(JWS.JSON_SERIALIZATION, encoded).setMacImplement(new JCEMac()).setPayload(PAYLOAD);
		assertTrue(flat.verifyMac(0, key512));
		// A different 64-byte key must make the MAC check fail.
		assertFalse(flat.verifyMac(0, new byte[64]));

		// general: several signers, SM3 MAC, HMAC and ECDSA, with an unencoded payload (b64=false)
		JWS jws = roundTrip(JWSBuilder.getInstance(JWS.JSON_SERIALIZATION).setFlag(JWS.FLAG_USE_UNENCODED_PAYLOAD)
				.addSigner(JWSSigner.getInstance().setMacImplement(new JCEMac()).setMacKey(key256, "HSM3"))
				.addSigner(JWSSigner.getInstance().setMacImplement(new JCEMac()).setMacKey(key256, "HS256"))
				.addSigner(signer("ES256", p256Cert, p256)), JWS.JSON_SERIALIZATION);
		// Signer indices follow addSigner order: 0 is HSM3, 1 is HS256 and 2 is ES256, which is
		// verified against p256Cert.
		assertEquals(3, jws.getSignerCount());
		assertArrayEquals(PAYLOAD, jws.getPayload());
		assertTrue(jws.verifyMac(0, key256));
		assertTrue(jws.verifyMac(1, key256));
		assertTrue(jws.verifySignature(2, p256Cert));
	}

	@Test
	public void unencodedJsonPayloadKeepsNonAsciiText() throws Exception {
		byte[] key = new byte[32];
		// ö encodes to two UTF-8 bytes. With an unencoded payload the text sits in the JSON as is,
		// and both the payload bytes and the MAC must come back unchanged.
		byte[] payload = "{\"iss\":\"j\u00f6e\"}".getBytes("UTF-8");
		String encoded = JWSBuilder.getInstance(JWS.JSON_SERIALIZATION).setFlag(JWS.FLAG_USE_UNENCODED_PAYLOAD)
				.addSigner(JWSSigner.getInstance().setMacImplement(new JCEMac()).setMacKey(key, "HS256"))
				.setPayload(payload).sign().encode();
		JWS jws = JWS.decode(JWS.JSON_SERIALIZATION, encoded).setMacImplement(new JCEMac());
		assertArrayEquals(payload, jws.getPayload());
		assertTrue(jws.verifyMac(0, key));
	}

	@Test
	public void tokenWithItsOwnX5cIsRefusedForAnotherCertificate() throws Exception {
		KeyPair mallory = JoseKeys.rsa();
		X509Certificate malloryCert = JoseKeys.cert("mallory", mallory, 0);
		JWS jws = roundTrip(JWSBuilder.getInstance(JWS.COMPACT_SERIALIZATION)
				.addSigner(signer("RS256", malloryCert, mallory)), JWS.COMPACT_SERIALIZATION);
		// The token verifies against its own signer's certificate. Asking for rsaCert must instead
		// throw PkiException, not accept the signature through the certificate the token carries.
		assertTrue(jws.verifySignature(0, malloryCert));
		try {
			jws.verifySignature(0, rsaCert);
			fail("a token signed by another key was accepted for the caller's certificate");
		} catch (PkiException e) {
			// expected
		}
	}
}
