/*
 * Implements output feedback mode over a block cipher. The cipher only ever encrypts a feedback
 * register that starts as the IV, and each result becomes both the next register and a keystream
 * block XORed with the data, so encryption and decryption are the same operation. The one-shot
 * encrypt and decrypt calls restart from the IV every time. The streaming path needs encryptInit
 * or decryptInit first, then any number of update calls, then the matching final call. Each
 * direction keeps its own pending bytes, register and byte count, so an encryption stream and a
 * decryption stream can run side by side.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import java.io.IOException;
import java.io.OutputStream;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

/**
 * 分组密码算法OFB工作模式实现
 */
public class OFB {

    /**
     * Only the forward block encryption and the block size are used; OFB never calls block
     * decryption.
     */
    private ICipher cipherObject;
    /**
     * Starting register, checked by the constructor to be exactly one block long; it is never
     * advanced, so every one-shot call and every Init method starts from it.
     */
    private byte[] iv;
    /**
     * Holds the up to blockLen-1 plaintext bytes left over between encryptUpdate calls; encRemLen
     * counts how many are valid.
     */
    private byte[] encRemData = null;
    private int encRemLen;
    /**
     * Running count of bytes fed to the encryption stream, reset to zero by encryptInit.
     */
    private long encLength = 0;
    /**
     * Decryption counterparts of the pending buffer, its fill count and the byte total, reset by
     * decryptInit.
     */
    private byte[] decRemData = null;
    private int decRemLen;
    private long decLength = 0;

    /**
     * Streaming registers copied from iv by the Init methods and advanced one block for each full
     * keystream block; the one-shot methods use a local copy instead.
     */
    private byte[] encIv;
    private byte[] decIv;

    public OFB(ICipher cipherObject, byte[] iv) throws PkiException {
        this.cipherObject = cipherObject;
        this.iv = iv;
        int blockLen = cipherObject.getBlockSize();
        if (iv.length != blockLen) {
            throw new PkiException("bad iv length");
        }
    }

    /**
     * XORs data2 into data1 in place; callers pass the keystream buffer as data1, so the result is
     * already in the array that gets written.
     */
    private void xor(byte[] data1, int offset1, byte[] data2,
        int offset2, int length) {
        for (int i = 0; i < length; i++) {
            data1[i + offset1] ^= data2[i + offset2];
        }
    }

    /**
     * 数据加密<br>
     * 不足一个整块的按一个整块处理
     * @param clear 明文数据
     * @param offset 输入数据开始位
     * @param length 输入数据长度
     * @return 加密后的密文数据
     */
    public byte[] encrypt(byte[] clear, int offset, int length)
        throws PkiException {
        // Example with blockLen 16 and length 40: count is 2, so full blocks go to positions 0 and
        // 16, and remLength 8 uses a third keystream block, keeping 8 bytes of it; the output is
        // exactly 40 bytes and no padding is added.
        int blockLen = cipherObject.getBlockSize();
        byte[] cipherText = new byte[length];
        int count = length / blockLen;
        int pos = 0;
        // Local register, so one-shot calls neither change nor depend on the streaming state.
        byte[] encIv = new byte[blockLen];
        System.arraycopy(iv, 0, encIv, 0, blockLen);
        for (int i = 0; i < count; i++) {
            pos = i * blockLen;
            // Keystream is written straight into the output slot and saved as the next register
            // before the XOR, so the register never depends on the data.
            cipherObject.encrypt(encIv, 0, cipherText, pos);
            System.arraycopy(cipherText, pos, encIv, 0, blockLen);
            xor(cipherText, pos, clear, offset + pos, blockLen);
        }
        pos = count * blockLen;
        int remLength = length % blockLen;
        // Covers exact multiples of the block size, including length 0, which returns an empty
        // array.
        if (remLength == 0) {
            return cipherText;
        }
        // A trailing partial block takes one more keystream block from the current register, and
        // only remLength bytes of it are copied out.
        byte[] finalData = new byte[blockLen];
        cipherObject.encrypt(encIv, 0, finalData, 0);
        xor(finalData, 0, clear, offset + pos, remLength);
        System.arraycopy(finalData, 0, cipherText, pos, remLength);
        return cipherText;
    }

