/*
 * Round-trips JWE encryption through encode and decode for many key management algorithms,
 * alternating the two serialization types. Each token is decrypted with the matching certificate
 * and private key, with a shared key, or with keys found in a PKCS12 key store. Keys and
 * certificates are made once per class by JoseKeys, after the software provider is installed so
 * that SM2 is available. Further cases cover AES-GCM key wrap, recipients that take alg from a
 * shared unprotected header, the byte length of ephemeral EC coordinates, and the curve of a
 * generated ephemeral key.
 */
package net.belrerix.pki.encoding.json.jose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWECipher;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKDF;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKeyAgreement;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKeyUnwrap;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEKeyWrap;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEJWEPublicKeyEncrypter;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEKeyStore;
import net.belrerix.pki.jce.software.SoftwareProvider;

public class JWETest {
	private static final byte[] DATA = "The true sign of intelligence is not knowledge but imagination.".getBytes();
	private static final String P256 = "1.2.840.10045.3.1.7";
	private static KeyPair rsa, p256, sm2;
	private static X509Certificate rsaCert, p256Cert, sm2Cert;

	/**
	 * The RSA and SM2 certificates get keyUsage bit 2 and the P-256 certificate bit 4. The key
	 * store case below uses certificates without keyUsage.
	 */
	@BeforeClass
	public static void keys() throws Exception {
		JoseKeys.installProvider();
		rsa = JoseKeys.rsa();
		p256 = JoseKeys.ec(P256);
		sm2 = JoseKeys.ec(JoseKeys.SM2);
		rsaCert = JoseKeys.cert("rsa", rsa, 2);
		p256Cert = JoseKeys.cert("p256", p256, 4);
		sm2Cert = JoseKeys.cert("sm2", sm2, 2);
	}

	/**
	 * Every algorithm implementation is registered on each builder, so this one helper serves RSA,
	 * SM2, ECDH, AES key wrap, PBES2 and direct encryption alike.
	 */
	private static JWE encrypt(int type, String enc, JWERecipienter recipienter) throws PkiException {
		return JWEBuilder.getInstance(type).setContentEncAlgo(enc).setSymEncrypter(new JCEJWECipher())
				.setPublicKeyEncrypter(new JCEJWEPublicKeyEncrypter()).setKeyWrapImplement(new JCEJWEKeyWrap())
				.setKDFImplement(new JCEJWEKDF()).setKeyAgreementImplement(new JCEJWEKeyAgreement())
				.addRecipienter(recipienter).encrypt(DATA);
	}

	/**
	 * The decoded JWE gets only the symmetric cipher, key unwrap and KDF. Each caller then adds
	 * the private key or shared key that decryption needs.
	 */
	private static JWE decode(int type, JWE jwe) throws PkiException {
		return JWE.decode(type, jwe.encode()).setSymEncrypter(new JCEJWECipher())
				.setKeyUnWrapImplement(new JCEJWEKeyUnwrap()).setKDFImplement(new JCEJWEKDF());
	}

	/**
	 * Gives a fixed, strictly increasing byte pattern, so a test can rebuild the same key. For len
	 * 16 the bytes run 16, 23, 30 and so on up to 121.
	 */
	private static byte[] key(int len) {
		byte[] key = new byte[len];
		for (int i = 0; i < len; i++) {
			key[i] = (byte) (i * 7 + len);
		}
		return key;
	}

