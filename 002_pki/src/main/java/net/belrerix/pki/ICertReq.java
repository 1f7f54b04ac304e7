package net.belrerix.pki;

/**
 * 证书请求相关的设备接口
 * 
 */
public interface ICertReq {

    /**
     * 产生密钥对
     * 
     * @param keyPairType 密钥对类型
     * @return 成功则返回新建密钥对名
     */
    public String generateKeyPair(int keyPairType) throws PkiException;

    /**
     * 删除密钥对
     * 
     * @param keyPairName 密钥对名
     */
    public void deleteKeyPair(String keyPairName) throws PkiException;

    /**
     * 删除证书
     * 
     * @param cert 证书
     */
    public void deleteCert(Certificate cert) throws PkiException;

    /**
     * 获取请求证书时的签名接口对象，该对象对原文哈希后再签名
     * 
     * @param keyPairName 密钥对名
     */
    public ICertReqSignHash getCertReqSignHashObject(String keyPairName) throws PkiException;

    /**
     * 创建PKCS#10证书请求
     * 
     * @param keyPairName 密钥对名
     * @param subjectName 证书请求主体名
     * @param signType 签名算法
     * @param param 可以设置一些扩展项
     * @return PKCS10证书请求数据
     */
    public byte[] generatePKCS10CertReq(String keyPairName, String subjectName, int signType, Object param)
            throws PkiException;

    /**
     * 存储证书到设备
     * 
     * @param cert 证书
     */
    public void installCert(Certificate cert) throws PkiException;

    /**
     * 存储签名证书和加密证书到设备
     * 
     * @param cert 签名证书
     * @param encCert 加密证书
     * @param flag 标志
     * @param digitalEnvelope 数字信封数据
     */
    public void installCert(Certificate cert, Certificate encCert, int flag, byte[] digitalEnvelope)
            throws PkiException;

    /**
     * 存储加密证书到设备
     * 
     * @param encCert 加密证书（或加密密钥）
     * @param encIDType 加密密钥ID类型
     * @param encID 加密密钥ID
     */
    public void installEncCert(byte[] encCert, int encIDType, byte[] encID) throws PkiException;
}
