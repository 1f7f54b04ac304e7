package net.belrerix.pki.algorithm.kdf;

import net.belrerix.pki.algorithm.Hash;

/**
 * <p>
 * PKCS#12的特定密钥数据生成器
 * </p>
 *
 */
public class Pkcs12KDF implements IKDF {
	/**
	 * <p>
	 * 用来进行密钥数据生成的哈希（摘要）对象
	 * </p>
	 */
	private Hash hashObject;

	/**
	 * <p>
	 * 密钥产生的盐数据，可以是零长度
	 * </p>
	 */
	private byte[] salt;

	/**
	 * <p>
	 * 迭代次数
	 * </p>
	 */
	private int iterCount;

	/**
	 * 内部使用，密钥类型ID
	 */
	private int ID;

	/**
	 * <p>
	 * 私有的构造方法（内部使用）
	 * </p>
	 *
	 * @param type 生成的密钥类型，如Pkcs12KDF.ENC_KEY_ID等
	 * @param hashObject 哈希（摘要）对象，用于产生密钥运算
	 * @param salt 产生密钥的"盐"数据
	 * @param iterCount 迭代计数
	 */
	private Pkcs12KDF(int type, Hash hashObject, byte[] salt, int iterCount) {
		ID = type;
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
	 * 用于PKCS#12生成加密密钥
	 * </p>
	 *
	 * @param hashObject 哈希（摘要）对象，用于产生密钥运算
	 * @param salt 产生密钥的"盐"数据
	 * @param iterCount 迭代计数
	 * @return 用于产生加密密钥的KDF对象
	 */
	public static Pkcs12KDF NewEncKeyKDF(Hash hashObject, byte[] salt,
			int iterCount) {
		return new Pkcs12KDF(ENC_KEY_ID, hashObject, salt, iterCount);
	}

	/**
	 * <p>
	 * 用于PKCS#12生成初始向量
	 * </p>
	 *
	 * @param hashObject 哈希（摘要）对象，用于产生密钥运算
	 * @param salt 产生密钥的"盐"数据
	 * @param iterCount 迭代计数
	 * @return 用于产生初始向量的KDF对象
	 */
	public static Pkcs12KDF NewIVKeyKDF(Hash hashObject, byte[] salt,
			int iterCount) {
		return new Pkcs12KDF(IV_ID, hashObject, salt, iterCount);
	}

	/**
	 * <p>
	 * 用于PKCS#12生成MAC密钥
	 * </p>
	 *
	 * @param hashObject 哈希（摘要）对象，用于产生密钥运算
	 * @param salt 产生密钥的"盐"数据
	 * @param iterCount 迭代计数
	 * @return 用于产生MAC密钥的KDF对象
	 */
	public static Pkcs12KDF NewMacKeyKDF(Hash hashObject, byte[] salt,
			int iterCount) {
		return new Pkcs12KDF(MAC_KEY_ID, hashObject, salt, iterCount);
	}

	public static byte[] encodePasswordString(String str) {
		if (str == null) {
			return new byte[0];
		}
		// encode as big-endian two bytes per char
		char[] chars = str.toCharArray();
		try {
			// Two bytes per char plus a two-byte zero terminator; for example "ab" becomes 6
			// bytes.
			byte[] passBytes = new byte[2 + chars.length * 2];
			// the two extra trailing bytes stay zero as a null terminator
			for (int i = 0, p = 0; i < chars.length; i++, p += 2) {
				passBytes[p] = (byte) ((chars[i] >>> 8) & 0xFF);
				passBytes[p + 1] = (byte) (chars[i] & 0xFF);
			}
			return passBytes;
		} finally {
			// The temporary char array is zeroed even if encoding throws, so the password does not
			// stay in it.
			for (int i = 0; i < chars.length; i++) {
				chars[i] = 0;
			}
		}
	}

	// Fills p[to .. to+need) with repeated copies of password[from .. from+plen).
	private void ncopy(byte[] p, int to, int need, byte[] password, int from,
			int plen) {
		int limit = plen, widx = to;
		// Copies whole plen-sized chunks while more than plen bytes are still needed, then copies
		// the remainder. With plen 0 and need greater than 0 this loop never ends; a null password
		// never gets here, and an empty one only arrives with need 0.
		while (need > limit) {
			System.arraycopy(password, from, p, widx, plen);
			widx += plen;
			need -= plen;
		}
		// copy the remaining part
		System.arraycopy(password, from, p, widx, need);
	}

	// Computes Hash^times(diversifier || I_x).
	private byte[] HashRConcatenateData(int times, byte[] diversifier,
			byte[] I_x) {
		hashObject.reset();
		hashObject.update(diversifier, 0, diversifier.length);
		hashObject.update(I_x, 0, I_x.length);
		byte[] hash = hashObject.doFinal();
		// The first hash counts as one iteration, so times = 1 means a single hash.
		for (int i = 1; i < times; i++) {
			hashObject.reset();
			hashObject.update(hash, 0, hash.length);
			hash = hashObject.doFinal();
		}
		return hash;
	}

	// Sets each v-byte block of I_x to (block + B + 1) mod 2^(8v).
	private void AddB1(byte[] I_x, int Ix_len, byte[] B, int v) {
		int steps = Ix_len / v;
		for (int step_ix = 0; step_ix < steps; step_ix++) {
			int carry = 1;
			for (int byte_ix = v - 1; byte_ix >= 0; byte_ix--) {
				int subtotal = (I_x[step_ix * v + byte_ix] & 0xFF) + carry
						+ (B[byte_ix] & 0xFF);
				carry = subtotal > 0xFF ? 1 : 0;
				subtotal = subtotal & 0xFF;
				I_x[step_ix * v + byte_ix] = (byte) subtotal;
			}
		}
	}

	/**
	 * <p>
	 * 按 PKCS#12 算法从口令派生密钥材料。
	 * </p>
	 *
	 * @param password 口令数据，可以为 null
	 * @param kdfLength 要生成密钥的字节长度
	 * @return 密钥材料；迭代次数不大于 0 时返回 null
	 * @see net.belrerix.pki.algorithm.kdf.IKDF#kdf(byte[], int)
	 */
	@Override
	public byte[] kdf(byte[] password, int kdfLength) {
		if (iterCount <= 0)
			return null;
		// u: hash output length
		int u = hashObject.getHashLength();
		// v: hash block length
		int v = hashObject.getBlockLength();

		int s_len = salt.length;
		// salt length rounded up to a multiple of v
		if (s_len == 0) {
			s_len = 0;
		} else if (s_len % v == 0) {
			s_len = salt.length;
		} else {
			// Rounds the salt up to a multiple of v; for example a 20-byte salt with v = 64 gives
			// s_len = 64, filled by repeating the salt.
			s_len = (salt.length / v + 1) * v;
		}
		// Password length should be adjusted to a multiple of v as well.
		int p_len;
		byte[] I;
		if (password == null) {
			p_len = 0;
			I = new byte[s_len + p_len];
			ncopy(I, 0, s_len, salt, 0, salt.length);
		} else {
			if (password.length % v == 0) {
				p_len = password.length;
			} else {
				// The password is padded the same way; a null password adds nothing to I, while an
				// empty one hits length % v == 0 and also adds nothing.
				p_len = (password.length / v + 1) * v;
			}
			I = new byte[s_len + p_len];
			ncopy(I, 0, s_len, salt, 0, salt.length);
			ncopy(I, s_len, p_len, password, 0, password.length);
		}
		byte[] result, B;
		result = new byte[kdfLength];
		int n;
		if (kdfLength % u == 0)
			n = kdfLength / u;
		else
			n = kdfLength / u + 1;
		int I_len = s_len + p_len;
		byte[] diversifier = new byte[v];
		// fill the diversifier with the key type ID
		for (int i = 0; i < diversifier.length; i++) {
			// Every byte of the diversifier is the key type ID (1, 2 or 3), so encryption keys,
			// IVs and MAC keys come out different.
			diversifier[i] = (byte) ID;
		}
		int A_x_Ptr = 0;
		B = new byte[v];
		byte[] hash_out;
		for (int x = 1; x <= n; x++) {
			hash_out = HashRConcatenateData(iterCount, diversifier, I);
			// B is the hash output repeated to fill v bytes; for example u = 32 and v = 64 puts
			// the hash in twice.
			ncopy(B, 0, v, hash_out, 0, u);
			AddB1(I, I_len, B, v);
			if (x != n) {
				System.arraycopy(hash_out, 0, result, A_x_Ptr, u);
			} else {
				System.arraycopy(hash_out, 0, result, A_x_Ptr, kdfLength
						- A_x_Ptr);
			}
			A_x_Ptr += u;
		}
		return result;
	}

	/**
	 * <p>
	 * 先将 password 字串使用 {@link #encodePasswordString(String)} 转换为
	 * byte[]，然后再调用 {@link #kdf(byte[], int)} 的结果做为本方法调用
	 * 的结果
	 * </p>
	 *
	 * @param password 口令
	 * @param keyLength 要产生密钥的字节长度
	 * @return 密钥材料，其长度为 keyLength
	 */
	public byte[] kdf(String password, int keyLength) {
		return kdf(encodePasswordString(password), keyLength);
	}

	private static final int ENC_KEY_ID = 1;

	private static final int IV_ID = 2;

	private static final int MAC_KEY_ID = 3;
}
