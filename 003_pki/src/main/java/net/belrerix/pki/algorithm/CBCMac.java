/*
 * Computes a CBC-MAC with the supplied block cipher, buffering partial blocks between update
 * calls. Each full block is XORed into iv and encrypted into cipherText, which is copied back into
 * iv as the next chaining value. doFinal adds no padding, so the total input must be a whole
 * number of blocks.
 */
package net.belrerix.pki.algorithm;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

public class CBCMac {

	private ICipher cipherObj;
	private int blockLen;
	private byte[] iv;
	private int remLen;
	/**
	 * Holds the first remLen bytes of an incomplete block; between calls remLen stays below
	 * blockLen.
	 */
	private byte[] remData;
	private byte[] cipherText;

	public CBCMac(ICipher cipherObj) {
		this.cipherObj = cipherObj;
		this.blockLen = cipherObj.getBlockSize();
		this.iv = new byte[this.blockLen];
		this.remLen = 0;
		this.remData = new byte[this.blockLen];
		this.cipherText = new byte[this.blockLen];
	}

	private void xor(byte[] data1, int offset1, byte[] data2, int offset2, int length) {
		for (int i = 0; i < length; i++) {
			data1[i + offset1] ^= data2[i + offset2];
		}
	}

	public void update(byte[] data, int offset, int length) {
		// Strictly less: input that exactly completes a block takes the block path, which then
		// leaves remLen at 0.
		if (length + this.remLen < this.blockLen) {
			System.arraycopy(data, offset, this.remData, remLen, length);
			this.remLen += length;
			return;
		}

		byte[] firstBlock = new byte[this.blockLen];
		System.arraycopy(this.remData, 0, firstBlock, 0, this.remLen);
		System.arraycopy(data, offset, firstBlock, this.remLen, this.blockLen - this.remLen);
		this.xor(this.iv, 0, firstBlock, 0, this.blockLen);
		this.cipherObj.encrypt(this.iv, 0, this.cipherText, 0);
		System.arraycopy(this.cipherText, 0, this.iv, 0, this.blockLen);

		// Example with blockLen 16, remLen 5 and length 30: the first block uses 5 buffered and 11
		// new bytes, pos moves 11 past offset, remEncryptLen is 19, the loop encrypts one block
		// and 3 bytes are kept.
		int pos = offset + (this.blockLen - this.remLen);
		int remEncryptLen = length - (this.blockLen - this.remLen);
		int i;
		for (i = 0; i < remEncryptLen / this.blockLen; i++) {
			this.xor(this.iv, 0, data, pos + i * this.blockLen, this.blockLen);
			this.cipherObj.encrypt(this.iv, 0, this.cipherText, 0);
			System.arraycopy(this.cipherText, 0, this.iv, 0, this.blockLen);
		}

		// save remain data
		this.remLen = remEncryptLen % this.blockLen;
		System.arraycopy(data, pos + i * this.blockLen, this.remData, 0, this.remLen);
	}

	public void update(byte[] data) {
		this.update(data, 0, data.length);
	}

	/**
	 * The returned array is the cipherText buffer itself, which later updates overwrite.
	 */
	public byte[] doFinal() throws PkiException {
		if (this.remLen != 0) {
			throw new PkiException("data not padding");
		}
		return this.cipherText;
	}
}
