/*
 * Derives encryption keys, IVs or MAC keys from a password in the PKCS #12 style. Salt and
 * password are each stretched by repetition to a whole number of hash blocks. Each output chunk is
 * the hash of a block of repeated purpose bytes followed by that material, rehashed iterCount
 * times. After each chunk, the digest, repeated to block length and plus one, is added into every
 * block of the material, so later chunks depend on earlier ones. Callers pick the purpose through
 * the three factories and may pass a String password, which is first encoded as big-endian
 * two-byte chars.
 */
package net.belrerix.pki.algorithm.kdf;

import net.belrerix.pki.algorithm.Hash;

/**
 * pkcs12密钥派生函数,用于从口令派生出密钥和初始向量
 */
public class Pkcs12KDF implements IKDF {

    private Hash hashObject;
    private byte[] salt;
    private int iterCount;
    private int ID;

    /**
     * Purpose byte repeated to form D; the three distinct values make the same password and salt
     * give different outputs.
     */
    private static final int ENC_KEY_ID = 0x01;
    private static final int IV_ID  = 0x02;
    private static final int MAC_KEY_ID = 0x03;

    private Pkcs12KDF(int ID, Hash hashObject,byte[] salt,int iterCount){
        this.ID = ID;
        this.hashObject = hashObject;
        if(salt==null){
            this.salt = new byte[0];
        }else{
            this.salt = salt;
        }
        this.iterCount = iterCount;
    }

    /**
     * 构造密钥KDF,用于从口令派生加密密钥
     * @param hashObject hash对象
     * @param salt 盐值
     * @param iterCount 迭代次数
     * @return
     */
    public static Pkcs12KDF NewEncKeyKDF(Hash hashObject,byte[] salt,int iterCount){
        return new Pkcs12KDF(ENC_KEY_ID, hashObject, salt, iterCount);
    }

    /**
     * 构造IV向量KDF,用于从口令派生指定算法的初始IV向量
     * @param hashObject hash对象
     * @param salt 盐值
     * @param iterCount 迭代次数
     * @return
     */
    public static Pkcs12KDF NewIVKeyKDF(Hash hashObject,byte[] salt,int iterCount){
        return new Pkcs12KDF(IV_ID, hashObject, salt, iterCount);
    }

    /**
     * 构造MAC密钥KDF,用于从口令派生用于身份认证的密钥
     * @param hashObject hash对象
     * @param salt 盐值
     * @param iterCount 迭代次数
     * @return
     */
    public static Pkcs12KDF NewMacKeyKDF(Hash hashObject,byte[] salt,int iterCount){
        return new Pkcs12KDF(MAC_KEY_ID, hashObject, salt, iterCount);
    }

    /**
     * 将口令字符串转换成字节数组
     * @param pwd 口令字符串
     * @return 字节数组口令
     */
    public static byte[] encodePasswordString(String pwd){
        // A null password yields an empty array with no terminator; otherwise "ab" becomes 00 61
        // 00 62 00 00, and the char copy is zeroed in finally even if encoding throws.
        if(pwd==null)
            return new byte[0];
        char[] chs = pwd.toCharArray();
        try{
            byte[] data = new byte[chs.length*2+2];
            int pos=0;
            for(int i=0;i<chs.length;i++,pos+=2){
                data[pos]= (byte)((chs[i]>>>8)&0xff);
                data[pos+1] = (byte)(chs[i] & 0xff);
            }
            return data;
        }finally{
            for(int i=0;i<chs.length;i++)
                chs[i] = '\0';
        }
    }

    /**
     * Fills outLen bytes at outOffset by repeating in; e.g. an 8-byte salt into 64 bytes is copied
     * eight times, the last copy whole because the loop stops once remLen is no longer above
     * inLen, while a shorter remainder truncates the final copy.
     */
    private void ncopy(byte[] out,int outOffset,int outLen,byte[] in,int inOffset,int inLen){
        int remLen = outLen;
        int pos = outOffset;
        while(remLen>inLen){
            System.arraycopy(in,inOffset,out,pos,inLen);
            pos+=inLen;
            remLen -= inLen;
        }
        System.arraycopy(in,inOffset,out,pos,remLen);
    }

