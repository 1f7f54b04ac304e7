/*
 * Computes the 256-bit SM3 digest incrementally. update keeps input in remData until 64 bytes are
 * available and passes each full block to CF. CF expands the block through extend into W and W1
 * and folds it into the chaining value V. doFinal pads the tail with padding, compresses the one
 * or two final blocks and writes V out big-endian. reset restores the initial V and clears the
 * counters.
 */
package net.belrerix.pki.algorithm;

public class SM3 implements Hash {
	/**
	 * Byte count since reset; padding multiplies it by 8 to write the bit length.
	 */
	private long inputLength;
	private int[] V;
	private int[] W;
	private int[] W1;
	/**
	 * 128 bytes rather than 64, because padding spills into a second block when 56 or more bytes
	 * are pending.
	 */
	private byte[] remData;
	private int remDataLength;
	
	public SM3() {
		V = new int[8];
		W = new int[68];
		W1 = new int[64];
		remData = new byte[128];
		
		reset();
	}
	
	/**
	 * Used by dup: V, the byte count and the pending bytes go into fresh arrays, so the copy and
	 * the original continue independently; W and W1 are per-block scratch.
	 */
	private SM3(int[] v, long inputLength, byte[] remData, int remDataLength) {
		V = new int[8];
		W = new int[68];
		W1 = new int[64];
		this.remData = new byte[128];
		
		System.arraycopy(v, 0, V, 0, v.length);
		System.arraycopy(W, 0, W, 0, W.length);
		System.arraycopy(W1, 0, W1, 0, W1.length);
		this.inputLength = inputLength;
		this.remDataLength = remDataLength;
		System.arraycopy(remData, 0, this.remData, 0, remDataLength);
	}
	
	public void update(byte[] data, int offset, int length) {
		inputLength += length;
		
		// Example: with 10 bytes pending, a 50-byte call only buffers (60 < 64), while a 54-byte
		// call completes a block.
		if (length + remDataLength < 64) {
			System.arraycopy(data, offset, remData, remDataLength, length);
			remDataLength += length;
			return;
		}
		
		int i = 64 - remDataLength;
		System.arraycopy(data, offset, remData, remDataLength, i);
		remDataLength = 0;
		
		CF(remData, 0);
		
		// i starts as the count of bytes that filled the pending block, which is also where whole
		// blocks begin in the input. Blocks run while i < length - 64. Input that ends exactly on
		// a block edge has its last block compressed too and leaves nothing pending; otherwise the
		// length - i leftover bytes are kept. Example: 10 pending, length 60 gives i = 54 and
		// endLen = -4, so 6 bytes are kept.
		int endLen = length - 64;
		for (; i < endLen; i += 64) {
			CF(data, i + offset);
		}
		if (i == endLen) {
			CF(data, i + offset);
		}
		else {
			System.arraycopy(data, i + offset, remData, 0, length - i);
			remDataLength = length - i;
		}
	}
	
	public void update(byte[] data) {
		update(data, 0, data.length);
	}
	
