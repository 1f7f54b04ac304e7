/*
 * Holds an elliptic-curve public key as its SubjectPublicKeyInfo bytes, plus cached curve
 * parameters, point, bit size and SM2 flag. It is built either from a device PublicKey or from
 * encoded bytes imported on the pseudo device. Only the encoding is carried as state: encrypt
 * re-imports it into a fresh PublicKey handle for each call and frees that handle afterwards.
 * Serialization writes just those bytes and rebuilds every cached field through init on reading.
 * Curve numbers reported by the device become NamedCurve parameters through getCurveName.
 */
package net.belrerix.pki.jce;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import net.belrerix.pki.Device;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.Util;

final class ECPublicKey implements java.security.interfaces.ECPublicKey {
	private static final long serialVersionUID = 7948660195127332708L;
	private static final Logger logger = LoggerFactory.getLogger(ECPublicKey.class);
	/**
	 * All fields are transient; writeObject and readObject carry the key as length-prefixed
	 * encoded bytes instead.
	 */
	private transient byte[] encode;
	private transient ECParameterSpec paramSpec;
	private transient ECPoint w;
	private transient int bits;
	private transient boolean isSm2;

	/**
	 * The caller keeps pubkey: it is read here but not freed, unlike the key that init imports.
	 */
	ECPublicKey(PublicKey pubkey) throws Exception {
		logger.debug("ECPublicKey(PublicKey pubkey) ,pubkey={}", pubkey);

		int algo = pubkey.getAlgorithm();
		if (algo != 4) {
			logger.error("not ecc public key");
			throw new Exception("not ecc public key");
		}

		this.encode = pubkey.encode();
		this.paramSpec = getParams(pubkey);
		this.w = getW(pubkey);
		this.bits = pubkey.getBits();
		this.isSm2 = pubkey.isSM2();
		logger.debug("new ECPublicKey(PublicKey pubkey)");
	}

	ECPublicKey(byte[] data) throws Exception {
		logger.debug("ECPublicKey(byte[] data) ,data={}", (data == null) ? null : Util.HexEncode(true, data));
		this.init(data);
		logger.debug("new ECPublicKey(byte[] data)");
	}

	/**
	 * Imports the encoding on a pseudo device, rejects non-EC keys, fills every cached field, then
	 * frees the imported key and, in finally, the device.
	 */
	private void init(byte[] data) throws Exception {
		Device device = Device.getPseudoDevice();
		try {
			PublicKey pubkey = device.importSubjectPublicKeyInfo(data);
			if (pubkey == null) {
				logger.error("importSubjectPublicKeyInfo fail");
				throw new Exception("not subject public key encode,or unsupported encode");
			}

			if (pubkey.getAlgorithm() != 4) {
				pubkey.free();
				logger.error("not ecc public key");
				throw new Exception("not ecc public key");
			}

			this.encode = pubkey.encode();
			this.paramSpec = getParams(pubkey);
			this.w = getW(pubkey);
			this.bits = pubkey.getBits();
			this.isSm2 = pubkey.isSM2();
			pubkey.free();
		} finally {
			device.free();
		}
	}

	public String getAlgorithm() {
		logger.debug("getAlgorithm() ,return EC");
		return "EC";
	}

	/**
	 * Returns the stored array itself.
	 */
	public byte[] getEncoded() {
		logger.debug("getEncoded()");
		return this.encode;
	}

	public String getFormat() {
		logger.debug("getFormat() ,return X.509");
		return "X.509";
	}

	/**
	 * Each call imports a new handle; encrypt frees the one it gets.
	 */
	PublicKey getPublicKey() {
		Device device = Device.getPseudoDevice();
		try {
			return device.importSubjectPublicKeyInfo(this.encode);
		} finally {
			device.free();
		}
	}

