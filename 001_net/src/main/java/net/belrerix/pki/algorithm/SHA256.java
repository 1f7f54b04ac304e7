/*
 * Computes a 32-byte SHA-256 digest in steps. update() fills the 64-byte buffer remData and hands
 * every complete block to sha256ProcBlock, which mixes it into the chaining words H. doFinal()
 * appends the padding and the bit length, compresses the final one or two blocks, then serialises
 * all eight words of H. The state is not cleared by doFinal, so reset() is needed before hashing a
 * new message, and dup() can fork a stream part way through.
 */
package net.belrerix.pki.algorithm;

public class SHA256 implements Hash {
	private int[] H = new int[8];
	/**
	 * Byte count over all update() calls; padding() stores it times 8 as the message length in
	 * bits.
	 */
	private long inputLength;
	private int remDataLength;
	private byte[] remData = new byte[128];
	/**
	 * Round constants: round i of sha256ProcBlock adds K[i] into T1.
	 */
	private static int K[] = { 0x428A2F98, 0x71374491, 0xB5C0FBCF,
			0xE9B5DBA5, 0x3956C25B, 0x59F111F1, 0x923F82A4, 0xAB1C5ED5,
			0xD807AA98, 0x12835B01, 0x243185BE, 0x550C7DC3, 0x72BE5D74,
			0x80DEB1FE, 0x9BDC06A7, 0xC19BF174, 0xE49B69C1, 0xEFBE4786,
			0x0FC19DC6, 0x240CA1CC, 0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC,
			0x76F988DA, 0x983E5152, 0xA831C66D, 0xB00327C8, 0xBF597FC7,
			0xC6E00BF3, 0xD5A79147, 0x06CA6351, 0x14292967, 0x27B70A85,
			0x2E1B2138, 0x4D2C6DFC, 0x53380D13, 0x650A7354, 0x766A0ABB,
			0x81C2C92E, 0x92722C85, 0xA2BFE8A1, 0xA81A664B, 0xC24B8B70,
			0xC76C51A3, 0xD192E819, 0xD6990624, 0xF40E3585, 0x106AA070,
			0x19A4C116, 0x1E376C08, 0x2748774C, 0x34B0BCB5, 0x391C0CB3,
			0x4ED8AA4A, 0x5B9CCA4F, 0x682E6FF3, 0x748F82EE, 0x78A5636F,
			0x84C87814, 0x8CC70208, 0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7,
			0xC67178F2 };

	public SHA256() {
		super();
		reset();

	}

	private SHA256(int Hs[], long inLen, byte[] remD, int dLen) {
		System.arraycopy(Hs, 0, this.H, 0, Hs.length);

		inputLength = inLen;

		remDataLength = dLen;
		System.arraycopy(remD, 0, this.remData, 0, dLen);
	}

	public void update(byte[] input, int offset, int inLen) {
		int curProcIndex = 0;

		inputLength += inLen;
		if (inLen + remDataLength < 64) {
			System.arraycopy(input, offset, remData, remDataLength, inLen);
			remDataLength += inLen;
			return;

		}
		// 先处理上次留下的剩余数据
		curProcIndex = 64 - remDataLength;
		// Complete the partly filled buffer from the new input before compressing whole blocks
		// straight from the input array.
		System.arraycopy(input, offset, remData, remDataLength, curProcIndex);
		remDataLength = 0;

		sha256ProcBlock(remData, 0);

		// 一次处理 64 字节的数据块
		for (; curProcIndex < inLen - 64; curProcIndex += 64)
			sha256ProcBlock(input, curProcIndex + offset);

		// 如果没有剩余数据
		if (curProcIndex == inLen - 64) {
			sha256ProcBlock(input, curProcIndex + offset);

		} else {
			// 保留未处理数据
			System.arraycopy(input, curProcIndex + offset, remData, 0, inLen
					- curProcIndex);
			// Keep the tail for the next call; it is always shorter than 64 bytes, e.g. inLen 70
			// with nothing pending leaves 6.
			remDataLength = inLen - curProcIndex;

		}

	}

