/*
 * Computes a CMAC tag with the supplied block cipher, for 8- and 16-byte blocks only. init derives
 * subkeys K1 and K2 from the encryption of a zero block. update chains full blocks through
 * cipherText but always holds back the last 1 to blockLen bytes. doFinal masks that held block
 * with K1, or pads it and masks it with K2, before the last encryption.
 */
package net.belrerix.pki.algorithm;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

public class Cmac {
	private ICipher cipherObj;
	private int blockLen;
	private byte[] K1, K2;
	private int remLen;
	private byte[] remData;
	private byte[] cipherText;

	public Cmac(ICipher cipherObj) throws PkiException {
		this.cipherObj = cipherObj;
		this.init();
	}

	private void init() throws PkiException {
		this.blockLen = this.cipherObj.getBlockSize();
		byte[] Rb = new byte[this.blockLen];
		// Rb is the constant XORed in when the one-bit shift carries out of the block; any other
		// block size is rejected.
		if (this.blockLen == 8) {
			Rb[Rb.length - 1] = (byte) 0x1B;
		} else if (this.blockLen == 16) {
			Rb[Rb.length - 1] = (byte) 0x87;
		} else {
			throw new PkiException("unsupport block length");
		}

		byte[] zero = new byte[this.blockLen];
		byte[] cipher = new byte[this.blockLen];
		this.cipherObj.encrypt(zero, 0, cipher, 0);

		this.K1 = new byte[this.blockLen];
		// K1 is the encrypted zero block shifted by one bit, XORed with Rb when the bit shifted
		// out was set; K2 is derived from K1 in the same way.
		if ((cipher[0] & 0x80) == 0x00) {
			this.RightShift1(this.K1, cipher, 0, this.blockLen);
		} else {
			this.RightShift1(this.K1, cipher, 0, this.blockLen);
			this.xor(this.K1, 0, Rb, 0, this.blockLen);
		}
		this.K2 = new byte[this.blockLen];
		if ((this.K1[0] & 0x80) == 0x00) {
			this.RightShift1(this.K2, this.K1, 0, this.blockLen);
		} else {
			this.RightShift1(this.K2, this.K1, 0, this.blockLen);
			this.xor(this.K2, 0, Rb, 0, this.blockLen);
		}

		this.remData = new byte[this.blockLen];
		this.remLen = 0;
		this.cipherText = new byte[this.blockLen];
	}

	/**
	 * Shifts the whole array one bit toward index 0, pulling each byte's low bit from the top bit
	 * of the next byte and dropping the top bit of out[0].
	 */
	private void RightShift1(byte[] out, byte[] in, int offset, int length) {
		System.arraycopy(in, offset, out, 0, length);
		for (int i = 0; i < length - 1; i++) {
			out[i] = (byte) (((out[i] & 0xFF) << 1) | ((out[i + 1] & 0xFF) >>> 7));
		}
		out[length - 1] = (byte) ((out[length - 1] & 0xFF) << 1);
	}

	private void xor(byte[] data1, int offset1, byte[] data2, int offset2, int length) {
		for (int i = 0; i < length; i++) {
			data1[i + offset1] ^= data2[i + offset2];
		}
	}

	public void update(byte[] data, int offset, int length) {
		// Uses <= so an exactly full block stays buffered, because doFinal must still hold the
		// last block to choose K1.
		if (length + this.remLen <= this.blockLen) {
			System.arraycopy(data, offset, this.remData, this.remLen, length);
			this.remLen += length;
			return;
		}

		byte[] oneBlock = new byte[this.blockLen];
		System.arraycopy(this.remData, 0, oneBlock, 0, this.remLen);
		System.arraycopy(data, offset, oneBlock, this.remLen, this.blockLen - this.remLen);

		int pos = offset + (this.blockLen - this.remLen);
		this.xor(oneBlock, 0, this.cipherText, 0, blockLen);
		this.cipherObj.encrypt(oneBlock, 0, this.cipherText, 0);

		// Blocks are encrypted only while more than a block remains after them, so remLen ends
		// between 1 and blockLen. Example with blockLen 16, an empty buffer and length 40: the
		// first block covers bytes 0-15, the loop encrypts 16-31 and stops at pos 32, keeping 8
		// bytes.
		int end = length + offset - this.blockLen;
		while (pos < end) {
			System.arraycopy(data, pos, oneBlock, 0, this.blockLen);
			this.xor(oneBlock, 0, this.cipherText, 0, this.blockLen);
			this.cipherObj.encrypt(oneBlock, 0, this.cipherText, 0);
			pos += this.blockLen;
		}

		// save remain data
		this.remLen = length + offset - pos;
		System.arraycopy(data, pos, this.remData, 0, this.remLen);
	}

	public void update(byte[] data) {
		this.update(data, 0, data.length);
	}

	public byte[] doFinal() {
		byte[] in = new byte[this.blockLen];
		// remLen is 0 only when no bytes were ever given, so there is no chaining value to mix in.
		if (this.remLen == 0) {
			in[0] = (byte) 0x80;
			this.xor(in, 0, this.K2, 0, this.blockLen);
		} else if (this.remLen == this.blockLen) {
			System.arraycopy(this.cipherText, 0, in, 0, this.blockLen);
			this.xor(in, 0, this.K1, 0, this.blockLen);
			this.xor(in, 0, this.remData, 0, this.blockLen);
		} else {
			System.arraycopy(this.remData, 0, in, 0, this.remLen);
			in[this.remLen] = (byte) 0x80;
			this.xor(in, 0, this.K2, 0, this.blockLen);
			this.xor(in, 0, this.cipherText, 0, this.blockLen);
		}
		// Neither remData nor remLen is cleared here.
		this.cipherObj.encrypt(in, 0, this.cipherText, 0);
		return this.cipherText.clone();
	}
}
