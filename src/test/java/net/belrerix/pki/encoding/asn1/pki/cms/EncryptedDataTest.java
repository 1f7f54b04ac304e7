/*
 * Checks password-based CMS EncryptedData. Content encrypted with a PBKDF2-derived key decrypts
 * back with the same password, once with the default builder and JDK ciphers and once with SM4.
 * Content encrypted by the JDK's PKCS#12 PBE cipher also decrypts through the library's PKCS#12
 * KDF.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;

import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.Pkcs5PBKDF2;
import net.belrerix.pki.encoding.asn1.pki.pkcs12.Pkcs12KDF;
import net.belrerix.pki.encoding.asn1.pki.pkcs12.Pkcs12PbeParams;

public class EncryptedDataTest {
	private static final byte[] CONTENT = "password protected content".getBytes();

	static byte[] encryptAndDecrypt(EncryptedDataBuilder b, JCESymEncrypter sym) throws Exception {
		b.setPwd("secret");
		b.setPkcs5KDFImplement(new Pkcs5PBKDF2(), EncryptedDataBuilder.SHA256, 8, 1000);
		b.setSymEncrypter(sym);
		byte[] der = b.encypt(CONTENT).encode(true);
		// The decrypting side gets only the password and a fresh KDF, so the salt, iteration count
		// and cipher parameters must be read from the decoded DER.
		return new EncryptedData(der).getEncryptedContentInfo().pkcs5Decrypt("secret".getBytes("UTF-8"), sym,
				new Pkcs5PBKDF2());
	}

	@Test
	public void passwordEncryptedDataDecryptsBack() throws Exception {
		assertArrayEquals(CONTENT, encryptAndDecrypt(EncryptedDataBuilder.getInstance(), new JCESymEncrypter()));
	}

	@Test
	public void sm4EncryptedDataDecryptsBack() throws Exception {
		// SM4 is the Q7 default.
		assertArrayEquals(CONTENT, encryptAndDecrypt(EncryptedDataBuilder.getQ7Instance(),
				EnvelopedDataTest.sym(EnvelopedDataBuilder.SM4_CBC)));
	}

	@Test
	public void pkcs12PbeContentFromTheJdkDecrypts() throws Exception {
		byte[] salt = "saltsalt".getBytes();
		Cipher c = Cipher.getInstance("PBEWithSHA1AndDESede");
		c.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("PBEWithSHA1AndDESede").generateSecret(new PBEKeySpec("secret".toCharArray())),
				new PBEParameterSpec(salt, 1000));
		// The identifier carries the same salt and count of 1000 that the JDK cipher used, so the
		// library's KDF must derive the same key and IV.
		AlgorithmIdentifier algo = new AlgorithmIdentifier("1.2.840.113549.1.12.1.3",
				new Pkcs12PbeParams(salt, 1000).getASN1Object());
		EncryptedContentInfo eci = new EncryptedContentInfo("1.2.840.113549.1.7.1", algo, c.doFinal(CONTENT));
		assertArrayEquals(CONTENT, eci.pkcs12Decrypt("secret", new JCESymEncrypter(), new Pkcs12KDF()));
	}
}