	/**
	 * Returns the imported handle only for algorithm 4. Any other imported key is freed and null
	 * returned, and null is also returned when the import yields nothing.
	 */
	static PublicKey importPublicKey(byte[] data) {
		Device device = Device.getPseudoDevice();
		try {
			PublicKey pubkey = device.importSubjectPublicKeyInfo(data);
			if (pubkey == null) {
				return null;
			}
			if (pubkey.getAlgorithm() == 4) {
				return pubkey;
			}
			pubkey.free();
		} finally {
			device.free();
		}
		return null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		logger.debug("writeObject(java.io.ObjectOutputStream out),out={}", out);
		out.defaultWriteObject();

		byte[] encode = this.getEncoded();
		// The length prefix lets readObject allocate an exact buffer before readFully.
		out.writeInt(encode.length);
		out.write(encode, 0, encode.length);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		logger.debug("readObject(java.io.ObjectInputStream stream),stream={}", stream);
		stream.defaultReadObject();

		int len = stream.readInt();
		byte[] encode = new byte[len];
		stream.readFully(encode);
		try {
			// Any parse failure surfaces as IOException, so a bad stream fails deserialization
			// rather than leaving the cached fields unset.
			this.init(encode);
		} catch (Exception e) {
			throw new IOException("bad encode");
		}
	}

	public ECParameterSpec getParams() {
		logger.debug("getParams(),return {}", this.paramSpec);
		return this.paramSpec;
	}


	/**
	 * Null for curve numbers without a mapping; otherwise whatever NamedCurve.getInstance returns
	 * for the mapped name.
	 */
	static ECParameterSpec getParams(PublicKey pubkey) {
		int curve = pubkey.getECCCurve();
		String oid = getCurveName(curve);
		if (oid == null) {
			return null;
		}
		return NamedCurve.getInstance(oid);
	}

	/**
	 * Inverse of ECPrivateKey.getCurveNo for numbers 1 to 5 and 7. Numbers 6 and 8 to 14 map to
	 * names that getCurveNo does not accept, so private-key conversion rejects those curves.
	 */
	private static String getCurveName(int curve) {
		if (curve == 7) {
			return "1.2.156.10197.1.301";
		}
		if (curve == 1) {
			return "1.2.840.10045.3.1.1";
		}
		if (curve == 2) {
			return "1.3.132.0.33";
		}
		if (curve == 3) {
			return "1.2.840.10045.3.1.7";
		}
		if (curve == 4) {
			return "1.3.132.0.34";
		}
		if (curve == 5) {
			return "1.3.132.0.35";
		}
		if (curve == 6) {
			return "WAPI";
		}
		if (curve == 8) {
			return "1.3.36.3.3.2.8.1.1.3";
		}
		if (curve == 9) {
			return "1.3.36.3.3.2.8.1.1.5";
		}
		if (curve == 10) {
			return "1.3.36.3.3.2.8.1.1.7";
		}
		if (curve == 11) {
			return "1.3.36.3.3.2.8.1.1.9";
		}
		if (curve == 12) {
			return "1.3.36.3.3.2.8.1.1.11";
		}
		if (curve == 13) {
			return "1.3.36.3.3.2.8.1.1.13";
		}
		if (curve == 14) {
			return "1.2.250.1.223.101.256.1";
		}
		return null;
	}

	public ECPoint getW() {
		logger.debug("getW(),return {}", this.w);
		return this.w;
	}

	/**
	 * Null when the device gives no x or no y, so getW can return null.
	 */
	private ECPoint getW(PublicKey pubkey) {
		BigInteger x = pubkey.getX();
		BigInteger y = pubkey.getY();
		if (x == null) {
			return null;
		}
		if (y == null) {
			return null;
		}
		return new ECPoint(x, y);
	}

	int getKeyBits() {
		return this.bits;
	}

	/**
	 * For algo 64 the key must be SM2, and the raw device output is reshaped by
	 * Util.encodeSM2Cipher for the key's curve. Other algorithms return the device output
	 * unchanged.
	 */
	byte[] encrypt(int algo, byte[] clear, int offset, int length) throws Exception {
		logger.debug("encrypt(int algo,byte[] clear,int offset,int length),algo={}", algo);
		if (algo == 64 && !this.isSm2) {
			throw new Exception("not sm2 public key");
		}

		PublicKey pubkey = null;
		pubkey = this.getPublicKey();
		if (pubkey == null) {
			throw new Exception("null pubkey");
		}
		try {
			byte[] cipher = pubkey.encrypt(algo, clear, offset, length);
			if (algo != 64) {
				return cipher;
			}
			return Util.encodeSM2Cipher(pubkey.getECCCurve(), cipher);
		} finally {
			pubkey.free();
		}
	}

	boolean isSM2() {
		return this.isSm2;
	}
}
