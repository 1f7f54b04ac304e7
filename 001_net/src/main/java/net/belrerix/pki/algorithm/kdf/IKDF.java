package net.belrerix.pki.algorithm.kdf;

/**
 * <p>
 * IKDF 定义了密钥派生函数的接口。
 * </p>
 *
 */
public interface IKDF {

	/**
	 * <p>
	 * 从输入的秘密数据派生指定长度的密钥材料。
	 * </p>
	 *
	 * @param sharedSecret 输入的秘密数据
	 * @param kdfLength 输出字节长度。
	 * @return 派生的密钥材料
	 */
	public abstract byte[] kdf(byte[] sharedSecret, int kdfLength);
}
