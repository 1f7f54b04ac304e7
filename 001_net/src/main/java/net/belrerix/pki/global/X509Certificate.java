package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;

/**
 * 定义x509证书相关的操作<br>
 */
public abstract class X509Certificate {
	
	/**
	 * Public key type codes returned by getPublicKeyType; the values are not in declaration order
	 * (P224 is 10), so compare by name, never by range.
	 */
	public static final int RSA = 1;
	public static final int SM2 = 2;
	public static final int P224 = 10;
	public static final int P256 = 3;
	public static final int P384 = 4;
	public static final int P521 = 5;
	public static final int RSA_PSS = 6;
	public static final int RSA_OAEP = 7;
	public static final int DH = 8;
	public static final int DSA = 9;
	public static final int UNKNWON_PUBLICKEY_TYPE = -1;

	
	/**
	 * Certificate class codes returned by getCertClass; 7 and 11 are not used, and 0 means the
	 * class could not be determined.
	 */
	public static final int CERT_CLASS_SELFSIGN = 1;
	public static final int CERT_CLASS_SELFISSUER = 2;
	public static final int CERT_CLASS_CA = 3;
	public static final int CERT_CLASS_TSA = 4;
	public static final int CERT_CLASS_OCSP = 5;
	public static final int CERT_CLASS_ORGANIZATION = 6;
	public static final int CERT_CLASS_EMPLOYEE = 8;
	public static final int CERT_CLASS_INDIVIDUAL = 9;
	public static final int CERT_CLASS_SERVER = 10;
	public static final int CERT_CLASS_CODESIGN = 12;
	public static final int CERT_CLASS_UNKNOWN = 0;
	
	/**
	 * 未吊销
	 */
	public static final int STATUS_UNREVOKED = 1;
	
	/**
	 * 状态未知
	 */
	public static final int STATUS_UNDETERMINED = -1;
	
	/**
	 * 已吊销
	 */
	public static final int STATUS_REVOKED = 0;
	
	/**
	 * CA证书已吊销
	 */
	public static final int STATUS_CA_REVOKED = -2;
	
	/**
	 * 验证证书的吊销状态
	 */
	public static final int STATUS_VERIFY_FLAG_VERIFY_REVOKE = 1;
	
	/**
	 * 在线方式验证
	 */
	public static final int STATUS_VERIFY_FLAG_ONLINE = 2;
	
	/**
	 * 验证CA证书是否已经吊销
	 */
	public static final int STATUS_VERIFY_FLAG_VERIFY_CACERT_REVOKE = 4;

	/**
	 * 通过OCSP验证证书的吊销状态
	 */
	public static final int STATUS_VERIFY_FLAG_VERIFY_OCSP = 16;

	/**
	 * 通过CRL验证证书的吊销状态
	 */	
	public static final int STATUS_VERIFY_FLAG_VERIFY_CRL = 32;
	
	/**
	 * Key usage bit flags for testing against getKeyUsage with a bitwise AND; each is a distinct
	 * power of two, so several can be combined.
	 */
	public static final int KEYUSAGE_DIGITALSIGNATURE = 1;
	/**
	 * NONREPUDIATION and CONTENTCOMMITMENT share the value 2, so testing either flag gives the
	 * same result.
	 */
	public static final int KEYUSAGE_NONREPUDIATION = 2;
	
    /** keyUsage contentCommitment */
    public static final int KEYUSAGE_CONTENTCOMMITMENT = 0x02;
    
	public static final int KEYUSAGE_KEYENCIPHERMENT = 4;
	public static final int KEYUSAGE_DATAENCIPHERMENT = 8;
	public static final int KEYUSAGE_KEYAGREEMENT = 16;
	public static final int KEYUSAGE_KEYCERTSIGN = 32;
	public static final int KEYUSAGE_CRLSIGN = 64;
	public static final int KEYUSAGE_ENCIPHERONLY = 128;
	public static final int KEYUSAGE_DECIPHERONLY = 256;

