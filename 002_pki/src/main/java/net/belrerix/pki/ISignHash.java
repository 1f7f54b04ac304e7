package net.belrerix.pki;

/**
 * 签哈希接口，对原文哈希后的数据进行签名
 * 
 */
public interface ISignHash {

    /**
     * 对原文哈希后的数据进行签名
     * 
     * @param cert 签名证书
     * @param signType 签名算法
     * @param param 可以设置一些扩展项
     * @param in 待签名的原文哈希后的数据
     * @return 签名数据
     */
    public byte[] sign(Certificate cert, int signType, Object param, byte[] in) throws PkiException;
}
