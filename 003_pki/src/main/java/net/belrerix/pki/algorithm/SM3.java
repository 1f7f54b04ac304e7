/*
 * Computes SM3 digests incrementally with the same buffering and padding as the SHA-2 classes.
 * update() collects input in remData and sends each complete 64-byte block to CF; doFinal() pads,
 * compresses the last one or two blocks and writes the eight-word state V as 32 big-endian bytes.
 * CF expands a block through extend into the shared scratch arrays W and W1, runs 64 rounds, then
 * XORs the result into V. The package-level helpers encodeBigEndian, longtobuf and inttobuf are
 * also called by SHA224 and SHA256.
 */
package net.belrerix.pki.algorithm;

public class SM3 implements Hash {

    private long inputLength;
    private int[] V = new int[8];
    /**
     * Scratch schedule rebuilt by extend for every block; only V, the counters and remData carry
     * state across blocks.
     */
    private int[] W = new int[68];
    private int[] W1 = new int[64];
    private byte[] remData = new byte[128];
    private int remDataLength;

    public SM3() {
        reset();
    }	

    private SM3(int[] V, long inputLength, byte[] remData,
	    int remDataLength) {
	System.arraycopy(V, 0, this.V, 0, V.length);
	this.inputLength = inputLength;
	this.remDataLength = remDataLength;
	// W and W1 are left fresh in the copy because CF recomputes them before use.
	System.arraycopy(remData, 0, this.remData, 0, remDataLength);
    }

    public void update(byte[] data, int offset, int len)
    {
	inputLength += len;
	// Buffer plus input still short of 64 bytes: append only.
	if (len + remDataLength < 64) {
	    System.arraycopy(data, offset, remData, remDataLength, len);
	    remDataLength += len;
	} else {
	    // Fill and compress the buffer, then compress whole blocks straight from data and keep any
	    // shorter tail in remData.
	    int i = 64 - remDataLength;
	    System.arraycopy(data, offset, remData, remDataLength, i);
	    remDataLength = 0;
	    CF(remData, 0);
	    int endLen = len - 64;
	    for (; i < endLen; i += 64) {
	        CF(data, i + offset);
	    }
	    if (i == endLen) {
	        CF(data, i + offset);
	    }
	    else {
		System.arraycopy(data, i + offset, remData, 0, len - i);
		remDataLength = len - i;
	    }
	}
    }

    public void update(byte[] data)
    {
	update(data, 0, data.length);
    }

    public byte[] doFinal()
    {
	byte[] md;
	padding();
	CF(remData, 0);
	if (remDataLength == 128) {
	    CF(remData, 64);
	}
	remDataLength = 0;

        // The full 256-bit V is output. V and inputLength remain as they are, so reset() is
        // required before the next message.
        md = new byte[32];
	inttobuf(V[0], md, 0);
	inttobuf(V[1], md, 4);
	inttobuf(V[2], md, 8);
	inttobuf(V[3], md, 12);
	inttobuf(V[4], md, 16);
	inttobuf(V[5], md, 20);
	inttobuf(V[6], md, 24);
	inttobuf(V[7], md, 28);
	return md;
    }

    public void reset()
    {
	V[0] = 0x7380166f;
	V[1] = 0x4914b2b9;
	V[2] = 0x172442d7;
	V[3] = 0xda8a0600;
	V[4] = 0xa96f30bc;
	V[5] = 0x163138aa;
	V[6] = 0xe38dee4d;
	V[7] = 0xb0fb0e4e;
	inputLength = 0;
	remDataLength = 0;
	for (int i = 0; i < W.length; i++) {
	    W[i] = 0;
	}
	for (int i = 0; i < W1.length; i++) {
	    W1[i] = 0;
	}
    }

    public int getBlockLength()
    {
	return 64;
    }

    public int getHashLength()
    {
	return 32;
    }

    public SM3 dup()
    {
	return new SM3(V, inputLength, remData, remDataLength);
    }

    private void CF(byte[] data, int offset)
    {
	extend(data, offset);
	int A = V[0];
	int B = V[1];
	int C = V[2];
	int D = V[3];
	int E = V[4];
	int F = V[5];
	int G = V[6];
	int H = V[7];
	for (int j = 0; j < 64; j++) {
	    int T;
	    // The round constant changes after round 15, as do FF and GG.
	    if (j <= 15) {
	        T = 0x79cc4519;
	    } else {
	        T = 0x7a879d8a;
	    }
	    // j % 32 keeps the rotation within 0..31. At j=0 and j=32 the count is 0, and SM3ROTL then
	    // returns T unchanged because Java reduces the shift of 32 to 0.
	    int SS1 = SM3ROTL(7, SM3ROTL(12, A) + E + SM3ROTL(j % 32, T));
	    int SS2 = SS1 ^ SM3ROTL(12, A);
	    int TT1 = FF(j, A, B, C) + D + SS2 + W1[j];
	    int TT2 = GG(j, E, F, G) + H + SS1 + W[j];
	    D = C;
	    C = SM3ROTL(9, B);
	    B = A;
	    A = TT1;
	    H = G;
	    G = SM3ROTL(19, F);
	    F = E;
	    E = P0(TT2);
	}
	// The round result is combined into V by XOR rather than addition.
	V[0] ^= A;
	V[1] ^= B;
	V[2] ^= C;
	V[3] ^= D;
	V[4] ^= E;
	V[5] ^= F;
	V[6] ^= G;
	V[7] ^= H;
    }

