package net.belrerix.pki.algorithm.kdf;

/**
 * <p>
 * NistSP800_56C 单步密钥派生函数：H(Counter || Z || FixedInfo)，
 * 计数器为 4 字节大端整数，从 1 开始；H 可以是摘要或 HMAC。
 * </p>
 *
 */
public class NistSP800_56C implements IKDF {

	/**
	 * <p>
	 * 要使用的摘要或HMAC操作类。
	 * </p>
	 */
	private IHashForNistSP800_56C hashObject;

	/**
	 * <p>
	 * 每次运算中最后输入的固定信息（FixedInfo），为 null 时使用空数组。
	 * </p>
	 */
	private byte[] fixedInfo;

	/**
	 * <p>
	 * 构造方法，使用特定的 IHashForNistSP800_56C 对象构造 KDF 对象。此参数可以是 Hash 对象，也可以是 Hmac 对象。
	 * </p>
	 *
	 * @param hashObject 摘要对象(此对象引用则被持有)
	 * @param fixedInfo 固定信息，可以为 null
	 */
	public NistSP800_56C(IHashForNistSP800_56C hashObject, byte[] fixedInfo) {
		this.hashObject = hashObject;
		if (fixedInfo == null) {
			this.fixedInfo = new byte[0];
		} else {
			this.fixedInfo = fixedInfo;
		}
	}

	/**
	 * <p>
	 * 构造方法，不使用固定信息。参见 {@link #NistSP800_56C(IHashForNistSP800_56C, byte[])}。
	 * </p>
	 *
	 * @param hashObject 摘要对象(此对象引用则被持有)
	 */
	public NistSP800_56C(IHashForNistSP800_56C hashObject) {
		this(hashObject, null);
	}

	/**
	 * <p>
	 * 用摘要算法和固定信息生成 NistSP800_56C 对象。
	 * </p>
	 *
	 * @param hashAlg
	 *            The hash algorithm to use
	 * @param fixedInfo
	 *            固定信息
	 * @return 摘要类型 NistSP800_56C kdf object
	 */
	public static NistSP800_56C newHash(net.belrerix.pki.algorithm.Hash hashAlg,
			byte[] fixedInfo) {
		// Wraps the algorithm Hash in the nested adapter, which reports getHashLength() as the
		// output length.
		return new NistSP800_56C(new Hash(hashAlg), fixedInfo);
	}

	/**
	 * <p>
	 * 用摘要算法生成 NistSP800_56C 对象，不使用固定信息。
	 * </p>
	 *
	 * @param hashAlg 要使用的摘要算法
	 * @return 摘要类型 NistSP800_56C kdf object
	 */
	public static NistSP800_56C newHash(net.belrerix.pki.algorithm.Hash hashAlg) {
		return new NistSP800_56C(new Hash(hashAlg), null);
	}

	/**
	 * <p>
	 * 通过 Hmac 的 Hash、key 和固定信息生成 NistSP800_56C 对象。
	 * </p>
	 *
	 * @param hashAlg hmac使用的 hash 算法
	 * @param key hmac使用的 key
	 * @param fixedInfo 固定信息
	 * @return Hmac 类型 NistSP800_56C对象
	 */
	public static NistSP800_56C newHmac(net.belrerix.pki.algorithm.Hash hashAlg,
			byte[] key, byte[] fixedInfo) {
		// A new Hmac is built from key and hashAlg; the returned object holds it for all later kdf
		// calls.
		net.belrerix.pki.algorithm.Hmac hmac = new net.belrerix.pki.algorithm.Hmac(
				key, hashAlg);
		return new NistSP800_56C(new Hmac(hmac), fixedInfo);
	}

