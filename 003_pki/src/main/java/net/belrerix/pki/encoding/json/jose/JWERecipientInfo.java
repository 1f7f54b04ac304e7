/*
 * Holds one recipient's part of a JWE message: the Base64Url encrypted CEK string, the recipient's
 * unprotected header, the CEK algorithm name, a certificate id type and a certificate, all fixed
 * by the package-private constructor. A certificate-and-private-key pair and a decrypted key can
 * be attached later through setters that return this, so calls can be chained.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * JWE数据加密密钥
 * 
 * @ClassName: JWERecipientInfo
 */
public class JWERecipientInfo {

	private int certIdType = 0;// 接收者证书唯一标识
	private Header unprotectedHeader;// 用户未受保护的头部信息
	private String encrypted_key;// 加密的CEK密钥，Base64Url编码
	private X509Certificate cert;// 接收人公钥证书
	/**
	 * Stays null until setX509CertificateAndPrivateKey is called; once set, getCert reads its
	 * certificate instead of the cert field.
	 */
	private JWEX509CertificateAndPrivateKey certAndPrivateKey = null;
	/**
	 * Holds only what setDecryptKey stores; nothing in this class fills it.
	 */
	private byte[] decrytKey;
	private String cekAlgoName;

	JWERecipientInfo(Header inUnprotectedHeader, String inEncrypted_key, String inCekAlgoName, int inCertIdType,
			X509Certificate cert) {
		unprotectedHeader = inUnprotectedHeader;
		encrypted_key = inEncrypted_key;
		cekAlgoName = inCekAlgoName;
		certIdType = inCertIdType;
		this.cert = cert;
	}

	/**
	 * 获取加密的CEK密钥
	 * @return 加密的CEK密钥 Base64Url编码
	 */
	public String getEncryptedKey() {
		return encrypted_key;
	}

    /**
     * 获取接收者证书唯一标识
     * @return 接收者证书唯一标识类型
     */
	public int getCertIdType() {
		return certIdType;
	}

	public String getCekAlgo() {
		return cekAlgoName;
	}

	public X509Certificate getCert() {
		// An attached pair takes precedence, so the constructor's certificate is returned only
		// when no pair is set.
		if (certAndPrivateKey != null) {
			return certAndPrivateKey.getCert();
		}
		return cert;
	}

	public JWERecipientInfo setX509CertificateAndPrivateKey(JWEX509CertificateAndPrivateKey certAndPrivateKey) {
		this.certAndPrivateKey = certAndPrivateKey;
		return this;
	}

	public JWEX509CertificateAndPrivateKey getX509CertificateAndPrivateKey() {
		return certAndPrivateKey;
	}

	/**
	 * 获取未受保护的头部信息
	 * @param key 非受保护头部节点的key值
	 * @return JWE数据加密结构体中协议参数节点内容。
	 */
	public JSON getUnProtectedHeader(String key) {
		if (unprotectedHeader == null) {
			return null;
		}
		return unprotectedHeader.getHeaderJsonValue(key);
	}

	/**
	 * 获取未受保护的头部信息
	 * @param key 非受保护头部节点的key值
	 * @return 字符串结果。
	 */
	public String getUnProtectedHeaderString(String key) {
		if (unprotectedHeader == null) {
			return null;
		}
		// A null lookup result or a non-string JSON value both fall through to null, since
		// instanceof is false for either.
		if (unprotectedHeader.getHeaderJsonValue(key) instanceof JSONString) {
			JSONString value = (JSONString) unprotectedHeader.getHeaderJsonValue(key);
			return value.getString();
		}
		return null;
	}

    /**
     * 获取未受保护的头部信息
     * @return 未受保护的头部
     */
	public Header getUnProtectHeader() {
		return unprotectedHeader;
	}

	public JWERecipientInfo setDecryptKey(byte[] key) {
		decrytKey = key;
		return this;
	}

	public byte[] getDecryptKey() {
		return decrytKey;
	}
}
