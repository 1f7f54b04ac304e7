/*
 * Checks SoftwareProvider, registered under SoftwareProvider.NAME, by running its JCA services
 * next to the JDK's default ones. Outputs are compared byte for byte wherever the algorithm is
 * deterministic. Where output is randomised (PSS, OAEP, ECDSA, SM2), one side produces and the
 * other verifies or decrypts. Other tests check behaviour that JCA requires of any provider:
 * Cipher and Signature objects reset after doFinal, sign or verify, and can be used again without
 * a new init. The provider is appended to the provider list once per class, so lookups without a
 * provider name still go to the JDK's providers. The exception is the last test, which moves it to
 * the front and then puts it back at the end.
 */
package net.belrerix.pki.jce.software;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import java.util.Collections;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.pki.encoding.Hex;

public class SoftwareProviderTest {
	/**
	 * Passed to every getInstance call meant to reach this provider; calls without it pick the
	 * highest-ranked provider that offers the algorithm.
	 */
	private static final String P = SoftwareProvider.NAME;
	private static final byte[] MSG = "software provider".getBytes();
	/**
	 * These 16 bytes serve as the AES and SM4 key, the HMAC key and the PBKDF2 salt.
	 */
	private static final byte[] KEY = new byte[16];

	@BeforeClass
	public static void install() {
		// addProvider appends at the lowest priority; JUnit runs this once before any test.
		Security.addProvider(new SoftwareProvider());
	}

	private static KeyPair ecKeyPair(String provider, String curve) throws Exception {
		// A null provider falls back to the normal priority lookup.
		KeyPairGenerator g = provider == null ? KeyPairGenerator.getInstance("EC") : KeyPairGenerator.getInstance("EC", provider);
		g.initialize(new ECGenParameterSpec(curve));
		return g.generateKeyPair();
	}

	@Test
	public void digestsMacsAndPbkdf2() throws Exception {
		// Known-answer check: SM3 of "abc", as lowercase hex.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Hex.encode(false, MessageDigest.getInstance("SM3", P).digest("abc".getBytes())));
		// SHA-384 has a JDK counterpart, so the two digests are compared directly.
		assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(MSG), MessageDigest.getInstance("SHA-384", P).digest(MSG));

		Mac mac = Mac.getInstance("HmacSHA512", P);
		mac.init(new SecretKeySpec(KEY, "HmacSHA512"));
		Mac jdkMac = Mac.getInstance("HmacSHA512");
		jdkMac.init(new SecretKeySpec(KEY, "HmacSHA512"));
		assertArrayEquals(jdkMac.doFinal(MSG), mac.doFinal(MSG));

