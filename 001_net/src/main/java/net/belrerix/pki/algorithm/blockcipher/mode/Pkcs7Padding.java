/*
 * Pads data to a multiple of blockLen with bytes whose value is the pad count, and validates such
 * padding in the last block.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

public class Pkcs7Padding implements IPadding {
    private int blockLen;

    public Pkcs7Padding(int blockLen) {
        this.blockLen = blockLen;
    }

    @Override
    public byte[] padding(long length) {
        // This is the remainder of the length, not the pad count. Length 20 with 16-byte blocks
        // gives 4, so 12 bytes of value 12 are added; a remainder of 0 adds a whole block of value
        // blockLen.
        int paddingLen = (int)(length % this.blockLen);

        byte[] padding;
        int paddingLenValue;
        if (paddingLen == 0) {
            padding = new byte[this.blockLen];
            paddingLenValue = this.blockLen;
        } else {
            padding = new byte[this.blockLen - paddingLen];
            paddingLenValue = this.blockLen - paddingLen;
        }

        for (int i = 0; i < padding.length; i++) {
            padding[i] = (byte)paddingLenValue;
        }

        return padding;
    }

    @Override
    public int needRemovePaddingLength() {
        return this.blockLen;
    }

    @Override
    public int getPaddingLength(byte[] data, int offset) {
        // The block's last byte gives the count; byte is signed, so values from 0x80 up read as
        // negative and are rejected like 0.
        byte paddingLen = data[this.blockLen - 1 + offset];

        int paddingLenValue;
        if (paddingLen <= 0) {
            paddingLenValue = -1;
        } else {
            if (paddingLen > this.blockLen) {
                paddingLenValue = -1;
            } else {
                // Checks the count - 1 bytes before the last one: a count of 3 in a 16-byte block
                // checks indices 14 and 13, and any mismatch yields -1.
                for (int i = this.blockLen - 2; i >= this.blockLen - paddingLen; --i) {
                    if (data[offset + i] != paddingLen) {
                        paddingLen = -1;
                        break;
                    }
                }

                paddingLenValue = paddingLen;
            }
        }

        return paddingLenValue;
    }
}
