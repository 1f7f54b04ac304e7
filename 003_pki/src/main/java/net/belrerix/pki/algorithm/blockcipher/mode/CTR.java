/*
 * Implements counter mode in which only the low usedBitCount bits of the block-sized IV count,
 * while the higher bits stay fixed. Each keystream block is the forward cipher applied to the
 * counter block, XORed into the data, so decryption is the same operation. The class offers two
 * independent paths. The one-shot encrypt and decrypt methods start from iv on every call with a
 * local counter. The streaming encrypt and decrypt methods each keep their own counter,
 * partial-block buffer and running length in fields, and must be called as Init, then any number
 * of Updates, then Final.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import java.io.IOException;
import java.io.OutputStream;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

/**
 * CTR分组密码模式，SALT长度小于BlockSize，其他位组成计数器
 * 
 * 如果传入的IV全部位都参与计数，那么就认为SALT长度为0。
 * 
 * SP 800-38A里定义的CTR是全部位都参与计数，就等同于SALT长度为0。
 * 
 * 可以通过指定usedBitCount来调整计数方式
 * 
 * encrypt与decrypt基本相同。decrypt完全是对encrypt的调用，实现一个只为体现加/解密的逻辑。
 * 
 */
public class CTR {
    private ICipher cipherObject;

    public CTR(ICipher cipherObject, byte[] iv, int usedBitCount) throws PkiException {
        this.cipherObject = cipherObject;
        this.iv = iv;
        int blockLen = cipherObject.getBlockSize();
        if (iv.length != blockLen) {
            throw new PkiException("bad iv length");
        }
        if (usedBitCount <= 0) {
            throw new PkiException("usedBitCount<=0");
        }
        if (usedBitCount > blockLen * 8) {
            throw new PkiException("usedBitCount too big");
        }
        // Caps the bytes per stream at blockLen * 2^usedBitCount, the amount before the counter
        // wraps; for example, a 16-byte block with 32 counter bits allows 2^36 bytes. The cap is a
        // double because 2^128 does not fit in a long.
        this.maxLength = blockLen * Math.pow(2, usedBitCount);
        this.usedBitCount = usedBitCount;
    }

    private void xor(byte[] data1, int offset1, byte[] data2, int offset2, int length) {
        for (int i = 0; i < length; i++) {
            data1[i + offset1] = (byte) (data1[i + offset1] ^ data2[i + offset2]);
        }
    }

    /**
     * Increments the counter in place: first whole low bytes from the right with carry, then the
     * low `rem` bits of the next byte. With usedBitCount 12, the bytes 3F FF become 30 00: the
     * last byte wraps, and the all-ones low nibble of 3F is cleared while its upper 0x30 is kept.
     */
    private void stdinc(byte[] t) {
        int blockLen = t.length;
        int len = usedBitCount / 8;
        int rem = usedBitCount % 8;
        int i;
        int lowmask;
        int value;
        for (i = 0; i < len; i++) {
            value = t[blockLen - i - 1] & 0xFF;
            if (value == 0xFF) {
                t[blockLen - i - 1] = 0;
            } else {
                t[blockLen - i - 1] = (byte) (value + 1);
                // No carry, so the higher bytes stay as they are.
                return;
            }
        }
        if (rem == 0) {
            // A counter made only of whole bytes has wrapped to all zeros here.
            return;
        }
        lowmask = (1 << rem) - 1;
        // If the low bits are all ones, they wrap to zero and the carry is dropped, so the fixed
        // bits above them stay unchanged.
        if ((t[blockLen - i - 1] & lowmask) == lowmask) {
            t[blockLen - i - 1] = (byte) (t[blockLen - i - 1] & ~lowmask);
        } else {
            value = t[blockLen - i - 1] & 0xFF;
            // The low bits are not all ones, so adding 1 cannot carry past them.
            t[blockLen - i - 1] = (byte) (value + 1);
        }
    }
    
