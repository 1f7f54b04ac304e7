/*
 * Wraps a native SM9 master key held as a long handle, and offers key generation, import and
 * export, user-key issuance, session-key generation, signature verification and encryption through
 * JNI calls. Each factory gets a handle from a native routine and treats 0 as failure. It then
 * wraps the handle with the package-private constructor, which caches type and hid from native
 * code; if that wrap throws, the factory frees the handle itself. Instance methods pass
 * hSM9MasterKey straight to native code, so they rely on the handle not yet having gone through
 * free(), which releases it once and zeroes it. Encryption is built on generateSessionKey: its
 * native output is split into a derived key and an encapsulated part, and a hash-based MAC is
 * added.
 */
package net.belrerix.pki;

public final class SM9MasterKey implements Freeable
{
	/**
	 * Native handle owned by this object; 0 means no key or already freed. It is not private, so
	 * other classes in the package can read it.
	 */
	long hSM9MasterKey;
	/**
	 * Cached once in init from the native key and never refreshed, so getType() still returns it
	 * after free().
	 */
	private int type;
	/**
	 * Cached alongside type in init; getHid() returns this copy rather than querying native code
	 * again.
	 */
	private int hid;
	private final static org.slf4j.Logger logger;

	static {
		// Loads the native library before the logger is created and before any native method below
		// can be called.
		Util.loadJNI();
		logger = org.slf4j.LoggerFactory.getLogger(SM9MasterKey.class);
	}

	static native void freeSM9MasterKey(long hSM9MasterKey);

	private static native long dupSM9MasterKey(long hSM9MasterKey);

	private static native int getSM9MasterKeyType(long hSM9MasterKey);

	private static native int getSM9MasterHid(long hSM9MasterKey);

	private static native byte[] exportKeypair(long key);

	private static native byte[] exportPublicKey(long key);

	private static native long generateKeypair(int alg, int hid);

	private static native long importKeypair(byte[] encoded, int start, int length);

	private static native long importPublickey(byte[] encoded, int start, int length);

	private static native long generateUserKey(long hSM9MasterKey, int hashAlgo, byte[] id);

	private static native boolean verify(long hVerify, byte[] id, int hashAlgo, byte[] data, int start, int length,
			byte[] sign);

	private static native boolean verifyHash(long hVerify, byte[] id, long hhash, byte[] sign);

	/**
	 * Returns one array whose first keylen bytes are the derived key and whose remaining bytes are
	 * the encapsulated part; generateSessionKey splits it that way.
	 */
	private static native byte[] generateSessionKey(long hSM9MasterKey, byte[] id, int hashAlgo, int keylen);

	/**
	 * Takes ownership of the given handle; callers free it themselves only if this constructor
	 * throws.
	 */
	SM9MasterKey(long hSM9MasterKey) throws PkiException {
		init(hSM9MasterKey);
	}

	/**
	 * The handle is stored before type and hid are read, so a PkiException thrown by either native
	 * query leaves it in the field; the calling factory then frees it.
	 */
	private void init(long hsm9msk) throws PkiException {
		logger.debug("init(long hSM9MasterKey),hSM9MasterKey={}", new Long(hsm9msk));
		this.hSM9MasterKey = hsm9msk;
		this.type = getSM9MasterKeyType(hsm9msk);
		this.hid = getSM9MasterHid(hsm9msk);
	}

	@Override
	public void free() {
		logger.debug("Enter free()");
		// Makes free() idempotent: a second call, or the one made by finalize(), sees 0 and does
		// nothing.
		if (this.hSM9MasterKey != 0) {
			logger.debug("hSM9MasterKey={}", new Long(hSM9MasterKey));
			freeSM9MasterKey(this.hSM9MasterKey);
			// Zeroing the handle here is what prevents a double release when finalize() later
			// calls free() again.
			this.hSM9MasterKey = 0;
		}
		logger.debug("Leave free()");
	}

