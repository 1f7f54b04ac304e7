/*
 * Computes a CBC-MAC over streamed input. The constructor sizes all buffers to the cipher's block
 * length, and update chains each complete block through the cipher with iv as the running value.
 * doFinal returns the last cipher output, and since nothing is padded, the total input must be a
 * whole number of blocks.
 */
package net.belrerix.pki.algorithm;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

public class CBCMac {
	private ICipher cipherObj;
	private int blockLen;
	private byte[] iv;
	private int remLen;
	private byte[] remData;
	private byte[] cipherText;

	public CBCMac(ICipher cipherObj) {
		this.cipherObj = cipherObj;
		this.blockLen = cipherObj.getBlockSize();
		this.iv = new byte[blockLen];
		this.remLen = 0;
		this.remData = new byte[blockLen];
		this.cipherText = new byte[blockLen];
	}

	private void xor(byte[] target, int targetIndex, byte[] source, int sourceIndex, int length) {
		for (int i = 0; i < length; i++) {
			target[i + targetIndex] ^= source[i + sourceIndex];
		}
	}

	public void update(byte[] data, int offset, int length) {
		int updateLen = 0;
		// Input that does not complete a block is only buffered; reaching exactly blockLen falls
		// through and is encrypted now.
		if (length + remLen < blockLen) {
			System.arraycopy(data, offset, remData, remLen, length);
			remLen += length;
			return;
		}
		// first block
		byte[] block = new byte[blockLen];
		System.arraycopy(remData, 0, block, 0, remLen);
		// Example with 16-byte blocks, 5 bytes buffered and 40 new bytes: 11 bytes finish this
		// block, 29 remain, one more block is chained and 13 are kept.
		System.arraycopy(data, offset, block, remLen, blockLen - remLen);
		xor(iv, 0, block, 0, blockLen);
		cipherObj.encrypt(iv, 0, cipherText, 0);
		System.arraycopy(cipherText, 0, iv, 0, blockLen);
		updateLen += blockLen - remLen;

		int dlen = length - updateLen;
		int last = dlen / blockLen;
		int i;
		for (i = 0; i < last; i++) {
			xor(iv, 0, data, offset + updateLen + i * blockLen, blockLen);
			cipherObj.encrypt(iv, 0, cipherText, 0);
			System.arraycopy(cipherText, 0, iv, 0, blockLen);
		}
		// remain
		remLen = dlen % blockLen;
		System.arraycopy(data, offset + updateLen + last * blockLen, remData, 0, remLen);
	}

	public void update(byte[] data) {
		update(data, 0, data.length);
	}

	public byte[] doFinal() throws PkiException {
		if (remLen != 0) {
			throw new PkiException("data not padding");
		}
		return cipherText;
	}
}
