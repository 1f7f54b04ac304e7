/*
 * Checks RSA key generation, key encodings, PKCS#1 v1.5 and PSS signatures, and PKCS#1 v1.5 and
 * OAEP encryption against the JDK on one fresh 1024-bit key, running the randomized schemes in
 * both directions. A second test decrypts a PKCS#1 v1.5 message of the largest length the key
 * allows.
 */
package net.belrerix.pki.algorithm.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.Test;

import net.belrerix.pki.algorithm.SHA256;

public class RSATest {
	@Test
	public void keyGenerationSignatureEncryptionAndEncodingAgreeWithTheJdk() throws Exception {
		RSAPrivateKey priv = RSAPrivateKey.generateKeyPair(1024, BigInteger.valueOf(65537));
		assertEquals(1024, priv.getBits());
		assertTrue(priv.check());
		RSAPublicKey pub = priv.getPublicKey();

		KeyFactory kf = KeyFactory.getInstance("RSA");
		// The JDK must accept our PKCS#8 encoding and re-encode it to the same bytes; the public
		// key is compared the same way through SubjectPublicKeyInfo.
		PrivateKey jdkPriv = kf.generatePrivate(new PKCS8EncodedKeySpec(priv.getPrivateKeyInfoEncode()));
		PublicKey jdkPub = kf.generatePublic(new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent()));
		assertArrayEquals(jdkPriv.getEncoded(), priv.getPrivateKeyInfoEncode());
		assertArrayEquals(jdkPub.getEncoded(), pub.getSubjectPublicKeyInfoEncode());
		// Parsing the encoded key must give back the same modulus.
		assertEquals(priv.getModulus(), RSAPrivateKey.Parse(priv.encode()).getModulus());

		byte[] msg = "message to sign".getBytes("UTF-8");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(msg);

		// PKCS#1 v1.5 signatures are deterministic: equal to the JDK's
		Signature jdkSig = Signature.getInstance("SHA256withRSA");
		jdkSig.initSign(jdkPriv);
		jdkSig.update(msg);
		// Ours signs the precomputed digest while the JDK hashes msg itself.
		byte[] sig = priv.rsassa_pkcs_v1_5_sign(RSAPrivateKey.SHA256, hash);
		assertArrayEquals(jdkSig.sign(), sig);
		assertTrue(pub.rsassa_pkcs1_v1_5_verify(RSAPrivateKey.SHA256, hash, sig));
		// Flipped to see verification fail, then flipped back, since the PSS checks below reuse
		// hash.
		hash[0] ^= 1;
		assertFalse(pub.rsassa_pkcs1_v1_5_verify(RSAPrivateKey.SHA256, hash, sig));
		hash[0] ^= 1;

		// PSS: ours signs, the JDK verifies, and the other way round
		PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
		Signature jdkPss = Signature.getInstance("RSASSA-PSS");
		jdkPss.setParameter(pss);
		jdkPss.initVerify(jdkPub);
		jdkPss.update(msg);
		assertTrue(jdkPss.verify(priv.rsassa_pss_sign(hash, 32, new SHA256())));
		jdkPss.initSign(jdkPriv);
		jdkPss.update(msg);
		assertTrue(pub.rsassa_pss_verify(hash, jdkPss.sign(), 32, new SHA256()));

		// PKCS#1 v1.5 and OAEP encryption by the JDK, decryption here
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, jdkPub);
		assertArrayEquals(msg, priv.rsaes_pkcs1_v1_5_decrypt(c.doFinal(msg)));
		byte[] label = "label".getBytes("UTF-8");
		c = Cipher.getInstance("RSA/ECB/OAEPPadding");
		c.init(Cipher.ENCRYPT_MODE, jdkPub, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
				new PSource.PSpecified(label)));
		assertArrayEquals(msg, priv.rsaes_oaep_decrypt(c.doFinal(msg), label, new SHA256()));
		// Reinitialized for decryption with the same hash, MGF and label, so our OAEP output is
		// read back by the JDK.
		c.init(Cipher.DECRYPT_MODE, jdkPriv, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
				new PSource.PSpecified(label)));
		assertArrayEquals(msg, c.doFinal(pub.rsaes_oaep_encrypt(msg, label, new SHA256())));
		c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, jdkPriv);
		assertArrayEquals(msg, c.doFinal(pub.rsaes_pkcs1_v1_5_encrypt(msg)));
	}

	@Test
	public void pkcs1v15DecryptsAMessageOfTheMaximumLength() throws Exception {
		RSAPrivateKey priv = RSAPrivateKey.generateKeyPair(1024, BigInteger.valueOf(65537));
		PublicKey jdkPub = KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(priv.getModulus(), priv.getPublicKey().getPublicExponent()));
		// k - 11 bytes leave exactly eight bytes of padding string
		byte[] msg = new byte[128 - 11];
		for (int i = 0; i < msg.length; i++) {
			msg[i] = (byte) (i + 1);
		}
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, jdkPub);
		assertArrayEquals(msg, priv.rsaes_pkcs1_v1_5_decrypt(c.doFinal(msg)));
	}
}
