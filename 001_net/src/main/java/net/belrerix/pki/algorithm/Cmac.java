/*
 * Computes a CMAC tag with a cipher whose block is 8 or 16 bytes. init derives subkeys K1 and K2
 * from the encryption of a zero block. update chains complete blocks into cipherText but always
 * holds the final block back in remData, and doFinal mixes that block with K1 or K2 before the
 * last encryption.
 */
package net.belrerix.pki.algorithm;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

public class Cmac {
	private ICipher cipherObj;
	private int blockLen;
	private byte[] K1;
	private byte[] K2;
	private int remLen;
	private byte[] remData;
	private byte[] cipherText;

	public Cmac(ICipher cipherObj) throws PkiException {
		this.cipherObj = cipherObj;
		init();
	}

	private void init() throws PkiException {
		blockLen = cipherObj.getBlockSize();
		byte[] rb = new byte[blockLen];
		if (blockLen == 8) {
			rb[rb.length - 1] = (byte) 0x1b;
		} else if (blockLen == 16) {
			rb[rb.length - 1] = (byte) 0x87;
		} else {
			throw new PkiException("unsupport block length");
		}
		byte[] zeros = new byte[blockLen];
		byte[] l = new byte[blockLen];
		cipherObj.encrypt(zeros, 0, l, 0);
		K1 = new byte[blockLen];
		// Each subkey is the previous value shifted left one bit, xored with rb when the bit
		// shifted out was set.
		if ((l[0] & 0x80) == 0) {
			RightShift1(K1, l, 0, blockLen);
		} else {
			RightShift1(K1, l, 0, blockLen);
			xor(K1, 0, rb, 0, blockLen);
		}

		K2 = new byte[blockLen];
		if ((K1[0] & 0x80) == 0) {
			RightShift1(K2, K1, 0, blockLen);
		} else {
			RightShift1(K2, K1, 0, blockLen);
			xor(K2, 0, rb, 0, blockLen);
		}

		this.remData = new byte[blockLen];
		this.remLen = 0;
		this.cipherText = new byte[blockLen];
	}

	/**
	 * Shifts the whole block left one bit, carrying each byte's top bit in from the next byte and
	 * dropping the first byte's top bit.
	 */
	private void RightShift1(byte[] target, byte[] source, int offset, int length) {
		System.arraycopy(source, offset, target, 0, length);
		for (int i = 0; i < length - 1; i++) {
			target[i] = (byte) (((target[i] & 0xff) << 1) | (((target[i + 1] & 0xff) >>> 7) & 0xff));
		}
		target[length - 1] = (byte) ((((target[length - 1] & 0xff)) << 1));
	}

	private void xor(byte[] target, int targetIndex, byte[] source, int sourceIndex, int length) {
		for (int i = 0; i < length; i++) {
			target[i + targetIndex] ^= source[i + sourceIndex];
		}
	}

	public void update(byte[] data, int offset, int length) {
		int updateLen = 0;
		// Using <= keeps an exactly full block buffered, because doFinal must treat the final
		// block specially.
		if (length + remLen <= blockLen) {
			System.arraycopy(data, offset, remData, remLen, length);
			remLen += length;
			return;
		}
		// first block
		byte[] block = new byte[blockLen];
		System.arraycopy(remData, 0, block, 0, remLen);
		System.arraycopy(data, offset, block, remLen, blockLen - remLen);
		updateLen += blockLen - remLen;

		xor(block, 0, cipherText, 0, blockLen);
		cipherObj.encrypt(block, 0, cipherText, 0);

		// the last block is always kept back for doFinal
		int blockCount = (length - updateLen) / blockLen;
		if (((length - updateLen) % blockLen) == 0) {
			--blockCount;
		}
		int updateLen2 = offset + updateLen;
		for (int i = 0; i < blockCount; i++) {
			System.arraycopy(data, updateLen2, block, 0, blockLen);
			updateLen2 += blockLen;
			xor(block, 0, cipherText, 0, blockLen);
			cipherObj.encrypt(block, 0, cipherText, 0);
		}
		// remain
		remLen = length + offset - updateLen2;
		System.arraycopy(data, updateLen2, remData, 0, remLen);
	}

	public void update(byte[] data) {
		update(data, 0, data.length);
	}

	public byte[] doFinal() {
		byte[] block = new byte[blockLen];
		// remLen is zero only if no bytes were ever fed, since update always keeps at least one
		// back; cipherText is then all zero, so skipping its xor changes nothing.
		if (remLen == 0) {
			block[0] = (byte) 0x80;
			xor(block, 0, K2, 0, blockLen);
		} else if (remLen == blockLen) {
			System.arraycopy(cipherText, 0, block, 0, blockLen);
			xor(block, 0, K1, 0, blockLen);
			xor(block, 0, remData, 0, blockLen);
		} else {
			System.arraycopy(remData, 0, block, 0, remLen);
			block[remLen] = (byte) 0x80;
			xor(block, 0, K2, 0, blockLen);
			xor(block, 0, cipherText, 0, blockLen);
		}
		cipherObj.encrypt(block, 0, cipherText, 0);
		return cipherText.clone();
	}
}
