/*
 * Stretches a password into at most one hash length of key bytes by hashing password||salt,
 * rehashing the digest iterCount - 1 times and keeping the leading length bytes.
 */
package net.belrerix.pki.algorithm.kdf;

import net.belrerix.pki.algorithm.Hash;

/**
 * PBKDF1密钥派生函数
 */
public class Pkcs5PBKDF1 implements IKDF {
    private Hash hashObject;
    private byte[] salt;
    private int iterCount;

    public Pkcs5PBKDF1(Hash hashObject,byte[] salt,int iterCount){
        this.hashObject = hashObject;
        if(salt==null){
            this.salt = new byte[0];
        }else{
            this.salt = salt;
        }
        this.iterCount = iterCount;
    }

    /**
     * 根据口令派生出密钥,准备为MAC、对称算法密钥等用途服务
     * @param key 输入的口令
     * @param length 需要派生出密钥的长度,这个长度必须不得大于HASH长度
     * @return 派生出来的秘钥,出错返回null
     */
    public byte[] kdf(byte[] key, int length) {
        int hashLen = hashObject.getHashLength();
        if (length>hashLen)
        {
            return null;
        }
        if (iterCount<=0)
        {
            return null;
        }
        // With iterCount 1 the loop below does not run and this first digest is the result.
        hashObject.reset();
        hashObject.update(key,0,key.length);
        hashObject.update(salt,0,salt.length);
        byte[] hashValue=hashObject.doFinal();
        for (int i=1;i<iterCount;i++)
        {
            hashObject.reset();
            hashObject.update(hashValue,0,hashValue.length);
            hashValue=hashObject.doFinal();
        }
        byte[] derivedKey=new byte[length];
        // Truncation keeps the first length bytes; length 16 of a 20-byte digest drops the last 4.
        System.arraycopy(hashValue,0,derivedKey,0,length);
        return derivedKey;
    }
}