    /**
     * Hashes predata||data once, then rehashes the digest r - 1 more times, so r = 1 means a
     * single hash.
     */
    private byte[] HashRConcatenateData(int r, byte predata[], byte data[]){
        hashObject.reset();
        hashObject.update(predata,0,predata.length);
        hashObject.update(data,0,data.length);
        byte[] md = hashObject.doFinal();
        for(int i=1;i<r;i++){
            hashObject.reset();
            hashObject.update(md,0,md.length);
            md = hashObject.doFinal();
        }
        return md;
    }

    private void AddB1(byte[] I,int ILen,byte[] B1,int vLen){
        int c = ILen/vLen;
        for(int i=0;i<c;i++){
            int carray = 1;
            for(int j=vLen-1;j>=0;j--){
                int value = (I[i*vLen+j]&0xff) + carray + (B1[j]&0xff);
                if(value>0xff)
                    carray = 1;
                else
                    carray = 0;
                I[i*vLen+j] = (byte) value;
            }
        }
    }

    public byte[] kdf(byte[] key, int length) {
        if(iterCount<=0)
            return null;
        //求出u的长度(摘要算法的hash长度)
        int uLen = hashObject.getHashLength();
        //求出v的长度(摘要算法的块大小)
        int vLen = hashObject.getBlockLength();
        //求出s长度
        int sLen;
        // Salt length rounded up to a multiple of vLen, e.g. 8 bytes with a 64-byte block gives
        // 64; an empty salt adds nothing.
        if(salt.length==0)
            sLen = 0;
        else if(salt.length%vLen==0)
            sLen = salt.length;
        else
            sLen = (salt.length/vLen+1)*vLen;
        //求出p长度
        int pLen;
        byte[] I;
        // A null key adds no password block; an empty key array also gives pLen 0 since 0 % vLen
        // is 0.
        if(key==null){
            pLen = 0;
            I = new byte[sLen+pLen];
            ncopy(I, 0, sLen, salt, 0, salt.length);
        }else{
            if(key.length%vLen==0)
                pLen = key.length;
            else
                pLen = (key.length/vLen+1)*vLen;
            I = new byte[sLen+pLen];
            ncopy(I, 0, sLen, salt, 0, salt.length);
            ncopy(I, sLen, pLen, key, 0, key.length);
        }
        int c;
        // Chunk count is the ceiling of length over uLen: 24 bytes with a 20-byte hash gives c =
        // 2.
        if(length%uLen==0)
            c = length/uLen;
        else
            c = length/uLen+1;
        int ILen = sLen+pLen;
        //构造D字节字符串D是由v个重复的ID构成,其中ID等于参数ID
        byte[] D = new byte[vLen];
        for(int i=0;i<D.length;i++) D[i] = (byte)ID;

        byte[] B1 = new byte[vLen];
        byte[] derivedKey = new byte[length];
        int pos = 0;
        for(int i=1;i<=c;i++){
            byte[] md = HashRConcatenateData(iterCount, D, I);
            // B1 is the digest repeated to vLen bytes, e.g. a 20-byte digest into 64 bytes gives
            // three copies and 4 bytes of a fourth.
            ncopy(B1, 0, vLen, md, 0, uLen);
            AddB1(I, ILen, B1, vLen);
            if(i!=c){
                System.arraycopy(md,0,derivedKey,pos,uLen);
            }else{
                // The last chunk copies only what remains: 24 bytes with a 20-byte hash gives 4
                // here.
                System.arraycopy(md,0,derivedKey,pos,length-pos);
            }
            pos += uLen;
        }
        return derivedKey;
    }

    public byte[] kdf(String pwd,int length){
        byte []p = encodePasswordString(pwd);
        return kdf(p,length);
    }

}
