/*
 * Computes SHA-224 digests incrementally: update() gathers input in remData and passes each
 * complete 64-byte block to sha224ProcBlock, which folds it into the eight-word chaining state H.
 * doFinal() pads the buffered tail with a 0x80 marker, zeros and the message bit length, then
 * compresses one or two final blocks. It writes out the first seven words of H as 28 big-endian
 * bytes. Byte/word conversion comes from SM3's package-level static helpers.
 */
package net.belrerix.pki.algorithm;

public class SHA224 implements Hash {

    private int[] H = new int[8];
    private long inputLength;
    private int remDataLength;
    /**
     * Holds fewer than 64 pending bytes between updates; it is 128 bytes long so padding can spill
     * into a second block.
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

    public SHA224() {
        reset();
    }	

    /**
     * Backs dup(): copies the state words and only the live part of the buffer, so copy and
     * original then change independently.
     */
    private SHA224(int[] H, long inputLength, byte[] remData,
	    int remDataLength) {
	System.arraycopy(H, 0, this.H, 0, H.length);
	this.inputLength = inputLength;
	this.remDataLength = remDataLength;
	System.arraycopy(remData, 0, this.remData, 0, remDataLength);
    }

    public void update(byte[] data, int offset, int len)
    {
	inputLength += len;
	// Input that still doesn't complete a block is just appended, e.g. 10 buffered plus 20 new
	// leaves 30 buffered.
	if (len + remDataLength < 64) {
	    System.arraycopy(data, offset, remData, remDataLength, len);
	    remDataLength += len;
	} else {
	    // i first counts the bytes needed to fill the buffer, then tracks the next unread input
	    // position. Example: 10 buffered and len 100 gives i=54 and endLen=36, so no further whole
	    // block is compressed and the last 46 bytes are buffered.
	    int i = 64 - remDataLength;
	    System.arraycopy(data, offset, remData, remDataLength, i);
	    remDataLength = 0;
	    sha224ProcBlock(remData, 0);
	    int endLen = len - 64;
	    for (; i < endLen; i += 64) {
	        sha224ProcBlock(data, i + offset);
	    }
	    // An exactly fitting last block is compressed at once, leaving the buffer empty; e.g.
	    // empty buffer and len 128 gives i=64 equal to endLen=64.
	    if (i == endLen) {
	        sha224ProcBlock(data, i + offset);
	    }
	    else {
		System.arraycopy(data, i + offset, remData, 0, len - i);
		remDataLength = len - i;
	    }
	}
    }

    private void sha224ProcBlock(byte[] data, int offset)
    {
        int j;
        // The schedule's first 16 words are read big-endian from the block; the other 48 are
        // derived from earlier words.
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
        // 64 rounds, each using K[i] and W[i]; all sums wrap modulo 2^32 through int overflow.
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

        // Adding the working variables back into H carries this block's result into the next
        // block.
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
        // Right rotation; every caller passes a constant between 2 and 25.
        return (x >>> n) | (x << (32 - n));
    }

    public byte[] doFinal()
    {
	byte[] md;
	padding();
	sha224ProcBlock(remData, 0);
	// padding() sets remDataLength to 128 only when the length field needed a second block.
	if (remDataLength == 128) {
	    sha224ProcBlock(remData, 64);
	}
	remDataLength = 0;

        // Only H[0]..H[6] are written, truncating the state to 28 bytes. H and inputLength are not
        // restored, so another message needs reset() first.
        md = new byte[28];
        SM3.inttobuf(H[0], md, 0);
        SM3.inttobuf(H[1], md, 4);
        SM3.inttobuf(H[2], md, 8);
        SM3.inttobuf(H[3], md, 12);
        SM3.inttobuf(H[4], md, 16);
        SM3.inttobuf(H[5], md, 20);
        SM3.inttobuf(H[6], md, 24);
	return md;
    }

    private void padding()
    {
	int i;
	// Marker byte straight after the data, then zeros up to the last 8 bytes of a block, then the
	// bit length as a big-endian long. Example: 3 bytes buffered puts 0x80 at 3, zeros at 4..55
	// and 24 at 56..63, giving one block.
	remData[remDataLength] = (byte)0x80;
	if (remDataLength < 56) {
	    for (i = remDataLength + 1; i < 56; i++) {
	        remData[i] = 0;
	    }
	    SM3.longtobuf(inputLength * 8, remData, 56);
	    remDataLength = 64;
	}
	else {
	    // With 56 to 63 bytes buffered the 8-byte length no longer fits, so zeros run to byte 120
	    // and two blocks result.
	    for (i = remDataLength + 1; i < 120; i++) {
	        remData[i] = 0;
	    }
	    SM3.longtobuf(inputLength * 8, remData, 120);
	    remDataLength = 128;
	}
    }

    public void reset()
    {
	H[0] = 0xc1059ed8;
	H[1] = 0x367cd507;
	H[2] = 0x3070dd17;
	H[3] = 0xf70e5939;
	H[4] = 0xffc00b31;
	H[5] = 0x68581511;
	H[6] = 0x64f98fa7;
	H[7] = 0xbefa4fa4;
	inputLength = 0;
	remDataLength = 0;
    }

    public int getBlockLength()
    {
	return 64;
    }

    public int getHashLength()
    {
	return 28;
    }

    /**
     * Finishing the copy yields an intermediate digest while this instance keeps absorbing data.
     */
    public SHA224 dup()
    {
	return new SHA224(H, inputLength, remData, remDataLength);
    }

    public void update(byte[] data)
    {
	update(data, 0, data.length);
    }

    /**
     * One-shot form: fresh instance, single update, doFinal.
     */
    public static byte[] hash(byte[] data, int offset, int length)
    {
        SHA224 hashObject = new SHA224();
        hashObject.update(data, offset, length);
        return hashObject.doFinal();
    }

    public static byte[] hash(byte[] data)
    {
	return hash(data, 0, data.length);
    }
}