	@Test
	public void encryptsForEveryKeyAlgorithmAndDecrypts() throws Exception {
		String[][] certCases = { { "RSA1_5", "A128CBC-HS256" }, { "RSA-OAEP", "A192GCM" },
				{ "RSA-OAEP-256", "A256CBC-HS512" }, { "SM2_3", "SM4CBC-HSM3" }, { "ECDH-ES", "A128GCM" },
				{ "ECDH-ES+A128KW", "A256GCM" }, { "ECDH-ES+A192KW", "A192CBC-HS384" }, { "ECDH-ES+A256KW", "A128GCM" } };
		for (int i = 0; i < certCases.length; i++) {
			String alg = certCases[i][0];
			boolean ecdh = alg.startsWith("ECDH");
			X509Certificate cert = ecdh ? p256Cert : alg.equals("SM2_3") ? sm2Cert : rsaCert;
			KeyPair keys = ecdh ? p256 : alg.equals("SM2_3") ? sm2 : rsa;
			// Even cases use type 1 and odd cases type 2, so both serializations meet several
			// algorithms.
			int type = i % 2 == 0 ? 1 : 2;
			JWE jwe = decode(type, encrypt(type, certCases[i][1], JWERecipienter.getInstance().setCert(3, alg, cert)));
			// ECDH variants derive the key from the recipient's private key by key agreement; the
			// other algorithms decrypt the encrypted key with it.
			jwe.setX509CertificateAndPrivateKey(ecdh ? new JWEX509CertificateAndPrivateKey(cert, new JCEJWEKeyAgreement(keys.getPrivate()))
					: new JWEX509CertificateAndPrivateKey(cert, new JCEJWEPrivateKeyDecrypter(keys.getPrivate())));
			assertArrayEquals(alg, DATA, jwe.decrypt());
			// getDecryptCert reports which certificate opened the content, here the one the
			// recipienter was set with.
			assertEquals(cert, jwe.getDecryptCert());
		}

		String[][] keyCases = { { "A128KW", "16" }, { "A192KW", "24" }, { "A256KW", "32" }, { "dir", "32" },
				{ "PBES2-HS256+A128KW", "8" }, { "PBES2-HS384+A192KW", "8" }, { "PBES2-HS512+A256KW", "8" } };
		for (int i = 0; i < keyCases.length; i++) {
			String alg = keyCases[i][0];
			// The second column is the key length in bytes. It is 16, 24 and 32 for AES-128, -192
			// and -256 key wrap, 32 for dir paired with A256GCM, and an 8-byte password for the
			// PBES2 cases.
			byte[] key = key(Integer.parseInt(keyCases[i][1]));
			JWERecipienter recipienter = JWERecipienter.getInstance().setKey(key, alg);
			if (alg.startsWith("PBES2")) {
				// PBES2 also takes its PBKDF2 parameters: here the 8 bytes of key(8) and a count
				// of 1000.
				recipienter.setPBKDF2Params(key(8), 1000);
			}
			int type = i % 2 == 0 ? 1 : 2;
			JWE jwe = decode(type, encrypt(type, alg.equals("dir") ? "A256GCM" : "A128CBC-HS256", recipienter));
			// The shared key is set on the decoded recipient before decrypt, because the JWE
			// carries only the wrapped or derived key.
			jwe.getRecipientInfo(0).setDecryptKey(key);
			assertArrayEquals(alg, DATA, jwe.decrypt());
		}

		// from a key store: an RSA key and a P-256 key, both certificates without keyUsage
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		char[] pwd = "123456".toCharArray();
		X509Certificate rsaPlain = JoseKeys.cert("rsa plain", rsa);
		X509Certificate ecPlain = JoseKeys.cert("p256 plain", p256);
		ks.setKeyEntry("rsa", rsa.getPrivate(), pwd, new Certificate[] { jceCert(rsaPlain) });
		ks.setKeyEntry("ec", p256.getPrivate(), pwd, new Certificate[] { jceCert(ecPlain) });
		JWE jwe = decode(2, encrypt(2, "A256GCM", JWERecipienter.getInstance().setCert(2, "RSA-OAEP", rsaPlain)));
		// The key store iterator offers both entries, and decrypt must find the one that fits each
		// token. The final assertion shows the EC certificate was picked for the ECDH-ES token.
		jwe.setX509CertificateAndPrivateKeys(new JCEKeyStore(ks, pwd).iterator());
		assertArrayEquals(DATA, jwe.decrypt());
		jwe = decode(2, encrypt(2, "A256GCM", JWERecipienter.getInstance().setCert(2, "ECDH-ES", ecPlain)));
		jwe.setX509CertificateAndPrivateKeys(new JCEKeyStore(ks, pwd).iterator());
		assertArrayEquals(DATA, jwe.decrypt());
		assertEquals(ecPlain, jwe.getDecryptCert());
	}

