package net.belrerix.pki.algorithm.kdf;

/**
 * <p>
 * NistSP800_56C 所使用的辅助函数接口，可由摘要或 HMAC 实现。
 * </p>
 *
 */
public interface IHashForNistSP800_56C {
	/**
	 * <p>
	 * 重置计算状态
	 * </p>
	 */
	public abstract void reset();

	/**
	 * <p>
	 * 获得输出结果的字节长度
	 * </p>
	 *
	 * @return 输出字节长度
	 */
	public abstract int getOutputLength();

	/**
	 * <p>
	 * 输入数据
	 * </p>
	 *
	 * @param src 源数据
	 * @param start 源数据中的起始位置
	 * @param len 数据长度
	 */
	public abstract void update(byte[] src, int start, int len);

	/**
	 * <p>
	 * 完成运算
	 * </p>
	 *
	 * @return 运算结果
	 */
	public abstract byte[] doFinal();
}
