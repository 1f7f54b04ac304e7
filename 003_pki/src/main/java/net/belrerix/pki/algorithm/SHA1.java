/*
 * Computes SHA-1 digests incrementally, buffering input in remData until 64-byte blocks can be
 * compressed into the five-word state H. doFinal pads the buffered tail into one or two blocks,
 * compresses them and writes H out as 20 bytes. It does not reset H, so reset must be called
 * before the same instance hashes new data. dup copies the state so that a common prefix is hashed
 * once and finished several ways.
 */
package net.belrerix.pki.algorithm;

public class SHA1 implements Hash {

	private int[] H = new int[5];
	/**
	 * Counts the bytes fed since reset; padding writes it times 8 as the bit length.
	 */
	private long inputLength;

	// buffer
	private int remDataLength;
	/**
	 * Sized for two blocks because padding a tail of 56 to 63 bytes spills into a second block.
	 */
	private byte[] remData = new byte[128];

	public SHA1() {
		this.reset();
	}

	private SHA1(int[] H, long inputLength, byte[] remData, int remDataLength) {
		// The arrays are copied element by element, so the duplicate and the original hash
		// independently.
		System.arraycopy(H, 0, this.H, 0, H.length);
		this.inputLength = inputLength;
		this.remDataLength = remDataLength;
		System.arraycopy(remData, 0, this.remData, 0, remDataLength);
	}

	@Override
	public void update(byte[] data, int offset, int len) {
		this.inputLength += len;
		if (len + this.remDataLength < 64) {
			System.arraycopy(data, offset, this.remData, this.remDataLength, len);
			this.remDataLength += len;
			return;
		}

		// Fills the buffer to one block and compresses it; i then counts the bytes of data already
		// used. Example: with 10 bytes buffered and len 100, i is 54 and endLen is 36, so no loop
		// runs and the last 46 bytes are buffered.
		int i = 64 - this.remDataLength;
		System.arraycopy(data, offset, this.remData, this.remDataLength, i);
		this.remDataLength = 0;
		this.sha1ProcBlock(this.remData, 0);
		int endLen = len - 64;
		for (; i < endLen; i += 64) {
			this.sha1ProcBlock(data, i + offset);
		}
		// A single full block left over is compressed straight from data, which leaves
		// remDataLength at 0.
		if (i == endLen) {
			this.sha1ProcBlock(data, i + offset);
		} else {
			System.arraycopy(data, i + offset, this.remData, 0, len - i);
			this.remDataLength = len - i;
		}
	}

	private int SHA1ROTL(int bits, int value) {
		return (value << bits) | (value >>> (32 - bits));
	}

	private void sha1ProcBlock(byte[] data, int offset) {
		int[] W = new int[80];
		for (int i = 0, j = offset; i < 16; i++, j += 4) {
			W[i] = SM3.encodeBigEndian(data, j);
		}
		for (int t = 16; t < 80; t++) {
			// Message schedule: each later word is the XOR of four earlier words, rotated left by
			// one bit.
			int T = W[t - 3] ^ W[t - 8] ^ W[t - 14] ^ W[t - 16];
			W[t] = SHA1ROTL(1, T);
		}

		// W have prepare finish. The next,use W[t] do convert.
		int a = this.H[0];
		int b = this.H[1];
		int c = this.H[2];
		int d = this.H[3];
		int e = this.H[4];
		int T;
		int t = 0;
		for (t = 0; t < 20; t++) {
			T = SHA1ROTL(5, a);
			T += (b & c) ^ ((~b) & d);
			T = T + e + 0x5a827999 + W[t];
			e = d;
			d = c;
			c = SHA1ROTL(30, b);
			b = a;
			a = T;
		}
		for (t = 20; t < 40; t++) {
			T = SHA1ROTL(5, a);
			T += b ^ c ^ d;
			T = T + e + 0x6ed9eba1 + W[t];
			e = d;
			d = c;
			c = SHA1ROTL(30, b);
			b = a;
			a = T;
		}
		for (t = 40; t < 60; t++) {
			T = SHA1ROTL(5, a);
			// This XOR of ORs equals the bitwise majority of b, c and d.
			T += (b | c) ^ (b | d) ^ (c | d);
			T = T + e + 0x8f1bbcdc + W[t];
			e = d;
			d = c;
			c = SHA1ROTL(30, b);
			b = a;
			a = T;
		}
		for (t = 60; t < 80; t++) {
			T = SHA1ROTL(5, a);
			T += b ^ c ^ d;
			T = T + e + 0xca62c1d6 + W[t];
			e = d;
			d = c;
			c = SHA1ROTL(30, b);
			b = a;
			a = T;
		}
		this.H[0] += a;
		this.H[1] += b;
		this.H[2] += c;
		this.H[3] += d;
		this.H[4] += e;
	}

	@Override
	public byte[] doFinal() {
		this.padding();
		// deal with the remain data.
		this.sha1ProcBlock(this.remData, 0);
		if (this.remDataLength == 128) {
			this.sha1ProcBlock(this.remData, 64);
		}

		this.remDataLength = 0;
		byte[] md = new byte[20];

		SM3.inttobuf(this.H[0], md, 0);
		SM3.inttobuf(this.H[1], md, 4);
		SM3.inttobuf(this.H[2], md, 8);
		SM3.inttobuf(this.H[3], md, 12);
		SM3.inttobuf(this.H[4], md, 16);
		return md;
	}

	private void padding() {
		// Writes a marker byte after the data, then zeros, then the 64-bit bit count at the end of
		// the first or the second block. Example: 60 buffered bytes put 0x80 at 60, zeros at 61 to
		// 119 and the length at 120.
		this.remData[this.remDataLength] = (byte) 0x80;
		if (this.remDataLength < 56) {
			for (int i = this.remDataLength + 1; i < 56; i++) {
				this.remData[i] = 0;
			}
			SM3.longtobuf(this.inputLength * 8, this.remData, 56);
			this.remDataLength = 64;
			return;
		}
		for (int i = this.remDataLength + 1; i < 120; i++) {
			this.remData[i] = 0;
		}
		SM3.longtobuf(this.inputLength * 8, this.remData, 120);
		this.remDataLength = 128;
	}

	@Override
	public void reset() {
		this.H[0] = 0x67452301;
		this.H[1] = 0xefcdab89;
		this.H[2] = 0x98badcfe;
		this.H[3] = 0x10325476;
		this.H[4] = 0xc3d2e1f0;
		this.inputLength = 0;
		this.remDataLength = 0;
	}

	@Override
	public int getHashLength() {
		return 160 / 8;
	}

	@Override
	public SHA1 dup() {
		return new SHA1(this.H, this.inputLength, this.remData, this.remDataLength);
	}

	public void update(byte[] data) {
		this.update(data, 0, data.length);
	}

	public static byte[] hash(byte[] data, int offset, int length) {
		SHA1 hashObject = new SHA1();
		hashObject.update(data, offset, length);
		return hashObject.doFinal();
	}

	public static byte[] hash(byte[] data) {
		return hash(data, 0, data.length);
	}

	@Override
	public int getBlockLength() {
		return 64;
	}

}
