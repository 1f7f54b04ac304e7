/*
 * Computes SHA-256 digests in a streaming fashion: update() buffers input and hands each full
 * 64-byte block to sha256ProcBlock, which mixes it into the eight state words H. doFinal() appends
 * the marker byte, zero fill and the 64-bit bit length, and compresses the last one or two blocks.
 * It then writes all eight words of H as a 32-byte big-endian digest. Word packing relies on SM3's
 * package-level static helpers.
 */
package net.belrerix.pki.algorithm;

public class SHA256 implements Hash {

    private int[] H = new int[8];
    private long inputLength;
    private int remDataLength;
    /**
     * Pending input below one block; 128 bytes long because padding may need two blocks.
     */
    private byte[] remData = new byte[128];
    private static int[] K = new int[] {
        1116352408, 1899447441, -1245643825, -373957723,
        961987163, 1508970993, -1841331548, -1424204075,
        -670586216, 310598401, 607225278, 1426881987, 1925078388,
        -2132889090, -1680079193, -1046744716, -459576895,
        -272742522, 264347078, 604807628, 770255983, 1249150122,
        1555081692, 1996064986, -1740746414, -1473132947,
        -1341970488, -1084653625, -958395405, -710438585,
        113926993, 338241895, 666307205, 773529912, 1294757372,
        1396182291, 1695183700, 1986661051, -2117940946,
        -1838011259, -1564481375, -1474664885, -1035236496,
        -949202525, -778901479, -694614492, -200395387, 275423344,
        430227734, 506948616, 659060556, 883997877, 958139571,
        1322822218, 1537002063, 1747873779, 1955562222,
        2024104815, -2067236844, -1933114872, -1866530822,
        -1538233109, -1090935817, -965641998
    };

    public SHA256() {
        reset();
    }	

    /**
     * Used only by dup(); the H values and the first remDataLength buffered bytes are copied into
     * fresh arrays.
     */
    private SHA256(int[] H, long inputLength, byte[] remData,
	    int remDataLength) {
	System.arraycopy(H, 0, this.H, 0, H.length);
	this.inputLength = inputLength;
	this.remDataLength = remDataLength;
	System.arraycopy(remData, 0, this.remData, 0, remDataLength);
    }

    public void update(byte[] data, int offset, int len)
    {
	inputLength += len;
	// Not enough for a full block yet: store and return without compressing.
	if (len + remDataLength < 64) {
	    System.arraycopy(data, offset, remData, remDataLength, len);
	    remDataLength += len;
	} else {
	    // Top up the buffer first. i then walks whole blocks in the caller's array; e.g. 60
	    // buffered and len 10 gives i=4 and endLen=-54, so 6 bytes are kept.
	    int i = 64 - remDataLength;
	    System.arraycopy(data, offset, remData, remDataLength, i);
	    remDataLength = 0;
	    sha256ProcBlock(remData, 0);
	    int endLen = len - 64;
	    for (; i < endLen; i += 64) {
	        sha256ProcBlock(data, i + offset);
	    }
	    // When the input ends on a block boundary the final block is compressed directly and
	    // remDataLength stays 0.
	    if (i == endLen) {
	        sha256ProcBlock(data, i + offset);
	    }
	    else {
		System.arraycopy(data, i + offset, remData, 0, len - i);
		remDataLength = len - i;
	    }
	}
    }