		// The same password, salt, 100 iterations and 256-bit output on both providers must derive
		// the same key bytes.
		PBEKeySpec spec = new PBEKeySpec("pwd".toCharArray(), KEY, 100, 256);
		assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(),
				SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", P).generateSecret(spec).getEncoded());
	}

	@Test
	public void blockCiphers() throws Exception {
		SecretKeySpec key = new SecretKeySpec(KEY, "AES");
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		Cipher ours = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		ours.init(Cipher.ENCRYPT_MODE, key, iv);
		jdk.init(Cipher.ENCRYPT_MODE, key, iv);
		// CBC with PKCS5 padding is deterministic for a fixed key and IV, so the ciphertexts can
		// be compared; the 17-byte MSG pads to 32 bytes.
		assertArrayEquals(jdk.doFinal(MSG), ours.doFinal(MSG));

		// 128-bit tag and 12-byte nonce; with the same key and nonce, both providers must emit the
		// same ciphertext and tag.
		GCMParameterSpec gcm = new GCMParameterSpec(128, new byte[12]);
		ours = Cipher.getInstance("AES/GCM/NoPadding", P);
		jdk = Cipher.getInstance("AES/GCM/NoPadding");
		ours.init(Cipher.ENCRYPT_MODE, key, gcm);
		jdk.init(Cipher.ENCRYPT_MODE, key, gcm);
		assertArrayEquals(jdk.doFinal(MSG), ours.doFinal(MSG));

		Cipher wrap = Cipher.getInstance("AESWrap", P);
		wrap.init(Cipher.WRAP_MODE, key);
		Cipher jdkWrap = Cipher.getInstance("AESWrap");
		jdkWrap.init(Cipher.WRAP_MODE, key);
		SecretKeySpec cek = new SecretKeySpec(Hex.decode("00112233445566778899aabbccddeeff"), "AES");
		// Key wrap is deterministic, so wrapping the same 16-byte key must give the same output.
		assertArrayEquals(jdkWrap.wrap(cek), wrap.wrap(cek));

		// one block through SM4 ECB with padding, as the tree asks for SM4/CBC and SM4/ECB
		Cipher sm4 = Cipher.getInstance("SM4/ECB/PKCS5Padding", P);
		sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "SM4"));
		// The 3-byte input pads to one 16-byte block, and decrypting that block must give back
		// exactly three bytes.
		byte[] c = sm4.doFinal(new byte[3]);
		sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "SM4"));
		assertArrayEquals(new byte[3], sm4.doFinal(c));
	}

	@Test
	public void blockCiphersReusedAfterDoFinal() throws Exception {
		SecretKeySpec key = new SecretKeySpec(KEY, "AES");
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		// ECB takes no IV, hence the null spec; OFB runs without padding, so the 17-byte MSG does
		// not need a whole-block length.
		for (String name : new String[] { "AES/ECB/PKCS5Padding", "AES/CBC/PKCS5Padding", "AES/OFB/NoPadding" }) {
			IvParameterSpec spec = name.contains("ECB") ? null : iv;
			Cipher jdk = Cipher.getInstance(name);
			jdk.init(Cipher.ENCRYPT_MODE, key, spec);
			byte[] ct = jdk.doFinal(MSG);
			Cipher enc = Cipher.getInstance(name, P);
			enc.init(Cipher.ENCRYPT_MODE, key, spec);
			// JCA resets a Cipher to its init state after doFinal, so calling doFinal again on the
			// same object must give the same bytes.
			assertArrayEquals(name, ct, enc.doFinal(MSG));
			assertArrayEquals(name, ct, enc.doFinal(MSG));
			Cipher dec = Cipher.getInstance(name, P);
			dec.init(Cipher.DECRYPT_MODE, key, spec);
			assertArrayEquals(name, MSG, dec.doFinal(ct));
			assertArrayEquals(name, MSG, dec.doFinal(ct));
		}
	}

	@Test
	public void rsaSignaturesAndCiphers() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();

		Signature ours = Signature.getInstance("SHA256withRSA", P);
		Signature jdk = Signature.getInstance("SHA256withRSA");
		ours.initSign(kp.getPrivate());
		jdk.initSign(kp.getPrivate());
		ours.update(MSG);
		jdk.update(MSG);
		// PKCS#1 v1.5 signing is deterministic, so this provider's signature must match the JDK's
		// exactly.
		assertArrayEquals(jdk.sign(), ours.sign());

		ours = Signature.getInstance("SHA256withRSAandMGF1", P);
		ours.initSign(kp.getPrivate());
		// Salt length 20 and trailer field 1. PSS salts are random, so the JDK verifies the
		// signature instead of comparing bytes.
		ours.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 20, 1));
		ours.update(MSG);
		byte[] pss = ours.sign();
		jdk = Signature.getInstance("RSASSA-PSS");
		jdk.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 20, 1));
		jdk.initVerify(kp.getPublic());
		jdk.update(MSG);
		assertTrue(jdk.verify(pss));

		Cipher enc = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", P);
		enc.init(Cipher.ENCRYPT_MODE, kp.getPublic());
		Cipher dec = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		// The explicit spec pins MGF1 to SHA-256, which the JDK's plain transformation name does
		// not do by default, so both sides match. OAEP is randomised, so only a round trip is
		// checked.
		dec.init(Cipher.DECRYPT_MODE, kp.getPrivate(),
				new javax.crypto.spec.OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, javax.crypto.spec.PSource.PSpecified.DEFAULT));
		assertArrayEquals(MSG, dec.doFinal(enc.doFinal(MSG)));
	}

	@Test
	public void ecAndSm2() throws Exception {
		KeyPair ours = ecKeyPair(P, "secp256r1");
		KeyPair jdk = ecKeyPair(null, "secp256r1");
		// Keys must cross providers through their standard encodings in both directions. The
		// results of the two bare calls are unused; only their not throwing matters.
		PublicKey ourPubAtJdk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ours.getPublic().getEncoded()));
		KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(ours.getPrivate().getEncoded()));
		KeyFactory.getInstance("EC", P).generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));

		Signature s = Signature.getInstance("SHA256withECDSA", P);
		s.initSign(ours.getPrivate());
		s.update(MSG);
		Signature v = Signature.getInstance("SHA256withECDSA");
		v.initVerify(ourPubAtJdk);
		v.update(MSG);
		// ECDSA output is random, so the JDK verifies the signature using this provider's public
		// key as the JDK reads it.
		assertTrue(v.verify(s.sign()));

		KeyAgreement a = KeyAgreement.getInstance("ECDH", P);
		a.init(ours.getPrivate());
		a.doPhase(jdk.getPublic(), true);
		KeyAgreement b = KeyAgreement.getInstance("ECDH");
		b.init(jdk.getPrivate());
		b.doPhase(ourPubAtJdk, true);
		// Each side combines its own private key with the other side's public key, and both must
		// reach the same shared secret.
		assertArrayEquals(b.generateSecret(), a.generateSecret());

		AlgorithmParameters ap = AlgorithmParameters.getInstance("EC", P);
		ap.init(new ECGenParameterSpec("secp256r1"));
		// Naming secp256r1 in AlgorithmParameters must yield the same group order the JDK's key
		// carries.
		assertEquals(((java.security.interfaces.ECPublicKey) jdk.getPublic()).getParams().getOrder(),
				ap.getParameterSpec(ECParameterSpec.class).getOrder());

		// SM2 keys, signatures and encryption come from this provider alone, so each is checked
		// against itself.
		KeyPair sm2 = ecKeyPair(P, "SM2");
		s = Signature.getInstance("SM3withSM2", P);
		s.initSign(sm2.getPrivate());
		s.update(MSG);
		v = Signature.getInstance("SM3withSM2", P);
		v.initVerify(sm2.getPublic());
		v.update(MSG);
		assertTrue(v.verify(s.sign()));

		Cipher c = Cipher.getInstance("SM2/ECB/NoPadding", P);
		c.init(Cipher.ENCRYPT_MODE, sm2.getPublic());
		byte[] enc = c.doFinal(MSG);
		// The same Cipher object is reinitialised for decryption.
		c.init(Cipher.DECRYPT_MODE, sm2.getPrivate());
		assertArrayEquals(MSG, c.doFinal(enc));
	}

	/**
	 * sign() and verify() reset the object to its post-init state. A second update and sign must
	 * therefore yield another valid signature, and one verifier must be able to check several
	 * signatures in a row.
	 */
	@Test
	public void signingAndVerifyingTwiceWithoutReinit() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair rsa = g.generateKeyPair();
		KeyPair ec = ecKeyPair(P, "secp256r1");
		KeyPair sm2 = ecKeyPair(P, "SM2");
		Object[][] cases = { { "SHA256withRSA", rsa }, { "SHA256withECDSA", ec }, { "SM3withSM2", sm2 } };
		for (Object[] c : cases) {
			String name = (String) c[0];
			KeyPair kp = (KeyPair) c[1];
			Signature s = Signature.getInstance(name, P);
			s.initSign(kp.getPrivate());
			s.update(MSG);
			byte[] first = s.sign();
			s.update(MSG);
			byte[] second = s.sign();
			Signature v = Signature.getInstance(name, P);
			// Each signature is first checked after a fresh initVerify; afterwards both are
			// checked again with no init in between.
			for (byte[] sig : new byte[][] { first, second }) {
				v.initVerify(kp.getPublic());
				v.update(MSG);
				assertTrue(name, v.verify(sig));
			}
			v.update(MSG);
			assertTrue(name, v.verify(first));
			v.update(MSG);
			assertTrue(name, v.verify(second));
		}
	}

	@Test
	public void hashSignaturesTwiceWithoutReinit() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		Object[][] cases = { { "NONEwithRSA", g.generateKeyPair() }, { "NONEwithSM2", ecKeyPair(P, "SM2") } };
		// NONE algorithms take the hash itself as input. SM3 yields 32 bytes, and hashing the
		// first hash again gives a second, distinct 32-byte input.
		byte[] first = MessageDigest.getInstance("SM3", P).digest(MSG);
		byte[] second = MessageDigest.getInstance("SM3", P).digest(first);
		for (Object[] c : cases) {
			KeyPair kp = (KeyPair) c[1];
			Signature s = Signature.getInstance((String) c[0], P);
			s.initSign(kp.getPrivate());
			s.update(first);
			byte[] sig1 = s.sign();
			s.update(second);
			byte[] sig2 = s.sign();
			Signature v = Signature.getInstance((String) c[0], P);
			v.initVerify(kp.getPublic());
			// Verifying in the opposite order from signing, without reinit, catches any state
			// carried over from the previous call.
			v.update(second);
			assertTrue((String) c[0], v.verify(sig2));
			v.update(first);
			assertTrue((String) c[0], v.verify(sig1));
		}
	}

	@Test
	public void ecdsaHashSignatureAfterUnparsableSignature() throws Exception {
		KeyPair kp = ecKeyPair(P, "secp256r1");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(MSG);
		Signature s = Signature.getInstance("NONEwithECDSA", P);
		s.initSign(kp.getPrivate());
		s.update(hash);
		byte[] sig = s.sign();
		Signature v = Signature.getInstance("NONEwithECDSA", P);
		v.initVerify(kp.getPublic());
		// MSG is buffered before a 3-byte garbage signature. verify must return false rather than
		// throw, and must drop that buffer, so that only hash reaches the next verify.
		v.update(MSG);
		assertTrue(!v.verify(new byte[] { 1, 2, 3 }));
		v.update(hash);
		assertTrue(v.verify(sig));
		// Data buffered before initVerify must be discarded by it.
		v.update(MSG);
		v.initVerify(kp.getPublic());
		v.update(hash);
		assertTrue(v.verify(sig));
	}

	@Test
	public void ciphersFinishWithNoArgumentDoFinalAndDecryptTwice() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair rsa = g.generateKeyPair();
		KeyPair sm2 = ecKeyPair(P, "SM2");
		SecretKeySpec aes = new SecretKeySpec(KEY, "AES");
		GCMParameterSpec gcm = new GCMParameterSpec(128, new byte[12]);
		Object[][] cases = { { "RSA/ECB/PKCS1Padding", rsa.getPublic(), rsa.getPrivate(), null },
				{ "SM2/ECB/NoPadding", sm2.getPublic(), sm2.getPrivate(), null }, { "AES/GCM/NoPadding", aes, aes, gcm } };
		for (Object[] c : cases) {
			String name = (String) c[0];
			GCMParameterSpec spec = (GCMParameterSpec) c[3];
			Cipher enc = Cipher.getInstance(name, P);
			enc.init(Cipher.ENCRYPT_MODE, (java.security.Key) c[1], spec);
			// A no-argument doFinal after update must finish the operation using the buffered
			// input.
			enc.update(MSG);
			byte[] ct = enc.doFinal();
			Cipher dec = Cipher.getInstance(name, P);
			dec.init(Cipher.DECRYPT_MODE, (java.security.Key) c[2], spec);
			assertArrayEquals(name, MSG, dec.doFinal(ct));
			// Decrypting the same ciphertext twice exercises the reset after doFinal in decrypt
			// mode.
			assertArrayEquals(name, MSG, dec.doFinal(ct));
		}
	}

	@Test
	public void keysFromExplicitCurveParametersEncode() throws Exception {
		// Explicit curve parameters, not a curve name, taken from a JDK secp256r1 key.
		ECParameterSpec p256 = ((java.security.interfaces.ECPublicKey) ecKeyPair(null, "secp256r1").getPublic()).getParams();
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", P);
		g.initialize(p256);
		KeyPair kp = g.generateKeyPair();
		KeyFactory jdk = KeyFactory.getInstance("EC");
		byte[] spki = kp.getPublic().getEncoded();
		// The JDK must read this provider's SubjectPublicKeyInfo and write it back unchanged.
		assertArrayEquals(spki, jdk.generatePublic(new X509EncodedKeySpec(spki)).getEncoded());
		java.security.interfaces.ECPrivateKey priv = (java.security.interfaces.ECPrivateKey) kp.getPrivate();
		// A private key rebuilt from the scalar and the explicit parameters must encode as PKCS#8
		// that the JDK reads back with the same scalar.
		PrivateKey fromSpec = KeyFactory.getInstance("EC", P).generatePrivate(new ECPrivateKeySpec(priv.getS(), p256));
		assertEquals(priv.getS(), ((java.security.interfaces.ECPrivateKey) jdk.generatePrivate(
				new PKCS8EncodedKeySpec(fromSpec.getEncoded()))).getS());
	}

	@Test
	public void pkcs12KeyStore() throws Exception {
		char[] pwd = "changeit".toCharArray();
		KeyStore jdk = KeyStore.getInstance("PKCS12");
		// ec.p12 is a class-path resource opened with password changeit; in the JDK store its
		// entry is read under alias "ec".
		jdk.load(getClass().getResourceAsStream("ec.p12"), pwd);
		KeyStore ours = KeyStore.getInstance("PKCS12", P);
		ours.load(getClass().getResourceAsStream("ec.p12"), pwd);
		// This provider's store is read under the first alias it lists, whatever its spelling. It
		// is compared with the JDK's "ec" entry by certificate bytes and private scalar.
		String alias = ours.aliases().nextElement();
		assertTrue(ours.isKeyEntry(alias));
		assertArrayEquals(jdk.getCertificate("ec").getEncoded(), ours.getCertificate(alias).getEncoded());
		assertEquals(((java.security.interfaces.ECPrivateKey) jdk.getKey("ec", pwd)).getS(),
				((java.security.interfaces.ECPrivateKey) ours.getKey(alias, pwd)).getS());
	}

	@Test
	public void x509CertificatesAndPkixPaths() throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509", P);
		// ca.der and ee.der are class-path resources, parsed here by this provider's certificate
		// factory.
		X509Certificate ca = (X509Certificate) cf.generateCertificate(getClass().getResourceAsStream("ca.der"));
		X509Certificate ee = (X509Certificate) cf.generateCertificate(getClass().getResourceAsStream("ee.der"));
		X509Certificate jdkEe = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(getClass().getResourceAsStream("ee.der"));
		assertEquals(jdkEe.getSubjectX500Principal(), ee.getSubjectX500Principal());
		assertEquals(jdkEe.getSerialNumber(), ee.getSerialNumber());
		// verify throws if ee was not signed by the CA's key.
		ee.verify(ca.getPublicKey());

		Set<TrustAnchor> anchors = Collections.singleton(new TrustAnchor(ca, null));
		PKIXParameters params = new PKIXParameters(anchors);
		// Revocation checking is switched off, since no CRLs or OCSP responders are set up.
		params.setRevocationEnabled(false);
		// The path holds only ee; the CA takes part only as the trust anchor.
		CertPath path = cf.generateCertPath(Collections.singletonList(ee));
		CertPathValidator.getInstance("PKIX", P).validate(path, params);

		X509CertSelector target = new X509CertSelector();
		target.setSubject(ee.getSubjectX500Principal());
		PKIXBuilderParameters builderParams = new PKIXBuilderParameters(anchors, target);
		builderParams.setRevocationEnabled(false);
		builderParams.addCertStore(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(ee))));
		// The builder must find ee in the collection store by subject and chain it to the anchor.
		CertPathBuilderResult result = CertPathBuilder.getInstance("PKIX", P).build(builderParams);
		assertArrayEquals(ee.getEncoded(), result.getCertPath().getCertificates().get(0).getEncoded());
	}

	/**
	 * With the provider in first place, getInstance calls without a provider name resolve to it.
	 * The known-answer checks confirm that such lookups still compute correct results.
	 */
	@Test
	public void preferredProviderDoesNotCallItself() throws Exception {
		Security.removeProvider(P);
		Security.insertProviderAt(new SoftwareProvider(), 1);
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-384");
			assertEquals(P, md.getProvider().getName());
			// Known-answer SHA-384 of "abc".
			assertEquals("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7",
					Hex.encode(false, md.digest("abc".getBytes())));
			// FIPS-197 appendix C.1
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode("009e604a6e419cd6a010ed980eea3d8a"), "AES"));
			assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", Hex.encode(false, c.doFinal(Hex.decode("00112233445566778899aabbccddeeff"))));
			assertEquals(P, c.getProvider().getName());
		} finally {
			// finally puts the provider back at the end, so tests that run afterwards see the same
			// lookup order as the others.
			Security.removeProvider(P);
			Security.addProvider(new SoftwareProvider());
		}
	}
}