	public byte[] doFinal() {
		padding();
		
		// padding left 64 or 128 bytes, so one or two blocks are compressed.
		CF(remData, 0);
		if (remDataLength == 128) {
			CF(remData, 64);
		}
		
		remDataLength = 0;
		byte[] md = new byte[32];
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
	
	public void reset() {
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
		
		for (int i = 0; i < W.length; ++i)
			W[i] = 0;
		for (int i = 0; i < W1.length; ++i)
			W1[i] = 0;
	}
	
	public int getHashLength() {
		return 32;
	}
	
	public Hash dup() {
		return new SM3(V, inputLength, remData, remDataLength);
	}
	
	// compression function over one 64-byte block
	private void CF(byte[] B, int offset) {		
		int A, B1, C, D, E, F, G;
		extend(B, offset);
		
		A = V[0];
		B1 = V[1];
		C = V[2];
		D = V[3];
		E = V[4];
		F = V[5];
		G = V[6];
		int H = V[7];
		
		for (int i = 0; i < 64; ++i) {
			int T;
			if (i <= 15)
				T = 0x79cc4519;
			else
				T = 0x7a879d8a;
			
			// T is rotated by i mod 32, so rounds 0 and 32 use T unrotated.
			int SS1 = SM3ROTL(7, SM3ROTL(12, A) + E + SM3ROTL( i%32 , T) );
			int SS2 = SS1 ^ SM3ROTL(12, A);
			int TT1 =  FF(i, A, B1, C) + D + SS2 + W1[i];
			int TT2 =  GG(i, E, F, G) + H + SS1 + W[i];
			
			D = C;
			C = SM3ROTL(9, B1);
			B1 = A;
			A = TT1;
			H = G;
			G = SM3ROTL(19, F);
			F = E;
			E = P0(TT2);
		}
		
		V[0] ^= A;
		V[1] ^= B1;
		V[2] ^= C;
		V[3] ^= D;
		V[4] ^= E;
		V[5] ^= F;
		V[6] ^= G;
		V[7] ^= H;
	}
	
	// message expansion into W and W1
	private void extend(byte[] B, int offset) {
		int j = offset;
		for (int i = 0; i < 16; ++i) {
			W[i] = encodeBigEndian(B, j);
			j += 4;
		}
		
		// Each new word uses the words 16, 13, 9, 6 and 3 positions back, so the loop must run in
		// increasing order.
		for (int i = 16; i < 68; ++i) {
			W[i] = P1( W[i-16] ^ W[i-9] ^ SM3ROTL(15, W[i-3])) ^ (SM3ROTL(7, W[i - 13]) ^ W[i - 6]);
		}
		
		for (int i = 0; i < 64; ++i) {
			W1[i] = W[i] ^ W[i+4];
		}
	}
	
	private int encodeBigEndian(byte[] data, int offset){
        int value = 0;
        
        value = (data[offset] &255) << 24;
        value += (data[offset+1] & 255 )<< 16;
        value += (data[offset+2] & 255) << 8;
        value += data[offset+3] & 255;

        return value;
	}
	
	private int P0(int X) {
		return X ^ SM3ROTL(9 ,X) ^ SM3ROTL(17, X) ;
	}
	
	private int P1(int X) {
		return X ^ SM3ROTL(15 ,X) ^ SM3ROTL(23, X) ;
	}
	
	/**
	 * Works for bits 0 to 31: with bits = 0 the right shift is by 32, which Java masks to 0, so
	 * the result is value itself.
	 */
	private int SM3ROTL(int bits, int value) {
		return (value<<bits) | (value>>>(32-bits));
	}
	
	/**
	 * Rounds 0 to 15 use XOR in both FF and GG. Later rounds take the bitwise majority here, and
	 * in GG take Y where X has a 1 bit and Z elsewhere.
	 */
	private int FF(int i, int X, int Y, int Z) {
		if (i <= 15)
			return X ^ Y ^ Z;
		else
			return (X & Y) | (X & Z) | (Y & Z);
	}
	
	private int GG(int i, int X, int Y, int Z) {
		if (i <= 15)
			return X ^ Y ^ Z;
		else
			return (X & Y) | (~X & Z);
	}
	
	/**
	 * Appends 0x80, zero-fills and ends with the 64-bit big-endian bit count. Example: 55 pending
	 * bytes fit one block, with 0x80 at 55 and the count at 56. With 56 pending, the zeros run to
	 * 119 and the count goes at 120, giving two blocks.
	 */
	private void padding() {
		remData[remDataLength] = (byte) 0x80;
		if (remDataLength < 56) {
			for (int i = remDataLength + 1; i < 56; ++i)
				remData[i] = 0;
			longtobuf(inputLength*8, remData, 56);
			remDataLength = 64;
		}
		else {
			for (int i = remDataLength + 1; i < 120; ++i)
				remData[i] = 0;
			longtobuf(inputLength*8, remData, 120);
			remDataLength = 128;
		}
	}
	
	/**
	 * Writes l big-endian into eight bytes; each byte is moved into the signed range before the
	 * narrowing cast.
	 */
	private void longtobuf(long l, byte[] buf, int offset) {
		long ch;
		ch = (l>>>56) & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset] = (byte)ch;
		ch = (l>>>48) & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset+1] = (byte)ch;
		ch = (l>>>40) & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset+2] = (byte)ch;
		ch = (l>>>32) & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset+3] = (byte)ch;
		ch = (l>>>24) & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset+4] = (byte)ch;
		ch = (l>>>16) & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset+5] = (byte)ch;
		ch = (l>>>8) & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset+6] = (byte)ch;
		ch = l & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset+7] = (byte)ch;
	}
	
	private void inttobuf(int l, byte[] buf, int offset) {
		int ch;
		ch = (l>>>24) & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset] = (byte)ch;
		ch = (l>>>16) & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset + 1] = (byte)ch;
		ch = (l>>>8) & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset + 2] = (byte)ch;
		ch = l & 0xFF;
		if (ch > 127)
			ch -= 256;
		buf[offset + 3] = (byte)ch;
	}
	
	/**
	 * One-shot digest of data[offset, offset + length) through a fresh instance.
	 */
	public static byte[] hash(byte[] data, int offset, int length) {
		SM3 m = new SM3();
		m.update(data, offset, length);
		return m.doFinal();
	}
	
	public static byte[] hash(byte[] data) {
		return hash(data, 0, data.length);
	}
}
