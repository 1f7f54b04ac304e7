package net.belrerix.pki;

/**
 * 私钥解密对象，可用该对象接口对数据进行私钥解密
 * 
 */
public interface IPrivateKeyDecrypt {

    /**
     * 对数据进行私钥解密
     * 
     * @param padding 填充方案
     * @param param 参数块
     * @param in 密文缓冲区
     * @param inOffset in中要解密的数据起始位置
     * @param inLen 要解密的数据总长度
     * @return 解密出来的原文数据
     */
    public byte[] decrypt(int padding, Object param, byte[] in, int inOffset, int inLen) throws PkiException;
}
