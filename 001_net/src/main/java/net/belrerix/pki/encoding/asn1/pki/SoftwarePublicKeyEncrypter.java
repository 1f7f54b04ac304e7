/*
 * Encrypts with a public key. The SM2 algorithm OID goes to a local SM2 routine, and every other
 * OID goes to a new JCEPublicKeyEncrypter.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;

/**
 * 支持对SM2公钥的加密
 * 
 */
public class SoftwarePublicKeyEncrypter implements PublicKeyEncrypter {

	/**
	 * One generator per encrypter, reused by every SM2 encryption it performs.
	 */
	private JCESecureRandomGenerator rand = new JCESecureRandomGenerator();

	/**
	 * 将data所指定的内容使用公钥pubkey进行加密（SM2由本地实现,其他由JCE实现）
	 * @param pubkey 公钥
	 * @param algo 算法标识,对于sm2,为1.2.156.10197.1.301.3
	 * @param data 数据
	 * @param offset 偏移
	 * @param length 长度
	 * @return 加密结果
	 * @throws PkiException 错误
	 */
	@Override
	public byte[] encrypt(PublicKey pubkey, AlgorithmIdentifier algo, byte[] data, int offset, int length)
			throws PkiException {
		if (algo.getOid().equals("1.2.156.10197.1.301.3")){
			return sm2Encrypt(pubkey,data,offset,length);
		}
		else
			return new JCEPublicKeyEncrypter().encrypt(pubkey, algo, data, offset, length);
	}

	private byte[] sm2Encrypt(PublicKey pubkey, byte[] data, int offset, int length)
			throws PkiException {
		net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2PublicKey = SoftwareVerifier.ToSM2PublicKey(pubkey);
		// The plaintext range is copied into its own array for SM2Encrypt and zeroed after
		// encryption, leaving the caller's array unchanged.
		byte[] clear = new byte[length];
		System.arraycopy(data, offset, clear, 0, length);
		SM2Cipher sm2Cipher = sm2PublicKey.SM2Encrypt(clear, rand);
		for (int i = 0; i < length; i++)
			clear[i] = 0x00;
		return sm2Cipher.encode();
	}

}
