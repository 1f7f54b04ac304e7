package net.belrerix.pki;

/**
 * 请求证书时的签名算法接口，由常规设备实现
 * 
 */
public interface ICertReqSignHash {

    /**
     * 对哈希后的数据进行签名
     * 
     * @param padding 填充方案
     * @param hashAlgorithm 哈希算法
     * @param hash 哈希后的数据，即与hashAlgorithm对应的哈希结果
     * @return 签名结果
     */
    public byte[] sign(int padding, Object hashAlgorithm, byte[] hash) throws PkiException;

    /**
     * 计算SM2的Z值
     * 
     * @param hashAlgo 哈希算法
     * @return Z的值
     */
    public byte[] ComputeSM2Z(int hashAlgo) throws PkiException;
}
