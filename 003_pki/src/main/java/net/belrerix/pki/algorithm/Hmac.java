/*
 * Computes HMAC over any Hash implementation. reset feeds key XOR ipad into the hash, update
 * streams data through it, and doFinal hashes key XOR opad followed by the inner digest. The Hash
 * object passed in is held and used directly, so outside calls on it change this MAC's state.
 */
package net.belrerix.pki.algorithm;

public final class Hmac {

	private Hash hashObj;
	private byte[] key;
	private byte[] opad;

	public Hmac(byte[] key, Hash hashObj) {
		int blockLen = hashObj.getBlockLength();
		// Keys up to one block are zero-padded to blockLen; longer keys are replaced by their
		// hash, which is then zero-padded.
		byte[] trueKey = new byte[blockLen];
		if (key.length <= blockLen) {
			for (int i = 0; i < key.length; i++) {
				trueKey[i] = key[i];
			}
		} else {
			hashObj.reset();
			hashObj.update(key, 0, key.length);
			byte[] hashValue = hashObj.doFinal();
			for (int i = 0; i < hashValue.length; i++) {
				trueKey[i] = hashValue[i];
			}
		}

		this.opad = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			this.opad[i] = 0x5C;
		}

		this.hashObj = hashObj;
		this.key = trueKey;

		this.reset();
	}

	public void reset() {
		this.hashObj.reset();
		int blockLen = this.hashObj.getBlockLength();
		byte[] ipad = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			ipad[i] = (byte) 0x36;
		}

		byte[] text = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			text[i] = (byte) (this.key[i] ^ ipad[i]);
		}

		this.hashObj.update(text, 0, text.length);
	}

	public int getOutputLength() {
		return this.hashObj.getHashLength();
	}

	public void update(byte[] data, int offset, int length) {
		this.hashObj.update(data, offset, length);
	}

	public void update(byte[] data) {
		this.hashObj.update(data, 0, data.length);
	}

	/**
	 * Afterwards hashObj holds the finished outer hash, so reset must be called before this
	 * instance computes another MAC.
	 */
	public byte[] doFinal() {
		byte[] hashValue = this.hashObj.doFinal();
		int blockLen = this.hashObj.getBlockLength();
		byte[] text = new byte[blockLen];
		for (int i = 0; i < blockLen; i++) {
			text[i] = (byte) (this.key[i] ^ this.opad[i]);
		}

		this.hashObj.reset();
		this.hashObj.update(text, 0, text.length);
		this.hashObj.update(hashValue, 0, hashValue.length);
		return this.hashObj.doFinal();
	}

	public static byte[] hmac(byte[] key, Hash hashObj, byte[] data, int offset, int length) {
		Hmac hmac = new Hmac(key, hashObj);
		hmac.update(data, offset, length);
		return hmac.doFinal();
	}

	public static byte[] hmac(byte[] key, Hash hashObj, byte[] data) {
		return hmac(key, hashObj, data, 0, data.length);
	}
}
