/*
 * Wraps and unwraps key material with a 16-byte block cipher in six passes over 8-byte semiblocks,
 * starting from a fixed 0xA6 integrity value that unwrap checks. The HMAC helpers add a length
 * byte and random padding so keys of up to 255 bytes fit the 8-byte grid, and remove them after
 * unwrapping.
 */
package net.belrerix.pki.algorithm;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class KeyWrap {
	private ICipher cipherObject;
	private int blockLen;

	public KeyWrap(ICipher cipherObject) throws PkiException {
		this.cipherObject = cipherObject;
		this.blockLen = cipherObject.getBlockSize();
		if (blockLen != 16) {
			throw new PkiException("unsupport block length:" + blockLen);
		}
	}

	private void xor(byte[] target, int targetIndex, byte[] source, int sourceIndex, int length) {
		for (int i = 0; i < length; i++) {
			target[i + targetIndex] ^= source[i + sourceIndex];
		}
	}

	public byte[] wrap(byte[] data, int offset, int length) throws PkiException {
		if ((length % 8) != 0) {
			throw new PkiException("bad cek length:" + length);
		}
		// At least two semiblocks are needed, so the data must be 16, 24, 32 and so on bytes long.
		int n = length / 8;
		if (n < 2) {
			throw new PkiException("bad cek length:" + length);
		}
		byte[] r = new byte[length];
		System.arraycopy(data, offset, r, 0, length);
		byte[] A = new byte[16];
		for (int i = 0; i < 8; i++) {
			A[i] = (byte) 0xa6;
		}
		byte[] B = new byte[16];

		// In each step A is encrypted together with semiblock i. The high half xored with counter
		// t becomes the new A, and the low half replaces semiblock i.
		for (int j = 0; j <= 5; j++) {
			for (int i = 0; i < n; i++) {
				System.arraycopy(r, 8 * i, A, 8, 8);
				cipherObject.encrypt(A, 0, B, 0);
				// t runs from 1 to 6n; only its low 32 bits are written, big-endian, after four
				// zero bytes.
				long t = n * j + i + 1;
				A[0] = A[1] = A[2] = A[3] = 0;
				A[4] = (byte) ((t >>> 24) & 0xff);
				A[5] = (byte) ((t >>> 16) & 0xff);
				A[6] = (byte) ((t >>> 8) & 0xff);
				A[7] = (byte) (t & 0xff);
				xor(A, 0, B, 0, 8);
				System.arraycopy(B, 8, r, 8 * i, 8);
			}
		}
		// The result is the final integrity value followed by the n semiblocks, 8 bytes longer
		// than the input.
		byte[] cipherText = new byte[8 + length];
		System.arraycopy(A, 0, cipherText, 0, 8);
		System.arraycopy(r, 0, cipherText, 8, length);
		return cipherText;
	}

	public byte[] wrap(byte[] data) throws PkiException {
		return wrap(data, 0, data.length);
	}

	public byte[] unwrap(byte[] data, int offset, int length) throws PkiException {
		if ((length % 8) != 0) {
			throw new PkiException("bad keywrap length:" + length);
		}
		// n excludes the leading integrity value, so wrapped input must be at least 24 bytes.
		int n = (length / 8) - 1;
		if (n < 2) {
			throw new PkiException("bad keywrap length:" + length);
		}

		byte[] r = new byte[length - 8];
		byte[] A = new byte[16];
		byte[] B = new byte[16];
		System.arraycopy(data, offset, A, 0, 8);
		System.arraycopy(data, offset + 8, r, 0, r.length);
		byte[] b64_t = new byte[8];
		// Runs the wrap steps backwards: t falls from 6n to 1, A is xored with t before
		// decrypting, and the output splits back into A and semiblock i.
		for (int j = 5; j >= 0; j--) {
			for (int i = n - 1; i >= 0; i--) {
				long t = n * j + i + 1;
				b64_t[0] = b64_t[1] = b64_t[2] = b64_t[3] = 0;
				b64_t[4] = (byte) ((t >>> 24) & 0xff);
				b64_t[5] = (byte) ((t >>> 16) & 0xff);
				b64_t[6] = (byte) ((t >>> 8) & 0xff);
				b64_t[7] = (byte) (t & 0xff);
				xor(A, 0, b64_t, 0, 8);
				System.arraycopy(r, 8 * i, A, 8, 8);
				cipherObject.decrypt(A, 0, B, 0);
				System.arraycopy(B, 0, A, 0, 8);
				System.arraycopy(B, 8, r, 8 * i, 8);
			}
		}

		// All eight bytes must come back as 0xA6, or unwrap throws instead of returning the data.
		boolean ok = true;
		for (int i = 0; i < 8; i++) {
			if (A[i] != (byte) 0xa6) {
				ok = false;
			}
		}
		if (!ok) {
			throw new PkiException("unwrap fail");
		}
		return r;
	}

	public byte[] unwrap(byte[] cipherText) throws PkiException {
		return unwrap(cipherText, 0, cipherText.length);
	}

	private byte[] encode(byte[] hmackey, int offset, int length, SecureRandomGenerator rand) throws PkiException {
		if (length > 255) {
			throw new PkiException("cek too long");
		}
		byte[] rv;
		// Example: a 20-byte key plus the length byte is 21 bytes, so 3 random bytes pad it to 24.
		// A 7-byte key gives exactly 8 bytes and no pad, but wrap then rejects that single
		// semiblock.
		if (((length + 1) % 8) == 0) {
			rv = new byte[length + 1];
			rv[0] = (byte) length;
			System.arraycopy(hmackey, offset, rv, 1, length);
		} else {
			int padLength = 8 - ((length + 1) % 8);
			rv = new byte[length + 1 + padLength];
			rv[0] = (byte) length;
			System.arraycopy(hmackey, offset, rv, 1, length);
			if (rand == null) {
				rand = JCESecureRandomGenerator.getInstance();
			}
			byte[] pad = rand.generate(padLength);
			System.arraycopy(pad, 0, rv, 1 + length, padLength);
		}
		return rv;
	}

	public byte[] wrapHmacKey(byte[] hmackey, int offset, int length, SecureRandomGenerator rand)
			throws PkiException {
		byte[] kek = encode(hmackey, offset, length, rand);
		try {
			byte[] rv = wrap(kek);
			return rv;
		} finally {
			for (int i = 0; i < kek.length; i++) {
				kek[i] = 0x00;
			}
		}
	}

	public byte[] wrapHmacKey(byte[] hmackey, SecureRandomGenerator rand) throws PkiException {
		return wrapHmacKey(hmackey, 0, hmackey.length, rand);
	}

	public byte[] wrapHmacKey(byte[] hmackey, int offset, int length) throws PkiException {
		return wrapHmacKey(hmackey, offset, length, null);
	}

	public byte[] wrapHmacKey(byte[] hmackey) throws PkiException {
		return wrapHmacKey(hmackey, 0, hmackey.length, null);
	}

	public byte[] unwrapHmacKey(byte[] cipherText, int offset, int length) throws PkiException {
		if (length > 272) {
			throw new PkiException("keywrap too long");
		}
		byte[] keydata = unwrap(cipherText, offset, length);
		// The stored length is read as an unsigned byte, 0 to 255.
		int l = keydata[0];
		if (l < 0) {
			l += 256;
		}
		// After the key there must be the length byte plus 0 to 7 pad bytes; for example, 24 bytes
		// holding a 20-byte key leave 4, which passes.
		if (keydata.length - l < 1 || keydata.length - l > 8) {
			throw new PkiException("bad padding");
		}
		byte[] rv = new byte[l];
		System.arraycopy(keydata, 1, rv, 0, l);
		for (int i = 0; i < keydata.length; i++) {
			keydata[i] = 0x00;
		}
		return rv;
	}

	public byte[] unwrapHmacKey(byte[] cipherText) throws PkiException {
		return unwrapHmacKey(cipherText, 0, cipherText.length);
	}
}
