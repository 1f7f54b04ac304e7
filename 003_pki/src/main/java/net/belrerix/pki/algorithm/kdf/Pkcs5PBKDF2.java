/*
 * Derives key bytes from a password by HMAC chaining. For each block, the first HMAC covers the
 * salt followed by the block number, each later one covers the previous HMAC output, and all
 * outputs are XORed together. A fresh Hmac keyed with the password is built for every step. The
 * blocks are concatenated and the last is cut to the requested length.
 */
package net.belrerix.pki.algorithm.kdf;

import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.Hmac;

/**
 * PBKDF2密钥派生函数
 */
public class Pkcs5PBKDF2 implements IKDF{
    private Hash hashObject;
    private byte[] salt;
    private int iterCount;

    public Pkcs5PBKDF2(Hash hashObject,byte[] salt,int iterCount){
        this.hashObject = hashObject;
        if(salt==null){
            this.salt = new byte[0];
        }else{
            this.salt = salt;
        }
        this.iterCount = iterCount;
    }
    /**
     * Writes n big-endian into data at pos..pos+3, leaving the other bytes untouched.
     */
    private void encodeint4be(byte[] data, int pos, int n)
    {
        int ch;
        ch = (n >>> 24) & 0xff;
        data[pos] = (byte) ch;
        ch = (n >>> 16) & 0xff;
        data[pos+1] = (byte) ch;
        ch = (n >>> 8) & 0xff;
        data[pos+2] = (byte) ch;
        ch = (n) & 0xff;
        data[pos+3] = (byte) ch;
    }

    private void xor(byte []c,byte[] a,byte []b,int length)
    {
        for (int i=0;i<length;i++)
        {
            c[i]=(byte)(a[i]^b[i]);
        }
    }
    public byte[] kdf(byte[] key, int length) {
        int i,j;
        int l,r;
        int hLen = hashObject.getHashLength();
        byte[] F=new byte[hLen];
        byte[] T=new byte[hLen];

        if (iterCount<=0)
            return null;

        // l is the block count and r the bytes taken from the last block: length 40 with a 32-byte
        // hash gives l = 2 and r = 8.
        l=(length+hLen-1)/hLen;
        r=length-(l-1)*hLen;

        // Salt followed by four counter bytes; only the counter slot is overwritten for each
        // block.
        byte[] sinti=new byte[salt.length+4];
        System.arraycopy(salt,0,sinti,0,salt.length);
        byte[] derivedKey=new byte[length];
        int pos=0;
        for (i=1;i<=l;i++)
        {
            encodeint4be(sinti,salt.length,i);

            //算U[1]
            Hmac hmacObject = new Hmac(key,hashObject);
            hmacObject.update(sinti);
            byte[] U = hmacObject.doFinal();


            System.arraycopy(U,0,F,0,hLen);
            System.arraycopy(U,0,T,0,hLen);

            //迭代计算 F=F xor U
            for (j=1;j<this.iterCount;j++)
            {
                hmacObject = new Hmac(key,hashObject);
                hmacObject.update(U);
                byte[] V = hmacObject.doFinal();

                // T = F xor V, then V becomes the next U and T the next F, so F ends as U1 xor U2
                // xor ... over iterCount outputs; with iterCount 1 it is just U1.
                xor(T,F,V,hLen);
                System.arraycopy(V,0,U,0,hLen);
                System.arraycopy(T,0,F,0,hLen);
            }
            if (i<l)
            {
                System.arraycopy(T,0,derivedKey,pos,hLen);
                pos=pos+hLen;
            }
            else
            {
                System.arraycopy(T,0,derivedKey,pos,r);
            }
        }
        return derivedKey;
    }
}
