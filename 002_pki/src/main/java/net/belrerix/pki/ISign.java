package net.belrerix.pki;

/**
 * 签名算法接口，对原文进行签名
 * 
 */
public interface ISign {

    /**
     * 对原文进行签名
     * 
     * @param cert 签名证书
     * @param signType 签名算法
     * @param param 可以设置一些扩展项
     * @param in 待签名的原文
     * @return 签名数据
     */
    public byte[] sign(Certificate cert, int signType, Object param, byte[] in) throws PkiException;
}
