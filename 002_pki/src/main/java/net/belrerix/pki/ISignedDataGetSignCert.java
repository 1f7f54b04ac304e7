package net.belrerix.pki;

/**
 * 获取SignedData消息中签名证书的接口
 * 
 */
public interface ISignedDataGetSignCert {

    /**
     * 根据message中第idx个签名者，返回对应的证书
     * 
     * @param idx message中第idx个签名者
     * @param message 完整的signedData消息
     * @return 该idx对应的证书
     */
    public Certificate[] getCerts(int idx, byte[] message);
}
