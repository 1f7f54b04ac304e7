/*
 * Performs CCM authenticated encryption over a block cipher. Each encrypt or decrypt call first
 * records the data length, because init needs it to build the first CBC-MAC block B0 from flags,
 * nonce and length. Init then feeds the encoded associated data to the MAC and prepares a CTR
 * stream whose first keystream block S0 later masks the tag. In both directions the plaintext is
 * absorbed into the MAC while CTR transforms the data, the MAC input is zero-padded to a block
 * boundary, and the MAC prefix XOR S0 gives the tag. The mac, ctr and s0 fields are rebuilt on
 * every call, so an aad set with setAad applies from the next call on.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.CBCMac;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

/**
 * CCM分组密码模式
 * 
 * 
 */
public class CCM {
    /**
     * Tag length in bytes; the constructor accepts only 4, 6, 8, 12, 14 or 16.
     */
    private int tLen;
    private CBCMac mac;
    private CTR ctr;
    /**
     * Keystream block for counter value 0; only its first tLen bytes are used, to mask or unmask
     * the tag.
     */
    private byte[] s0;
    private ICipher cipherObject;
    /**
     * -1 means no length is set yet; init refuses to run until setClearLength has stored one.
     */
    private long pLen = -1;
    private byte[] nonce;
    private byte[] aad;
    private byte[] tag;

    public CCM(ICipher cipherObject, byte[] nonce, int tLen) throws PkiException {
        this(cipherObject, nonce, tLen, null);
    }

    public CCM(ICipher cipherObject, byte[] nonce, int tLen, byte[] aad) throws PkiException {
        if (tLen == 4 || tLen == 6 || tLen == 8 || tLen == 12 || tLen == 14 || tLen == 16) {
            // pass
        } else {
            throw new PkiException("bad tLen:" + tLen);
        }
        int nonceLen = nonce.length;
        // The nonce and the length field share the 15 bytes after the flag byte, so a nonce of 7
        // to 13 bytes leaves a length field of 8 down to 2 bytes.
        if (nonceLen >= 7 && nonceLen <= 13) {
            // pass
        } else {
            throw new PkiException("bad nonceLen:" + nonceLen);
        }

        this.tLen = tLen;
        this.nonce = nonce;
        this.cipherObject = cipherObject;
        setAad(aad);
    }

    /**
     * 设置明文长度
     * 
     * 明文长度必须小于2^(8*(15-nonce长度))
     * 
     * @param pLen 明文长度
     * @throws PkiException 长度为负或超出上限
     */
    private void setClearLength(long pLen) throws PkiException {
        if (pLen < 0) {
            throw new PkiException("bad pLen:" + pLen);
        }
        // For example, a 13-byte nonce gives qLen 2 and a limit of 65535 bytes, while a 7-byte
        // nonce gives 2^64, which no long reaches, so only negative lengths fail.
        int qLen = 15 - this.nonce.length;
        BigInteger maxLen = BigInteger.valueOf(2).pow(8 * qLen);
        if (maxLen.compareTo(BigInteger.valueOf(pLen)) <= 0) {
            throw new PkiException("pLen too long:" + pLen);
        }
        this.pLen = pLen;
    }

    /**
     * Writes the low `length` bytes of value into buf starting at offset, most significant byte
     * first; any higher bits are dropped.
     */
    private void bigendianEncode(byte[] buf, int offset, int length, long value) {
        for (int i = 0; i < length; i++) {
            buf[length - i - 1 + offset] = (byte) (value & 0xff);
            value = value >>> 8;
        }
    }

    /**
     * Lengths below 0xFF00 take two bytes, larger ones the marker 0xFF 0xFE plus four bytes; for
     * example 300 becomes 01 2C and 70000 becomes FF FE 00 01 11 70.
     */
    private byte[] encodeADataLen(int aadLength) {
        byte[] buf;
        if (aadLength < 65280) {
            buf = new byte[2];
            bigendianEncode(buf, 0, 2, aadLength);
            return buf;
        } else {
            buf = new byte[6];
            buf[0] = (byte) 0xFF;
            buf[1] = (byte) 0xFE;
            bigendianEncode(buf, 2, 4, aadLength);
            return buf;
        }
    }