	/**
	 * <p>
	 * 通过 Hmac 的 Hash 和 key 生成 NistSP800_56C 对象，不使用固定信息。
	 * </p>
	 *
	 * @param hashAlg hmac使用的 hash 算法
	 * @param key hmac使用的 key
	 * @return Hmac 类型 NistSP800_56C对象
	 */
	public static NistSP800_56C newHmac(net.belrerix.pki.algorithm.Hash hashAlg,
			byte[] key) {
		net.belrerix.pki.algorithm.Hmac hmac = new net.belrerix.pki.algorithm.Hmac(
				key, hashAlg);
		return new NistSP800_56C(new Hmac(hmac), null);
	}

	/**
	 * Writes the int big-endian into result[0..3]; the parameter named offset is the value, not a
	 * position.
	 */
	private void encodeint4be(byte[] result, int offset) {
		result[0] = (byte) ((offset >>> 24) & 0xFF);
		result[1] = (byte) ((offset >>> 16) & 0xFF);
		result[2] = (byte) ((offset >>> 8) & 0xFF);
		result[3] = (byte) (offset & 0xFF);
	}

	/**
	 * <p>
	 * 从共享秘密中派生密钥。
	 * </p>
	 *
	 * @param sharedSecret 共享秘密 Z
	 * @param kdfLength 输出字节长度。
	 * @see net.belrerix.pki.algorithm.kdf.IKDF#kdf(byte[], int)
	 */
	@Override
	public byte[] kdf(byte[] sharedSecret, int kdfLength) {
		int hashLength = hashObject.getOutputLength();
		// Number of output blocks, rounded up; for example kdfLength 20 with a 32-byte output
		// gives N = 1, and a kdfLength of 0 gives an empty key.
		int N = (kdfLength + hashLength - 1) / hashLength;
		byte[] key = new byte[kdfLength];
		byte[] counter = new byte[4];

		for (int i = 0; i < N; i++) {
			// The same hashObject is reused for every block, so it must be reset first or the
			// previous block's input would be chained in.
			hashObject.reset();

			encodeint4be(counter, i + 1);
			// Unlike ANSI X9.63, the counter comes before Z here; swapping the update order
			// changes every derived key.
			hashObject.update(counter, 0, 4);
			hashObject.update(sharedSecret, 0, sharedSecret.length);
			hashObject.update(fixedInfo, 0, fixedInfo.length);

			byte[] hash = hashObject.doFinal();
			// Only the final block may be partial; it copies kdfLength - hashLength * i bytes,
			// e.g. 20 - 0 = 20 with a 32-byte output.
			if (i == N - 1) {
				System.arraycopy(hash, 0, key, hashLength * i, kdfLength
						- hashLength * i);
			} else {
				System.arraycopy(hash, 0, key, hashLength * i, hashLength);
			}
		}

		return key;
	}

	/**
	 * 将 net.belrerix.pki.algorithm.Hmac 适配为 IHashForNistSP800_56C。
	 */
	static class Hmac implements IHashForNistSP800_56C {
		private net.belrerix.pki.algorithm.Hmac hmac;

		public Hmac(net.belrerix.pki.algorithm.Hmac hmac) {
			this.hmac = hmac;
		}

		@Override
		public void reset() {
			hmac.reset();
		}

		@Override
		public int getOutputLength() {
			return hmac.getOutputLength();
		}

		@Override
		public void update(byte[] src, int start, int len) {
			hmac.update(src, start, len);
		}

		@Override
		public byte[] doFinal() {
			return hmac.doFinal();
		}
	}

	/**
	 * 将 net.belrerix.pki.algorithm.Hash 适配为 IHashForNistSP800_56C。
	 */
	static class Hash implements IHashForNistSP800_56C {
		private net.belrerix.pki.algorithm.Hash hashObject;

		public Hash(net.belrerix.pki.algorithm.Hash hashObject) {
			this.hashObject = hashObject;
		}

		@Override
		public void reset() {
			hashObject.reset();
		}

		@Override
		public int getOutputLength() {
			return hashObject.getHashLength();
		}

		@Override
		public void update(byte[] src, int start, int len) {
			hashObject.update(src, start, len);
		}

		@Override
		public byte[] doFinal() {
			return hashObject.doFinal();
		}
	}
}