    private void extend(byte[] B, int offset)
    {
	int i, j;
	for (i = 0, j = offset; i < 16; i++) {
	    W[i] = encodeBigEndian(B, j);
	    j += 4;
	}
	for (i = 16; i < 68; i++) {
	    // The 16 message words are extended to 68; W1[i] pairs W[i] with W[i+4], which is why W
	    // has four more entries than there are rounds.
	    W[i] = P1( W[i-16] ^ W[i-9] ^ SM3ROTL(15, W[i-3]))
		^ SM3ROTL(7, W[i-13]) ^ W[i-6];
	}
	for (i = 0; i < 64; i++) {
	    W1[i] = W[i] ^ W[i + 4];
	}
    }

    static int encodeBigEndian(byte[] data, int offset)
    {
	int value = 0;
	// Masking with 0xff stops sign extension; bytes 01 02 03 04 give 0x01020304. offset+3 must lie
	// inside data.
	value = (data[offset] & 0xff) << 24;
	value += (data[offset + 1] & 0xff) << 16;
	value += (data[offset + 2] & 0xff) << 8;
	value += data[offset + 3] & 0xff;
	return value;
    }

    private int P0(int X)
    {
	return X ^ SM3ROTL(9, X) ^ SM3ROTL(17, X);
    }

    private int P1(int X)
    {
	return X ^ SM3ROTL(15, X) ^ SM3ROTL(23, X);
    }

    private int SM3ROTL(int n, int x)
    {
	// Left rotation; n=0 is also fine since Java treats x >>> 32 as x >>> 0.
	return (x << n) | (x >>> (32 - n));
    }

    private int FF(int i, int x, int y, int z)
    {
	if (i <= 15) {
	    return x ^ y ^ z;
	}
	// Rounds 16 and later use the bitwise majority of x, y and z.
	return (x & y) | (x & z) | (y & z);
    }

    private int GG(int i, int x, int y, int z)
    {
	if (i <= 15) {
	    return x ^ y ^ z;
	}
	// From round 16 each bit comes from y where x is 1 and from z where x is 0.
	return (x & y) | (~x & z);
    }

    private void padding()
    {
	int i;
	// Same padding layout as the SHA-2 classes: 0x80 marker, zeros, then the bit length in the
	// final 8 bytes of one or two blocks.
	remData[remDataLength] = (byte)0x80;
	if (remDataLength < 56) {
	    for (i = remDataLength + 1; i < 56; i++) {
	        remData[i] = 0;
	    }
	    longtobuf(inputLength * 8, remData, 56);
	    remDataLength = 64;
	}
	else {
	    for (i = remDataLength + 1; i < 120; i++) {
	        remData[i] = 0;
	    }
	    longtobuf(inputLength * 8, remData, 120);
	    remDataLength = 128;
	}
    }

    static void longtobuf(long l, byte[] buf, int offset)
    {
	long ch;
	// Writes l as 8 big-endian bytes, most significant first; e.g. a bit length of 24 becomes
	// seven zero bytes followed by 0x18.
	ch = l >>> 56 & 0xff;
	buf[offset] = (byte)ch;
	ch = l >>> 48 & 0xff;
	buf[offset + 1] = (byte)ch;
	ch = l >>> 40 & 0xff;
	buf[offset + 2] = (byte)ch;
	ch = l >>> 32 & 0xff;
	buf[offset + 3] = (byte)ch;
	ch = l >>> 24 & 0xff;
	buf[offset + 4] = (byte)ch;
	ch = l >>> 16 & 0xff;
	buf[offset + 5] = (byte)ch;
	ch = l >>> 8 & 0xff;
	buf[offset + 6] = (byte)ch;
	ch = l & 0xff;
	buf[offset + 7] = (byte)ch;
    }

    static void inttobuf(int value, byte[] buf, int offset)
    {
	int ch;
	ch = value >>> 24 & 0xff;
	// Maps 128..255 into the signed byte range, e.g. 0xAB becomes -85. The value 0x12345678 is
	// written as 12 34 56 78.
	if (ch > 127) {
	    ch -= 256;
	}
	buf[offset] = (byte)ch;
	ch = value >>> 16 & 0xff;
	if (ch > 127) {
	    ch -= 256;
	}
	buf[offset + 1] = (byte)ch;
	ch = value >>> 8 & 0xff;
	if (ch > 127) {
	    ch -= 256;
	}
	buf[offset + 2] = (byte)ch;
	ch = value & 0xff;
	if (ch > 127) {
	    ch -= 256;
	}
	buf[offset + 3] = (byte)ch;
    }

    /**
     * One-shot digest of data[offset, offset+length) through a fresh instance.
     */
    public static byte[] hash(byte[] data, int offset, int length)
    {
        SM3 sm3 = new SM3();
        sm3.update(data, offset, length);
        return sm3.doFinal();
    }

    public static byte[] hash(byte[] data)
    {
	return hash(data, 0, data.length);
    }
}