	/**
	 * 复制SM9主密钥对象，调用者必须对返回的SM9MasterKey对象调用free()进行释放。
	 * 
	 * @return 返回非空值
	 * @throws PkiException
	 * @category SM9
	 */
	public SM9MasterKey dup() throws PkiException {
		logger.debug("Enter dup(),hSM9MasterKey={}", new Long(this.hSM9MasterKey));
		// The duplicate is a separate native key; this object and the returned one must each be
		// freed.
		long dupKey = dupSM9MasterKey(this.hSM9MasterKey);
		if (dupKey == 0) {
			logger.error("Leave dup(),dupSM9MasterKey return null");
			throw new PkiException("dupSM9MasterKey fail");
		}
		try {
			SM9MasterKey newKey = new SM9MasterKey(dupKey);
			logger.debug("Leave dup(),new hSM9MasterKey={}", new Long(dupKey));
			return newKey;
		} catch (PkiException ex) {
			logger.error("dup() catch exception", ex);
			// The duplicated handle is not yet owned by any Java object, so it is released here
			// before the exception is rethrown.
			freeSM9MasterKey(dupKey);
			throw ex;
		}
	}

	/**
	 * 生成SM9主密钥对
	 * 
	 * @return 返回SM9主密钥对，如果生成失败，则返回null
	 * @param type
	 *            算法类型
	 * @param hid
	 *            杂凑标识
	 * @category SM9
	 */
	public static SM9MasterKey generateKeyPair(int type, int hid) {
		// Unlike the import methods, this factory reports both native failure and wrap failure by
		// returning null, never by throwing.
		logger.debug("Enter generateKeyPair(int type,int hid)");
		long hkey = generateKeypair(type, hid);
		if (hkey == 0) {
			logger.debug("Leave generateKeyPair(int type,int hid)");
			return null;
		}
		try {
			SM9MasterKey ret = new SM9MasterKey(hkey);
			logger.debug("Leave generateKeyPair(int type,int hid),new hSM9MasterKey={}", new Long(hkey));
			return ret;
		} catch (PkiException ex) {
			logger.error("generateKeyPair(int type,int hid) catch exception", ex);
			// Frees the handle the constructor failed to take over, then falls through to return
			// null.
			freeSM9MasterKey(hkey);
		}
		return null;
	}

	/**
	 * 获取SM9主密钥对的类型
	 * 
	 * @return 返回主密钥对的类型
	 * @category SM9
	 */
	public int getType() {
		logger.debug("Enter getType(),hSM9MasterKey={}", new Long(this.hSM9MasterKey));
		logger.debug("Leave getType(),return {}", new Integer(this.type));
		return this.type;
	}

	/**
	 * 获取SM9主密钥对的Hid
	 * 
	 * @return 返回id值
	 * @category SM9
	 */
	public int getHid() {
		logger.debug("Enter getHid(),hSM9MasterKey={}", new Long(this.hSM9MasterKey));
		logger.debug("Leave getHid(),return {}", new Integer(this.hid));
		return this.hid;
	}

	/**
	 * 导出SM9主密钥对数据，用于软算法存储。
	 * 
	 * @return 返回主密钥对数据，出错时抛出异常
	 * @throws PkiException
	 * @category SM9
	 */
	public byte[] exportKeypair() throws PkiException {
		// The native result is returned as is; the exported bytes can be read back with
		// importKeyPair.
		logger.debug("Enter exportKeypair()");
		byte[] ret = exportKeypair(this.hSM9MasterKey);
		logger.debug("Leave exportKeypair()");
		return ret;
	}

	/**
	 * 导出SM9主公钥数据，用于签名数据提供
	 * 
	 * @return 返回主公钥数据，出错时抛出异常
	 * @throws PkiException
	 * @category SM9
	 */
	public byte[] exportPublicKey() throws PkiException {
		// Exports only the public part; importPublicKey produces a key that can verify and encrypt
		// but has no private half.
		logger.debug("Enter exportPublicKey()");
		byte[] ret = exportPublicKey(this.hSM9MasterKey);
		logger.debug("Leave exportPublicKey()");
		return ret;
	}