   /**
    *加密数组  
    * @param clear - 明文字节数组
    * @param offset - 明文字节数组的偏移量
    * @param length - 需要加密的长度
    * @return 加密后的密文
    * @throws PkiException 如果数据长度超过计数器所允许的最大长度
    */
    public byte[] encrypt(byte[] clear, int offset, int length) throws PkiException {
        int blockLen = cipherObject.getBlockSize();
        if (length > maxLength) {
            throw new PkiException("data too big");
        }
        byte[] cipherText = new byte[length];
        int count = length / blockLen;
        int pos = 0;
        // A local copy keeps one-shot calls apart from the streaming state, and each call restarts
        // at iv.
        byte[] encIv = new byte[blockLen];
        System.arraycopy(iv, 0, encIv, 0, blockLen);
        for (int i = 0; i < count; i++) {
            pos = i * blockLen;
            cipherObject.encrypt(encIv, 0, cipherText, pos);
            xor(cipherText, pos, clear, offset + pos, blockLen);
            stdinc(encIv);
        }
       
        pos = count * blockLen;
        int remLength = length % blockLen;
        if (remLength == 0) {
            return cipherText;
        }
        // For the trailing partial block, one full keystream block is made and only remLength
        // bytes of it are used; for example, length 20 with 16-byte blocks gives one full block
        // plus 4 bytes.
        byte[] finalData = new byte[blockLen];
        cipherObject.encrypt(encIv, 0, finalData, 0);
        xor(finalData, 0, clear, offset + pos, remLength);
        System.arraycopy(finalData, 0, cipherText, pos, remLength);
        return cipherText;
    }
    /**
     * 加密
     * @param clear 明文字节数组
     * @return 密文
     * @throws PkiException
     */
    public byte[] encrypt(byte[] clear) throws PkiException {
        return this.encrypt(clear, 0, clear.length);
    }
    /**
     * 解密
     * @param cipherText 密文字节数组
     * @param offset 密文字节数组的偏移量
     * @param length 长度
     * @return 解密后的明文
     * @throws PkiException
     */
    public byte[] decrypt(byte[] cipherText, int offset, int length) throws PkiException {
        // XORing the same keystream again undoes encryption, so decrypt just calls encrypt.
        return this.encrypt(cipherText, offset, length);
    }
    /**
     * 解密
     * @param cipherText 密文
     * @return 解密后的明文
     * @throws PkiException
     */
    public byte[] decrypt(byte[] cipherText) throws PkiException {
        return this.decrypt(cipherText, 0, cipherText.length);
    }
    /**
     * 加密处理
     */
    public void encryptInit() {
        // Must run before encryptUpdate: encRemData starts as null, and the counter must restart
        // from iv.
        int blockLen = cipherObject.getBlockSize();
        encRemData = new byte[blockLen];
        encRemLen = 0;
        encLength = 0;
        encIv = new byte[blockLen];
        System.arraycopy(iv, 0, encIv, 0, blockLen);
    }

    public void encryptUpdate(byte[] clear, OutputStream stream) throws IOException, PkiException {
        encryptUpdate(clear, 0, clear.length, stream);
    }

    public void encryptUpdate(byte[] clear, int offset, int length, OutputStream stream)
            throws IOException, PkiException {
        // The running total is checked before any output is written.
        long totalEncLength = encLength + length;
        if (totalEncLength > maxLength) {
            throw new PkiException("data too big");
        }
        encLength = totalEncLength;

        int blockLen = cipherObject.getBlockSize();
        // Too little for a whole block: the bytes are buffered and nothing is written.
        if (length + encRemLen < blockLen) {
            System.arraycopy(clear, offset, encRemData, encRemLen, length);
            encRemLen += length;
            return;
        }
        // 此处至少有一个完整分组
        byte[] firstBlock = new byte[blockLen];
        byte[] cipherText = new byte[blockLen];
        // The first block joins the buffered bytes with just enough new bytes to fill it.
        System.arraycopy(encRemData, 0, firstBlock, 0, encRemLen);
        System.arraycopy(clear, offset, firstBlock, encRemLen, blockLen - encRemLen);
        cipherObject.encrypt(encIv, 0, cipherText, 0);
        xor(cipherText, 0, firstBlock, 0, blockLen);
        stdinc(encIv);
        stream.write(cipherText);

        // For example, with encRemLen 5, length 30 and 16-byte blocks, the first block takes 11
        // new bytes and leaves 19; one more full block is written, and 3 bytes are buffered for
        // the next update or for final.
        int pos = offset + blockLen - encRemLen;
        int remEncryptLen = length - (blockLen - encRemLen);
        int count = remEncryptLen / blockLen;
        for (int i = 0; i < count; i++) {
            cipherObject.encrypt(encIv, 0, cipherText, 0);
            xor(cipherText, 0, clear, pos + i * blockLen, blockLen);
            stdinc(encIv);
            stream.write(cipherText);
        }
        encRemLen = remEncryptLen % blockLen;
        System.arraycopy(clear, pos + count * blockLen, encRemData, 0, encRemLen);
    }

