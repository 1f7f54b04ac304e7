/*
 * Encrypts and decrypts with a block cipher in output-feedback mode, where the IV is repeatedly
 * encrypted to form a keystream that is xored with the data. The same routine therefore serves
 * both directions, and only the cipher's forward direction is used. One-shot calls start from the
 * stored IV each time. The streaming path needs encryptInit or decryptInit first, then update
 * calls that write whole blocks to the stream and buffer the remainder, then a final call that
 * flushes the partial tail. Encryption and decryption keep separate buffers and chaining values.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import java.io.IOException;
import java.io.OutputStream;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

public class OFB {
    private ICipher cipherObject;
    private byte[] iv;
    /**
     * Bytes of the current partial block awaiting more input; encRemLen gives how many are valid,
     * and it stays below one block after an update.
     */
    private byte[] encRemData = null;
    private int encRemLen;
    private long encLength = 0;

    private byte[] decRemData = null;
    private int decRemLen;
    private long decLength = 0;
    /**
     * Chaining values, copies of iv advanced by one cipher call per block, so streaming leaves the
     * stored IV and the one-shot methods unaffected.
     */
    private byte[] encIv;
    private byte[] decIv;

    public OFB(ICipher cipherObject, byte[] iv) throws PkiException {
        this.cipherObject = cipherObject;
        this.iv = iv;

        int blockSize = cipherObject.getBlockSize();
        if (iv.length != blockSize) {
            throw new PkiException("bad iv length");
        }
    }

    private void xor(byte[] buf1, int pos1, byte[] buf2, int pos2, int len) {
        for (int i = 0; i < len; i++) {
            buf1[i + pos1] ^= buf2[i + pos2];
        }
    }

    public byte[] encrypt(byte[] input, int off, int len) throws PkiException {
        int blockSize = cipherObject.getBlockSize();
        byte[] out = new byte[len];

        // Whole blocks are handled first, then at most one partial block; input shorter than a
        // block skips the loop.
        int fullLen = len / blockSize;
        int i, outPos = 0;

        byte[] tmp = new byte[blockSize];
        System.arraycopy(iv, 0, tmp, 0, blockSize);

        for (i = 0; i < fullLen; i++) {
            outPos = i * blockSize;
            // The keystream block is written into out and saved in tmp as the next feedback input
            // before it is xored with plaintext, so feedback never includes data.
            cipherObject.encrypt(tmp, 0, out, outPos);
            System.arraycopy(out, outPos, tmp, 0, blockSize);
            xor(out, outPos, input, off + outPos, blockSize);
        }

        outPos = i * blockSize;

        int tmpLen = len % blockSize;
        if (tmpLen == 0) {
            return out;
        }

        // For a tail of tmpLen bytes, one more keystream block is made and only its first tmpLen
        // bytes are used.
        byte[] tmp2 = new byte[blockSize];

        cipherObject.encrypt(tmp, 0, tmp2, 0);
        xor(tmp2, 0, input, off + outPos, tmpLen);

        System.arraycopy(tmp2, 0, out, outPos, tmpLen);

        return out;
    }

    public byte[] encrypt(byte[] input) throws PkiException {
        return encrypt(input, 0, input.length);
    }

    /**
     * OFB xors the same keystream in both directions, so decryption is encryption.
     */
    public byte[] decrypt(byte[] input, int off, int len) throws PkiException {
        return encrypt(input, off, len);
    }

    public byte[] decrypt(byte[] input) throws PkiException {
        return decrypt(input, 0, input.length);
    }

    /**
     * Must precede encryptUpdate: it allocates the remainder buffer and restarts the chaining
     * value from iv.
     */
    public void encryptInit() {
        int blockSize = cipherObject.getBlockSize();
        encRemData = new byte[blockSize];
        encRemLen = 0;
        encLength = 0;

        encIv = new byte[blockSize];
        System.arraycopy(iv, 0, encIv, 0, blockSize);
    }

    public void encryptUpdate(byte[] input, OutputStream out) throws IOException, PkiException {
        encryptUpdate(input, 0, input.length, out);
    }

    public void encryptUpdate(byte[] input, int off, int len, OutputStream out) throws IOException, PkiException {
        encLength += len;

        int blockSize = cipherObject.getBlockSize();

        // Input that cannot complete a block is only buffered, and nothing is written.
        if ((len + encRemLen) < blockSize) {
            System.arraycopy(input, off, encRemData, encRemLen, len);
            encRemLen += len;
            return;
        }

        byte[] tmp1 = new byte[blockSize];
        byte[] tmp2 = new byte[blockSize];

        // Fills the first block from the buffered bytes plus blockSize - encRemLen new bytes.
        System.arraycopy(encRemData, 0, tmp1, 0, encRemLen);
        System.arraycopy(input, off, tmp1, encRemLen, blockSize - encRemLen);
        cipherObject.encrypt(encIv, 0, tmp2, 0);

        System.arraycopy(tmp2, 0, encIv, 0, blockSize);
        xor(tmp2, 0, tmp1, 0, blockSize);

        out.write(tmp2);

        // Example with 16-byte blocks: 5 buffered bytes and len 30 use 11 input bytes above and
        // leave left = 19. One more full block is then encrypted from off+11, and the last 3 bytes
        // are buffered.
        int startPos = off + (blockSize - encRemLen);
        int left = len - (blockSize - encRemLen);
        int i = 0;

        for (i = 0; i < left / blockSize; i++) {
            cipherObject.encrypt(encIv, 0, tmp2, 0);
            System.arraycopy(tmp2, 0, encIv, 0, blockSize);

            xor(tmp2, 0, input, startPos + i * blockSize, blockSize);

            out.write(tmp2);
        }

        encRemLen = left % blockSize;
        System.arraycopy(input, startPos + (i * blockSize), encRemData, 0, encRemLen);
    }

    /**
     * Flushes the buffered bytes with one more keystream block, writing only encRemLen bytes; with
     * nothing buffered it writes nothing.
     */
    public void encryptFinal(OutputStream out) throws IOException, PkiException {
        if (encRemLen == 0) {
            return;
        }

        encLength += encRemLen;

        byte[] tmp2 = new byte[cipherObject.getBlockSize()];

        cipherObject.encrypt(encIv, 0, tmp2, 0);
        xor(tmp2, 0, encRemData, 0, encRemLen);

        out.write(tmp2, 0, encRemLen);
    }


    public void decryptInit() {
        int blockSize = cipherObject.getBlockSize();
        decRemData = new byte[blockSize];
        decRemLen = 0;
        decLength = 0;

        decIv = new byte[blockSize];
        System.arraycopy(iv, 0, decIv, 0, blockSize);
    }

    public void decryptUpdate(byte[] input, OutputStream out) throws IOException, PkiException {
        decryptUpdate(input, 0, input.length, out);
    }

    /**
     * Mirror of encryptUpdate using the decryption buffer and chaining value; it also encrypts
     * decIv, because OFB needs only the forward cipher.
     */
    public void decryptUpdate(byte[] input, int off, int len, OutputStream out) throws IOException, PkiException {
        decLength += len;

        int blockSize = cipherObject.getBlockSize();

        if ((len + decRemLen) < blockSize) {
            System.arraycopy(input, off, decRemData, decRemLen, len);
            decRemLen += len;
            return;
        }

        byte[] tmp1 = new byte[blockSize];
        byte[] tmp2 = new byte[blockSize];

        System.arraycopy(decRemData, 0, tmp1, 0, decRemLen);
        System.arraycopy(input, off, tmp1, decRemLen, blockSize - decRemLen);
        cipherObject.encrypt(decIv, 0, tmp2, 0);

        System.arraycopy(tmp2, 0, decIv, 0, blockSize);
        xor(tmp2, 0, tmp1, 0, blockSize);

        out.write(tmp2);

        int startPos = off + (blockSize - decRemLen);
        int left = len - (blockSize - decRemLen);
        int i = 0;

        for (i = 0; i < left / blockSize; i++) {
            cipherObject.encrypt(decIv, 0, tmp2, 0);
            System.arraycopy(tmp2, 0, decIv, 0, blockSize);

            xor(tmp2, 0, input, startPos + i * blockSize, blockSize);

            out.write(tmp2);
        }

        decRemLen = left % blockSize;
        System.arraycopy(input, startPos + (i * blockSize), decRemData, 0, decRemLen);
    }

    public void decryptFinal(OutputStream out) throws IOException, PkiException {
        if (decRemLen == 0) {
            return;
        }

        decLength += decRemLen;

        byte[] tmp2 = new byte[cipherObject.getBlockSize()];

        cipherObject.encrypt(decIv, 0, tmp2, 0);
        xor(tmp2, 0, decRemData, 0, decRemLen);

        out.write(tmp2, 0, decRemLen);
    }
}
