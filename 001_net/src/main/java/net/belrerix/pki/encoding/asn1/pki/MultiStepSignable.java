package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Call init first, then update any number of times, then sign over all the data passed in.
 */
public interface MultiStepSignable {
	
	/**
	 * 使用参数标识符和私钥对象，初始化签名。
	 * @param algo 签名算法标识符
	 * @throws PkiException
	 */
	void init(AlgorithmIdentifier algo)throws PkiException;
	/**
	 * 更新数据
	 * @param tbs
	 * @param offset
	 * @param length
	 * @throws PkiException
	 */
	void update(byte[] tbs, int offset,int length) throws PkiException;
	/**
	 * 计算签名结果
	 * @return
	 * @throws PkiException
	 */
	byte[] sign() throws PkiException;
}