	/**
	 * Factory methods for the one-shot helpers below; returning null makes those helpers throw
	 * PkiException instead of a NullPointerException.
	 */
	public abstract ISign newSignObject() throws PkiException;
	public abstract IVerify newVerifyObject() throws PkiException;
	public abstract IPrivateKeyDecrypt newPrivateKeyDecryptObject() throws PkiException;
	public abstract IPublicKeyEncrypt newPublicKeyEncryptObject() throws PkiException;

	/**
	 * 用证书的私钥进行签名
	 * @param data
	 * @param offset
	 * @param len
	 * @return 签名结果
	 * @throws PkiException
	 */
	public byte[] sign(byte[] data, int offset, int len) throws PkiException {
		// Declared outside the try so the finally block can release it even when signUpdate or
		// signFinal throws.
		ISign signObj = null;
		try {
			signObj = newSignObject();
			if (signObj == null) {
				throw new PkiException("newSignObject fail");
			}
			signObj.signUpdate(data, offset, len);
			return signObj.signFinal();
		} finally {
			// instanceof is false for null, so this also covers newSignObject failing before
			// assignment; only Freeable objects hold resources to release.
			if (signObj instanceof Freeable) {
				((Freeable) signObj).free();
			}
		}
	}
	
	/**
	 * 用证书的私钥进行签名
	 * @param data
	 * @return 签名结果
	 * @throws PkiException
	 */
	public byte[] sign(byte[] data) throws PkiException {
		// Signs the whole array; a null data throws NullPointerException before any sign object is
		// created.
		return sign(data, 0, data.length);
	}
	
	/**
	 * 验证签名
	 * @param data 数据
	 * @param offset
	 * @param len
	 * @param signature 签名
	 * @return
	 * @throws PkiException
	 */
	public boolean verifySignature(byte[] data, int offset, int len, byte[] signature) throws PkiException {
		// The verifier is created per call and freed in finally, so no state carries over between
		// verifications.
		IVerify verifyObj = null;
		try {
			verifyObj = newVerifyObject();
			if (verifyObj == null) {
				throw new PkiException("newVerifyObject fail");
			}
			verifyObj.verifyUpdate(data, offset, len);
			return verifyObj.verifyFinal(signature);
		} finally {
			if (verifyObj instanceof Freeable) {
				((Freeable) verifyObj).free();
			}
		}
	}
	
	/**
	 * 验证签名
	 * @param data 数据
	 * @param signature 签名
	 * @return
	 * @throws PkiException
	 */
	public boolean verifySignature(byte[] data, byte[] signature) throws PkiException {
		// Uses the whole array as the signed data; the signature is passed through unchanged.
		return verifySignature(data, 0, data.length, signature);
	}
	
	/**
	 * 用证书的公钥加密
	 * @param data
	 * @return
	 * @throws PkiException
	 */
	public byte[] encrypt(byte[] data) throws PkiException {
		// Same create, use and free pattern as sign, so a failed encrypt still releases the
		// encrypter.
		IPublicKeyEncrypt publicKeyEncryptObj = null;
		try {
			publicKeyEncryptObj = newPublicKeyEncryptObject();
			if (publicKeyEncryptObj == null) {
				throw new PkiException("newPublicKeyEncryptObject fail");
			}
			return publicKeyEncryptObj.encrypt(data);
		} finally {
			if (publicKeyEncryptObj instanceof Freeable) {
				((Freeable) publicKeyEncryptObj).free();
			}
		}
	}
	
	/**
	 * 用证书的私钥解密
	 * @param data
	 * @return
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] data) throws PkiException {
		// Same create, use and free pattern as sign; the decrypter is freed even when decryption
		// throws.
		IPrivateKeyDecrypt privateKeyDecryptObj = null;
		try {
			privateKeyDecryptObj = newPrivateKeyDecryptObject();
			if (privateKeyDecryptObj == null) {
				throw new PkiException("newPrivateKeyDecryptObject fail");
			}
			return privateKeyDecryptObj.decrypt(data);
		} finally {
			if (privateKeyDecryptObj instanceof Freeable) {
				((Freeable) privateKeyDecryptObj).free();
			}
		}
	}

	/**
	 * 获取证书的二进制编码
	 * @return
	 * @throws PkiException
	 */
	public abstract byte[] derEncode() throws PkiException;
	/**
	 * 获取证书的PEM编码
	 * @return
	 * @throws PkiException
	 */
	public abstract String pemEncode() throws PkiException;
	
