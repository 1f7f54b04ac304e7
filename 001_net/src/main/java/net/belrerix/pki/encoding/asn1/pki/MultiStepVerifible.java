package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Call in order: init with key and algorithm, update with the data in one or more pieces, then
 * verify. A wrong signature gives false.
 */
public interface MultiStepVerifible {
	/**
	 * 使用公钥对象和签名算法标识符信息，初始化验证器。
	 * @param publicKey 公钥对象
	 * @param algo 算法标识符
	 * @throws PkiException
	 */
	void init(PublicKey publicKey,AlgorithmIdentifier algo) throws PkiException;
	/**
	 * 更新待验证的数据。可以多次调用。待验证的数据是全部通过update获得的值
	 * @param toSign
	 * @param offset
	 * @param length
	 * @throws PkiException
	 */
	void update(byte[] toSign,int offset,int length) throws PkiException;

	/**
	 * 验证签名值
	 * @param signature
	 * @return 签名正确返回true，错误返回false
	 * @throws PkiException
	 */
	boolean verify(byte[] signature) throws PkiException;
}
