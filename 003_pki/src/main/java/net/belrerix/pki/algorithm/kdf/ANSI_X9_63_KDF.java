/*
 * Derives a key of any requested length from a shared secret in the ANSI X9.63 order: for each
 * output block it hashes the secret, a four-byte counter and the optional shared info. The blocks
 * are concatenated and the last one is cut. The single hash object is reset and reused for every
 * block, so concurrent kdf calls on one instance would mix their hash state.
 */
package net.belrerix.pki.algorithm.kdf;

import net.belrerix.pki.algorithm.Hash;

/**
*ANSI x9.63密钥派生函数
 */
public class ANSI_X9_63_KDF implements IKDF {
    private Hash hashObject;
    private byte[] sharedInfo;

    /**
     *
     * @param hashObject HASH对象
     * @param sharedInfo 共享参数，可为null，表示不需要参数
     */
    public ANSI_X9_63_KDF(Hash hashObject,byte[] sharedInfo){
        if(sharedInfo==null){
            this.sharedInfo = new byte[0];
        }else{
            this.sharedInfo = sharedInfo;
        }
        this.hashObject=hashObject;
    }
    /**
     *
     * @param hashObject HASH对象
     */
    public ANSI_X9_63_KDF(Hash hashObject){
        this(hashObject,null);
    }
    /**
     * Writes n big-endian into data[0..3], e.g. 1 becomes 00 00 00 01.
     */
    private void encodeint4be(byte[] data, int n)
    {
        int ch;
        ch = (n >>> 24) & 0xff;
        data[0] = (byte) ch;
        ch = (n >>> 16) & 0xff;
        data[1] = (byte) ch;
        ch = (n >>> 8) & 0xff;
        data[2] = (byte) ch;
        ch = (n) & 0xff;
        data[3] = (byte) ch;
    }

    public byte[] kdf(byte[] key, int length) {
        int hashLen = hashObject.getHashLength();
        // Block count is the ceiling of length over hashLen: length 40 with a 32-byte hash gives n
        // = 2, and length 0 gives n = 0 and an empty result.
        int n = (length + hashLen - 1)/hashLen;
        byte[] derivedKey = new byte[length];
        byte[] buf = new byte[4];
        for(int i=0;i<n;i++)
        {
            hashObject.reset();
            hashObject.update(key,0,key.length);
            // The counter starts at 1, not 0, and is fed after the secret and before the shared
            // info.
            encodeint4be(buf, i+1);
            hashObject.update(buf,0,4);
            hashObject.update(sharedInfo,0,sharedInfo.length);
            byte[] md = hashObject.doFinal();
            // Only the last block is truncated; in the 40-byte example it copies 40 - 32 = 8
            // bytes.
            if(i==n-1)
                System.arraycopy(md, 0, derivedKey, hashLen * i, length - hashLen * i);
            else
                System.arraycopy(md, 0, derivedKey, hashLen * i, hashLen);
        }
        return derivedKey;
    }



}
