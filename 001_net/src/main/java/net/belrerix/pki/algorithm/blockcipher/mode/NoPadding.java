/*
 * Padding that appends no bytes and reports zero padding to strip, so data passes through
 * unchanged.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

public class NoPadding implements IPadding {
    @Override
    public byte[] padding(long dataLength) {
        return new byte[0];
    }

    @Override
    public int needRemovePaddingLength() {
        return 0;
    }

    @Override
    public int getPaddingLength(byte[] data, int offset) {
        return 0;
    }
}