	/**
	 * 获取证书的私钥
	 * @param password 私钥保护密码
	 * @throws PkiException
	 */
	public abstract void getPrivateKey(String password) throws PkiException;

	//基本字段
	
	/**
	 * 获取主题字段
	 * @return
	 * @throws PkiException
	 */
	public abstract String getSubject() throws PkiException;
	/**
	 * 获取签发者字段
	 * @return
	 * @throws PkiException
	 */
	public abstract String getIssuer() throws PkiException;
	/**
	 * 获取证书序列号
	 * @return
	 * @throws PkiException
	 */
	public abstract String getSerialNumber() throws PkiException;
	/**
	 * 获取证书的开始有效日期
	 * @return
	 * @throws PkiException
	 */
	public abstract Date getValidityStart() throws PkiException;
	/**
	 * 获取证书的结束有效日期
	 * @return
	 * @throws PkiException
	 */
	public abstract Date getValidityEnd() throws PkiException;
	/**
	 * 判断证书是否在有效期内
	 * @return
	 * @throws PkiException
	 */
	public boolean isInValidity() throws PkiException {
		// Checks against the current system time at the moment of the call.
		return isInValidity(new Date());
	}
	/**
	 * 判断证书是是否在某时刻在有效期内
	 * @param d
	 * @return
	 * @throws PkiException
	 */
	public boolean isInValidity(Date d) throws PkiException {
		// Both bounds are inclusive: a time exactly equal to the start or end date counts as
		// valid.
		if (d.before(getValidityStart()) || d.after(getValidityEnd())) {
			return false;
		}
		return true;
	}
	
	/**
	 * 获取KeyUsage
	 * @return
	 * @throws PkiException
	 */
	public abstract int getKeyUsage() throws PkiException;
	/**
	 * 获取证书公钥的有效长度
	 * @return
	 * @throws PkiException
	 */
	public abstract int getPublicKeyBits() throws PkiException;
	/**
	 * 获取证书公钥的密钥类型
	 * @return 返回公钥的密钥类型，返回类型为常量X509Certificate.RSA, X509Certificate.SM2等
	 * @throws PkiException
	 */
	public abstract int getPublicKeyType() throws PkiException;

	/**
	 * 获取传入OID的字符串扩展字段
	 * @param oid
	 * @return
	 * @throws PkiException
	 */
	public abstract String getStringExtension(String oid) throws PkiException;

	/**
	 * 获取证书扩展字段extended key usage中的purpose的OID
	 * @return
	 * @throws PkiException
	 */
	public abstract String[] getExtKeyUsage() throws PkiException;
	/**
	 * 获取证书的主体公钥标识
	 * @return
	 * @throws PkiException
	 */
	public abstract byte[] getSubjectPublicKeyIdentifier() throws PkiException;

	
	//签发者DN扩展字段
	
	/**
	 * 获取签发者主题中的C项
	 * @return
	 * @throws PkiException
	 */
	public abstract String getIssuerC() throws PkiException;
	/**
	 * 获取签发者主题中的ST项
	 * @return
	 * @throws PkiException
	 */
	public abstract String getIssuerST() throws PkiException;
	/**
	 * 获取签发者主题中的L项
	 * @return
	 * @throws PkiException
	 */
	public abstract String getIssuerL() throws PkiException;
	/**
	 * 获取签发者主题中的O项
	 * @return
	 * @throws PkiException
	 */
	public abstract String getIssuerO() throws PkiException;
	/**
	 * 获取签发者主题中的OU项
	 * @return
	 * @throws PkiException
	 */
	public abstract String[] getIssuerOU() throws PkiException;
	/**
	 * 获取签发者主题中的CN项
	 * @return
	 * @throws PkiException
	 */
	public abstract String[] getIssuerCN() throws PkiException;
	
