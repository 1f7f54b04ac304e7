/*
 * Checks that PrivateKeyInfo survives encoding, decoding and encryption. An RSA key is rebuilt
 * from the JDK's CRT parts and round-tripped through ASN.1, and the decoded copy signs a
 * self-signed certificate that it must match. An SM2 key is wrapped as an EC key, read back and
 * refused against the RSA certificate. The RSA info is then encrypted with PKCS#5 and decrypted
 * back to the same bytes, and a JDK-made password-encrypted key is opened with the PKCS#12 KDF.
 */
package net.belrerix.pki.encoding.asn1.pki;

import static org.junit.Assert.*;

import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;

import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.pki.pkcs12.Pkcs12KDF;
import net.belrerix.pki.stubs.StubCerts;

/** PrivateKeyInfo built, decoded, matched and encrypted; EncryptedPrivateKeyInfo decrypted. */
public class PrivateKeyInfoTest {

	@Test
	public void buildMatchAndEncrypt() throws Exception {
		KeyPair rsa = StubCerts.newKeyPair();
		// The cast needs StubCerts to return an RSA key that carries its CRT parts; any other key
		// type throws ClassCastException here.
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) rsa.getPrivate();
		// The eight values are passed as modulus, public and private exponent, the primes p and q,
		// their two exponents and the CRT coefficient.
		PrivateKeyInfo rsaInfo = PrivateKeyInfo.NewRSA(new RSAPrivateKey(k.getModulus(), k.getPublicExponent(),
				k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
				k.getCrtCoefficient()));
		// Signing with the decoded copy rather than rsaInfo shows that the decoded form still
		// works as a private key.
		PrivateKeyInfo decoded = PrivateKeyInfo.decode(rsaInfo.getASN1Object().encode());
		X509Certificate rsaCert = PkiTestSupport.issue(null, new JCESigner(decoded), PkiTestSupport.SHA256_RSA, "CN=RSA",
				PkiTestSupport.spki(rsa), null);
		// The self-signed certificate carries the public half of the same pair, so match must
		// accept it. The signature made with the decoded key must also verify under that
		// certificate's own key.
		assertTrue(decoded.match(rsaCert));
		assertTrue(rsaCert.verifySignature(new JCEVerifier(), rsaCert.getSubjectPublicKeyInfo().getPublicKey()));

		ECCKeyPair sm2 = ECCKeyPair.generateKeyPair(Curve.getSM2Curve());
		// The private key is encoded and decoded again before it is inspected, so isSM2 and
		// getSM2KeyPair read the parsed form and not the object that was built.
		PrivateKeyInfo sm2Info = PrivateKeyInfo.decode(PrivateKeyInfo.NewEC(new ECPrivateKey(false, sm2)).getASN1Object().encode());
		assertTrue(sm2Info.isSM2());
		assertEquals(sm2.getPrivateKey(), sm2Info.getSM2KeyPair().getPrivateKey());
		// A key on another algorithm must give false instead of throwing.
		assertFalse(sm2Info.match(rsaCert));

		// PKCS#5 PBES2 with PBKDF2 and AES-128-CBC, and back.
		byte[] pwd = "pass word".getBytes("UTF-8");
		EncryptedPrivateKeyInfo enc = rsaInfo.pkcs5Encrypt(pwd, "2.16.840.1.101.3.4.2.1", 2048, 16, new Pkcs5PBKDF2(),
				"2.16.840.1.101.3.4.1.2", new JCESymEncrypter(), JCESecureRandomGenerator.getInstance());
		// The encrypted info is encoded and decoded before decryption, so the salt and cipher
		// parameters have to make it through ASN.1.
		PrivateKeyInfo back = EncryptedPrivateKeyInfo.decode(enc.getASN1Object().encode()).pkcs5Decrypt(pwd,
				new JCESymEncrypter(), new Pkcs5PBKDF2());
		assertArrayEquals(rsaInfo.getASN1Object().encode(), back.getASN1Object().encode());

		// PKCS#12 pbeWithSHAAnd3-KeyTripleDES-CBC as written by the JDK.
		byte[] clear = rsa.getPrivate().getEncoded();
		// The JDK cipher gets a fixed 8-byte salt and 2048 iterations. getParameters then carries
		// both into the javax EncryptedPrivateKeyInfo built below.
		Cipher c = Cipher.getInstance("PBEWithSHA1AndDESede");
		c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndDESede")
				.generateSecret(new PBEKeySpec("pass word".toCharArray())), new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 2048));
		AlgorithmParameters params = c.getParameters();
		byte[] jdk = new javax.crypto.EncryptedPrivateKeyInfo(params, c.doFinal(clear)).getEncoded();
		// pkcs12Decrypt takes the password as a String, while pkcs5Decrypt takes bytes.
		PrivateKeyInfo fromJdk = EncryptedPrivateKeyInfo.decode(jdk).pkcs12Decrypt("pass word", new JCESymEncrypter(),
				new Pkcs12KDF());
		// The decrypted info must equal the JDK's own PKCS#8 encoding of the key byte for byte.
		assertArrayEquals(clear, fromJdk.getASN1Object().encode());
	}
}
