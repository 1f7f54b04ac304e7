package net.belrerix.pki.algorithm.kdf;

import net.belrerix.pki.algorithm.Hash;

/**
 * <p>
 * ANSI X9.63 密钥派生函数：Hash(Z || Counter || SharedInfo)，
 * 计数器为 4 字节大端整数，从 1 开始。
 * </p>
 *
 */
public class ANSI_X9_63_KDF implements IKDF {

	/**
	 * <p>
	 * 参与每次摘要运算的共享信息（SharedInfo），为 null 时使用空数组。
	 * </p>
	 */
	private byte[] sharedInfo;

	private Hash hashObject;

	/**
	 * <p>
	 * 构造方法，初始化 KDF 函数使其使用特定的 Hash 对象。
	 * </p>
	 *
	 * @param hashObject 摘要对象(此对象引用则被持有)
	 * @param sharedInfo 共享信息，可以为 null
	 */
	public ANSI_X9_63_KDF(Hash hashObject, byte[] sharedInfo) {
		if (sharedInfo == null) {
			this.sharedInfo = new byte[0];
		} else {
			this.sharedInfo = sharedInfo;
		}

		this.hashObject = hashObject;
	}

	/**
	 * <p>
	 * 构造方法，初始化 KDF 函数使其使用特定的 Hash 对象，不使用共享信息。
	 * 参见 {@link #ANSI_X9_63_KDF(Hash, byte[])}
	 * </p>
	 *
	 * @param hashObject 摘要对象(此对象引用则被持有)
	 */
	public ANSI_X9_63_KDF(Hash hashObject) {
		this(hashObject, null);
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
		int hashLength = hashObject.getHashLength();
		// Number of hash blocks, rounded up; for example kdfLength 40 with a 32-byte hash gives N
		// = 2. A kdfLength of 0 gives N = 0 and an empty key.
		int N = (kdfLength + hashLength - 1) / hashLength;
		byte[] key = new byte[kdfLength];
		byte[] counter = new byte[4];

		for (int i = 0; i < N; i++) {
			hashObject.reset();
			hashObject.update(sharedSecret, 0, sharedSecret.length);
			// The counter starts at 1, not 0, and is written big-endian into the reused 4-byte
			// buffer.
			encodeint4be(counter, i + 1);
			hashObject.update(counter, 0, 4);
			hashObject.update(sharedInfo, 0, sharedInfo.length);
			byte[] hash = hashObject.doFinal();
			// The last block may be partial, so only the bytes still missing are copied (40 - 32 =
			// 8 in the example above).
			if (i == N - 1) {
				System.arraycopy(hash, 0, key, hashLength * i, kdfLength
						- hashLength * i);
			} else {
				System.arraycopy(hash, 0, key, hashLength * i, hashLength);
			}
		}
		return key;
	}
}
