/*
 * Checks the library's KDFs against the JDK's PBKDF2, against outputs composed here with
 * MessageDigest for PBKDF1, ANS X9.63, SP 800-56C one-step and MGF1, and against fixed PKCS#12 and
 * X9.63 vectors.
 */
package net.belrerix.pki.algorithm.kdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SHA1;
import net.belrerix.pki.algorithm.SHA256;
import net.belrerix.pki.algorithm.rsa.MGF1;
import net.belrerix.pki.encoding.Hex;

public class KdfTest {
	private static byte[] hex(String s) throws PkiException {
		return Hex.decode(s);
	}

	/**
	 * Two passes, summing lengths then copying in order; e.g. z, c1 and info give 24 + 4 + 3 = 31
	 * bytes.
	 */
	private static byte[] concat(byte[]... parts) {
		int len = 0;
		for (byte[] p : parts) {
			len += p.length;
		}
		byte[] out = new byte[len];
		int pos = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, pos, p.length);
			pos += p.length;
		}
		return out;
	}

	@Test
	public void passwordKdfs() throws Exception {
		byte[] salt = hex("0a58cf64530d823f");
		byte[] pwd = "password".getBytes("ASCII");

		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// PBEKeySpec takes the length in bits, 40 * 8 = 320, while kdf takes 40 bytes, which need
		// two SHA-256 blocks.
		byte[] expected = f.generateSecret(new PBEKeySpec("password".toCharArray(), salt, 1000, 40 * 8)).getEncoded();
		assertArrayEquals(expected, new Pkcs5PBKDF2(new SHA256(), salt, 1000).kdf(pwd, 40));

		// PBKDF1: T1 = SHA1(P || S), Ti = SHA1(Ti-1)
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// An iteration count of 3 means three SHA-1 applications in all, the first over P || S;
		// the key is the first 16 of the 20 bytes.
		byte[] t = sha1.digest(concat(pwd, salt));
		t = sha1.digest(t);
		t = sha1.digest(t);
		byte[] dk = new byte[16];
		System.arraycopy(t, 0, dk, 0, 16);
		assertArrayEquals(dk, new Pkcs5PBKDF1(new SHA1(), salt, 3).kdf(pwd, 16));

		// PKCS#12 appendix B, SHA-1, ID 1 and 2 (vectors used by common PKCS#12 implementations)
		assertEquals("8aaae6297b6cb04642ab5b077851284eb7128f1a2a7fbca3",
				Hex.encode(false, Pkcs12KDF.NewEncKeyKDF(new SHA1(), salt, 1).kdf("smeg", 24)));
		assertEquals("79993dfe048d3b76", Hex.encode(false, Pkcs12KDF.NewIVKeyKDF(new SHA1(), salt, 1).kdf("smeg", 8)));
	}

	@Test
	public void sharedSecretKdfsAndMgf1() throws Exception {
		byte[] z = hex("96c05619d56c328ab95fe84b18264b08725b85e33fd34f08");
		byte[] info = hex("a1b2c3");
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] c1 = hex("00000001");
		byte[] c2 = hex("00000002");

		// NIST CAVS ANS X9.63 SHA-256, 128-bit key, no SharedInfo
		assertEquals("443024c3dae66b95e6f5670601558f71", Hex.encode(false, new ANSI_X9_63_KDF(new SHA256()).kdf(z, 16)));

		// ANS X9.63: Hash(Z || counter || SharedInfo)
		byte[] x963 = concat(sha256.digest(concat(z, c1, info)), sha256.digest(concat(z, c2, info)));
		byte[] x963Key = new byte[40];
		System.arraycopy(x963, 0, x963Key, 0, 40);
		assertArrayEquals(x963Key, new ANSI_X9_63_KDF(new SHA256(), info).kdf(z, 40));

		// SP 800-56C one-step: Hash(counter || Z || FixedInfo)
		byte[] oneStep = concat(sha256.digest(concat(c1, z, info)), sha256.digest(concat(c2, z, info)));
		byte[] oneStepKey = new byte[40];
		System.arraycopy(oneStep, 0, oneStepKey, 0, 40);
		assertArrayEquals(oneStepKey, NistSP800_56C.newHash(new SHA256(), info).kdf(z, 40));

		// MGF1 (PKCS#1): Hash(seed || counter) from counter 0
		byte[] mgf = concat(sha256.digest(concat(z, hex("00000000"))), sha256.digest(concat(z, c1)));
		byte[] mask = new byte[50];
		System.arraycopy(mgf, 0, mask, 0, 50);
		assertArrayEquals(mask, new MGF1(new SHA256()).mgf(z, 50));
	}
}