    private void init(boolean enc) throws PkiException {
        if (pLen < 0) {
            throw new PkiException("not set clear data length");
        }
        int qLen = 15 - this.nonce.length;
        int blockLen = cipherObject.getBlockSize();
        byte[] B0 = new byte[blockLen];
        // 先初始化mac
        int hasAdata;
        if (aad.length == 0) {
            hasAdata = 0;
        } else {
            hasAdata = 1;
        }
        // Bit 6 flags associated data, bits 3-5 hold (tLen-2)/2 and bits 0-2 hold qLen-1; with
        // aad, tLen 16 and a 12-byte nonce (qLen 3) this gives 0x40|0x38|0x02 = 0x7A.
        B0[0] = (byte) ((hasAdata << 6) | (((this.tLen - 2) / 2) << 3) | (qLen - 1));
        System.arraycopy(this.nonce, 0, B0, 1, this.nonce.length);

        // setClearLength has already checked that pLen fits in these qLen bytes.
        bigendianEncode(B0, 1 + this.nonce.length, qLen, this.pLen);

        this.mac = new CBCMac(this.cipherObject);
        this.mac.update(B0);

        // 初始化ctr
        int bits = qLen * 8;
        byte[] ctrIv = new byte[blockLen];
        // Counter block A0 holds flags qLen-1, then the nonce, then an all-zero counter field.
        ctrIv[0] = (byte) (qLen - 1);
        System.arraycopy(this.nonce, 0, ctrIv, 1, this.nonce.length);
        this.ctr = new CTR(cipherObject, ctrIv, bits);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] zero = new byte[blockLen];
        try {
            if (enc) {
                this.ctr.encryptInit();
                // Encrypting one zero block yields S0 = E(A0) and moves the counter to 1, so the
                // message uses counters 1, 2, and so on; without this step the first data block
                // would share S0 with the tag.
                this.ctr.encryptUpdate(zero, stream);
            } else {
                this.ctr.decryptInit();
                this.ctr.decryptUpdate(zero, stream);
            }
        } catch (IOException e) {
            throw new PkiException("ctr fail", e);
        }
        this.s0 = stream.toByteArray();

        if (this.s0.length != blockLen) {
            throw new PkiException("ctr fail");
        }

        // 如果有adata，则需要处理
        if (this.aad.length > 0) {
            byte[] data = this.encodeADataLen(this.aad.length);
            mac.update(data);
            mac.update(this.aad);
            // 如果不能整除，则需要补零
            int totalALength = data.length + this.aad.length;
            // For example, 5 aad bytes plus the 2-byte length prefix make 7, so 9 zero bytes pad
            // this to 16.
            int remALength = totalALength % blockLen;
            if (remALength > 0) {
                this.mac.update(zero, 0, blockLen - remALength);
            }
        }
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
        // The length must be stored before init, because B0 encodes it.
        this.setClearLength(length);
        this.init(true);

        // 更新mac
        this.mac.update(clear, offset, length);

        // 加密
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            this.ctr.encryptUpdate(clear, offset, length, stream);
            this.ctr.encryptFinal(stream);
        } catch (IOException e) {
            throw new PkiException("ctr fail", e);
        }

        int blockLen = this.cipherObject.getBlockSize();
        // 如果不能整除，则需要补零
        if (length % blockLen != 0) {
            byte[] zero = new byte[blockLen - length % blockLen];
            this.mac.update(zero);
        }

        // 计算tag
        byte[] macValue = this.mac.doFinal();
        this.tag = new byte[this.tLen];
        System.arraycopy(macValue, 0, this.tag, 0, this.tLen);

        // The tag is the first tLen MAC bytes XOR the first tLen bytes of S0.
        this.xor(this.tag, 0, s0, 0, this.tLen);

        return stream.toByteArray();
    }

    public byte[] decrypt(byte[] cipherText, byte[] tag) throws PkiException {
        return this.decrypt(cipherText, 0, cipherText.length, tag);
    }

    public byte[] decrypt(byte[] cipherText, int offset, int length, byte[] tag) throws PkiException {
        if (tag.length != this.tLen) {
            throw new PkiException("bad tag length");
        }
        this.setClearLength(length);
        this.init(false);

        // 先解密
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            this.ctr.decryptUpdate(cipherText, offset, length, stream);
            this.ctr.decryptFinal(stream);
        } catch (IOException e) {
            throw new PkiException("ctr fail", e);
        }

        byte[] clear = stream.toByteArray();

        this.mac.update(clear);

        int blockLen = this.cipherObject.getBlockSize();
        // 如果不能整除，则需要补零
        if (length % blockLen != 0) {
            byte[] zero = new byte[blockLen - length % blockLen];
            this.mac.update(zero);
        }

        byte[] macValue = this.mac.doFinal();
        // Instead of masking the computed MAC, the received tag is XORed into it; the result
        // equals the S0 prefix exactly when the tag is right.
        this.xor(macValue, 0, tag, 0, this.tLen);

        boolean match = true;
        // Every byte is compared without stopping at the first difference.
        for (int i = 0; i < this.tLen; i++) {
            if (this.s0[i] != macValue[i]) {
                match = false;
            }
        }
        if (!match) {
            throw new PkiException("tag mismatch");
        }

        this.tag = new byte[this.tLen];
        System.arraycopy(tag, 0, this.tag, 0, this.tLen);

        return clear;
    }

    /**
     * Returns the internal array: the computed tag after encrypt, a copy of the accepted tag after
     * decrypt, or null before either has run.
     */
    public byte[] getTag() {
        return this.tag;
    }

    /**
     * Null becomes an empty array so that init can test aad.length; init reads the value on the
     * next encrypt or decrypt.
     */
    public void setAad(byte[] aad) {
        if (aad == null) {
            this.aad = new byte[0];
        } else {
            this.aad = aad;
        }
    }
}
