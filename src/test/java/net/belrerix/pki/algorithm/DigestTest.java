/*
 * Tests the library's Hash and Hmac against the JDK. SHA-1 to SHA-512 must match the JDK digest of
 * 200 patterned bytes fed in uneven chunks, and a dup taken midway must finish as the digest of
 * the first 100 bytes. SM3 must match its published abc vector. Hmac must match the JDK Mac for
 * keys shorter and longer than a hash block.
 */
package net.belrerix.pki.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import net.belrerix.pki.encoding.Hex;

public class DigestTest {
	private static final byte[] DATA = new byte[200];
	static {
		for (int i = 0; i < DATA.length; i++) {
			// The cast keeps the low 8 bits: i = 40 gives 283, which is stored as 27.
			DATA[i] = (byte) (i * 7 + 3);
		}
	}

	/** Streams the data in uneven chunks, finishing a dup of the state half way as a second digest. */
	private static byte[][] digest(Hash h) {
		h.reset();
		h.update(DATA, 0, 3);
		h.update(DATA, 3, 97);
		// The dup holds exactly bytes 0 to 99, and the 100 bytes later fed to h must not change
		// it.
		Hash half = h.dup();
		h.update(DATA, 100, 100);
		return new byte[][] { h.doFinal(), half.doFinal() };
	}

	@Test
	public void hashesMatchTheJdkAndSm3Vector() throws Exception {
		Object[][] cases = { { new SHA1(), "SHA-1" }, { new SHA224(), "SHA-224" }, { new SHA256(), "SHA-256" },
				{ new SHA384(), "SHA-384" }, { new SHA512(), "SHA-512" } };
		for (Object[] c : cases) {
			Hash h = (Hash) c[0];
			MessageDigest md = MessageDigest.getInstance((String) c[1]);
			byte[][] d = digest(h);
			assertArrayEquals((String) c[1], md.digest(DATA), d[0]);
			// md.digest(DATA) reset md, so this update starts fresh and must equal the half
			// digest.
			md.update(DATA, 0, 100);
			assertArrayEquals((String) c[1], md.digest(), d[1]);
			assertEquals(md.getDigestLength(), h.getHashLength());
		}
		// GB/T 32905 example 1: SM3("abc")
		SM3 sm3 = new SM3();
		sm3.update("abc".getBytes("ASCII"), 0, 3);
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Hex.encode(false, sm3.doFinal()));
	}

	@Test
	public void hmacMatchesTheJdk() throws Exception {
		byte[] key = new byte[131];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) i;
		}
		Object[][] cases = { { new SHA1(), "HmacSHA1" }, { new SHA256(), "HmacSHA256" }, { new SHA384(), "HmacSHA384" },
				{ new SHA512(), "HmacSHA512" } };
		for (Object[] c : cases) {
			for (int keyLen : new int[] { 20, 131 }) {
				Mac mac = Mac.getInstance((String) c[1]);
				// The JDK key and the copy k hold the same keyLen bytes. 131 exceeds every block
				// size here, so that case makes the key itself get hashed first.
				mac.init(new SecretKeySpec(key, 0, keyLen, "HMAC"));
				byte[] k = new byte[keyLen];
				System.arraycopy(key, 0, k, 0, keyLen);
				Hmac hmac = new Hmac(k, ((Hash) c[0]).dup());
				hmac.update(DATA, 0, 50);
				hmac.update(DATA, 50, 150);
				assertArrayEquals((String) c[1], mac.doFinal(DATA), hmac.doFinal());
			}
		}
	}
}