    /**
     * 数据加密<br>
     * 不足一个整块的按一个整块处理
     * @param clear 明文数据
     * @return 加密后的密文数据
     */
    public byte[] encrypt(byte[] clear)
        throws PkiException {
        return encrypt(clear, 0, clear.length);
    }

    /**
     * 数据解密
     * @param cipherText 密文数据
     * @param offset 输入数据开始位
     * @param length 输入数据长度
     * @return 解密后的明文数据
     */
    public byte[] decrypt(byte[] cipherText, int offset, int length)
        throws PkiException {
        // OFB decryption XORs the same keystream as encryption, so decryption only gives the right
        // plaintext with the same IV and key.
        return encrypt(cipherText, offset, length);
    }

    /**
     * 数据解密
     * @param cipherText 密文数据
     * @return 解密后的明文数据
     */
    public byte[] decrypt(byte[] cipherText)
        throws PkiException {
        return decrypt(cipherText, 0, cipherText.length);
    }


    /**
     * 加密数据更新函数初始化
     */
    public void encryptInit() {
        int blockLen = cipherObject.getBlockSize();
        encRemData = new byte[blockLen];
        encRemLen = 0;
        encLength = 0;
        encIv = new byte[blockLen];
        System.arraycopy(iv, 0, encIv, 0, blockLen);
    }

    /**
     * 加密数据更新加密函数
     * @param clear 输入的数据
     * @param stream 用于存放加密后的数据的输出流
     */
    public void encryptUpdate(byte[] clear, OutputStream stream)
        throws IOException, PkiException {
        encryptUpdate(clear, 0, clear.length, stream);
    }

    /**
     * 加密数据更新加密函数
     * @param clear 输入的数据
     * @param offset 输入的数据开始位
     * @param length 输入的数据长度
     * @param stream 用于存放加密后的数据的输出流
     */
    public void encryptUpdate(byte[] clear, int offset, int length,
        OutputStream stream) throws IOException, PkiException {
        long totalEncLength = encLength + length;
        encLength = totalEncLength;
        int blockLen = cipherObject.getBlockSize();
        // Too little for a block, so the input is only buffered: with blockLen 16, 5 bytes held
        // and 10 new bytes, 15 < 16, so encRemLen becomes 15 and nothing is written.
        if (length + encRemLen < blockLen) {
            System.arraycopy(clear, offset, encRemData, encRemLen, length);
            encRemLen += length;
            return;
        }

        byte[] firstBlock = new byte[blockLen];
        byte[] cipherText = new byte[blockLen];
  
        // Completes the pending block from the buffered bytes plus the first blockLen-encRemLen
        // new bytes, then encrypts it with one keystream block.
        System.arraycopy(encRemData, 0, firstBlock, 0, encRemLen);
        System.arraycopy(clear, offset, firstBlock, encRemLen, blockLen - encRemLen);
        cipherObject.encrypt(encIv, 0, cipherText, 0);
        System.arraycopy(cipherText, 0, encIv, 0, blockLen);

        xor(cipherText, 0, firstBlock, 0, blockLen);
        stream.write(cipherText);
        // Example with blockLen 16, encRemLen 5, offset 0 and length 40: the first block takes 11
        // new bytes, pos is 11, remEncryptLen is 29, count is 1 full block, and the last 13 bytes
        // are buffered.
        int pos = offset + (blockLen - encRemLen);
        int remEncryptLen = length - (blockLen - encRemLen);
        int count = remEncryptLen / blockLen;
        for (int i = 0; i < count; i++) {
            cipherObject.encrypt(encIv, 0, cipherText, 0);//计算本轮密钥流
            System.arraycopy(cipherText, 0, encIv, 0, blockLen);
            xor(cipherText, 0, clear, pos + i * blockLen, blockLen);
            stream.write(cipherText);
        }
        // Moves the leftover bytes, always fewer than a block, to the front of encRemData for the
        // next update or encryptFinal.
        encRemLen = remEncryptLen % blockLen;
        System.arraycopy(clear, pos + count * blockLen, encRemData, 0, encRemLen);
    }

