/*
 * Wraps a library RSA public key as a JDK RSAPublicKey. The encoded bytes, modulus and exponent
 * are copied at construction, so the library object is not needed afterwards. Each encryption
 * rebuilds a short-lived library key from n and e and frees it when done.
 */
package net.belrerix.pki.jce;

import java.io.IOException;
import java.math.BigInteger;

import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PublicKey;

final class RSAPublicKey implements java.security.interfaces.RSAPublicKey {
	private static final long serialVersionUID = 4337814801720602081L;
	byte[] encode;
	BigInteger n;
	BigInteger e;
	private final Logger logger = LoggerFactory.getLogger(RSAPublicKey.class);

	/**
	 * Any algorithm code other than 1 is rejected before anything is copied.
	 */
	RSAPublicKey(PublicKey pubkey) throws Exception {
		int algo = pubkey.getAlgorithm();
		if (algo != 1) {
			throw new Exception("not rsa public key");
		}
		encode = pubkey.encode();
		n = pubkey.getModulus();
		e = pubkey.getPublicExponent();
		logger.debug ("new RSAPublicKey");
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public byte[] getEncoded() {
		return encode;
	}

	@Override
	public String getFormat() {
		// The format string is fixed; it labels the bytes that pubkey.encode() returned.
		return "X.509";
	}

	@Override
	public BigInteger getModulus() {
		return n;
	}

	@Override
	public BigInteger getPublicExponent() {
		return e;
	}

	/**
	 * Each call creates a new library key that the caller must free, as both encrypt methods do.
	 */
	public net.belrerix.pki.PublicKey getPublicKey() {
		return net.belrerix.pki.PublicKey.getRSAPublicKey(n, e);
	}

	//非公开接口
	byte[] encrypt(int algo, byte[] clear, int offset, int length) throws Exception {
		net.belrerix.pki.PublicKey pubkey = null;
		try {
			pubkey = getPublicKey();
			if (pubkey == null) {
				throw new Exception("null pubkey");
			}
			return pubkey.encrypt(algo, clear, offset, length);
		} finally {
			if (pubkey != null) {
				pubkey.free();
			}
		}
	}

	//非公开接口
	byte[] encrypt(net.belrerix.pki.RSAOAEPParam oaep, byte[] clear, int offset, int length) throws Exception {
		net.belrerix.pki.PublicKey pubkey = null;
		try {
			pubkey = getPublicKey();
			if (pubkey == null) {
				throw new Exception("null pubkey");
			}
			return pubkey.rsaOaepEncrypt(oaep, clear, offset, length);
		} finally {
			if (pubkey != null) {
				pubkey.free();
			}
		}
	}

	/**
	 * Serialization always throws.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		throw new java.io.NotSerializableException();
	}
}
