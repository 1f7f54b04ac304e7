/*
 * Derives key bytes with a one-step counter construction over either a plain hash or an HMAC: each
 * block hashes a four-byte counter, the secret and the fixed info, and the blocks are concatenated
 * and cut to the requested length. The static factories wrap the library Hash or Hmac in one of
 * the two nested adapters, so kdf only talks to the IHashForNistSP800_56C interface. The adapter
 * is kept for the object's life and reset before each block, so one instance must not run two kdf
 * calls at once.
 */
package net.belrerix.pki.algorithm.kdf;

/**
 * NIST SP800-56C密钥派生函数
 */
public class NistSP800_56C implements IKDF {
	private IHashForNistSP800_56C hashObject;
	private byte[] fixedInfo;
	/**
	 * 构造HashKey SP800_56C对象
	 * @param hashObject
	 * @param fixedInfo 固定信息，可为null，表示不需要固定信息
	 */
	public NistSP800_56C(IHashForNistSP800_56C hashObject, byte[] fixedInfo){
		this.hashObject = hashObject;
		if(fixedInfo == null) {
			this.fixedInfo = new byte[0];
		} else {
			this.fixedInfo = fixedInfo;
		}
	}
	/**
	 * 构造Hash SP800_56C对象
	 * @param hashObject
	 */
	public NistSP800_56C(IHashForNistSP800_56C hashObject){
		this(hashObject, null);
	}
	/**
	 * 构造Hash的KDF
	 * @param hashObject
	 * @param fixedInfo 固定信息，可为null
	 * @return
	 */
	public static NistSP800_56C newHash(net.belrerix.pki.algorithm.Hash hashObject, byte[] fixedInfo){
		return new NistSP800_56C(new Hash(hashObject), fixedInfo);
	}
	/**
	 * 构造Hash的KDF
	 * @param hashObject
	 * @return
	 */
	public static NistSP800_56C newHash(net.belrerix.pki.algorithm.Hash hashObject){
		return new NistSP800_56C(new Hash(hashObject), null);
	}
	/**
	 * 构造Hmac的KDF
	 * @param hashObject
	 * @param salt 盐值,可为null
	 * @param fixedInfo 固定信息,可为null
	 * @return
	 */
	public static NistSP800_56C newHmac(net.belrerix.pki.algorithm.Hash hashObject, byte[] salt, byte[] fixedInfo){
		// The salt goes in the constructor position where Pkcs5PBKDF2 passes its HMAC key, while
		// the secret given to kdf is fed later as message data.
		return new NistSP800_56C(new Hmac(new net.belrerix.pki.algorithm.Hmac(salt, hashObject)), fixedInfo);
	}
	/**
	 * 构造Hmac的KDF
	 * @param hashObject
	 * @param salt 盐值,可为null
	 * @return
	 */
	public static NistSP800_56C newHmac(net.belrerix.pki.algorithm.Hash hashObject, byte[] salt){
		return new NistSP800_56C(new Hmac(new net.belrerix.pki.algorithm.Hmac(salt, hashObject)), null);
	}
	/**
	 * Writes n big-endian into data[0..3], e.g. 1 becomes 00 00 00 01.
	 */
	private void encodeint4be(byte[] data, int n)
	{
		int ch;
		ch = (n >>> 24) & 0xff;
		data[0] = (byte) ch;
		ch = (n >>> 16) & 0xff;
		data[1] = (byte) ch;
		ch = (n >>> 8) & 0xff;
		data[2] = (byte) ch;
		ch = (n) & 0xff;
		data[3] = (byte) ch;
	}

	public byte[] kdf(byte[] key, int length) {
		int hashLen = hashObject.getOutputLength();
		// Ceiling division: a 20-byte output asked for 50 bytes gives n = 3, with the last block
		// supplying 50 - 40 = 10 bytes.
		int n = (length + hashLen - 1) / hashLen;
		byte[] derivedKey = new byte[length];
		byte[] buf = new byte[4];
		for (int i = 0; i < n; i++) {
			hashObject.reset();
			// Unlike ANSI_X9_63_KDF, the counter comes before the secret here; swapping the update
			// order would change every output byte.
			encodeint4be(buf, i + 1);
			hashObject.update(buf, 0, 4);
			hashObject.update(key, 0, key.length);
			hashObject.update(fixedInfo, 0, fixedInfo.length);
			byte[] md = hashObject.doFinal();
			if (i == n - 1)
				System.arraycopy(md, 0, derivedKey, hashLen * i, length - hashLen * i);
			else
				System.arraycopy(md, 0, derivedKey, hashLen * i, hashLen);
		}
		return derivedKey;
	}

	/**
	 * Adapter that forwards each call unchanged to the library Hmac.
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
		public void update(byte[] data, int offset, int len) {
			hmac.update(data, offset, len);
		}

		@Override
		public byte[] doFinal() {
			return hmac.doFinal();
		}
	}

	/**
	 * Adapter that forwards to the library Hash, reporting the hash length as its output length.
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
		public void update(byte[] data, int offset, int len) {
			hashObject.update(data, offset, len);
		}

		@Override
		public byte[] doFinal() {
			return hashObject.doFinal();
		}
	}

}
