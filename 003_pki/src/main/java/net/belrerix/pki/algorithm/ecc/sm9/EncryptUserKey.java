package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;

/**
 * SM9用户加密密钥
 */
public class EncryptUserKey {
	private EncryptMasterKey masterKey;
	private byte[] id;
	private Fq2Point privatekey;

	/**
	 * @param masterKey 加密主密钥
	 * @param id		用户ID
	 * @param privatekey 用户私钥
	 */
	public EncryptUserKey(EncryptMasterKey masterKey, byte[] id,
			Fq2Point privatekey) {
		this.masterKey = masterKey;
		// The ID is copied in, so later changes to the caller's array do not affect this key;
		// getId returns the internal array.
		this.id = new byte[id.length];
		System.arraycopy(id, 0, this.id, 0, id.length);
		this.privatekey = privatekey;
	}

	/**
	 * 获取加密主密钥
	 * 
	 * @return SM9加密主密钥
	 */
	public EncryptMasterKey getMasterKey() {
		return masterKey;
	}
	/**
	 * 获取用户ID
	 * 
	 * @return 用户ID
	 */
	public byte[] getId() {
		return id;
	}
	
	/**
	 * 获取用户私钥
	 * 
	 * @return 用户私钥
	 */
	public Fq2Point getPrivatekey() {
		return privatekey;
	}

	/**
	 * Used on both sides to reject a KDF output that is all zero.
	 */
	static boolean isAllZero(byte[] t) {
		for(int i = 0; i < t.length; i++)
			if(t[i] !=0)
				return false;
		return true;
	}

	/**
	 * 解封装会话密钥
	 * @param hashObject Hash结构单元
	 * @param C 密文
	 * @param keyLen 会话密钥的秘密值长度
	 * @return 返回会话密钥的秘密值
	 * @throws PkiException
	 */
	public byte[] decryptKey(Hash hashObject, Point C, int keyLen)throws PkiException {		
		Fq12 w = privatekey.pair(C);
		byte[] wBuf = w.encode();
		byte[] cBuf = C.encode();
        // Must match the layout in EncryptMasterKey.generateKey (C without its first byte, then w,
        // then ID), or the derived keys will differ.
        int len = cBuf.length - 1 + wBuf.length + id.length;
		byte[] dataBuf = new byte[len];
		System.arraycopy(cBuf, 1, dataBuf, 0, cBuf.length - 1);
		System.arraycopy(wBuf, 0, dataBuf, cBuf.length - 1, wBuf.length);
		System.arraycopy(id, 0, dataBuf, cBuf.length - 1 + wBuf.length, id.length);
		byte[] key = ECCPublicKey.KDF(hashObject, dataBuf, keyLen);
		// Encapsulation never yields an all-zero key, so an all-zero result here means the input
		// is invalid.
		if(isAllZero(key))
			throw new PkiException("key all zero");
		return key;
	}
	/**
	 * 解封装会话密钥
	 * @param C 密文
	 * @param keyLen 会话密钥的秘密值长度
	 * @return 返回会话密钥的秘密值
	 * @throws PkiException
	 */
	public byte[] decryptKey(Point C, int keyLen)throws PkiException {
		return decryptKey(new SM3(), C, keyLen);
	}
	/**
	 * 解封装会话密钥
	 * @param hashObject Hash结构单元
	 * @param CEncode 密文的二进制编码
	 * @param keyLen 会话密钥的秘密值长度
	 * @return 返回会话密钥的秘密值
	 * @throws PkiException
	 */
	public byte[] decryptKey(Hash hashObject, byte[] CEncode, int keyLen)throws PkiException {
		ECCPublicKey pubKey = ECCPublicKey.Parse(Curve.getSM9Curve(), CEncode);
		if(pubKey == null) throw new PkiException("not sm9 point encode");		

		return decryptKey(hashObject, pubKey.getPoint(), keyLen);
	}
	/**
	 * 解封装会话密钥
	 * @param CEncode 密文的二进制编码
	 * @param keyLen 会话密钥的秘密值长度
	 * @return 返回会话密钥的秘密值
	 * @throws PkiException
	 */
	public byte[] decryptKey(byte[] CEncode, int keyLen)throws PkiException {
		ECCPublicKey pubKey = ECCPublicKey.Parse(Curve.getSM9Curve(), CEncode);
		if(pubKey == null) throw new PkiException("not sm9 point encode");		

		return decryptKey(new SM3(), pubKey.getPoint(), keyLen);
	}
	
	private static void xor(byte[] data1, int offset1, byte[] data2, int offset2, byte[] data3, int offset3, int length)
	{
		for(int i = 0; i < length; i++)
			data1[offset1 + i] = (byte)(data2[offset2 + i] ^ data3[offset3 + i]);
	}

	/**
	 * 解密密文
	 * @param hashObject Hash结构单元
	 * @param macKeyLength mac校验码密钥的长度
	 * @param cipher 密文
	 * @return 返回明文
	 * @throws PkiException
	 */
	public byte[] decrypt(Hash hashObject, int macKeyLength, Cipher cipher) throws PkiException {
		byte[] cipherText = cipher.getC2();
		byte[] macValue = cipher.getC3();
		// Checking the length first keeps the comparison loop below from reading past the end of
		// C3.
		if(macValue.length != hashObject.getHashLength())
			throw new PkiException("mac length mismatch");
		// keyLen must equal the encryptor's length + macKeyLength, and macKeyLength must match the
		// value used to encrypt.
		byte[] kM = decryptKey(hashObject, cipher.getC1(), cipherText.length + macKeyLength);
		try {
			byte[] clearText = new byte[cipherText.length];
			xor(clearText, 0, cipherText, 0, kM, 0, cipherText.length);
			hashObject.reset();
			hashObject.update(cipherText, 0, cipherText.length);
			hashObject.update(kM, cipherText.length, macKeyLength);
			byte[] macValue2 = hashObject.doFinal();

			boolean match = true;
			// Compares every byte without stopping early, so the time taken does not depend on
			// where the first mismatch is.
			for (int i = 0; i < macValue2.length; i++) {
				if (macValue[i] != macValue2[i])
					match = false;
			}
			if (!match)
				throw new PkiException("mac mismatch");
			return clearText;
		} finally {
			// The key material is wiped on every exit, including when the MAC check fails.
			for(int i = 0; i < kM.length; i++)
				kM[i] = 0;
		}
	}
	/**
	 * 解密密文
	 * @param macKeyLength mac校验码密钥的长度
	 * @param cipher 密文
	 * @return 返回明文
	 * @throws PkiException
	 */
	public byte[] decrypt(int macKeyLength, Cipher cipher) throws PkiException {
		return decrypt(new SM3(), macKeyLength, cipher);
	}
}
