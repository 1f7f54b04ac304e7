package net.belrerix.pki;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备需要继承实现的接口
 * 
 */
public abstract class GeneralDevice implements Freeable {
	// 密钥类型
	/**
	 * RSA 密钥
	 */
	public static final int KEYPAIR_TYPE_RSA       = 1;
	/**
	 * DSA 密钥
	 */
	public static final int KEYPAIR_TYPE_DSA       = 2;
	/**
	 * DH参数
	 */
	public static final int KEYPAIR_TYPE_DH        = 3;
	/**
	 * SM2密钥
	 */
	public static final int KEYPAIR_TYPE_SM2       = 4;
	/**
	 * NIST P-192
	 */
	public static final int KEYPAIR_TYPE_P192      = 5;
	/**
	 * NIST P-224
	 */
	public static final int KEYPAIR_TYPE_P224      = 6;
	/**
	 * NIST P-256
	 */
	public static final int KEYPAIR_TYPE_P256      = 7;
	/**
	 * NIST P-384
	 */
	public static final int KEYPAIR_TYPE_P384      = 8;
	/**
	 * NIST P-521
	 */
	public static final int KEYPAIR_TYPE_P521      = 9;
	/**
	 * WAPI密钥
	 */
	public static final int KEYPAIR_TYPE_WAPI      = 10;
	/**
	 * 未知密钥
	 */
	public static final int KEYPAIR_TYPE_UNKNOWN   = -1;

	/**
	 * 获得设备ID
	 * @return 设备ID
	 * @throws PkiException
	 */
	public abstract String getId() throws PkiException;

	/**
	 * 获得设备类型名称
	 * @return 设备类型名称
	 * @throws PkiException
	 */
	public abstract String getTypeName() throws PkiException;
	
	/**
	 * 设置设备类型名称
	 * @param typeName 设备类型名称
	 * @throws PkiException
	 */
	public abstract void setTypeName(String typeName) throws PkiException;

	/**
	验证密码
	 @param pwdType
	 		密码类型 0：验证保护口令，1：验证操作口令
	 @param pwd
	 		密码
	 @return true-密码验证成功,false-失败

	 @throws PkiException
	 */
	public abstract boolean verifyPwd(
			int pwdType,
			String pwd)
			throws PkiException;

	/**
	获得密码剩余重试次数

	向设备验证密码时，如验证密码失败，应首先调用此方法来判断剩余重试次数，
	如返回值大于0，则表示密码验证失败而且还可继续重试，可以进行重新输入密码验证；
	如返回值等于0，则表示密码已被锁死，不能再继续使用此密码，应再继续验证操作口令
	，如操作口令验证成功，则可能使用unlockPwd修改密码再次使用之；
	如返回值为负值，则表示密码已被注销（一般由多个次操作口令验证失败导致），应
	尝试其他密码进行验证。

	验证其它类型密码时，如果前一类型密码被锁死后，将不能够再验证其它类型密码，
	应尝试其他密码进行验证。
	 @param pwdType
	 		密码类型 0保护口令，1操作口令。
	 @return 剩余重试次数，请参照函数描述，<0表示已注销，0表示已锁死，>=1表示剩余重试次数

	 @throws PkiException
	 */
	public abstract int getPwdRetryNumber(int pwdType)
			throws PkiException;

	/**
	 修改密码
	 @param pwdType
	 		密码类型 0-保护口令，1-操作口令
	 @param oldPwd
	 		旧密码
	 @param newPwd
	 		新密码

	 @return  true--成功，false--失败

	 @throws PkiException
	 */
	public abstract boolean changePwd(
			int pwdType,
			String oldPwd,
			String newPwd)
			throws PkiException;

	/**
	 解锁操作口令
	 @param pwdType
	 		密码类型 0-保护口令，1-操作口令
	 @param puk
	 		解锁口令
	 @param newPwd
	 		新操作口令

	 @return true--解锁成功，false--解锁失败

	 @throws PkiException
	 */
	public abstract boolean unlockPwd(
			int pwdType,
			String puk,
			String newPwd)
			throws PkiException;

