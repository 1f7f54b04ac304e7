/*
 * Wraps and unwraps key material with a 16-byte block cipher using the RFC 3394 key wrap scheme.
 * wrap makes six passes over the 8-byte blocks; each step encrypts the register A together with
 * one block and folds a step counter into A. unwrap runs the passes in reverse and accepts the
 * result only if A comes back as eight 0xA6 bytes. The HMAC-key methods add a length byte and
 * random filler so that keys of up to 255 bytes fit the 8-byte granularity.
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
		// Each cipher block is split into an 8-byte register and an 8-byte data half, so only
		// 16-byte blocks fit.
		if (this.blockLen != 16) {
			throw new PkiException("unsupport block length:" + blockLen);
		}
	}

	private void xor(byte[] data1, int offset1, byte[] data2, int offset2, int length) {
		for (int i = 0; i < length; i++) {
			data1[i + offset1] ^= data2[i + offset2];
		}
	}

	public byte[] wrap(byte[] cek, int offset, int length) throws PkiException {
		if (length % 8 != 0) {
			throw new PkiException("bad cek length:" + length);
		}
		int n = length / 8;
		// At least two 8-byte blocks are needed; the output is 8 bytes longer than the input.
		if (n < 2) {
			throw new PkiException("bad cek length:" + length);
		}
		byte[] R = new byte[length];
		System.arraycopy(cek, offset, R, 0, length);

		// Bytes 0-7 hold the register and bytes 8-15 receive the current data block, so A is the
		// cipher input for each step.
		byte[] A = new byte[16];

		for (int i = 0; i < 8; i++) {
			A[i] = (byte) 0xA6;
		}
		byte[] B1 = new byte[16];
		for (int j = 0; j <= 5; j++) {
			for (int i = 0; i < n; i++) {
				System.arraycopy(R, 8 * i, A, 8, 8);
				this.cipherObject.encrypt(A, 0, B1, 0);
				// t counts steps from 1 to 6n; for n = 2 it runs from 1 to 12. Only its low 32
				// bits go into bytes 4-7 with bytes 0-3 zeroed, and the result is XORed with the
				// upper half of the encrypted block.
				long t = (n * j) + i + 1;
				A[0 + 3] = 0;
				A[0 + 2] = 0;
				A[0 + 1] = 0;
				A[0] = 0;
				A[4] = (byte) ((t >>> 24) & 0xff);
				A[5] = (byte) ((t >>> 16) & 0xff);
				A[6] = (byte) ((t >>> 8) & 0xff);
				A[7] = (byte) (t & 0xff);

				this.xor(A, 0, B1, 0, 8);
				System.arraycopy(B1, 8, R, 8 * i, 8);
			}
		}
		byte[] keywrap = new byte[8 + length];
		System.arraycopy(A, 0, keywrap, 0, 8);
		System.arraycopy(R, 0, keywrap, 8, length);
		return keywrap;
	}

	public byte[] wrap(byte[] cek) throws PkiException {
		return this.wrap(cek, 0, cek.length);
	}

	public byte[] unwrap(byte[] keywrap, int offset, int length) throws PkiException {
		if (length % 8 != 0) {
			throw new PkiException("bad keywrap length:" + length);
		}
		// n excludes the leading 8-byte register, so at least 24 bytes are required.
		int n = length / 8 - 1;
		if (n < 2) {
			throw new PkiException("bad keywrap length:" + length);
		}
		byte[] R = new byte[length - 8];
		byte[] A = new byte[16];
		byte[] B1 = new byte[16];

		System.arraycopy(keywrap, offset, A, 0, 8);
		System.arraycopy(keywrap, offset + 8, R, 0, R.length);
		// Undoes wrap step by step, with t counting down from 6n: XOR t out of A, place R[i]
		// beside it, decrypt, then split the result back into A and R[i].
		for (int j = 5; j >= 0; j--) {
			for (int i = n - 1; i >= 0; i--) {
				long t = (n * j) + i + 1;
				byte[] temp = new byte[8];
				temp[0 + 3] = 0;
				temp[0 + 2] = 0;
				temp[0 + 1] = 0;
				temp[0] = 0;
				temp[4] = (byte) ((t >>> 24) & 0xff);
				temp[5] = (byte) ((t >>> 16) & 0xff);
				temp[6] = (byte) ((t >>> 8) & 0xff);
				temp[7] = (byte) (t & 0xff);
				this.xor(A, 0, temp, 0, 8);
				System.arraycopy(R, 8 * i, A, 8, 8);
				this.cipherObject.decrypt(A, 0, B1, 0);
				System.arraycopy(B1, 0, A, 0, 8);
				System.arraycopy(B1, 8, R, 8 * i, 8);
			}
		}
		boolean match = true;
		// All eight bytes are compared, and R is returned only if every one matches.
		for (int i = 0; i < 8; i++) {
			if (A[i] != (byte) 0xA6) {
				match = false;
			}
		}
		if (!match) {
			throw new PkiException("unwrap fail");
		}
		return R;
	}

	public byte[] unwrap(byte[] keywrap) throws PkiException {
		return this.unwrap(keywrap, 0, keywrap.length);
	}

	private byte[] encode(byte[] cek, int offset, int length, SecureRandomGenerator randObj) throws PkiException {
		if (length > 255) {
			throw new PkiException("cek too long");
		}
		byte[] data;
		int len = length + 1;
		// The output is the length byte, the key, then random filler up to the next multiple of 8.
		// Example: a 20-byte key gives len 21, paddingLen 3 and a 24-byte result. Keys of 7 bytes
		// or fewer encode to one block, which wrap then rejects.
		if (len % 8 == 0) {
			data = new byte[len];
			data[0] = (byte) length;
			System.arraycopy(cek, offset, data, 1, length);
		} else {
			int paddingLen = 8 - len % 8;
			data = new byte[len + paddingLen];
			data[0] = (byte) length;
			System.arraycopy(cek, offset, data, 1, length);
			if (randObj == null) {
				randObj = JCESecureRandomGenerator.getInstance();
			}
			byte[] padding = randObj.generate(paddingLen);
			System.arraycopy(padding, 0, data, len, paddingLen);
		}
		return data;
	}

	public byte[] wrapHmacKey(byte[] cek, int offset, int length, SecureRandomGenerator randObj) throws PkiException {
		byte[] encodeKey = this.encode(cek, offset, length, randObj);
		try {
			return this.wrap(encodeKey);
		} finally {
			// Runs even when wrap throws, so the plain encoding is cleared either way.
			for (int i = 0; i < encodeKey.length; i++) {
				encodeKey[i] = 0;
			}
		}
	}

	public byte[] wrapHmacKey(byte[] cek, SecureRandomGenerator randObj) throws PkiException {
		return this.wrapHmacKey(cek, 0, cek.length, randObj);
	}

	public byte[] wrapHmacKey(byte[] cek, int offset, int length) throws PkiException {
		return this.wrapHmacKey(cek, offset, length, null);
	}

	public byte[] wrapHmacKey(byte[] cek) throws PkiException {
		return this.wrapHmacKey(cek, 0, cek.length, null);
	}

	public byte[] unwrapHmacKey(byte[] keywrap, int offset, int length) throws PkiException {
		if (length > 256 + 16) {
			throw new PkiException("keywrap too long");
		}
		byte[] cek = this.unwrap(keywrap, offset, length);
		// The length byte is read as unsigned, so 0xFF gives 255.
		int len = cek[0];
		if (len < 0) {
			len += 256;
		}
		// Between 1 and 8 bytes must remain beyond the key: the length byte plus up to 7 filler
		// bytes. Example: a 24-byte result with length 20 leaves 4.
		if ((cek.length - len < 1) || (cek.length - len > 8)) {
			throw new PkiException("bad padding");
		}
		byte[] data = new byte[len];
		System.arraycopy(cek, 1, data, 0, len);
		for (int i = 0; i < cek.length; i++) {
			cek[i] = 0;
		}
		return data;
	}

	public byte[] unwrapHmacKey(byte[] keywrap) throws PkiException {
		return this.unwrapHmacKey(keywrap, 0, keywrap.length);
	}
}
