/*
 * Provides GCM authenticated encryption over a 16-byte block cipher. Data is encrypted in counter
 * mode through CTR, and a tag is computed with GHASH over the AAD, the ciphertext and a block
 * holding both bit lengths. Every encrypt or decrypt call first runs init, which derives the hash
 * key h by encrypting a zero block with ECB, builds J0 from the IV, and hashes the AAD into y. The
 * call then folds the ciphertext and the length block into y and encrypts y with a counter started
 * at J0 to get the tag. encrypt stores the truncated tag for getTag. decrypt recomputes the tag
 * and compares it with the given one before returning the plaintext.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

public class GCM
{

	private ICipher cipherObject;
	/**
	 * Tag length in bytes. The tag is cut to this length.
	 */
	private int tLen;
	private byte[] iv;
	private byte[] aad;
	/**
	 * Starts at J0 and is used only to encrypt the final GHASH value into the tag.
	 */
	CTR ctrLast;
	CTR ctr;
	private byte[] h;
	/**
	 * Running GHASH value, reset by init on each call.
	 */
	private byte[] y;
	private byte[] tag;

	public GCM(ICipher cipherObject, byte[] iv, int tLen) throws PkiException
	{
		this(cipherObject, iv, tLen, null);
	}

	public GCM(ICipher cipherObject, byte[] iv, int tLen, byte[] aad)
			throws PkiException
	{
		if (tLen != 4 && tLen != 8 && tLen != 12 && tLen != 13 && tLen != 14
				&& tLen != 15 && tLen != 16)
		{
			throw new PkiException("bad tLen:" + tLen);
		}
		if (iv == null || iv.length == 0)
		{
			throw new PkiException("empty iv");
		}
		// The GHASH arithmetic works on 16-byte blocks only.
		if (cipherObject.getBlockSize() != 16)
		{
			throw new PkiException("bad block size");
		}
		this.cipherObject = cipherObject;
		this.tLen = tLen;
		this.iv = iv;
		setAad(aad);
	}

	/**
	 * A 12-byte IV becomes IV followed by 0x00000001. Any other IV is hashed zero-padded, followed
	 * by a block that holds its bit length. For example, a 20-byte IV hashes one full block, then
	 * 4 bytes padded with zeros, then a length block with 160.
	 */
	private byte[] GCMCalcJ0(byte[] H)
	{

		byte[] J0 = new byte[16];
		if (iv.length != 12)
		{
			byte[] buf = new byte[16];

			if (iv.length % 16 == 0)
			{
				GHASH(true, J0, H, iv, 0, iv.length);
			}
			else
			{
				int offset = iv.length - (iv.length % 16);
				GHASH(true, J0, H, iv, 0, offset);
				System.arraycopy(iv, offset, buf, 0, iv.length % 16);
				GHASH(false, J0, H, buf, 0, 16);
			}
			for (int i = 0; i < 16; i++)
			{
				buf[i] = 0;
			}
			longtobuf(8 * (long) iv.length, buf, 8);
			GHASH(false, J0, H, buf, 0, 16);
		}
		else
		{
			System.arraycopy(iv, 0, J0, 0, 12);
			J0[15] = 0x01;
		}
		return J0;
	}

	private void xor(byte[] data1, int offset1, byte[] data2, int offset2,
			int length)
	{
		for (int i = 0; i < length; i++)
		{
			data1[i + offset1] = (byte) (data1[i + offset1] ^ data2[i + offset2]);
		}
	}

	/**
	 * length must be a multiple of 16, because each step reads a full 16 bytes from X.
	 */
	private void GHASH(boolean first, byte[] Y, byte[] H, byte[] X, int offset,
			int length)
	{
		if (first)
		{
			for (int i = 0; i < 16; i++)
			{
				Y[i] = 0x00;
			}
		}

		for (int i = 0; i < length; i += 16)
		{
			xor(Y, 0, X, i + offset, 16);
			GCMMultiBlock(Y, Y, H);
		}
	}

	/**
	 * The shifted bytes do not overlap, so adding them gives the same result as OR-ing them.
	 */
	private long encodeBigEndian(byte[] data, int offset)
	{
		long value = 0;
		long temp = 0;

		value = (long) (0x00000000000000ff & data[offset]) << 56;

		temp = (long) (0x00000000000000ff & data[offset + 1]) << 48;
		value = temp + value;

		temp = (long) (0x00000000000000ff & data[offset + 2]) << 40;
		value = temp + value;

		temp = (long) (0x00000000000000ff & data[offset + 3]) << 32;
		value = temp + value;

		temp = (long) (0x00000000000000ff & data[offset + 4]) << 24;
		value = temp + value;

		temp = (long) (0x00000000000000ff & data[offset + 5]) << 16;
		value = temp + value;

		temp = (long) (0x00000000000000ff & data[offset + 6]) << 8;
		value = temp + value;

		temp = (long) (0x00000000000000ff & data[offset + 7]);
		value = temp + value;

		return value;
	}

	private static void longtobuf(long value, byte[] buf, int offset)
	{
		long ch;
		ch = (value >>> 56) & 0xff;
		buf[offset] = (byte) ch;

		ch = (value >>> 48) & 0xff;
		buf[offset + 1] = (byte) ch;

		ch = (value >>> 40) & 0xff;
		buf[offset + 2] = (byte) ch;

		ch = (value >>> 32) & 0xff;
		buf[offset + 3] = (byte) ch;

		ch = (value >>> 24) & 0xff;
		buf[offset + 4] = (byte) ch;

		ch = (value >>> 16) & 0xff;
		buf[offset + 5] = (byte) ch;

		ch = (value >>> 8) & 0xff;
		buf[offset + 6] = (byte) ch;

		ch = value & 0xff;
		buf[offset + 7] = (byte) ch;

	}

	/**
	 * Multiplies x by y bit by bit, from the most significant bit down. Set bits of x add the
	 * current V into Z. V is shifted right after each bit, and R is XORed in when a 1 bit leaves
	 * the low end. Z is stored only at the end, so xy may be the same array as x.
	 */
	private void GCMMultiBlock(byte[] xy, byte[] x, byte[] y)
	{
		final long R = 0xE100000000000000L;
		long z0 = 0x0, z1 = 0x0, v0 = 0x0, v1 = 0x0;
		v0 = encodeBigEndian(y, 0);
		v1 = encodeBigEndian(y, 8);

		for (int i = 0; i < 16; i++)
		{
			byte ch = x[i];
			for (int j = 7; j >= 0; j--)
			{
				if ((ch & (1 << j)) != 0)
				{
					z0 = z0 ^ v0;
					z1 = z1 ^ v1;
				}

				int lbs1V = (int) (v1 & 0x1);
				v1 = v1 >>> 1;
				// 把v0的最低位移入v1的最高位，因此此前不能先对v0右移
				v1 = v1 | (v0 << 63);
				v0 = v0 >>> 1;

				if (lbs1V != 0)
				{
					v0 = v0 ^ R;
				}
			}
		}

		longtobuf(z0, xy, 0);
		longtobuf(z1, xy, 8);
	}

	private void GHASHS(byte[] S, byte[] H, byte[] A)
	{
		GHASHS(S, H, A, 0, A.length);
	}

	/**
	 * An empty input leaves S unchanged. The loop stops short of the last block, even when it is
	 * full: for length 32, one block is hashed in the loop and bytes 16 to 31 go through buf.
	 */
	private void GHASHS(byte[] S, byte[] H, byte[] A, int offset, int length)
	{
		if (length == 0)
		{
			return;
		}
		int i = 0;
		for (i = 0; i < length - 16; i += 16)
		{
			xor(S, 0, A, i + offset, 16);
			GCMMultiBlock(S, S, H);

		}
		// 最后一块（可能不满16字节）补零后处理
		byte[] buf = new byte[16];
		for (int j = 0; i < length; i++, j++)
		{
			buf[j] = A[i + offset];
		}
		xor(S, 0, buf, 0, 16);
		GCMMultiBlock(S, S, H);
		return;
	}

	/**
	 * Runs again on every call, so repeated use of one object starts from a fresh y and fresh
	 * counters.
	 */
	private void init() throws PkiException
	{
		byte[] zero = new byte[16];
		ECB ecb = new ECB(cipherObject, new NoPadding());
		h = ecb.encrypt(zero);

		byte[] J0 = GCMCalcJ0(h);
		y = new byte[16];
		GHASHS(y, h, aad);
		ctrLast = new CTR(cipherObject, J0, 128);
		byte[] iv = new byte[16];
		System.arraycopy(J0, 0, iv, 0, 16);
		// 计数器部分（低32位）加一
		for (int i = 0; i < 4; i++)
		{
			// Adds one to the low four bytes only, carrying from byte 15 up to byte 12.
			iv[15 - i]++;
			if (iv[15 - i] != 0)
			{
				break;
			}
		}
		ctr = new CTR(cipherObject, iv, 32);
	}

	public byte[] encrypt(byte[] clear) throws PkiException
	{
		return encrypt(clear, 0, clear.length);
	}

	public byte[] encrypt(byte[] clear, int offset, int length)
			throws PkiException
	{
		init();
		byte[] cipher = ctr.encrypt(clear, offset, length);
		GHASHS(y, h, cipher);

		byte[] data = new byte[16];

		// The AAD bit count goes in the first eight bytes and the data bit count in the last
		// eight, both big-endian.
		longtobuf(8 * (long) aad.length, data, 0);
		longtobuf(8 * (long) length, data, 8);
		GHASH(false, y, h, data, 0, 16);

		byte[] tag = ctrLast.encrypt(y);
		this.tag = new byte[tLen];
		System.arraycopy(tag, 0, this.tag, 0, tLen);
		return cipher;
	}

	public byte[] getTag()
	{
		return this.tag;
	}

	public void setAad(byte[] aad)
	{
		if (aad == null)
		{
			this.aad = new byte[0];
		}
		else
		{
			this.aad = aad;
		}
	}

	public byte[] decrypt(byte[] cipherText, byte[] tag) throws PkiException
	{
		return decrypt(cipherText, 0, cipherText.length, tag);
	}

	public byte[] decrypt(byte[] cipherText, int offset, int length,
			byte[] tag) throws PkiException
	{
		if (tag.length != tLen)
		{
			throw new PkiException("bad tag length");
		}
		init();
		byte[] clear = ctr.decrypt(cipherText, offset, length);
		// The hash covers the ciphertext as received, matching what encrypt hashed.
		GHASHS(y, h, cipherText, offset, length);

		byte[] data = new byte[16];

		longtobuf(8 * (long) aad.length, data, 0);
		longtobuf(8 * (long) length, data, 8);
		GHASH(false, y, h, data, 0, 16);

		byte[] tagValue = ctrLast.decrypt(y);

		int diff = 0;
		for (int i = 0; i < tLen; i++)
		{
			// Differences are collected over all tLen bytes before deciding, so no early exit
			// occurs. The plaintext is returned only when they all match.
			diff |= tagValue[i] ^ tag[i];
		}
		boolean match = diff == 0;
		if (!match)
		{
			throw new PkiException("tag mismatch");
		}

		this.tag = new byte[tLen];
		System.arraycopy(tag, 0, this.tag, 0, tLen);

		return clear;
	}

	public int getTlen()
	{
		return tLen;
	}
}