    private void sha256ProcBlock(byte[] data, int offset)
    {
        int j;
        // Allocated per block and filled entirely before use, so nothing leaks between blocks.
        int[] W = new int[64];
	int i;

        j = offset;
        for (i = 0; i < 16; i++) {
            W[i] = SM3.encodeBigEndian(data, j);
            j += 4;
        }

        for (i = 16; i < 64; i++) {
            W[i] = (SHA256ROTR(17, W[i - 2]) ^ SHA256ROTR(19, W[i - 2]) ^
                    ((W[i - 2]) >>> 10))
                + (W[i - 7])
                + (SHA256ROTR(7, W[i - 15]) ^ SHA256ROTR(18, W[i - 15]) ^
                   ((W[i - 15]) >>> 3))
                + (W[i - 16]);
        }

        int a = H[0];
        int b = H[1];
        int c = H[2];
        int d = H[3];
        int e = H[4];
        int f = H[5];
        int g = H[6];
        int h = H[7];

	int T1, T2;
        // Each round rotates the eight working values down one place, with e and a receiving the
        // new mixes; int arithmetic gives the modulo 2^32 wrap.
        for (i = 0; i < 64; i++) {
            T1 = h + (SHA256ROTR(6, e) ^ SHA256ROTR(11, e) ^ SHA256ROTR(25, e))
                + (e & f ^ (~e & g)) + K[i] + W[i];
            T2 = (SHA256ROTR(2, a) ^ SHA256ROTR(13, a) ^ SHA256ROTR(22, a))
                + (a & b ^ (a & c) ^ (b & c));
            h = g;
            g = f;
            f = e;
            e = d + T1;
            d = c;
            c = b;
            b = a;
            a = T1 + T2;
        }

        // The block's output is added word-wise into the chaining state.
        H[0] += a;
        H[1] += b;
        H[2] += c;
        H[3] += d;
        H[4] += e;
        H[5] += f;
        H[6] += g;
        H[7] += h;
    }

    private int SHA256ROTR(int n, int x)
    {
        // Rotates x right by n bits, with n between 2 and 25 at every call.
        return (x >>> n) | (x << (32 - n));
    }

    public byte[] doFinal()
    {
	byte[] md;
	padding();
	sha256ProcBlock(remData, 0);
	// A second padded block exists only when padding() reported 128 bytes.
	if (remDataLength == 128) {
	    sha256ProcBlock(remData, 64);
	}
	remDataLength = 0;

        // All eight state words form the digest. Neither H nor inputLength is reinitialised here,
        // so call reset() before hashing again.
        md = new byte[32];
        SM3.inttobuf(H[0], md, 0);
        SM3.inttobuf(H[1], md, 4);
        SM3.inttobuf(H[2], md, 8);
        SM3.inttobuf(H[3], md, 12);
        SM3.inttobuf(H[4], md, 16);
        SM3.inttobuf(H[5], md, 20);
        SM3.inttobuf(H[6], md, 24);
        SM3.inttobuf(H[7], md, 28);
	return md;
    }

    private void padding()
    {
	int i;
	// Standard length padding: 0x80, zero fill, then inputLength*8 big-endian in the final 8
	// bytes, which wraps for inputs of 2^61 bytes or more.
	remData[remDataLength] = (byte)0x80;
	if (remDataLength < 56) {
	    for (i = remDataLength + 1; i < 56; i++) {
	        remData[i] = 0;
	    }
	    SM3.longtobuf(inputLength * 8, remData, 56);
	    remDataLength = 64;
	}
	else {
	    // 56 or more bytes buffered: zero fill stretches to byte 120 of the two-block buffer so
	    // the length lands in bytes 120..127.
	    for (i = remDataLength + 1; i < 120; i++) {
	        remData[i] = 0;
	    }
	    SM3.longtobuf(inputLength * 8, remData, 120);
	    remDataLength = 128;
	}
    }

    public void reset()
    {
	H[0] = 0x6a09e667;
	H[1] = 0xbb67ae85;
	H[2] = 0x3c6ef372;
	H[3] = 0xa54ff53a;
	H[4] = 0x510e527f;
	H[5] = 0x9b05688c;
	H[6] = 0x1f83d9ab;
	H[7] = 0x5be0cd19;
	inputLength = 0;
	remDataLength = 0;
    }

    public int getBlockLength()
    {
	return 64;
    }

    public int getHashLength()
    {
	return 32;
    }

    /**
     * Snapshot of the running state, e.g. to hash a common prefix once and finish several
     * continuations.
     */
    public SHA256 dup()
    {
	return new SHA256(H, inputLength, remData, remDataLength);
    }

    public void update(byte[] data)
    {
	update(data, 0, data.length);
    }

    /**
     * Single-call helper over a fresh instance.
     */
    public static byte[] hash(byte[] data, int offset, int length)
    {
        SHA256 hashObject = new SHA256();
        hashObject.update(data, offset, length);
        return hashObject.doFinal();
    }

    public static byte[] hash(byte[] data)
    {
	return hash(data, 0, data.length);
    }
}
