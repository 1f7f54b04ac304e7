package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * 证书与私钥对，用于密钥与证书的关联及管理
 */
public final class X509CertificateAndPrivateKey
{
	private X509Certificate cert;
	private Signable signer;
	private PrivateKeyDecrypter decrypter;
	private IKeyAgreement keyAgreementObj;
	
	/**
	 * 构造函数 
	 * @param cert 证书
	 * @param signer 签名接口
	 * @param decrypter 解密接口
	 * @throws PkiException 出错时产生异常
	 */
	public X509CertificateAndPrivateKey(X509Certificate cert, Signable signer, PrivateKeyDecrypter decrypter) throws PkiException
	{
		this(cert, signer, decrypter, null);
	}
	
	/**
	 * 构造函数 
	 * @param cert 证书
	 * @param signer 签名接口
	 * @param decrypter 解密接口
	 * @param keyAgreementObj 密钥协商接口
	 * @throws PkiException 出错时产生异常
	 */
	public X509CertificateAndPrivateKey(X509Certificate cert, Signable signer, PrivateKeyDecrypter decrypter, IKeyAgreement keyAgreementObj) throws PkiException
	{
		if (cert==null)
		{
			throw new PkiException("cert is null");
		}
		// At least one key capability is required; any single one may be null, so each getter may
		// return null.
		if (signer==null && decrypter==null && keyAgreementObj==null)
		{
			throw new PkiException("signer, decrypter and keyAgreementObj are all null");
		}
		this.cert = cert;
		this.signer = signer;
		this.decrypter = decrypter;
		this.keyAgreementObj = keyAgreementObj;
	}
	
	/**
	 * 获取证书
	 * @return X509Certificate对象
	 */
	public X509Certificate getCert()
	{
		return cert;
	}
	
	/**
	 * 获取签名接口
	 * @return 签名接口对象
	 */
	public Signable getSigner()
	{
		return signer;
	}
	
	/**
	 * 获取解密接口
	 * @return 解密接口对象
	 */
	public PrivateKeyDecrypter getPrivateKeyDecrypter()
	{
		return decrypter;
	}
	
	/**
	 * 获取密钥协商接口
	 * @return 密钥协商接口对象
	 */
	public IKeyAgreement getKeyAgreementObject()
	{
		return keyAgreementObj;
	}
}
