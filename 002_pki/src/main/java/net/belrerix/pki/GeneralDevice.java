package net.belrerix.pki;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 表示一个常规设备（加密卡、加密设备、USBKEY等）的类
 * 
 */
public abstract class GeneralDevice implements Freeable {

    /**
     * RSA密钥对
     */
    public final static int KEYPAIR_TYPE_RSA = 1;

    /**
     * DSA密钥对
     */
    public final static int KEYPAIR_TYPE_DSA = 2;

    /**
     * DH密钥对
     */
    public final static int KEYPAIR_TYPE_DH = 3;

    /**
     * SM2密钥对
     */
    public final static int KEYPAIR_TYPE_SM2 = 4;

    /**
     * ECDSA密钥对，名字为P-192
     */
    public final static int KEYPAIR_TYPE_P192 = 5;

    /**
     * ECDSA密钥对，名字为P-224
     */
    public final static int KEYPAIR_TYPE_P224 = 6;

    /**
     * ECDSA密钥对，名字为P-256
     */
    public final static int KEYPAIR_TYPE_P256 = 7;

    /**
     * ECDSA密钥对，名字为P-384
     */
    public final static int KEYPAIR_TYPE_P384 = 8;

    /**
     * ECDSA密钥对，名字为P-521
     */
    public final static int KEYPAIR_TYPE_P521 = 9;

    /**
     * WAPI密钥对
     */
    public final static int KEYPAIR_TYPE_WAPI = 10;

    /**
     * 未知类型的密钥对
     */
    public final static int KEYPAIR_TYPE_UNKNOWN = -1;

    /**
     * 获取常规设备ID
     * 
     * @return 常规设备ID
     */
    public abstract String getId() throws PkiException;

    /**
     * 获取常规设备类型名字
     * 
     * @return 常规设备类型名字
     */
    public abstract String getTypeName() throws PkiException;

    /**
     * 设置常规设备类型名字
     * 
     * @param typeName 常规设备类型名字
     */
    public abstract void setTypeName(String typeName) throws PkiException;

    /**
     * 根据密码类型，验证对应密码
     * 
     * @param pwdType 密码类型
     * @param pwd 密码
     * @return true表示验证成功，false表示验证失败
     */
    public abstract boolean verifyPwd(int pwdType, String pwd) throws PkiException;

    /**
     * 获取指定密码的剩余重试次数
     * 
     * @param pwdType 密码类型
     * @return 剩余重试次数
     * 
     */
    public abstract int getPwdRetryNumber(int pwdType) throws PkiException;

    /**
     * 通过原密码更改该密码值
     * 
     * @param pwdType 密码类型
     * @param oldPwd 原密码
     * @param newPwd 新密码
     * @return true表示修改成功，false表示修改失败
     */
    public abstract boolean changePwd(int pwdType, String oldPwd, String newPwd) throws PkiException;

    /**
     * 重新设置该密码（高级权限）
     * 
     * @param pwdType 密码类型
     * @param adminPwd 高级密码
     * @param newPwd 新密码
     * @return true表示重置成功，false表示重置失败
     */
    public abstract boolean unlockPwd(int pwdType, String adminPwd, String newPwd) throws PkiException;

    /**
     * 获取常规设备内所有密钥对名
     * 
     * @return 密钥对名列表List
     */
    public abstract List<String> getKeyPairNames() throws PkiException;

    /**
     * 通过证书获取其密钥对名
     * 
     * @param cert 证书
     * @return 密钥对名
     */
    public abstract String getKeyPairName(Certificate cert) throws PkiException;

    /**
     * 获取密钥对类型
     * 
     * @param keyPairName 密钥对名
     * @return 密钥对类型
     */
    public abstract int getKeyPairType(String keyPairName) throws PkiException;

    /**
     * 获取密钥对的比特数
     * 
     * @param keyPairName 密钥对名
     * @return 密钥对所占比特
     */
    public abstract int getKeyPairBits(String keyPairName) throws PkiException;

    /**
     * 通过密钥对名，获取该密钥对名下所有证书
     * 
     * @param keyPairName 密钥对名
     * @return 证书列表List
     */
    public abstract List<Certificate> getCerts(String keyPairName) throws PkiException;

    /**
     * 获取常规设备中所有证书，即对{@link #getKeyPairNames()}返回的每个密钥对名调用{@link #getCerts(String)}的结果的合并
     * 
     * @return 证书列表List，如果不存在任何证书，则返回空列表
     */
    public List<Certificate> getCerts() throws PkiException {
        // The merged list keeps device order: key pairs in getKeyPairNames() order, each pair's
        // certificates in getCerts(String) order. A device with no key pairs, or none with
        // certificates, yields an empty list, never null.
        ArrayList<Certificate> certList = new ArrayList<Certificate>();
        Iterator<String> iterator = getKeyPairNames().iterator();
        while (iterator.hasNext()) {
            // Names are fetched once up front. Each name then triggers a separate device call, so
            // a device with three key pairs costs one name query plus three certificate queries.
            for (Certificate cert : getCerts(iterator.next())) {
                certList.add(cert);
            }
        }
        return certList;
    }

    /**
     * 获取签名算法对象，该接口对象可对原文哈希后进行签名，详见{@link ISignHash}
     * 
     * @return 签名算法对象
     */
    public abstract ISignHash getSignHashObject() throws PkiException;

