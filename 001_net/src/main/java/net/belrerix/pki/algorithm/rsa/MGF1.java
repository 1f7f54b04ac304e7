/*
 * Builds a mask of maskLen bytes by hashing the seed followed by a 4-byte counter 0, 1, 2 and so
 * on, then joining the digests and cutting the last one short. The single Hash object is reset
 * before each block, so a caller may pass the same instance it also uses elsewhere.
 */
package net.belrerix.pki.algorithm.rsa;

import net.belrerix.pki.algorithm.Hash;

public class MGF1 implements IMGF {

	private Hash hashObject;

	public MGF1(Hash hash) {
		hashObject = hash;
	}

	@Override
	public byte[] mgf(byte[] mgfSeed, int maskLen) {
		byte[] mgfBuf = new byte[maskLen];
		int hLen = hashObject.getHashLength();
		// Rounds up to whole blocks: maskLen 223 with hLen 32 gives 7 blocks, and the last one
		// copies 223 - 192 = 31 bytes. maskLen 0 gives an empty mask.
		int loopIteration = (maskLen + hLen - 1) / hLen;
		byte[] counter = new byte[4];
		byte[] temp;
		for (int i = 0; i < loopIteration; i++) {
			hashObject.reset();
			hashObject.update(mgfSeed, 0, mgfSeed.length);
			int2Buf(i, counter);
			hashObject.update(counter, 0, counter.length);
			temp = hashObject.doFinal();
			if (i == (loopIteration - 1)) {
				System.arraycopy(temp, 0, mgfBuf, i * hLen, mgfBuf.length - i
						* hLen);
			} else {
				System.arraycopy(temp, 0, mgfBuf, i * hLen, hLen);
			}
		}
		return mgfBuf;
	}

	// writes the counter as a 4-byte big-endian value
	private void int2Buf(int ccc, byte[] buf) {
		int temp;
		byte b1, b2, b3;

		temp = (ccc >>> 24) & 0xFF;
		if (temp > 127) {
			temp -= 256;
		}
		b1 = (byte) temp;

		temp = (ccc >>> 16) & 0xFF;
		if (temp > 127) {
			temp -= 256;
		}
		b2 = (byte) temp;

		temp = (ccc >>> 8) & 0xFF;
		if (temp > 127) {
			temp -= 256;
		}
		b3 = (byte) temp;

		temp = ccc & 0xFF;
		if (temp > 127) {
			temp -= 256;
		}
		buf[0] = b1;
		buf[1] = b2;
		buf[2] = b3;
		buf[3] = (byte) temp;
	}
}