	/**
	 * KeyStore.setKeyEntry takes JCA certificates, so the library's certificate is converted
	 * through its DER encoding.
	 */
	private static Certificate jceCert(X509Certificate cert) throws Exception {
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.derEncode()));
	}

	@Test
	public void gcmKeyWrapDecryptsBack() throws Exception {
		byte[] key = key(32);
		JWE jwe = decode(1, encrypt(1, "A128GCM", JWERecipienter.getInstance().setKey(key, "A256GCMKW")));
		// With one recipient in type 1, alg lands in the protected header, where
		// getProtectedHeaderString reads it.
		assertEquals("A256GCMKW", jwe.getProtectedHeaderString("alg"));
		jwe.getRecipientInfo(0).setDecryptKey(key);
		assertArrayEquals(DATA, jwe.decrypt());
	}

	@Test
	public void recipientsWithoutOwnHeaderEncode() throws Exception {
		byte[] key = key(16);
		String json = JWEBuilder.getInstance(2).setContentEncAlgo("A128GCM").setSymEncrypter(new JCEJWECipher())
				.setKeyWrapImplement(new JCEJWEKeyWrap()).addRecipienter(JWERecipienter.getInstance().setKey(key, "A128KW"))
				.addRecipienter(JWERecipienter.getInstance().setKey(key, "A128KW")).encrypt(DATA).encode();
		// alg moves from each recipient's header to the shared one, leaving the recipients without a header
		json = json.replace(",\"header\":{\"alg\":\"A128KW\"}", "").replaceFirst("}$", ",\"unprotected\":{\"alg\":\"A128KW\"}}");
		// Decoding must accept recipients with no header of their own and encode them back to
		// exactly the edited text. The replaceFirst on "}$" had swapped the final closing brace
		// for the shared unprotected member.
		JWE jwe = JWE.decode(2, json).setSymEncrypter(new JCEJWECipher()).setKeyUnWrapImplement(new JCEJWEKeyUnwrap());
		assertEquals(json, jwe.encode());
		// Both recipients wrap with the same key, so either can open the content; recipient 1 is
		// used here.
		jwe.getRecipientInfo(1).setDecryptKey(key);
		assertArrayEquals(DATA, jwe.decrypt());
	}

	@Test
	public void epkCoordinatesHaveTheCurveLength() throws Exception {
		// a coordinate with its top bit set, or a leading zero byte, shows a length other than 32
		for (int i = 0; i < 8; i++) {
			// Each pass makes a fresh ephemeral key, so eight passes give sixteen coordinates.
			// About half of random coordinates have the top bit set, so a length other than 32
			// would almost surely show up.
			JWE jwe = encrypt(2, "A128GCM", JWERecipienter.getInstance().setCert(2, "ECDH-ES", p256Cert));
			JSONObject epk = (JSONObject) jwe.getRecipientInfo(0).getUnProtectedHeader("epk");
			assertEquals(32, Base64Url.decode(false, true, ((JSONString) epk.getValue("x")).getString()).length);
			assertEquals(32, Base64Url.decode(false, true, ((JSONString) epk.getValue("y")).getString()).length);
		}
	}

	@Test
	public void ephemeralKeyIsOnTheCurveNamed() throws Exception {
		String p = SoftwareProvider.NAME;
		// The three provider names and null set up the key agreement, and the ephemeral key it
		// generates must be on the SM2 curve that was asked for.
		SubjectPublicKeyInfo epk = new JCEJWEKeyAgreement(p, p, p, null).generateTempEccKeyPair(JoseKeys.SM2);
		assertTrue(epk.isSM2());
	}
}