    /**
     * 用证书对应的私钥对哈希值签名，详见{@link ISignHash}
     * 
     * @param cert 签名证书
     * @param algo 签名算法
     * @param param 参数块
     * @param hashValue 哈希值
     * @return 签名值
     */
    public byte[] sign(Certificate cert, int algo, Object param, byte[] hashValue) throws PkiException {
        return getSignHashObject().sign(cert, algo, param, hashValue);
    }

    /**
     * 通过密钥对名，对数据进行私钥解密，同{@link #privateKeyDecrypt(String, int, Object, byte[], int, int)}
     * 
     * @param keyPairName 密钥对名
     * @param algo 填充方案
     * @param param 参数块
     * @param cipher 密文缓冲区
     * @param offset cipher中要解密的数据起始位置
     * @param length 要解密的数据总长度
     * @return 解密出来的原文数据
     */
    public byte[] decrypt(String keyPairName, int algo, Object param, byte[] cipher, int offset, int length)
            throws PkiException {
        return privateKeyDecrypt(keyPairName, algo, param, cipher, offset, length);
    }

    /**
     * 以指定签名算法创建一个签名对象
     * 
     * @param cert 签名证书
     * @param signType 签名算法
     * @param param 参数块，不同的算法采用各自的参数块
     * 
     * @return 返回签名对象
     */
    public abstract Signature getSignatureObjectForSign(Certificate cert, int signType, Object param)
            throws PkiException;

    /**
     * 以指定签名算法创建一个签名对象，参数块为null
     * 
     * @param cert 签名证书
     * @param signType 签名算法
     * 
     * @return 返回签名对象
     */
    public Signature getSignatureObjectForSign(Certificate cert, int signType) throws PkiException {
        // Passing a null parameter block is the contract for algorithms that need no extra
        // parameters. Each subclass must accept null here.
        return getSignatureObjectForSign(cert, signType, null);
    }

    /**
     * 获取解密封套密钥对象，用于对数字信封的对称加密密钥解密
     * 
     * @return 解密封套密钥对象
     */
    public abstract IEnvelopedDataDecryptKey getEnvelopedDataDecryptKeyObject() throws PkiException;

    /**
     * 获取私钥解密对象，用该密钥对数据进行私钥解密
     * 
     * @param keyPairName 密钥对名
     * @return 私钥解密对象
     */
    public abstract IPrivateKeyDecrypt getPrivateKeyDecryptObject(String keyPairName) throws PkiException;

    /**
     * 通过密钥对名，对数据进行私钥解密
     * 
     * @param keyPairName 密钥对名
     * @param padding 填充方案
     * @param param 参数块
     * @param in 密文缓冲区
     * @param inOffset in中要解密的数据起始位置
     * @param inLen 要解密的数据总长度
     * @return 解密出来的原文数据
     */
    public byte[] privateKeyDecrypt(String keyPairName, int padding, Object param, byte[] in, int inOffset, int inLen)
            throws PkiException {
        // Declared outside the try so the finally block can see it. If getPrivateKeyDecryptObject
        // throws, the variable stays null and the instanceof test below is false, so nothing is
        // freed.
        IPrivateKeyDecrypt privateKeyDecrypt = null;
        try {
            privateKeyDecrypt = getPrivateKeyDecryptObject(keyPairName);
            return privateKeyDecrypt.decrypt(padding, param, in, inOffset, inLen);
        } finally {
            // Only decrypt objects that also implement Freeable own native resources to release.
            // They are freed on both success and failure, so callers must not keep the object from
            // getPrivateKeyDecryptObject past this call.
            if (privateKeyDecrypt instanceof Freeable) {
                ((Freeable) privateKeyDecrypt).free();
            }
        }
    }

    /**
     * 通过密钥对名，对数据进行私钥解密，参数块为null
     * 
     * @param keyPairName 密钥对名
     * @param padding 填充方案
     * @param in 密文缓冲区
     * @param inOffset in中要解密的数据起始位置
     * @param inLen 要解密的数据总长度
     * @return 解密出来的原文数据
     */
    public byte[] privateKeyDecrypt(String keyPairName, int padding, byte[] in, int inOffset, int inLen)
            throws PkiException {
        // This overload supplies no parameter block, so the full overload sees param as null.
        return privateKeyDecrypt(keyPairName, padding, null, in, inOffset, inLen);
    }

    /**
     * 通过密钥对名，对数据进行私钥解密，参数块为null
     * 
     * @param keyPairName 密钥对名
     * @param padding 填充方案
     * @param in 密文
     * @return 解密出来的原文数据
     */
    public byte[] privateKeyDecrypt(String keyPairName, int padding, byte[] in) throws PkiException {
        // This overload covers the whole array: offset 0, length in.length. A null in throws
        // NullPointerException here, before the device is touched.
        return privateKeyDecrypt(keyPairName, padding, null, in, 0, in.length);
    }

    /**
     * 通过密钥对名，对数据进行私钥解密
     * 
     * @param keyPairName 密钥对名
     * @param padding 填充方案
     * @param param 参数块
     * @param in 密文
     * @return 解密出来的原文数据
     */
    public byte[] privateKeyDecrypt(String keyPairName, int padding, Object param, byte[] in) throws PkiException {
        // Same whole-array span as the overload above, but the caller's parameter block is passed
        // through unchanged.
        return privateKeyDecrypt(keyPairName, padding, param, in, 0, in.length);
    }

    /**
     * 设置验证密码UI对象
     * 
     * @param verifyPwdUI 验证密码UI接口
     */
    public abstract void setVerifyPwdUIObject(IVerifyPwd verifyPwdUI) throws PkiException;
}