	/**
	 获取设备中所有密钥对名称列表，返回字符串列表对象
	 @return 字符串列表对象
	 @throws PkiException
	 */
	public abstract List<String> getKeyPairNames()
			throws PkiException;

	/**
	 根据证书对象获取其所属密钥名称
	 @param cert
	 		证书对象
	 @return 密钥名称，为null表示没有对应的密钥名称

	 @throws PkiException
	 */
	public abstract String getKeyPairName(Certificate cert) throws PkiException;

	/**
	 获取密钥对的算法类型
	 @param keypairName
	 		密钥对名
	 @return int类型的密钥对算法类型：RSA，DSA等

	 @throws PkiException
	 */
	public abstract int getKeyPairType(
			String keypairName)
			throws PkiException;

	/**
	 获取密钥对的长度
	 @param keypairName
	 		密钥对名
	 @return 密钥对的长度（以位为单位）

	 @throws PkiException
	 */
	public abstract int getKeyPairBits(
			String keypairName) throws
			PkiException;

	/**
	 获取指定密钥对上的所有证书

	 @param keypairName
	 		密钥对名称
	 @return 证书对象列表

	 @throws PkiException
	 */
	public abstract List<Certificate> getCerts(String keypairName)
			throws PkiException;

	/**
	 获取设备中所有证书对象，返回证书对象列表

	 @return 证书对象列表

	 @throws PkiException
	 */
	public List<Certificate> getCerts()
			throws PkiException {
		// Certificates are gathered key pair by key pair, in the order getKeyPairNames returns
		// them. Nothing removes duplicates, so a certificate returned for two key pairs appears
		// twice. A device with no key pairs gives an empty list. Each call builds a new list, so
		// the caller may change it freely.
		ArrayList<Certificate> certs = new ArrayList<Certificate>();
		List<String> names = getKeyPairNames();
		for (String name : names) {
			List<Certificate> certsInKeypair = getCerts(name);
			for (Certificate cert : certsInKeypair) {
				certs.add(cert);
			}
		}
		return certs;
	}
	
	/**
	 获得设备上签名操作对象
	 @return 签名操作对象

	 @throws PkiException
	 */
	public abstract ISignHash getSignHashObject()
			throws PkiException;
			
	/**
	 获得设备上签名操作对象
	 @param cert
	 		指定签名使用的证书
	 @param signAlgo
	 		签名算法，如Signature.RSA_MD5, Signature.SM2
	 @param param
	 		预留，保留使用，默认传null
	 @return 签名操作对象

	 @throws PkiException
	 */
	public abstract Signature getSignatureObjectForSign(
			Certificate cert,
			int signAlgo,
			Object param) throws PkiException;
			
	/**
	 获得设备上签名操作对象
	 @param cert
	 		指定签名使用的证书
	 @param signAlgo
	 		签名算法，如Signature.RSA_MD5, Signature.SM2
	 @return 签名操作对象

	 @throws PkiException
	 */
	public Signature getSignatureObjectForSign(
			Certificate cert,
			int signAlgo) throws PkiException {
		// The reserved param is passed as null, the default its documentation asks for.
		return getSignatureObjectForSign(cert, signAlgo, null);
	}

	/**
	 获得设备上数字信封解密操作对象
	 @return 数字信封解密操作对象
	 @throws PkiException
	 */
	public abstract IEnvelopedDataDecryptKey getEnvelopedDataDecryptKeyObject()
			throws PkiException;

	/**
	 获得设备上秘钥协商解密操作对象（即非对称解密）
	 @param keypairName
	 		指定解密使用的密钥，NULL表示使用默认算法类型的
	 @return 私钥解密操作对象

	 @throws PkiException
	 */
	public abstract IPrivateKeyDecrypt getPrivateKeyDecryptObject(
			String keypairName)
			throws PkiException;
			
