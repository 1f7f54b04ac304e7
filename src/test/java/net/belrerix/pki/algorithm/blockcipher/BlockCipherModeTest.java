/*
 * Checks the library's block ciphers, modes, MACs and key wrap against published vectors and
 * against the JDK's javax.crypto output on the same KEY, IV and DATA, then decrypts back. The
 * streaming tests drive ECB and CBC through init, update calls of uneven sizes into a
 * ByteArrayOutputStream, and final, so partial blocks and padding cross call boundaries. Mode
 * objects are reused across calls, with decryptInit called before each streamed decryption.
 */
package net.belrerix.pki.algorithm.blockcipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.CBCMac;
import net.belrerix.pki.algorithm.Cmac;
import net.belrerix.pki.algorithm.KeyWrap;
import net.belrerix.pki.algorithm.blockcipher.mode.CBC;
import net.belrerix.pki.algorithm.blockcipher.mode.CCM;
import net.belrerix.pki.algorithm.blockcipher.mode.CTR;
import net.belrerix.pki.algorithm.blockcipher.mode.EAX;
import net.belrerix.pki.algorithm.blockcipher.mode.ECB;
import net.belrerix.pki.algorithm.blockcipher.mode.GCM;
import net.belrerix.pki.algorithm.blockcipher.mode.NoPadding;
import net.belrerix.pki.algorithm.blockcipher.mode.OFB;
import net.belrerix.pki.algorithm.blockcipher.mode.Pkcs7Padding;
import net.belrerix.pki.encoding.Hex;

public class BlockCipherModeTest {
	private static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
	private static final byte[] IV = hex("000102030405060708090a0b0c0d0e0f");
	/**
	 * 53 bytes is three 16-byte blocks plus 5, so padded modes give 64 bytes of ciphertext and
	 * streamed updates end mid-block.
	 */
	private static final byte[] DATA = new byte[53];
	static {
		for (int i = 0; i < DATA.length; i++) {
			// The values are distinct for all 53 indexes; the cast keeps the low eight bits, e.g.
			// i = 20 gives 261, stored as 5.
			DATA[i] = (byte) (i * 13 + 1);
		}
	}

