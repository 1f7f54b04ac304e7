package net.belrerix.pki.algorithm;

/**
 * HMAC Object
 */
public final class Hmac {
	/**
	 * After reset, hashObj already holds (K ^ ipad), so update feeds the inner hash directly.
	 */
	private Hash hashObj;
	private byte[] key;
	private byte[] opad;

	/**
	 * HMAC Constructor
	 * 
	 * @param key
	 *            HMAC key
	 * @param hashObj
	 *            HASH object
	 */
	public Hmac(byte[] key, Hash hashObj) {
		int blockLen = hashObj.getBlockLength();
		byte[] K = new byte[blockLen];
		// Keys up to the block length are zero-padded to blockLen; longer keys are hashed first
		// and the digest is then zero-padded.
		if (key.length <= blockLen) {
			for (int i = 0; i < key.length; i++) {
				K[i] = key[i];
			}
		} else {
			// The hash is reused for key shortening, so it must be reset before the ipad block is
			// absorbed.
			hashObj.reset();
			hashObj.update(key, 0, key.length);
			byte[] Kp = hashObj.doFinal();
			for (int i = 0; i < Kp.length; i++) {
				K[i] = Kp[i];
			}
		}
		opad = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			opad[i] = 0x5c;
		}
		this.hashObj = hashObj;
		this.key = K;
		reset();
	}

	/**
	 * Reset
	 */
	public void reset() {
		hashObj.reset();
		int blockLen = hashObj.getBlockLength();
		byte[] ipad = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			ipad[i] = 0x36;
		}
		byte[] buf = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			buf[i] = (byte) (key[i] ^ ipad[i]);
		}
		hashObj.update(buf, 0, buf.length);
	}

	/**
	 * Get HMAC output length
	 * 
	 * @return HMAC output length
	 */
	public int getOutputLength() {
		return hashObj.getHashLength();
	}

	/**
	 * Update data
	 * 
	 * @param data
	 *            data buffer
	 * @param index
	 *            data start
	 * @param length
	 *            data length
	 */
	public void update(byte[] data, int index, int length) {
		hashObj.update(data, index, length);
	}

	/**
	 * Update data
	 * 
	 * @param data
	 *            data buffer
	 */
	public void update(byte[] data) {
		hashObj.update(data, 0, data.length);
	}

	/**
	 * finish hash
	 * 
	 * @return digest
	 */
	public byte[] doFinal() {
		// The outer hash H((K ^ opad) || inner digest) reuses the same hash object, so the inner
		// digest must be taken before that object is reset.
		byte[] dgst1 = hashObj.doFinal();
		int blockLen = hashObj.getBlockLength();
		byte[] buf = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			buf[i] = (byte) (key[i] ^ opad[i]);
		}
		hashObj.reset();
		hashObj.update(buf, 0, buf.length);
		hashObj.update(dgst1, 0, dgst1.length);
		return hashObj.doFinal();
	}

	/**
	 * HMAC
	 * 
	 * @param key
	 * @param hashObj
	 * @param data
	 * @param index
	 * @param length
	 * @return digest
	 */
	public static byte[] hmac(byte[] key, Hash hashObj, byte[] data, int index, int length) {
		Hmac hmac = new Hmac(key, hashObj);
		hmac.update(data, index, length);
		return hmac.doFinal();
	}

	/**
	 * HMAC
	 * 
	 * @param key
	 * @param hashObj
	 * @param data
	 * @return digest
	 */
	public static byte[] hmac(byte[] key, Hash hashObj, byte[] data) {
		return hmac(key, hashObj, data, 0, data.length);
	}
}