	/**
	 使用设备的私钥解密方式解密。
	
	 @param  keypairName
	 		指定解密使用的密钥，NULL表示使用默认算法类型的
	 @param algo
	 		解密方式,如 PrivateKeyDecrypt.RSA_ENCRYPT_RSAES_PKCS1V15_CRYPT
	 @param param
	 		预留，保留使用，默认传null
	 @param cipherData
	 		密文数据
	 @param cipherDataOffset
	 		密文数据偏移
	 @param cipherDataLen
	 		密文数据长度
	 @return 明文数据
	 @throws PkiException
	 **/
	public byte[] privateKeyDecrypt(
			String keypairName,
			int algo,
			Object param,
			byte[] cipherData,
			int cipherDataOffset,
			int cipherDataLen
		) throws PkiException {
		IPrivateKeyDecrypt privateKeyDecryptObj = null;
		try {
			// A decrypt object is fetched for each call and released in the finally block, even
			// when decrypt throws. If this fetch itself throws, the variable is still null and
			// nothing is released.
			privateKeyDecryptObj = getPrivateKeyDecryptObject(keypairName);
			return privateKeyDecryptObj.decrypt(algo,
			                                    param,
			                                    cipherData,
			                                    cipherDataOffset,
			                                    cipherDataLen
			                                   );
		}finally {
			// The instanceof test also covers null, so a failed fetch is skipped here.
			// Implementations that are not Freeable are left alone, because they have nothing to
			// release.
			if (privateKeyDecryptObj instanceof Freeable) {
				((Freeable)privateKeyDecryptObj).free();
			}
		}
	}
	
	/**
	 使用设备的私钥解密方式解密。
	
	 @param  keypairName
	 		指定解密使用的密钥，NULL表示使用默认算法类型的
	 @param algo
	 		解密方式,如 PrivateKeyDecrypt.RSA_ENCRYPT_RSAES_PKCS1V15_CRYPT
	 @param cipherData
	 		密文数据
	 @param cipherDataOffset
	 		密文数据偏移
	 @param cipherDataLen
	 		密文数据长度
	 @return 明文数据
	 @throws PkiException
	 **/
	public byte[] privateKeyDecrypt(
			String keypairName,
			int algo,
			byte[] cipherData,
			int cipherDataOffset,
			int cipherDataLen
		) throws PkiException {
		// This overload is the six-argument form with param left at its null default.
		return privateKeyDecrypt(keypairName,algo,null, cipherData,cipherDataOffset,cipherDataLen);
	}
	
	/**
	 使用设备的私钥解密方式解密。
	
	 @param  keypairName
	 		指定解密使用的密钥，NULL表示使用默认算法类型的
	 @param algo
	 		解密方式,如 PrivateKeyDecrypt.RSA_ENCRYPT_RSAES_PKCS1V15_CRYPT
	 @param cipherData
	 		密文数据
	 @return 明文数据
	 @throws PkiException
	 **/
	public byte[] privateKeyDecrypt(
			String keypairName,
			int algo,
			byte[] cipherData
		) throws PkiException {
		// The whole array is decrypted, from offset 0 to its length. A null cipherData fails with
		// NullPointerException here, before the device is used.
		return privateKeyDecrypt(keypairName,algo,null, cipherData,0,cipherData.length);
	}
	
	/**
	 使用设备的私钥解密方式解密。
	
	 @param  keypairName
	 		指定解密使用的密钥，NULL表示使用默认算法类型的
	 @param algo
	 		解密方式,如 PrivateKeyDecrypt.RSA_ENCRYPT_RSAES_PKCS1V15_CRYPT
	 @param param
	 		预留，保留使用，默认传null
	 @param cipherData
	 		密文数据
	 @return 明文数据
	 @throws PkiException
	 **/
	public byte[] privateKeyDecrypt(
			String keypairName,
			int algo,
			Object param,
			byte[] cipherData
		) throws PkiException {
		// Same as the three-argument form, but the caller supplies param. A null cipherData fails
		// here too, before the device is used.
		return privateKeyDecrypt(keypairName,algo, param,cipherData,0,cipherData.length);
	}

	/**
	设置输入口令UI对象,默认如何从客户端获取口令在这里实现
	在程序初始化过程中可调用此方法预先设置(可在程序运行过程中设置多次，取最后一次设置的值生效)
	然后在设备枚举、打开会话等涉及到验证操作口令的过程中将被调用
	**/
	public abstract void setVerifyPwdUIObject(IVerifyPwd verifyPwdUI)	throws PkiException;
}
