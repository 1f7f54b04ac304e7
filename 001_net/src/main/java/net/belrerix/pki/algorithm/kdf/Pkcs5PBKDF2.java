package net.belrerix.pki.algorithm.kdf;

import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.Hmac;

/**
 * <p>
 * PKCS#5 PBKDF2 密钥派生函数，PRF 为 HMAC。
 * </p>
 *
 */
public class Pkcs5PBKDF2 implements IKDF {

	private Hash hashObject;

	private byte[] salt;

	private int iterCount;

	public Pkcs5PBKDF2(Hash hashObject, byte[] salt, int iterCount) {
		this.hashObject = hashObject;
		if (salt == null) {
			this.salt = new byte[0];
		} else {
			this.salt = salt;
		}
		this.iterCount = iterCount;
	}

	private void encodeint4be(byte[] result, int offset, int n) {
		// converts an integer for encoding per big-endian.
		result[offset] = (byte) ((n >>> 24) & 0xFF);
		result[offset + 1] = (byte) ((n >>> 16) & 0xFF);
		result[offset + 2] = (byte) ((n >>> 8) & 0xFF);
		result[offset + 3] = (byte) (n & 0xFF);
	}

	private void xor(byte[] result, byte[] x, byte[] y, int len) {
		for (int i = 0; i < len; i++)
			result[i] = (byte) (x[i] ^ y[i]);
	}

	@Override
	public byte[] kdf(byte[] password, int keyLength) {
		// DK = T1 || T2 || ... || Tl<0..r-1>
		// Ti = U1 ^ U2 ^ ... ^ Uc
		// U1 = PRF(P, S || INT(i)), Uj = PRF(P, U(j-1))
		int hlen = hashObject.getHashLength();
		byte[] uOld = new byte[hlen];
		byte[] temp = new byte[hlen];
		// Checked after the buffers are allocated, but a non-positive count still returns null
		// before any HMAC is computed.
		if (iterCount <= 0)
			return null;
		int blocks = (keyLength + hlen - 1) / hlen;
		// Bytes taken from the last block; for example keyLength 40 with hlen 32 gives blocks = 2
		// and remainder = 8.
		int remainder = keyLength - ((blocks - 1) * hlen);
		byte[] S = new byte[salt.length + 4];
		System.arraycopy(salt, 0, S, 0, salt.length);
		byte[] toReturn = new byte[keyLength];
		int retPtr = 0;
		for (int x = 1; x <= blocks; x++) {
			// U1 = PRF(P, S || INT(x))
			encodeint4be(S, salt.length, x);
			Hmac hmac = new Hmac(password, hashObject);
			hmac.update(S);
			byte[] uCurrent = hmac.doFinal();
			// running XOR of the U values
			System.arraycopy(uCurrent, 0, uOld, 0, hlen);
			// output block
			System.arraycopy(uCurrent, 0, temp, 0, hlen);
			// iterate for each iteration.
			for (int i = 1; i < iterCount; i++) {
				// A fresh Hmac is made for each U value, so no HMAC state carries over between
				// iterations.
				hmac = new Hmac(password, hashObject);
				hmac.update(uCurrent);
				byte[] uNext = hmac.doFinal();
				// temp holds U1 ^ ... ^ Uj; uOld gets it afterwards so the next XOR builds on it.
				xor(temp, uOld, uNext, hlen);
				System.arraycopy(uNext, 0, uCurrent, 0, hlen);
				System.arraycopy(temp, 0, uOld, 0, hlen);
			}
			// write the output.
			if (x < blocks) {
				System.arraycopy(temp, 0, toReturn, retPtr, hlen);
				retPtr = retPtr + hlen;
			} else {
				System.arraycopy(temp, 0, toReturn, retPtr, remainder);
			}
		}
		return toReturn;
	}
}