    public void encryptFinal(OutputStream stream) throws IOException, PkiException {
        if (encRemLen == 0) {
            return;
        }
        long totalEncLength = encLength + encRemLen;
        if (totalEncLength > maxLength) {
            throw new PkiException("data too big");
        }
        encLength = totalEncLength;

        int blockLen = cipherObject.getBlockSize();
        byte[] cipherText = new byte[blockLen];
        cipherObject.encrypt(encIv, 0, cipherText, 0);
        // The buffered tail uses the keystream of the current counter; the counter is not advanced
        // afterwards.
        xor(cipherText, 0, encRemData, 0, encRemLen);

        stream.write(cipherText, 0, encRemLen);
    }

    /**
     * Streaming decryption mirrors encryption with separate fields, so one object can run both
     * streams at the same time.
     */
    public void decryptInit() {
        int blockLen = cipherObject.getBlockSize();
        decRemData = new byte[blockLen];
        decRemLen = 0;
        decLength = 0;
        decIv = new byte[blockLen];
        System.arraycopy(iv, 0, decIv, 0, blockLen);
    }

    public void decryptUpdate(byte[] cipher, OutputStream stream) throws IOException, PkiException {
        decryptUpdate(cipher, 0, cipher.length, stream);
    }

    public void decryptUpdate(byte[] cipher, int offset, int length, OutputStream stream)
            throws IOException, PkiException {
        long totalEncLength = decLength + length;
        if (totalEncLength > maxLength) {
            throw new PkiException("data too big");
        }
        decLength = totalEncLength;

        int blockLen = cipherObject.getBlockSize();
        if (length + decRemLen < blockLen) {
            System.arraycopy(cipher, offset, decRemData, decRemLen, length);
            decRemLen += length;
            return;
        }
        // 此处至少有一个完整分组
        byte[] firstBlock = new byte[blockLen];
        byte[] clearText = new byte[blockLen];
        System.arraycopy(decRemData, 0, firstBlock, 0, decRemLen);
        System.arraycopy(cipher, offset, firstBlock, decRemLen, blockLen - decRemLen);
        // CTR decryption also uses the forward cipher, because it regenerates the same keystream.
        cipherObject.encrypt(decIv, 0, clearText, 0);
        xor(clearText, 0, firstBlock, 0, blockLen);
        stdinc(decIv);
        stream.write(clearText);

        int pos = offset + blockLen - decRemLen;
        int remEncryptLen = length - (blockLen - decRemLen);
        int count = remEncryptLen / blockLen;
        for (int i = 0; i < count; i++) {
            cipherObject.encrypt(decIv, 0, clearText, 0);
            xor(clearText, 0, cipher, pos + i * blockLen, blockLen);
            stdinc(decIv);
            stream.write(clearText);
        }
        decRemLen = remEncryptLen % blockLen;
        System.arraycopy(cipher, pos + count * blockLen, decRemData, 0, decRemLen);
    }

    public void decryptFinal(OutputStream stream) throws IOException, PkiException {
        if (decRemLen == 0) {
            return;
        }
        long totalEncLength = decLength + decRemLen;
        if (totalEncLength > maxLength) {
            throw new PkiException("data too big");
        }
        decLength = totalEncLength;

        int blockLen = cipherObject.getBlockSize();
        byte[] clearText = new byte[blockLen];
        cipherObject.encrypt(decIv, 0, clearText, 0);
        xor(clearText, 0, decRemData, 0, decRemLen);

        stream.write(clearText, 0, decRemLen);
    }

    private byte[] iv;
    private int usedBitCount;
    private double maxLength;
    /**
     * Counter block for the next keystream block in streaming encryption; it starts as a copy of
     * iv.
     */
    private byte[] encIv;
    private long encLength = 0;
    /**
     * Holds the bytes, fewer than one block, that are waiting to be encrypted; encRemLen counts
     * them.
     */
    private byte[] encRemData = null;
    private int encRemLen;
    private byte[] decIv;
    private long decLength = 0;
    private byte[] decRemData = null;
    private int decRemLen;
}