	/**
	 * Turns the checked PkiException into an unchecked one so the helper can run in static field
	 * initializers.
	 */
	private static byte[] hex(String s) {
		try {
			return Hex.decode(s);
		} catch (PkiException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Reference result: one doFinal of the named JDK transformation keyed with KEY; spec is null
	 * for ECB, which takes no IV.
	 */
	private static byte[] jdk(String transformation, int mode, java.security.spec.AlgorithmParameterSpec spec, byte[] in)
			throws Exception {
		Cipher c = Cipher.getInstance(transformation);
		c.init(mode, new SecretKeySpec(KEY, "AES"), spec);
		return c.doFinal(in);
	}

	@Test
	public void sm4StandardVector() throws Exception {
		// GB/T 32907 appendix A, example 1
		byte[] k = hex("0123456789abcdeffedcba9876543210");
		SM4 sm4 = new SM4(k);
		byte[] out = new byte[16];
		sm4.encrypt(k, 0, out, 0);
		assertEquals("681edf34d206965e86b3e94f536e4246", Hex.encode(false, out));
		// Decrypts in place, with one array as both input and output, so the block code must read
		// all input before writing.
		sm4.decrypt(out, 0, out, 0);
		assertArrayEquals(k, out);
	}

	@Test(expected = PkiException.class)
	public void sm4RejectsABadKeyLength() throws Exception {
		// A 24-byte key must be refused with PkiException.
		new SM4(new byte[24]);
	}

	@Test
	public void aesModesMatchTheJdk() throws Exception {
		AES aes = new AES(KEY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// PKCS#7 over 16-byte blocks equals the JDK's PKCS5Padding for AES: 53 bytes gain 11 bytes
		// of value 0x0b, giving 64.
		ECB ecb = new ECB(aes, new Pkcs7Padding(16));
		byte[] ecbCipher = ecb.encrypt(DATA);
		assertArrayEquals(jdk("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, null, DATA), ecbCipher);
		assertArrayEquals(DATA, ecb.decrypt(ecbCipher));

		CBC cbc = new CBC(aes, IV, new Pkcs7Padding(16));
		// The split 20 + 33 crosses a block edge, leaving 4 bytes buffered between the two
		// updates.
		cbc.encryptInit();
		cbc.encryptUpdate(DATA, 0, 20, out);
		cbc.encryptUpdate(DATA, 20, 33, out);
		cbc.encryptFinal(out);
		assertArrayEquals(jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, new IvParameterSpec(IV), DATA), out.toByteArray());

		// With 128 as the last argument the result must equal the JDK's CTR, which treats the
		// whole 16-byte block as the counter.
		CTR ctr = new CTR(aes, IV, 128);
		assertArrayEquals(jdk("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, new IvParameterSpec(IV), DATA), ctr.encrypt(DATA));

		OFB ofb = new OFB(aes, IV);
		assertArrayEquals(jdk("AES/OFB/NoPadding", Cipher.ENCRYPT_MODE, new IvParameterSpec(IV), DATA), ofb.encrypt(DATA));

		byte[] nonce = hex("cafebabefacedbaddecaf888");
		byte[] aad = hex("feedfacedeadbeef");
		// A tag of 16 bytes matches the 128-bit tag given to GCMParameterSpec; both sides get the
		// same 12-byte nonce and AAD.
		GCM gcm = new GCM(aes, nonce, 16, aad);
		byte[] gcmCipher = gcm.encrypt(DATA);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, nonce));
		c.updateAAD(aad);
		byte[] expected = c.doFinal(DATA);
		// The JDK appends the tag to the ciphertext, while GCM here returns it through getTag, so
		// the two are joined: 53 + 16 = 69 bytes.
		byte[] joined = new byte[gcmCipher.length + 16];
		System.arraycopy(gcmCipher, 0, joined, 0, gcmCipher.length);
		System.arraycopy(gcm.getTag(), 0, joined, gcmCipher.length, 16);
		assertArrayEquals(expected, joined);
		// A fresh instance decrypts, so decryption must not rely on state left by the encrypting
		// object.
		assertArrayEquals(DATA, new GCM(aes, nonce, 16, aad).decrypt(gcmCipher, gcm.getTag()));
	}

	@Test
	public void ccmAndEaxVectors() throws Exception {
		// NIST SP 800-38C example 1
		CCM ccm = new CCM(new AES(hex("404142434445464748494a4b4c4d4e4f")), hex("10111213141516"), 4,
				hex("0001020304050607"));
		// Tag length 4: four ciphertext bytes plus four tag bytes make the 16 hex digits compared.
		byte[] c = ccm.encrypt(hex("20212223"));
		assertEquals("7162015b4dac255d", Hex.encode(false, c) + Hex.encode(false, ccm.getTag()));
		assertEquals("20212223", Hex.encode(false, ccm.decrypt(c, ccm.getTag())));

		// EAX paper (Bellare, Rogaway, Wagner), test vector 2
		EAX eax = new EAX(new AES(hex("91945d3f4dcbee0bf45ef52255f095a4")), hex("becaf043b0a23d843194ba972c66debd"), 16,
				hex("fa3bfd4806eb53fa"));
		// Tag length 16: two ciphertext bytes plus 16 tag bytes give 36 hex digits.
		byte[] e = eax.encrypt(hex("f7fb"));
		assertEquals("19dd5c4c9331049d0bdab0277408f67967e5", Hex.encode(false, e) + Hex.encode(false, eax.getTag()));
		assertEquals("f7fb", Hex.encode(false, eax.decrypt(e, eax.getTag())));
	}

	@Test
	public void macsAndKeyWrapVectors() throws Exception {
		AES aes = new AES(KEY);
		// RFC 4493 example 2
		Cmac cmac = new Cmac(aes);
		cmac.update(hex("6bc1bee22e409f96e93d7e117393172a"));
		assertEquals("070a16b46b4d4144f79bdd9dd04a287c", Hex.encode(false, cmac.doFinal()));

		// CBC-MAC is the last block of CBC with a zero IV
		byte[] two = new byte[32];
		// Two whole blocks, fed in updates of 7 and 25 bytes so the MAC's input is split
		// mid-block.
		System.arraycopy(DATA, 0, two, 0, 32);
		CBCMac cbcMac = new CBCMac(aes);
		cbcMac.update(two, 0, 7);
		cbcMac.update(two, 7, 25);
		byte[] cbcCipher = jdk("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, new IvParameterSpec(new byte[16]), two);
		// The JDK returns 32 bytes, 64 hex digits; substring(32) keeps the second block, which the
		// CBC-MAC must equal.
		assertEquals(Hex.encode(false, cbcCipher).substring(32), Hex.encode(false, cbcMac.doFinal()));

		// RFC 3394 section 4.1
		KeyWrap wrap = new KeyWrap(new AES(hex("000102030405060708090a0b0c0d0e0f")));
		byte[] wrapped = wrap.wrap(hex("00112233445566778899aabbccddeeff"));
		// Wrapping adds one 8-byte block: 16 bytes in, 24 out, 48 hex digits.
		assertEquals("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5", Hex.encode(false, wrapped));
		assertEquals("00112233445566778899aabbccddeeff", Hex.encode(false, wrap.unwrap(wrapped)));
	}

	/** Decrypts through update calls of the given sizes, then final. */
	private static byte[] streamDecrypt(Object mode, byte[] cipher, int... chunks) throws Exception {
		// mode must be an ECB or a CBC, since anything else fails the cast; chunk sizes must sum
		// to the cipher length, and decryptInit is called by the caller first.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		for (int len : chunks) {
			if (mode instanceof ECB) {
				((ECB) mode).decryptUpdate(cipher, pos, len, out);
			} else {
				((CBC) mode).decryptUpdate(cipher, pos, len, out);
			}
			pos += len;
		}
		if (mode instanceof ECB) {
			((ECB) mode).decryptFinal(out);
		} else {
			((CBC) mode).decryptFinal(out);
		}
		return out.toByteArray();
	}

	@Test
	public void paddedStreamingDecryptionOfOneBlockAndOfChunks() throws Exception {
		SM4 sm4 = new SM4(KEY);
		// 15 bytes pad to exactly one 16-byte block with one byte of padding.
		byte[] plain = new byte[15];
		System.arraycopy(DATA, 0, plain, 0, 15);
		ECB ecb = new ECB(sm4, new Pkcs7Padding(16));
		CBC cbc = new CBC(sm4, IV, new Pkcs7Padding(16));
		byte[] ecbOne = ecb.encrypt(plain);
		byte[] cbcOne = cbc.encrypt(plain);
		ecb.decryptInit();
		// The single update carries the whole ciphertext, so its padding can only be stripped at
		// final, and the joined output must still equal plain.
		assertArrayEquals(plain, streamDecrypt(ecb, ecbOne, 16));
		cbc.decryptInit();
		assertArrayEquals(plain, streamDecrypt(cbc, cbcOne, 16));

		byte[] ecbCipher = ecb.encrypt(DATA);
		byte[] cbcCipher = cbc.encrypt(DATA);
		ecb.decryptInit();
		// Chunks 16, 5, 27, 16 end at 16, 21, 48 and 64, splitting the second block across two
		// updates.
		assertArrayEquals(DATA, streamDecrypt(ecb, ecbCipher, 16, 5, 27, 16));
		cbc.decryptInit();
		assertArrayEquals(DATA, streamDecrypt(cbc, cbcCipher, 16, 5, 27, 16));
	}

	@Test
	public void noPaddingStreamingDecryptionOfPartialBlocks() throws Exception {
		SM4 sm4 = new SM4(KEY);
		byte[] plain = new byte[48];
		System.arraycopy(DATA, 0, plain, 0, 48);
		ECB ecb = new ECB(sm4, new NoPadding());
		CBC cbc = new CBC(sm4, IV, new NoPadding());
		byte[] ecbCipher = ecb.encrypt(plain);
		byte[] cbcCipher = cbc.encrypt(plain);
		ecb.decryptInit();
		// Chunks 5, 20, 23 end at 5, 25 and 48, so only the last update ends on a block edge.
		assertArrayEquals(plain, streamDecrypt(ecb, ecbCipher, 5, 20, 23));
		cbc.decryptInit();
		assertArrayEquals(plain, streamDecrypt(cbc, cbcCipher, 5, 20, 23));
	}

	@Test
	public void paddingHeldBackOverTwoBlocks() throws Exception {
		AES aes = new AES(KEY);
		// A 32-byte padding unit spans two AES blocks: 53 bytes still pad to 64 with 11 bytes of
		// padding, but a pad of up to 32 bytes could reach the block before the last.
		ECB ecb = new ECB(aes, new Pkcs7Padding(32));
		CBC cbc = new CBC(aes, IV, new Pkcs7Padding(32));
		byte[] ecbCipher = ecb.encrypt(DATA);
		byte[] cbcCipher = cbc.encrypt(DATA);
		assertArrayEquals(DATA, ecb.decrypt(ecbCipher));
		assertArrayEquals(DATA, cbc.decrypt(cbcCipher));
		ecb.decryptInit();
		// 48 then 16: the first update stops one block short of the end, and the output must still
		// come out whole.
		assertArrayEquals(DATA, streamDecrypt(ecb, ecbCipher, 48, 16));
		cbc.decryptInit();
		assertArrayEquals(DATA, streamDecrypt(cbc, cbcCipher, 48, 16));
	}

	@Test
	public void ctrCounterOfFourBitsWrapsWithinItsByte() throws Exception {
		// IV ends in 0x0f, so the next counter block ends in 0x00
		byte[] counters = new byte[32];
		System.arraycopy(IV, 0, counters, 0, 16);
		System.arraycopy(IV, 0, counters, 16, 15);
		// CTR over 32 zero bytes yields its raw key stream, which is ECB of the two counter
		// blocks; with 4 as the last argument the low nibble 0xf rolls to 0x0 with no carry, where
		// the JDK would give 0x10.
		assertArrayEquals(jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, null, counters),
				new CTR(new AES(KEY), IV, 4).encrypt(new byte[32]));
	}
}
