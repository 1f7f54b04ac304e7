package net.belrerix.pki.algorithm.blockcipher.mode;

public interface IPadding {
    //returns the padding bytes to append to data of the given length
    byte[] padding(long dataLength);

    /**
     * Pkcs7Padding returns its block length; NoPadding returns zero.
     */
    int needRemovePaddingLength();

    //return padding length,return -1 if padding is not valid
    int getPaddingLength(byte[] data, int offset);
}