    /**
     * 加密数据更新加密结束函数
     * @param stream 用于存放加密后的数据的输出流
     */
    public void encryptFinal(OutputStream stream) throws IOException, PkiException { 
        // With nothing pending, all output is already written; OFB needs no padding, so no extra
        // block is added.
        if (encRemLen == 0) {
            return;
        }

        long totalEncLength = encLength + encRemLen;
        encLength = totalEncLength;
        int blockLen = cipherObject.getBlockSize();
        byte[] cipherText = new byte[blockLen];
        // One more keystream block from the current register; only encRemLen bytes are written, so
        // total output length equals total input length.
        cipherObject.encrypt(encIv, 0, cipherText, 0);//计算本轮密钥流
        xor(cipherText, 0, encRemData, 0, encRemLen);
        stream.write(cipherText, 0, encRemLen);
    }

    /**
     * 解密数据更新解密函数初始化
     */
    public void decryptInit() {
        // Restarts the decryption stream at the IV without touching the encryption stream.
        int blockLen = cipherObject.getBlockSize();
        decRemData = new byte[blockLen];
        decRemLen = 0;
        decLength = 0;
        decIv = new byte[blockLen];
        System.arraycopy(iv, 0, decIv, 0, blockLen);
    }

    /**
     * 解密数据更新解密函数
     * @param cipher 输入的密文数据
     * @param stream 用于存放明文的数据的输出流
     */
    public void decryptUpdate(byte[] cipher, OutputStream stream)
        throws IOException, PkiException {
        decryptUpdate(cipher, 0, cipher.length, stream);
    }

    /**
     * 解密数据更新解密函数
     * @param cipher 输入的密文数据
     * @param offset 输入的密文数据开始指针
     * @param length 输入的密文数据有效长度
     * @param stream 用于存放明文的数据的对象
     */
    public void decryptUpdate(byte[] cipher, int offset, int length,
        OutputStream stream) throws IOException, PkiException {
        long totalEncLength = decLength + length;
        decLength = totalEncLength;
        int blockLen = cipherObject.getBlockSize();

        // Mirrors encryptUpdate on the decryption fields: ciphertext is XORed with the same
        // keystream, and up to blockLen-1 bytes are held back for the next update or decryptFinal.
        if (length + decRemLen < blockLen) {
            System.arraycopy(cipher, offset, decRemData, decRemLen, length);
            decRemLen += length;
            return;
        }

        byte[] firstBlock = new byte[blockLen];
        byte[] clearText = new byte[blockLen];
  
        System.arraycopy(decRemData, 0, firstBlock, 0, decRemLen);
        System.arraycopy(cipher, offset, firstBlock, decRemLen, blockLen - decRemLen);
        cipherObject.encrypt(decIv, 0, clearText, 0);//计算本轮密钥流
        System.arraycopy(clearText, 0, decIv, 0, blockLen);
        xor(clearText, 0, firstBlock, 0, blockLen);
        stream.write(clearText);

        int pos = offset + (blockLen - decRemLen);
        int remEncryptLen = length - (blockLen - decRemLen);
        int count = remEncryptLen / blockLen;
        for (int i = 0; i < count; i++) {
            cipherObject.encrypt(decIv, 0, clearText, 0);//计算本轮密钥流
            System.arraycopy(clearText, 0, decIv, 0, blockLen);
            xor(clearText, 0, cipher, pos + i * blockLen, blockLen);
            stream.write(clearText);
        }
        decRemLen = remEncryptLen % blockLen;
        System.arraycopy(cipher, pos + count * blockLen, decRemData, 0, decRemLen);
    }

    /**
     * 解密数据更新解密结束函数
     * @param stream 用于存放明文的数据的对象
     */
    public void decryptFinal(OutputStream stream) throws IOException, PkiException {
        if (decRemLen == 0) {
            return;
        }

        long totalEncLength = decLength + decRemLen;
        decLength = totalEncLength;
        int blockLen = cipherObject.getBlockSize();
        byte[] clearText = new byte[blockLen];
        // Uses the final keystream block for the held-back bytes; only decRemLen bytes are
        // written.
        cipherObject.encrypt(decIv, 0, clearText, 0);//计算本轮密钥流
        xor(clearText, 0, decRemData, 0, decRemLen);
        stream.write(clearText, 0, decRemLen);
    }
}