	/**
	 * 导入SM9主密钥对数据。
	 * 
	 * @return 返回了主密钥，出现异常，则抛出异常
	 * @param encoded
	 *            主密钥数据缓冲区,由exportKeypair导出得到。
	 * @param start
	 *            数据在缓冲区中的起始位置。
	 * @param length
	 *            数据的长度。
	 * @throws PkiException
	 *             例如编码错误。
	 * @category SM9
	 */
	public SM9MasterKey importKeyPair(byte[] encoded, int start, int length) throws PkiException {
		// Does not use this object's handle; it returns a new, independent key that the caller
		// must free, just like the static overload.
		logger.debug("Enter importKeyPair(byte[] data,int offset,int length),offset={},length={}", new Integer(start),
				new Integer(length));
		long hmkey = importKeypair(encoded, start, length);
		if (hmkey == 0) {
			logger.debug("Leave importKeyPair(byte[] data,int offset ,int length)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
		try {
			SM9MasterKey ret = new SM9MasterKey(hmkey);
			logger.debug("Leave importKeyPair(byte[] data,int offset ,int length),new hSM9MasterKey={}", new Long(
					hmkey));
			return ret;
		} catch (PkiException ex) {
			logger.error("importKeyPair(byte[] data,int offset ,int length) catch exception", ex);
			freeSM9MasterKey(hmkey);
			throw ex;
		}
	}

	/**
	 * 导入SM9主密钥对数据。
	 * 
	 * @return 返回了主密钥，出现异常，则抛出异常
	 * @param encoded
	 *            主密钥数据,由exportKeypair导出得到。
	 * @throws PkiException
	 *             例如编码错误。
	 * @category SM9
	 */
	public static SM9MasterKey importKeyPair(byte[] encoded) throws PkiException {
		logger.debug("Enter importKeyPair(byte[] data)");
		// A null array throws NullPointerException here, before native code is reached.
		long hmkey = importKeypair(encoded, 0, encoded.length);
		if (hmkey == 0) {
			logger.debug("Leave importKeyPair(byte[] data)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
		try {
			SM9MasterKey ret = new SM9MasterKey(hmkey);
			logger.debug("Leave importKeyPair(byte[] data,int offset ,int length),new hSM9MasterKey={}", new Long(
					hmkey));
			return ret;
		} catch (PkiException ex) {
			logger.error("importKeyPair(byte[] data,int offset ,int length) catch exception", ex);
			freeSM9MasterKey(hmkey);
			throw ex;
		}

	}

	/**
	 * 导入SM9主公钥数据。
	 * 
	 * @return 返回了主公钥，出现异常，则抛出异常
	 * @param encoded
	 *            主密钥数据缓冲区,由exportPublicKey导出得到。
	 * @param start
	 *            数据在缓冲区中的起始位置。
	 * @param length
	 *            数据的长度。
	 * @throws PkiException
	 *             例如编码错误
	 * @category SM9
	 */
	public static SM9MasterKey importPublicKey(byte[] encoded, int start, int length) throws PkiException {
		logger.debug("Enter importPublicKey(byte[] data,int offset,int length),offset={},length={}", new Integer(start),
				new Integer(length));
		// A return of 0 means the bytes were rejected, and this is reported as a PkiException
		// rather than null.
		long hmkey = importPublickey(encoded, start, length);
		if (hmkey == 0) {
			logger.debug("Leave importPublicKey(byte[] data,int offset ,int length)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
		try {
			SM9MasterKey ret = new SM9MasterKey(hmkey);
			logger.debug("Leave importPublicKey(byte[] data,int offset ,int length),new hSM9MasterKey={}", new Long(
					hmkey));
			return ret;
		} catch (PkiException ex) {
			logger.error("importPublicKey(byte[] data,int offset ,int length) catch exception", ex);
			freeSM9MasterKey(hmkey);
			throw ex;
		}
	}

	/**
	 * 导入SM9主公钥数据。
	 * 
	 * @return 返回了主公钥，出现异常，则抛出异常
	 * @param encoded
	 *            主公钥数据,由exportPublicKey导出得到。
	 * @throws PkiException
	 *             例如编码错误
	 * @category SM9
	 */
	public static SM9MasterKey importPublicKey(byte[] encoded) throws PkiException {
		logger.debug("Enter importPublicKey(byte[] data)");
		long hmkey = importPublickey(encoded, 0, encoded.length);
		if (hmkey == 0) {
			logger.debug("Leave importPublicKey(byte[] data)");
			throw new PkiException("Bad SM9MasterKey Encode");
		}
		try {
			SM9MasterKey ret = new SM9MasterKey(hmkey);
			logger.debug("Leave importPublicKey(byte[] data,int offset ,int length),new hSM9MasterKey={}", new Long(
					hmkey));
			return ret;
		} catch (PkiException ex) {
			logger.error("importPublicKey(byte[] data,int offset ,int length) catch exception", ex);
			freeSM9MasterKey(hmkey);
			throw ex;
		}

	}

	/**
	 * Creates a Hash and feeds it the single prefix byte 0x02 before the caller appends any data.
	 * A Hash prepared this way can then be handed to verify(byte[], Hash, byte[]). The caller owns
	 * the returned object and must free it.
	 */
	public static Hash createHashObjectForVerify(int hashAlgo) {
		logger.debug("Enter createHashObjectForVerify(int algo),algo={}", new Integer(hashAlgo));
		Hash hHash = null;
		try {
			hHash = new Hash(hashAlgo);
			logger.debug("Leave createHashObjectForVerify(int algo)");
			byte[] data = new byte[1];
			data[0] = (byte) 0x2;
			hHash.update(data);
			return hHash;
		} catch (Exception ex) {
			// If update fails after the Hash was created, its native state is released here so
			// that the null return does not leak it.
			if (hHash != null) {
				hHash.free();
			}
			logger.warn("createHashObjectForVerify(int algo) catch exception", ex);
		}
		logger.debug("Leave createHashObjectForVerify(int algo),return null");
		return null;
	}

	/**
	 * Same as the overload above but with the default hash code 28672, and it uses the same
	 * prefix byte as that overload.
	 */
	public static Hash createHashObjectForVerify() {
		logger.debug("Enter createHashObjectForVerify()");
		Hash hHash = null;
		try {
			hHash = new Hash(28672);
			byte[] data = new byte[1];
			data[0] = (byte) 0x2;
			// On any exception the catch frees the partly built Hash, and the method returns null
			// instead of throwing.
			hHash.update(data);
			logger.debug("Leave createHashObjectForVerify()");
			return hHash;
		} catch (Exception ex) {
			if (hHash != null) {
				hHash.free();
			}
			logger.warn("createHashObjectForVerify() catch exception", ex);
		}
		logger.debug("Leave createHashObjectForVerify(),return null");
		return null;
	}

	/**
	 * 用于产生私钥。
	 * 
	 * @param hashAlgo
	 *            杂凑算法
	 * @param id
	 *            使用私钥的用户ID
	 * @return 返回SM9用户密钥，出错时返回null。
	 * @category SM9
	 */
	public SM9UserKey generateUserKey(int hashAlgo, byte[] id) {
		// Asks native code to derive a private user key for id from this master key. A 0 handle
		// yields null, and the caller frees any SM9UserKey returned.
		logger.debug("Enter generateUserKey(int hashAlgo, byte[]id)");
		long hUserKey = generateUserKey(this.hSM9MasterKey, hashAlgo, id);
		if (hUserKey == 0) {
			logger.debug("Leave generateUserKey(int hashAlgo, byte[]id)");
			return null;
		}
		try {
			@SuppressWarnings("deprecation")
			SM9UserKey hSm9UserKey = new SM9UserKey(hUserKey);
			logger.debug("Leave generateUserKey(int hashAlgo, byte[]id),hSm9UserKey={}", new Long(hUserKey));
			return hSm9UserKey;
		} catch (PkiException ex) {
			logger.warn("generateUserKey(int hashAlgo, byte[]id) catch exception", ex);
		}
		logger.debug("Leave generateUserKey(int hashAlgo, byte[]id),return null");
		// Reached only when the SM9UserKey constructor threw, so the native user key is released
		// here since no Java object owns it.
		SM9UserKey.freeSM9UserKey(hUserKey);
		return null;
	}

	/**
	 * 用于产生私钥。
	 * 
	 * @param id
	 *            使用私钥的用户ID
	 * @return 返回SM9用户密钥，出错时返回null。
	 * @category SM9
	 */
	public SM9UserKey generateUserKey(byte[] id) {
		logger.debug("Enter generateUserKey( byte[]id)");
		// Uses the same default hash code 28672 as the other default overloads in this class.
		long hUserKey = generateUserKey(this.hSM9MasterKey, 28672, id);
		if (hUserKey == 0) {
			logger.debug("Leave generateUserKey(byte[]id)");
			return null;
		}
		try {
			@SuppressWarnings("deprecation")
			SM9UserKey hSm9UserKey = new SM9UserKey(hUserKey);
			logger.debug("Leave generateUserKey(byte[]id),hSm9UserKey={}", new Long(hUserKey));
			return hSm9UserKey;
		} catch (PkiException ex) {
			logger.warn("generateUserKey(byte[]id) catch exception", ex);
		}
		logger.debug("Leave generateUserKey( byte[]id),return null");
		SM9UserKey.freeSM9UserKey(hUserKey);
		return null;
	}

	/**
	 * 用于产生对称密钥
	 * 
	 * @param id
	 *            使用密钥的对方用户ID
	 * @param hashAlgo
	 *            杂凑算法
	 * @param keyLen
	 *            密钥长度
	 * @param sessionKey
	 *            传出的对称密钥
	 * @return 返回封装的会话密钥
	 * @category SM9
	 */
	public byte[] generateSessionKey(byte[] id, int hashAlgo, int keyLen, byte[] sessionKey) {
		// sessionKey must hold at least keyLen bytes. For example, if the native call returns 100
		// bytes and keyLen is 16, bytes 0..15 go into sessionKey and the returned array holds the
		// other 84. If the native result is shorter than keyLen, arraycopy throws
		// IndexOutOfBoundsException.
		logger.debug("Enter generateSessionKey(byte[] id, int hashAlgo, int keyLen,byte[] sessionKey)");
		byte[] enc_key = generateSessionKey(this.hSM9MasterKey, id, hashAlgo, keyLen);
		System.arraycopy(enc_key, 0, sessionKey, 0, keyLen);
		byte[] retkey = new byte[enc_key.length - keyLen];
		System.arraycopy(enc_key, keyLen, retkey, 0, retkey.length);
		logger.debug("Leave GenerateSessionKey(byte[] id, int hashAlgo, int keyLen,byte[] sessionKey)");
		return retkey;
	}

	/**
	 * 用于产生对称密钥
	 * 
	 * @param id
	 *            使用密钥的对方用户ID
	 * @param keyLen
	 *            密钥长度
	 * @param sessionKey
	 *            传出的对称密钥
	 * @return 返回封装的会话密钥
	 * @category SM9
	 */
	public byte[] generateSessionKey(byte[] id, int keyLen, byte[] sessionKey) {
		logger.debug("Enter generateSessionKey(byte[] id, int keyLen,byte[] sessionKey)");
		// Same split as the overload above, with hash code 28672 passed to the native derivation.
		byte[] enc_key = generateSessionKey(this.hSM9MasterKey, id, 28672, keyLen);
		logger.debug("Leave generateSessionKey(byte[] id, int keyLen,byte[] sessionKey)");
		System.arraycopy(enc_key, 0, sessionKey, 0, keyLen);
		byte[] retkey = new byte[enc_key.length - keyLen];
		System.arraycopy(enc_key, keyLen, retkey, 0, retkey.length);
		return retkey;
	}

	/**
	 * 验证数字签名。
	 * 
	 * @param id
	 *            签名用户的ID
	 * @param hashAlgo
	 *            杂凑算法
	 * @param tbs
	 *            被签名的原数据
	 * @param offset
	 *            原数据的起始位置
	 * @param len
	 *            原数据的长度
	 * @param sign
	 *            签名值
	 * @return 验证结果，为true表示验证通过
	 * @category SM9
	 */
	public boolean verify(byte[] id, int hashAlgo, byte[] tbs, int offset, int len, byte[] sign) {
		// offset and len select the signed slice of tbs; the whole array is not hashed.
		return verify(this.hSM9MasterKey, id, hashAlgo, tbs, offset, len, sign);
	}

	/**
	 * 验证数字签名。
	 * 
	 * @param id
	 *            签名用户的ID
	 * @param tbs
	 *            被签名的原数据
	 * @param offset
	 *            原数据的起始位置
	 * @param len
	 *            原数据的长度
	 * @param sign
	 *            签名值
	 * @return 验证结果，为true表示验证通过
	 * @category SM9
	 */
	public boolean verify(byte[] id, byte[] tbs, int offset, int len, byte[] sign) {
		return verify(this.hSM9MasterKey, id, 28672, tbs, offset, len, sign);
	}

	/**
	 * 验证数字签名。
	 * 
	 * @param id
	 *            签名用户的ID
	 * @param hashAlgo
	 *            杂凑算法
	 * @param tbs
	 *            被签名的原数据
	 * @param sign
	 *            签名值
	 * @return 验证结果，为true表示验证通过
	 * @category SM9
	 */
	public boolean verify(byte[] id, int hashAlgo, byte[] tbs, byte[] sign) {
		// Verifies all of tbs by passing offset 0 and tbs.length.
		return verify(this.hSM9MasterKey, id, hashAlgo, tbs, 0, tbs.length, sign);
	}

	/**
	 * 验证数字签名。
	 * 
	 * @param id
	 *            签名用户的ID
	 * @param tbs
	 *            被签名的原数据
	 * @param sign
	 *            签名值
	 * @return 验证结果，为true表示验证通过
	 * @category SM9
	 */
	public boolean verify(byte[] id, byte[] tbs, byte[] sign) {
		return verify(this.hSM9MasterKey, id, 28672, tbs, 0, tbs.length, sign);
	}

	/**
	 * 验证数字签名。
	 * 
	 * @param id
	 *            签名用户的ID
	 * @param hash
	 *            被签名的原数据经过hash后的Hash对象
	 * @param sign
	 *            签名值
	 * @return 验证结果，为true表示验证通过
	 * @category HASH
	 */
	public boolean verify(byte[] id, Hash hash, byte[] sign) {
		// Passes the native handle of an already fed Hash, so only the signature check against id
		// is done natively; a null hash throws NullPointerException.
		return verifyHash(this.hSM9MasterKey, id, hash.hHash, sign);
	}

	// Output layout: encapsulated key, then the MAC, then the data XORed with the derived key
	public byte[] encrypt(byte[] id, int hashAlgo, byte[] data, int macKeyLen) {
		logger.debug("Enter encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
		Hash hHash = null;
		// One derived buffer serves two uses: its first data.length bytes are the keystream and
		// the next macKeyLen bytes are the MAC key. For example, 10 data bytes and macKeyLen 32
		// give a 42-byte key_mac, with bytes 0..9 XORed into data and bytes 10..41 used for the
		// MAC.
		byte[] key_mac = new byte[data.length + macKeyLen];
		// Called outside the try, so a failure inside generateSessionKey propagates to the caller
		// instead of producing null.
		byte[] enc_key_mac = generateSessionKey(id, hashAlgo, data.length + macKeyLen, key_mac);
		try {
			hHash = new Hash(hashAlgo);
			// With a 65-byte encapsulation, 10 data bytes and a 32-byte hash, cipher is 107 bytes:
			// encapsulation at 0..64, MAC at 65..96 and ciphertext at 97..106.
			byte[] cipher = new byte[enc_key_mac.length + data.length + hHash.getHashLength()];
			System.arraycopy(enc_key_mac, 0, cipher, 0, enc_key_mac.length);
			for (int i = 0; i < data.length; i++) {
				// The ciphertext is written into the tail of cipher first, because the MAC below
				// is computed over those bytes.
				cipher[cipher.length - data.length + i] = (byte) (key_mac[i] ^ data[i]);
			}
			// MAC input is the ciphertext followed by the MAC key part of key_mac; changing this
			// order changes every MAC value.
			hHash.update(cipher, cipher.length - data.length, data.length);
			hHash.update(key_mac, data.length, macKeyLen);
			byte[] C3 = hHash.doFinal();
			// Copies the digest into the gap between the encapsulation and the ciphertext,
			// matching the layout stated above.
			System.arraycopy(C3, 0, cipher, enc_key_mac.length, hHash.getHashLength());
			return cipher;
		} catch (PkiException ex) {
			logger.warn("createHashObjectForVerify() catch exception", ex);
		} finally {
			if (hHash != null) {
				hHash.free();
			}
		}
		logger.debug("Leave encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
		return null;
	}

	public byte[] encrypt(byte[] id, byte[] data, int macKeyLen) {
		// Same construction as the overload above, with 28672 used both for key derivation and for
		// the MAC hash.
		logger.debug("Enter encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
		Hash hHash = null;
		byte[] key_mac = new byte[data.length + macKeyLen];
		byte[] enc_key_mac = generateSessionKey(id, 28672, data.length + macKeyLen, key_mac);
		try {
			hHash = new Hash(28672);
			// Same layout arithmetic as the overload above: encapsulation length plus data length
			// plus this hash's digest length.
			byte[] cipher = new byte[enc_key_mac.length + data.length + hHash.getHashLength()];
			System.arraycopy(enc_key_mac, 0, cipher, 0, enc_key_mac.length);
			for (int i = 0; i < data.length; i++) {
				cipher[cipher.length - data.length + i] = (byte) (key_mac[i] ^ data[i]);
			}
			hHash.update(cipher, cipher.length - data.length, data.length);
			// As above, the MAC covers the ciphertext and then the MAC key bytes that follow the
			// keystream in key_mac.
			hHash.update(key_mac, data.length, macKeyLen);
			byte[] C3 = hHash.doFinal();
			System.arraycopy(C3, 0, cipher, enc_key_mac.length, hHash.getHashLength());
			return cipher;
		} catch (PkiException ex) {
			logger.warn("createHashObjectForVerify() catch exception", ex);
		} finally {
			if (hHash != null) {
				hHash.free();
			}
		}
		logger.debug("Leave encrypt(byte[] id,int hashAlgo, byte[] data, int macKeyLen)");
		return null;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
}
