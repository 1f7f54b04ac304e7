/*
 * Implements GCM authenticated encryption on a 16-byte block cipher, combining counter-mode
 * encryption with a GHASH tag over the additional data and the ciphertext. Each encrypt or decrypt
 * call first runs init. init derives the hash key H by encrypting a zero block with ECB, builds
 * the pre-counter block J0 from the IV, and seeds the accumulator y with the AAD. The payload then
 * passes through a CTR that starts at J0 plus one. The ciphertext and a length block are folded
 * into y, and y encrypted at J0 becomes the tag, which is kept for getTag or compared during
 * decryption.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

public class GCM {
    private ICipher cipherObject;
    private int tLen;
    private byte[] iv;
    private byte[] aad;
    /**
     * Counter positioned at J0 itself; it only masks the final GHASH value to form the tag, while
     * ctr carries the payload.
     */
    CTR ctrLast;
    CTR ctr;
    /**
     * Hash key H, the cipher applied to sixteen zero bytes, rebuilt on every init.
     */
    private byte[] h;
    /**
     * Running GHASH accumulator: zeroed and seeded with the AAD in init, then extended by the
     * ciphertext and the length block.
     */
    private byte[] y;
    private byte[] tag;

    public GCM(ICipher cipherObject, byte[] iv, int tLen, byte[] aad) throws PkiException {
        // Tag lengths are counted in bytes: 4, 8 or 12 to 16 are accepted, and the tag is the
        // first tLen bytes of the masked hash.
        if (tLen != 4 && tLen != 8 && tLen != 12 && tLen != 13 && tLen != 14 && tLen != 15 && tLen != 16) {
            throw new PkiException("bad tLen:" + tLen);
        }
        if (iv == null || iv.length == 0) {
            throw new PkiException("empty iv");
        }
        if (cipherObject.getBlockSize() != 16) {
            throw new PkiException("bad block size");
        }
        this.cipherObject = cipherObject;
        this.tLen = tLen;
        this.iv = iv;
        setAad(aad);
    }

    public GCM(ICipher cipherObject, byte[] iv, int tLen) throws PkiException {
        this(cipherObject, iv, tLen, null);
    }

    /**
     * For a 12-byte IV, J0 is the IV followed by a 32-bit counter of 1. Any other length is
     * hashed: whole IV blocks, then the zero-padded tail, then a block holding the IV bit length
     * in its low 8 bytes.
     */
    private byte[] GCMCalcJ0(byte[] h) {
        byte[] J0 = new byte[16];
        if (iv.length == 12) {
            System.arraycopy(iv, 0, J0, 0, 12);
            J0[15] = 0x01;
        } else {
            byte[] xLenBuf = new byte[16];

            if (iv.length % 16 == 0) {
                GHASH(true, J0, h, iv, 0, iv.length);
            } else {
                // Example: a 20-byte IV hashes one full block here (first=true clears J0), then
                // its 4 leftover bytes padded with zeros, then a length block carrying 160.
                int tmpLen = iv.length - iv.length % 16;
                GHASH(true, J0, h, iv, 0, tmpLen);

                byte[] temp = new byte[16];
                System.arraycopy(iv, tmpLen, temp, 0, iv.length % 16);
                GHASH(false, J0, h, temp, 0, 16);
            }

            for (int i = 0; i < 16; i++) {
                xLenBuf[i] = 0;
            }

            longtobuf(iv.length * 8L, xLenBuf, 8);
            GHASH(false, J0, h, xLenBuf, 0, 16);
        }

        return J0;
    }

    private void xor(byte[] buf1, int pos1, byte[] buf2, int pos2, int len) {
        for (int i = 0; i < len; i++) {
            buf1[i + pos1] ^= buf2[i + pos2];
        }
    }

    /**
     * Folds in into y one 16-byte block at a time as y = (y xor block) * H; len must be a multiple
     * of 16, and first clears y before starting.
     */
    private void GHASH(boolean first, byte[] y, byte[] h, byte[] in, int off, int len) {
        if (first) {
            for (int i = 0; i < 16; i++) {
                y[i] = 0;
            }
        }

        for (int i = 0; i < len; i += 16) {
            xor(y, 0, in, i + off, 16);
            GCMMultiBlock(y, y, h);
        }
    }

    private long encodeBigEndian(byte[] buf, int off) {
        long r = 0;

        r += (buf[off] & 0xFFL) << 56;
        r += (buf[off + 1] & 0xFFL) << 48;
        r += (buf[off + 2] & 0xFFL) << 40;
        r += (buf[off + 3] & 0xFFL) << 32;
        r += (buf[off + 4] & 0xFFL) << 24;
        r += (buf[off + 5] & 0xFFL) << 16;
        r += (buf[off + 6] & 0xFFL) << 8;
        r += (buf[off + 7] & 0xFFL);

        return r;
    }

    private static void longtobuf(long srcl, byte[] dst, int pos) {
        dst[pos] = (byte) ((srcl >>> 56) & 0xFF);
        dst[pos + 1] = (byte) ((srcl >>> 48) & 0xFF);
        dst[pos + 2] = (byte) ((srcl >>> 40) & 0xFF);
        dst[pos + 3] = (byte) ((srcl >>> 32) & 0xFF);
        dst[pos + 4] = (byte) ((srcl >>> 24) & 0xFF);
        dst[pos + 5] = (byte) ((srcl >>> 16) & 0xFF);
        dst[pos + 6] = (byte) ((srcl >>> 8) & 0xFF);
        dst[pos + 7] = (byte) ((srcl) & 0xFF);
    }

    /**
     * Multiplies x by y in the GCM field and writes the 128-bit product to out1, which may be the
     * same array as x because x is fully read before out1 is written. Bits of x are taken most
     * significant first; each set bit adds the current V into the result, then V is shifted right
     * one bit across the two longs.
     */
    private void GCMMultiBlock(byte[] out1, byte[] x, byte[] y) {
        long r1 = 0;
        long r0 = 0;
        long bits1 = 0;
        long bits0 = 0;
        // GCM reduction constant: when the bit shifted out of V's low end is set, xoring this into
        // the high word reduces by the field polynomial.
        long red = 0xe100000000000000L;
        long v1, v0;
        int i;


        v1 = encodeBigEndian(y, 0);
        v0 = encodeBigEndian(y, 8);

        for (i = 0; i < 16; i++) {
            byte bits = x[i];
            // walk all 8 bits of the byte, most significant first
            for (int z = 0; z < 8; z++, bits <<= 1) {
                if ((bits & 0x80) != 0) {
                    r1 ^= v1;
                    r0 ^= v0;
                }

                bits0 = v0 & 0x01;
                bits1 = v1 & 0x01;
                v0 = ((v0 >>> 1) | (bits1 << 63));
                v1 = v1 >>> 1;
                if (bits0 != 0) {
                    v1 ^= red;
                }
            }
        }

        longtobuf(r1, out1, 0);
        longtobuf(r0, out1, 8);
    }

    private void GHASHS(byte[] y, byte[] h, byte[] in) {
        GHASHS(y, h, in, 0, in.length);
    }

    /**
     * Like GHASH but accepts any length: full blocks go through the loop, and the last 1 to 16
     * bytes are zero-padded into one final block; an empty input leaves Y untouched.
     */
    private void GHASHS(byte[] Y, byte[] h, byte[] in, int off, int len) {
        if (len == 0) {
            return;
        }

        int i, j;

        // Stopping before len - 16 keeps the last block, even a full one, for the tail: len 20
        // hashes bytes 0-15 here and 4 bytes below, and len 32 hashes bytes 0-15 here and 16-31
        // below.
        for (i = 0; i < len - 16; i += 16) {
            xor(Y, 0, in, i + off, 16);
            GCMMultiBlock(Y, Y, h);
        }

        byte[] tmp = new byte[16];
        for (j = 0; i < len; i++, j++) {
            tmp[j] = in[i + off];
        }

        xor(Y, 0, tmp, 0, 16);
        GCMMultiBlock(Y, Y, h);
    }

    /**
     * Recomputes all per-message state from the key, the IV and the current aad, so repeated calls
     * with the same IV produce the same keystream.
     */
    private void init() throws PkiException {
        byte[] BLOCK_ZEROS_16 = new byte[16];
        h = (new ECB(cipherObject, new NoPadding())).encrypt(BLOCK_ZEROS_16);

        byte[] j0 = GCMCalcJ0(h);

        y = new byte[16];

        GHASHS(y, h, aad);

        ctrLast = new CTR(cipherObject, j0, 128);
        byte[] ctrIv = new byte[16];
        System.arraycopy(j0, 0, ctrIv, 0, 16);

        // increment the 32-bit counter in the last four bytes of J0
        int tmpLen = 32;
        // Adds one with carry only within bytes 12-15: ...00 FF becomes ...01 00, and FF FF FF FF
        // wraps to zeros without touching the IV part.
        for (int i = 0; i < 4; i++) {
            ctrIv[15 - i]++;
            if (ctrIv[15 - i] != 0) {
                break;
            }
        }
        ctr = new CTR(cipherObject, ctrIv, tmpLen);
    }

    public byte[] encrypt(byte[] input, int off, int len) throws PkiException {
        init();

        byte[] x = ctr.encrypt(input, off, len);

        GHASHS(y, h, x);

        byte[] xlenBuf = new byte[16];
        // Final GHASH block: the AAD bit length in the high 8 bytes and the payload bit length in
        // the low 8.
        longtobuf(aad.length * 8L, xlenBuf, 0);
        longtobuf(len * 8L, xlenBuf, 8);

        GHASH(false, y, h, xlenBuf, 0, 16);

        byte[] temp = ctrLast.encrypt(y);
        tag = new byte[tLen];
        System.arraycopy(temp, 0, tag, 0, tLen);
        return x;
    }

    public byte[] encrypt(byte[] input) throws PkiException {
        return encrypt(input, 0, input.length);
    }

    public byte[] getTag() {
        return tag;
    }

    /**
     * A null aad becomes an empty array so init and the length block can read aad.length; the
     * array is kept by reference and read by the next encrypt or decrypt.
     */
    public void setAad(byte[] aad) {
        if (aad == null) {
            this.aad = new byte[0];
        } else {
            this.aad = aad;
        }
    }

    public byte[] decrypt(byte[] input, int off, int len, byte[] tag) throws PkiException {
        if (tag.length != tLen) {
            throw new PkiException("bad tag length");
        }

        init();

        byte[] x = ctr.decrypt(input, off, len);

        // Hashes the ciphertext as received, matching the encrypt side, which hashes its output.
        GHASHS(y, h, input, off, len);

        byte[] xlenBuf = new byte[16];

        longtobuf(aad.length * 8L, xlenBuf, 0);
        longtobuf(len * 8L, xlenBuf, 8);

        GHASH(false, y, h, xlenBuf, 0, 16);

        byte[] temp = ctrLast.decrypt(y);
        // ORs together every byte difference across all tLen bytes rather than stopping at the
        // first mismatch; any nonzero result throws, so the decrypted data is not returned.
        int diff = 0;
        for (int i = 0; i < tLen; i++) {
            diff |= temp[i] ^ tag[i];
        }
        if (diff != 0) {
            throw new PkiException("tag mismatch");
        }
        this.tag = new byte[tLen];
        System.arraycopy(tag, 0, this.tag, 0, tLen);
        return x;
    }

    public byte[] decrypt(byte[] input, byte[] tag) throws PkiException {
        return decrypt(input, 0, input.length, tag);
    }


    public int getTlen() {
        return tLen;
    }
}