	private void sha256ProcBlock(byte[] block, int offSet) {
		int W[] = new int[64];
		int a, b, c, d, e, f, g, h;

		int T1, T2;
		int i;

		// Read the block as sixteen 32-bit words through SM3.encodeBigEndian, four bytes apiece
		// from offSet.
		for (i = 0; i < 16; i++, offSet += 4)
			W[i] = SM3.encodeBigEndian(block, offSet);

		for (i = 16; i < 64; i++)
			W[i] = Sigma1_256(W[i - 2]) + W[i - 7] + Sigma0_256(W[i - 15])
					+ W[i - 16];

		a = H[0];
		b = H[1];
		c = H[2];
		d = H[3];
		e = H[4];
		f = H[5];
		g = H[6];
		h = H[7];

		// Each of the 64 rounds shifts the working words down one place, with T1 and T2 producing
		// the new a and e.
		for (i = 0; i < 64; i++) {
			T1 = h + Sum1_256(e) + Ch256(e, f, g) + K[i] + W[i];
			T2 = Sum0_256(a) + Maj256(a, b, c);
			h = g;
			g = f;
			f = e;
			e = d + T1;
			d = c;
			c = b;
			b = a;
			a = T1 + T2;

		}
		H[0] += a;
		H[1] += b;
		H[2] += c;
		H[3] += d;
		H[4] += e;
		H[5] += f;
		H[6] += g;
		H[7] += h;

	}

	private int Ch256(int x, int y, int z) {
		return (x & y) ^ (~x & z);

	}

	private int Maj256(int x, int y, int z) {
		return (x & y) ^ (x & z) ^ (y & z);

	}

	private int Sum0_256(int x) {
		return SHA256ROTR(2, x) ^ SHA256ROTR(13, x) ^ SHA256ROTR(22, x);

	}

	private int Sum1_256(int x) {
		return SHA256ROTR(6, x) ^ SHA256ROTR(11, x) ^ SHA256ROTR(25, x);

	}

	private int Sigma0_256(int x) {
		return SHA256ROTR(7, x) ^ SHA256ROTR(18, x) ^ (x >>> 3);

	}

	private int Sigma1_256(int x) {
		return SHA256ROTR(17, x) ^ SHA256ROTR(19, x) ^ (x >>> 10);

	}

	private int SHA256ROTR(int n, int x) {
		// Rotate right by n; masking holds the shift count in 0..31, and the callers pass only 2
		// to 25.
		return (x >>> (n & 0x1f)) | (x << (32 - (n & 0x1f)));

	}

	public byte[] doFinal() {
		// padding
		padding();

		// The first padded block is always compressed; the second exists only if padding() set
		// remDataLength to 128.
		sha256ProcBlock(remData, 0);

		// 处理剩余一个数据块的情况
		if (remDataLength == 128)
			sha256ProcBlock(remData, 64);

		// Clears the buffer count, but H and inputLength keep their final values until reset().
		remDataLength = 0;

		byte[] hash = new byte[32];

		SM3.inttobuf(H[0], hash, 0);
		SM3.inttobuf(H[1], hash, 4);
		SM3.inttobuf(H[2], hash, 8);
		SM3.inttobuf(H[3], hash, 12);
		SM3.inttobuf(H[4], hash, 16);
		SM3.inttobuf(H[5], hash, 20);
		SM3.inttobuf(H[6], hash, 24);
		SM3.inttobuf(H[7], hash, 28);

		return hash;

	}

	// for doFinal()
	private void padding() {
		remData[remDataLength] = (byte) 0x80;

		if (remDataLength < 56) {
			for (int i = remDataLength + 1; i < 56; i++)
				remData[i] = 0x00;

			SM3.longtobuf(inputLength * 8, remData, 56);

			remDataLength = 64;

		} else {
			// Two-block case: e.g. 60 pending bytes put 0x80 at 60, zeros at 61 to 119 and the bit
			// length at 120.
			for (int i = remDataLength + 1; i < 120; i++)
				remData[i] = 0x00;

			SM3.longtobuf(inputLength * 8, remData, 120);
			remDataLength = 128;

		}

	}

	public void reset() {
		H[0] = 0x6A09E667;
		H[1] = 0xBB67AE85;
		H[2] = 0x3C6EF372;
		H[3] = 0xA54FF53A;
		H[4] = 0x510E527F;
		H[5] = 0x9B05688C;
		H[6] = 0x1F83D9AB;
		H[7] = 0x5BE0CD19;

		inputLength = 0;
		remDataLength = 0;

	}

	public int getHashLength() {
		return 32;
	}

	/**
	 * Snapshot of a partly hashed stream, so a shared prefix can be hashed once and finished in
	 * several ways.
	 */
	public SHA256 dup() {

		return new SHA256(this.H, this.inputLength, this.remData,
				this.remDataLength);
	}

	public void update(byte[] input) {
		update(input, 0, input.length);
	}

	/**
	 * One-shot helper: a fresh object, one update and doFinal over the given slice.
	 */
	static public byte[] hash(byte[] input, int offset, int length) {
		SHA256 tmp = new SHA256();

		tmp.update(input, offset, length);
		return tmp.doFinal();

	}

	static public byte[] hash(byte[] input) {
		return hash(input, 0, input.length);
	}

	public int getBlockLength() {
		return 64;
	}

}
