/*
 * Does EAX authenticated encryption. init derives E0 by CMAC over a zero block followed by the
 * nonce, and E1 by CMAC over a block ending in 1 followed by the aad. E0 then serves as the
 * starting counter of a CTR that counts across the whole block. The ciphertext is CMACed behind a
 * block ending in 2 to give E2, and the tag is the first tLen bytes of E2^E0^E1. Decrypt checks
 * the tag before it decrypts, so nothing is returned on a mismatch, and init runs on every call,
 * so a new aad applies from the next call.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Cmac;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

/**
 * EAX分组密码模式
 * 
 * 
 */
public class EAX {

    private ICipher cipherObject;
    private int tLen;
    private byte[] E0;
    private byte[] E1;
    private byte[] nonce;
    private byte[] aad;
    private byte[] tag;

    public EAX(ICipher cipherObject, byte[] nonce, int tLen, byte[] aad) throws PkiException {
        this.cipherObject = cipherObject;
        // A null nonce becomes empty, so E0 is then the CMAC of the zero block alone.
        if (nonce == null) {
            this.nonce = new byte[0];
        } else {
            this.nonce = nonce;
        }
        if (tLen <= 0) {
            throw new PkiException("bad tLen");
        }
        // The tag is cut from one CMAC block, so it can be at most one block long.
        if (tLen > cipherObject.getBlockSize()) {
            throw new PkiException("tLen too long:" + tLen);
        }
        this.tLen = tLen;
        this.setAad(aad);
    }

    public EAX(ICipher cipherObject, byte[] nonce, int tLen) throws PkiException {
        this(cipherObject, nonce, tLen, null);
    }

    public void setAad(byte[] aad) {
        if (aad == null) {
            this.aad = new byte[0];
        } else {
            this.aad = aad;
        }
    }

    private void init() throws PkiException {
        Cmac mac0 = new Cmac(cipherObject);
        int blockLen = cipherObject.getBlockSize();
        byte[] zero = new byte[blockLen];
        mac0.update(zero);
        mac0.update(nonce);
        this.E0 = mac0.doFinal();

        byte[] one = new byte[blockLen];
        // The values 0, 1 and 2 in the last byte of a full prefix block keep the three CMAC
        // computations distinct.
        one[blockLen - 1] = 1;
        Cmac mac1 = new Cmac(cipherObject);
        mac1.update(one);
        mac1.update(aad);
        this.E1 = mac1.doFinal();
    }
    private void xor(byte[] data1, int offset1, byte[] data2, int offset2, int length) {
        for (int i = 0; i < length; i++) {
            data1[i + offset1] = (byte) (data1[i + offset1] ^ data2[i + offset2]);
        }
    }
    public byte[] encrypt(byte[] clear) throws PkiException {
        return this.encrypt(clear, 0, clear.length);
    }

    public byte[] encrypt(byte[] clear, int offset, int length) throws PkiException {
        this.init();

        int blockLen = cipherObject.getBlockSize();
        // All block bits count, so the whole of E0 is the starting counter.
        CTR ctr = new CTR(cipherObject, this.E0, blockLen * 8);
        byte[] cipher = ctr.encrypt(clear, offset, length);

        byte[] two = new byte[blockLen];
        two[blockLen - 1] = 2;
        Cmac mac2 = new Cmac(cipherObject);
        mac2.update(two);
        mac2.update(cipher);
        byte[] E2 = mac2.doFinal();

        this.tag = new byte[this.tLen];
        System.arraycopy(E2, 0, this.tag, 0, this.tLen);
        this.xor(this.tag, 0, E0, 0, this.tLen);
        this.xor(this.tag, 0, E1, 0, this.tLen);
        return cipher;
    }

    public byte[] getTag() {
        return this.tag;
    }

    public byte[] decrypt(byte[] cipherText, byte[] tag) throws PkiException {
        return this.decrypt(cipherText, 0, cipherText.length, tag);
    }

    public byte[] decrypt(byte[] cipherText, int offset, int length, byte[] tag)
            throws PkiException {
        if (tag.length != this.tLen) {
            throw new PkiException("bad tag length");
        }

        this.init();

        int blockLen = cipherObject.getBlockSize();
        byte[] two = new byte[blockLen];
        two[blockLen - 1] = 2;
        Cmac mac2 = new Cmac(cipherObject);
        mac2.update(two);
        // The MAC covers the ciphertext as received, before any decryption.
        mac2.update(cipherText, offset, length);
        byte[] E2 = mac2.doFinal();

        byte[] tag2 = new byte[this.tLen];
        System.arraycopy(E2, 0, tag2, 0, this.tLen);
        this.xor(tag2, 0, E0, 0, this.tLen);
        this.xor(tag2, 0, E1, 0, this.tLen);

        // Differences are OR-accumulated over all tLen bytes, so diff is nonzero if any byte
        // differs.
        int diff = 0;
        for (int i = 0; i < this.tLen; i++) {
            diff |= tag2[i] ^ tag[i];
        }
        if (diff != 0) {
            throw new PkiException("tag mismatch");
        }

        CTR ctr = new CTR(cipherObject, this.E0, blockLen * 8);
        byte[] clear = ctr.decrypt(cipherText, offset, length);
        // A copy of the accepted tag, returned by getTag.
        this.tag = new byte[this.tLen];
        System.arraycopy(tag, 0, this.tag, 0, this.tLen);

        return clear;
    }
}
