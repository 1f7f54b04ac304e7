package net.belrerix.pki;

/**
 * 解密密钥对象，可用该对象接口对对称加密密钥解密
 * 
 */
public interface IEnvelopedDataDecryptKey {

    /**
     * RecipientIdentifier类型：颁发者名和序列号
     */
    public final static int RID_TYPE_ISSUERNAME_AND_SN = 1;

    /**
     * RecipientIdentifier类型：密钥ID
     */
    public final static int RID_TYPE_KEYID = 2;

    /**
     * 解密对称加密密钥
     *
     * @param ridType RecipientIdentifier类型，有以下两种类型：
     * <ul>
     * <li>{@link #RID_TYPE_ISSUERNAME_AND_SN}</li>
     * <li>{@link #RID_TYPE_KEYID}</li>
     * </ul>
     * 
     * @param rid RecipientIdentifier的值
     * @param keyEncAlgorithm 密钥加密算法
     * @param keyEncAlgorithmParams 密钥加密算法参数
     * @param encryptedKeyValue 加密的密钥值
     * @return 解密出来的密钥值
     */
    public byte[] decrypt(int ridType, byte[] rid, int keyEncAlgorithm, Object keyEncAlgorithmParams,
            byte[] encryptedKeyValue) throws PkiException;

    /**
     * 获取解密证书
     *
     * @return 解密证书
     */
    public Certificate getDecryptCertificate() throws PkiException;
}
