package net.belrerix.pki.algorithm.kdf;

import net.belrerix.pki.algorithm.Hash;

/**
 * <p>
 * PKCS#5 PBKDF1 密钥派生函数。
 * </p>
 *
 */
public class Pkcs5PBKDF1 implements IKDF {

	/**
	 * 用来生成 PBE 密钥运算的摘要算法
	 */
	private Hash hashObject;

	/**
	 * 用来从口令生成 PBE 密钥的 salt 数据
	 */
	private byte[] salt;

	/**
	 * 迭代次数，用来生成 PBE 密钥
	 */
	private int iterCount;

	public Pkcs5PBKDF1(Hash hashObject, byte[] salt, int iterCount) {
		this.hashObject = hashObject;
		if (salt == null) {
			this.salt = new byte[0];
		} else {
			this.salt = salt;
		}
		this.iterCount = iterCount;
	}

	/**
	 * <p>
	 * 从口令派生密钥。
	 * </p>
	 *
	 * @param password 口令字节数据。
	 * @param keyLength 要生成密钥的字节长度
	 * @return 密钥；keyLength 大于摘要长度或迭代次数不大于 0 时返回 null
	 * @see net.belrerix.pki.algorithm.kdf.IKDF#kdf(byte[], int)
	 */
	@Override
	public byte[] kdf(byte[] password, int keyLength) {
		// T = Hash^c(P || S), DK = the first keyLength bytes of T.
		if (keyLength > hashObject.getHashLength())
			return null;
		if (iterCount <= 0)
			return null;
		byte[] output;
		int i = 0;
		hashObject.reset();
		// The password must not be null here, unlike Pkcs12KDF; salt is at least an empty array.
		hashObject.update(password, 0, password.length);
		hashObject.update(salt, 0, salt.length);
		byte[] counter = hashObject.doFinal();
		// i starts at 1 because the hash above already counts as the first of iterCount
		// iterations.
		for (i++; i < iterCount; i++) {
			hashObject.reset();
			hashObject.update(counter, 0, counter.length);
			counter = hashObject.doFinal();
		}
		output = new byte[keyLength];
		// Takes the leading keyLength bytes; the length check above keeps this copy inside the
		// hash output.
		System.arraycopy(counter, 0, output, 0, keyLength);
		return output;
	}
}
