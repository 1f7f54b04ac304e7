/*
 * Builds and checks PKCS#7 padding for a fixed block length. padding returns the bytes to append
 * for a given message length, and getPaddingLength validates the last decrypted block and gives
 * the count of bytes to strip.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

/**
 * PKCS#7 padding 处理实现
 */
public class Pkcs7Padding implements IPadding {

    private int blockLen;

    public Pkcs7Padding(int blockLen) {
        this.blockLen = blockLen;
    }

    /**
     * 补齐函数。
     * @param length 原明文数据长度
     * @return 需要补齐的数据
     */
    @Override
    public byte[] padding(long length) {
        // Always 1 to blockLen bytes, each equal to the count: with blockLen 16 and length 37, len
        // 5 gives eleven bytes of value 11; length 32 gives a full block of 16s.
        int len = (int) (length % blockLen);
        byte[] data;
        byte paddingData;
        if (len == 0) {
            data = new byte[blockLen];
            paddingData = (byte) blockLen;
        } else {
            data = new byte[blockLen - len];
            paddingData = (byte) (blockLen - len);
        } 
        for (int i = 0; i < data.length; i++) {
            data[i] = paddingData;
        }
        return data;
    }

    /**
     * 需要去掉补齐数的数据长度
     * @return 需要去掉补齐数的数据长度
     */
    @Override
    public int needRemovePaddingLength() {
        // Padding never spans more than one block, so callers hold back one whole block before
        // removing it.
        return blockLen;
    }

    /**
     * 获得补齐数值。<br>
     * 用于解密时最后一部分数据判断padding数据是否正确
     * @param data 原明文数据的最后一部分
     * @param offset 有效数据开始位置。主要用于调用者使用了一个比较大的缓冲区，
     * 但只存放了数据的使用情况
     * @return padding的数据。如果padding数据不正确，则返回 -1
     */
    @Override
    public int getPaddingLength(byte[] data, int offset) {
        // Reads the last byte of the block starting at offset as the count: a block ending in four
        // 0x04 bytes gives 4, while zero, negative or over blockLen gives -1.
        byte paddingData = data[blockLen - 1 + offset];
        if (paddingData <= 0) {
            return -1;
        }
        if (paddingData > this.blockLen) {
            return -1;
        }
        int paddingLen = paddingData;
        // Checks the other paddingLen-1 bytes from the end backwards; any mismatch returns -1.
        for (int i = blockLen - 2; i >= blockLen - paddingLen; i--) {
            if (data[offset + i] != paddingData) {
                return -1;
            }
        }
        return paddingLen;
    }

}
