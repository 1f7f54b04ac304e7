/*
 * Computes SHA-1 digests incrementally. update feeds 64-byte blocks to sha1ProcBlock, which folds
 * each into the five-word state H, while partial input waits in remData. doFinal pads the buffered
 * tail and processes one or two final blocks. dup copies the state so one copy can be finished
 * while the other continues.
 */
package net.belrerix.pki.algorithm;

/**
 * SHA-1 Hash
 */
public class SHA1 implements Hash {
	private int[] H;
	private long inputLength;
	private int remDataLength;
	private byte[] remData;

	public SHA1() {
		this.H = new int[5];
		// 128 bytes lets padding spill into a second block when the tail leaves no room for the
		// bit count.
		this.remData = new byte[128];
		reset();
	}

	private SHA1(final int[] H, final long inputLength, final byte[] remData, final int remDataLength) {
		this.H = new int[H.length];
		System.arraycopy(H, 0, this.H, 0, H.length);
		this.inputLength = inputLength;
		this.remDataLength = remDataLength;
		this.remData = new byte[remData.length];
		System.arraycopy(remData, 0, this.remData, 0, remDataLength);
	}

	@Override
	public void update(final byte[] data, final int offset, final int length) {
		int updateLen = 0;
		inputLength += length;
		if ((length + remDataLength) < 64) {
			System.arraycopy(data, offset, remData, remDataLength, length);
			remDataLength += length;
			return;
		}
		System.arraycopy(data, offset, remData, remDataLength, 64 - remDataLength);
		updateLen += 64 - remDataLength;
		remDataLength = 0;
		sha1ProcBlock(remData, 0);

		final int dlen = length - updateLen;
		// The loop stops before the final block, which is processed only if the rest is
		// block-aligned. For example, 100 remaining bytes process one block and buffer 36, and
		// exactly 128 process two and buffer none, so remDataLength stays below 64.
		int last = dlen - 64;
		int i;
		for (i = 0; i < last; i += 64) {
			sha1ProcBlock(data, updateLen + offset + i);
		}
		if (i == last) {
			sha1ProcBlock(data, i + updateLen + offset);
		} else {
			System.arraycopy(data, updateLen + i + offset, remData, 0, length - i - updateLen);
			remDataLength = length - i - updateLen;
		}
	}

	private int SHA1ROTL(final int n, final int x) {
		return (x << n) | (x >>> (32 - n));
	}

	private void sha1ProcBlock(final byte[] data, int offset) {
		final int[] w = new int[80];
		for (int i = 0; i < 16; i++, offset += 4) {
			w[i] = SM3.encodeBigEndian(data, offset);
		}
		// Words 16 to 79 are the xor of four earlier words rotated left by one bit.
		for (int i = 16; i < 80; i++) {
			w[i] = SHA1ROTL(1, w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16]);
		}

		int a = H[0];
		int b = H[1];
		int c = H[2];
		int d = H[3];
		int e = H[4];
		for (int i = 0; i < 20; i++) {
			final int T = SHA1ROTL(5, a) + ((b & c) ^ ((~b) & d)) + e + 0x5a827999 + w[i];
			e = d;
			d = c;
			c = SHA1ROTL(30, b);
			b = a;
			a = T;
		}
		for (int i = 20; i < 40; i++) {
			final int T = SHA1ROTL(5, a) + (b ^ c ^ d) + e + 0x6ed9eba1 + w[i];
			e = d;
			d = c;
			c = SHA1ROTL(30, b);
			b = a;
			a = T;
		}

		for (int i = 40; i < 60; i++) {
			// This expression equals the majority of b, c and d, since each output bit is 1
			// exactly when at least two input bits are 1.
			final int T = SHA1ROTL(5, a) + ((b | c) ^ (b | d) ^ (c | d)) + e + 0x8f1bbcdc + w[i];
			e = d;
			d = c;
			c = SHA1ROTL(30, b);
			b = a;
			a = T;
		}

		for (int i = 60; i < 80; i++) {
			final int T = SHA1ROTL(5, a) + (b ^ c ^ d) + e + 0xca62c1d6 + w[i];
			e = d;
			d = c;
			c = SHA1ROTL(30, b);
			b = a;
			a = T;
		}

		H[0] += a;
		H[1] += b;
		H[2] += c;
		H[3] += d;
		H[4] += e;
	}

	@Override
	public byte[] doFinal() {
		padding();
		sha1ProcBlock(remData, 0);
		if (remDataLength == 128) {
			sha1ProcBlock(remData, 64);
		}
		remDataLength = 0;
		final byte[] dgst = new byte[20];
		SM3.inttobuf(H[0], dgst, 0);
		SM3.inttobuf(H[1], dgst, 4);
		SM3.inttobuf(H[2], dgst, 8);
		SM3.inttobuf(H[3], dgst, 12);
		SM3.inttobuf(H[4], dgst, 16);
		return dgst;
	}

	private void padding() {
		// The 0x80 marker always fits because update leaves fewer than 64 bytes buffered. A tail
		// of 56 or more leaves no room for the 8-byte count, so padding runs to 128 bytes with the
		// count at 120.
		remData[remDataLength] = (byte) 0x80;
		if (remDataLength < 56) {
			for (int i = remDataLength + 1; i < 56; i++) {
				remData[i] = 0;
			}
			SM3.longtobuf(inputLength * 8, remData, 56);
			remDataLength = 64;
		} else {
			for (int i = remDataLength + 1; i < 120; i++) {
				remData[i] = 0;
			}
			SM3.longtobuf(inputLength * 8, remData, 120);
			remDataLength = 128;
		}
	}

	@Override
	public void reset() {
		H[0] = 0x67452301;
		H[1] = 0xEFCDAB89;
		H[2] = 0x98BADCFE;
		H[3] = 0x10325476;
		H[4] = 0xC3D2E1F0;
		inputLength = 0;
		remDataLength = 0;
	}

	@Override
	public int getHashLength() {
		return 20;
	}

	@Override
	public SHA1 dup() {
		// The private constructor copies H and the buffered bytes into new arrays, so copy and
		// original change independently.
		return new SHA1(this.H, this.inputLength, this.remData, this.remDataLength);
	}

	public void update(final byte[] data) {
		update(data, 0, data.length);
	}

	public static byte[] hash(final byte[] data, final int index, final int length) {
		final SHA1 obj = new SHA1();
		obj.update(data, index, length);
		return obj.doFinal();
	}

	public static byte[] hash(final byte[] data) {
		return hash(data, 0, data.length);
	}

	@Override
	public int getBlockLength() {
		return 64;
	}
}
