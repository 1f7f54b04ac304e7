package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * JWE数据加密内容
 */
public class JWEEncryptedContentInfo {

	private byte[] cipher = null;// 密文
	private byte[] tag = null;// 加密完整性标签
	private byte[] iv = null;// 初始化向量

	/**
	 * 
	 * @param inIv 初始向量
	 * @param inCipher 密文
	 * @param inTag 加密完整性标签
	 */
	public JWEEncryptedContentInfo(byte[] inIv, byte[] inCipher, byte[] inTag) {
		// The arrays are stored as given, so later changes by the caller show through this object.
		iv = inIv;
		cipher = inCipher;
		tag = inTag;
	}

	/**
	 * 获取base64Url编码后的密文
	 * @return  密文
	 */
	public String getChiperEncode() {
		return Utils.getBase64URLEncode(cipher);
	}

	/**
	 * 获取base64Url编码后的完整性标签
	 * @return  完整性标签
	 */
	public String getTagEncode() {
		return Utils.getBase64URLEncode(tag);
	}

	/**
	 * 获取base64Url编码后的初始向量
	 * @return  初始向量
	 */
	public String getIvEncode() {
		return Utils.getBase64URLEncode(iv);
	}

	// 生成加密后用户数据内容，将cipher,iv,tag初始化
	/**
	 * 生成JWEEncryptedContentInfo的对象
	 * @param algo  加密算法
	 * @param data  加密数据
	 * @param key 加密CEK
	 * @param aad   additional authentication data
	 * @param cipher  加密接口（见Crypto类）
	 * @param randGenerator  随机数生成接口
	 * @return  JWEEncryptedContentInfo 对象
	 * @throws PkiException
	 */
	public static JWEEncryptedContentInfo getEncryptedContentInfo(String algo, byte[] data, byte[] key, byte[] aad,
			IJWECipher cipher, IRandomGenerator randGenerator) throws PkiException {
		// A fresh random IV is drawn for every call, so encrypting the same data twice gives
		// different output.
		byte[] iv = genCEKIV(algo, randGenerator);
		return encryptedContent(algo, data, key, iv, aad, cipher);
	}

	/**
	 * 生成JWEEncryptedContentInfo的对象
	 * @param algo  加密算法
	 * @param data  加密数据
	 * @param key 加密CEK
	 * @param iv 初始化向量
	 * @param aad   additional authentication data
	 * @param cipherImpl  加密接口（见Crypto类）
	 * @return  JWEEncryptedContentInfo 对象
	 * @throws PkiException
	 */
	private static JWEEncryptedContentInfo encryptedContent(String algo, byte[] data, byte[] key, byte[] iv, byte[] aad,
			IJWECipher cipherImpl) throws PkiException {

		byte[] cipherData = cipherImpl.encrypt(algo, key, iv, aad, data, 0, data.length);

		// The tag is read from the same cipher object right after encrypt, so this call must
		// follow encrypt; another encrypt in between would pair this ciphertext with the wrong
		// tag.
		byte[] tag = cipherImpl.getTag();
		return new JWEEncryptedContentInfo(iv, cipherData, tag);
	}

	/**
	 * 对加密信对象解密
	 * @param algo 加密算法
	 * @param inkey 解密CEK
	 * @param aad 与加密过程aad保持完全一致
	 * @param cipher 加密接口（见Crypto类）
	 * @return 返回明文字节数组
	 * @throws PkiException
	 */
	public byte[] decryptEncryptedContentInfo(String algo, byte[] inkey, byte[] aad, IJWECipher cipher)
			throws PkiException {
		return decryptContent(algo, inkey, aad, cipher);
	}

	/**
	 * 解密EncryptedContentInfo包含的密文
	 * @param algo 加密算法
	 * @param inkey 解密CEK
	 * @param aad 与加密过程aad保持完全一致
	 * @param cipherImpl 加密接口（见Crypto类）
	 * @return  解密后明文
	 * @throws PkiException
	 */
	private byte[] decryptContent(String algo, byte[] inkey, byte[] aad, IJWECipher cipherImpl) throws PkiException {
		// All three parts are needed for authenticated decryption, so a partly built object is
		// rejected before the cipher is called.
		if (cipher == null || tag == null || iv == null) {
			throw new PkiException("decryptContentByAESGcm fail  chiperdata invalid");
		}
		// The whole ciphertext is passed with its tag; the aad must match the bytes used at
		// encryption or decryption fails.
		return cipherImpl.decrypt(algo, inkey, iv, aad, cipher, 0, cipher.length, tag);
	}

	/**
	 * 生成内容加密使用的iv
	 * @param algo 内容加密算法，CBC类算法iv长度为16，GCM类算法iv长度为12
	 * @param randGenerator 随机数生成接口
	 * @return 随机生成的iv
	 * @throws PkiException
	 */
	private static byte[] genCEKIV(String algo, IRandomGenerator randGenerator) throws PkiException {
		int ivLen = -1;

        // The CBC-HMAC algorithms use a 16-byte IV and the GCM ones a 12-byte IV; any other name
        // is rejected, so adding an algorithm requires a branch here.
        if((algo.equals("A128CBC-HS256")) || (algo.equals("A192CBC-HS384"))
				|| (algo.equals("A256CBC-HS512")) || (algo.equals("SM4CBC-HSM3"))) {
			ivLen = 16;
		} else if((algo.equals("A128GCM")) || (algo.equals("A192GCM"))
				|| (algo.equals("A256GCM"))) {
			ivLen = 12;
		} else {
			throw new PkiException("genCEKIV fail by bad algo" + algo);
		}

		return randGenerator.generate(ivLen);
	}

}