	//主题DN扩展字段
	
	/**
	 * 获取主题中的C项
	 * @return
	 * @throws PkiException
	 */
	public abstract String getC() throws PkiException;
	/**
	 * 获取主题中的ST项
	 * @return
	 * @throws PkiException
	 */
	public abstract String getST() throws PkiException;
	/**
	 * 获取主题中的L项
	 * @return
	 * @throws PkiException
	 */
	public abstract String getL() throws PkiException;
	/**
	 * 获取主题中的O项
	 * @return
	 * @throws PkiException
	 */
	public abstract String getO() throws PkiException;
	/**
	 * 获取主题中的OU项
	 * @return
	 * @throws PkiException
	 */
	public abstract String[] getOU() throws PkiException;
	/**
	 * 获取主题中的CN项
	 * @return
	 * @throws PkiException
	 */
	public abstract String[] getCN() throws PkiException;
	/**
	 * 获取主题中的E项
	 * @return
	 * @throws PkiException
	 */
	public abstract String[] getEmail() throws PkiException;
	/**
	 * 获取DNS项
	 * @return
	 * @throws PkiException
	 */
	public abstract String[] getDNS() throws PkiException;
	/**
	 * 获取IP项
	 * @return
	 * @throws PkiException
	 */
	public abstract String[] getIP() throws PkiException;
	/**
	 * 获取UPN
	 * @return
	 * @throws PkiException
	 */
	public abstract String getUPN() throws PkiException;
	
	//证书扩展字段
	
	/**
	 * 获取证书类型
	 * @return
	 * @throws PkiException
	 */
	public abstract int getCertClass() throws PkiException;

	/**
	 * 验证指定的证书<br>
	 * <listonly>flags的参数可以进行逻辑或操作</listonly>
	 * 
	 * @param flags
	 *            <listonly><li>{@link #STATUS_VERIFY_FLAG_VERIFY_REVOKE}</li>
	 *            <li>{@link #STATUS_VERIFY_FLAG_ONLINE}</li>
	 *            <li> {@link #STATUS_VERIFY_FLAG_VERIFY_CACERT_REVOKE}</li>
	 *            <li>{@link #STATUS_VERIFY_FLAG_VERIFY_CRL}</li>
	 *            <li> {@link #STATUS_VERIFY_FLAG_VERIFY_OCSP}</li> </listonly>
	 * @return <listonly><li>{@link #STATUS_REVOKED}:证书被吊销</li>
	 *         <li>{@link #STATUS_UNREVOKED}:证书未被吊销</li>
	 *         <li>{@link #STATUS_UNDETERMINED}:证书状态未知</li></listonly>
	 * @throws PkiException
	 */
	public abstract int verify(int flags) throws PkiException;

	/**
	 * 获取吊销证书的所有相关吊销信息
	 * 
	 * @return
	 * @throws PkiException
	 */
	public abstract RevokeInfo getRevokeInfo() throws PkiException;
	/**
	 * 构建证书链
	 * @return 证书链
	 * @throws PkiException
	 */
	public abstract X509Certificate[] buildCertPath() throws PkiException;
	
	/**
	 * 获取证书的指纹
	 * @return
	 * @throws PkiException
	 */
	 public abstract byte[] computeThumbprint(String algorithm) throws PkiException;
	 
	/**
	 * 获取证书私钥所在设备
	 * 
	 * @return 返回证书设备对象
	 * @throws PkiException
	 */
	public Device getDevice() throws PkiException {
		// Default when no private key device applies; callers must handle null.
		return null;
	};
	
	/**
	 * 复制证书对象
	 * 
	 * @return 复制得到的证书对象
	 * @throws PkiException
	 */
	public X509Certificate dup() throws PkiException {
		// Default returns the same instance rather than a copy, so changes through the result
		// affect this object.
		return this;
	};
};
