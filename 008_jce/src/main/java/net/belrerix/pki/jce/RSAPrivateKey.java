/*
 * Wraps an RSA key pair held by the library as a JDK private key, keeping the modulus and bit
 * length locally. It can be built from an existing library key pair or from a JDK CRT key, which
 * is encoded into a length-prefixed blob and imported into the pseudo device. Pool-backed keys
 * give up their own pair at construction, so decryption borrows a pair from the pool for each call
 * and frees it afterwards. Serialization is refused.
 */
package net.belrerix.pki.jce;

import java.io.IOException;
import java.math.BigInteger;

import net.belrerix.pki.KeyPair;
import net.belrerix.pki.KeyPairPool;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.RSAOAEPParam;

final class RSAPrivateKey implements java.security.PrivateKey, java.security.interfaces.RSAKey {
	private static final long serialVersionUID = 5127018361135797636L;

	/**
	 * Non-null only when there is no pool. With a pool it is freed in the constructor and each
	 * operation borrows a pair from pool instead.
	 */
	private KeyPair keypair;
	private int keyUsage;
	private KeyPairPool pool;
	private int bits;//密钥长度
	private BigInteger modulus;
	private final Logger logger = LoggerFactory.getLogger(RSAPrivateKey.class);

	/**
	 * Rejects any algorithm code other than 1. The modulus is read through a temporary public key
	 * that is freed even if reading fails. When the pair belongs to a pool, it is freed here and
	 * only the pool is kept.
	 */
	RSAPrivateKey(KeyPair keypair, int keyUsage) throws Exception {
		logger.debug("RSAPrivateKey(KeyPair keypair,int keyUsage),keypair={},keyUsage={}",keypair,keyUsage);
		this.keypair = keypair;
		int algo = keypair.getAlgorithm();
		if (algo != 1) {
			logger.debug("not rsa,leave new RSAPrivateKey");
			throw new Exception("not rsa private key");
		}

		PublicKey pubkey = keypair.getPublicKey();
		if (pubkey == null) {
			logger.debug("getPublicKey fail,leave new RSAPrivateKey");
			throw new Exception("get rsa public key fail");
		}
		try {
			modulus = pubkey.getModulus();
		} finally {
			pubkey.free();
		}

		this.keyUsage = keyUsage;
		this.bits = keypair.getBits();
		this.pool = keypair.getPool();
		if (pool != null) {
			this.keypair.free();
			this.keypair = null;
		}
		logger.debug("new RSAPrivateKey,keyUsage={} success",keyUsage);
	}

	/**
	 * The imported pair has no pool, so it stays held for this object's lifetime, and keyUsage is
	 * -1. If its public key cannot be read, the pair is freed before throwing.
	 */
	RSAPrivateKey(java.security.interfaces.RSAPrivateCrtKey privKey) throws Exception {
		logger.debug("RSAPrivateKey(java.security.interfaces.RSAPrivateCrtKey privKey),privKey={}",privKey);
		this.keypair = toKeyPair(privKey);
		this.pool = null;
		this.keyUsage = -1;
		this.bits = keypair.getBits();
		PublicKey pubkey = keypair.getPublicKey();
		if (pubkey == null) {
			keypair.free();
			keypair = null;
			logger.debug("getPublicKey fail,leave new RSAPrivateKey");
			throw new Exception("get rsa public key fail");
		}
		try {
			modulus = pubkey.getModulus();
		} finally {
			pubkey.free();
		}
	}

	/**
	 * The key is found by a label derived from its own encoding, so importing the same key
	 * material twice reuses the existing device pair instead of creating another.
	 */
	private KeyPair toKeyPair(java.security.interfaces.RSAPrivateCrtKey privKey) throws Exception {
		//n
		BigInteger n = privKey.getModulus();
		//e
		BigInteger e = privKey.getPublicExponent();
		//d,私钥加密或私钥解密指数
		BigInteger d = privKey.getPrivateExponent();
		//p 大质数
		BigInteger p = privKey.getPrimeP();
		//q 大质数
		BigInteger q = privKey.getPrimeQ();
		//dP 中国剩余定理参数
		BigInteger dP = privKey.getPrimeExponentP();
		//dQ 中国剩余定理参数
		BigInteger dQ = privKey.getPrimeExponentQ();
		//q的模逆mod p
		BigInteger qInv = privKey.getCrtCoefficient();
		// Every component must be strictly positive; zero is rejected with the same message as a
		// negative value.
		if (n.signum() <= 0) {
			throw new Exception("n is negative");
		} else if (e.signum() <= 0) {
			throw new Exception("e is negative");
		} else if (d.signum() <= 0) {
			throw new Exception("d is negative");
		} else if (p.signum() <= 0) {
			throw new Exception("p is negative");
		} else if (q.signum() <= 0) {
			throw new Exception("q is negative");
		} else if (dP.signum() <= 0) {
			throw new Exception("dP is negative");
		} else if (dQ.signum() <= 0) {
			throw new Exception("dQ is negative");
		} else if (qInv.signum() <= 0) {
			throw new Exception("qInv is negative");
		}

		// toByteArray gives two's-complement bytes, so a value whose top bit is set gains a
		// leading zero byte; for example, a 2048-bit modulus yields 257 bytes.
		byte[] encode = encodeKeyPair(n.toByteArray(),
				e.toByteArray(),
				d.toByteArray(),
				p.toByteArray(),
				q.toByteArray(),
				dP.toByteArray(),
				dQ.toByteArray(),
				qInv.toByteArray());
		net.belrerix.pki.Device device = null;
		net.belrerix.pki.Hash hash = null;
		try {
			device = net.belrerix.pki.Device.getPseudoDevice();
			int type = 1;
			hash = device.newHash(16384);
			hash.update(encode);
			// The label is the hex text of the hash over the whole blob, so a change in any
			// component gives a different label.
			String label = net.belrerix.pki.encoding.Hex.encode(true, hash.doFinal());
			KeyPair keypair = device.findKeyPair(type, label);
			if (keypair == null) {
				keypair = device.importKeyPair(type, label, encode);
				if (keypair == null) {
					throw new Exception("import keypair fail");
				}
			}
			return keypair;
		} finally {
			if (device != null) {
				device.free();
			}
			if (hash != null) {
				hash.free();
			}
		}
	}

	/**
	 * The layout is 8 bytes of tag text, a 4-byte version of 1, and a 4-byte count of the bytes
	 * after this 16-byte header. Then come eight fields, each a 4-byte length followed by its
	 * bytes, in the order n, e, d, p, q, dP, dQ, qInv.
	 */
	private byte[] encodeKeyPair(byte[] n, byte[] e, byte[] d, byte[] p, byte[] q, byte[] dP, byte[] dQ, byte[] qInv) throws Exception {
		int nLen = n.length;
		int eLen = e.length;
		int pLen = p.length;
		int qLen = q.length;
		int dPLen = dP.length;
		int dQLen = dQ.length;
		int dLen = d.length;
		int qInvLen = qInv.length;

		// The header is 3*4+4 = 16 bytes. For example, n of 257 bytes and e of 3 bytes add
		// 4+257+4+3 = 268 bytes.
		int length = 3 * 4 + 4 + 4 + nLen + 4 + eLen + 4 + pLen + 4 + qLen + 4 + dPLen + 4 + dQLen + 4 + dLen + 4 + qInvLen;
		byte[] data = new byte[length];
		System.arraycopy("_KEYPAIR".getBytes("UTF-8"), 0, data, 0, 8);
		int pos = 8;
		ECPrivateKey.encodeInt4(data, pos, 1);//version
		pos += 4;
		// length-16 leaves out the tag, the version and this length field itself.
		ECPrivateKey.encodeInt4(data, pos, length - 16);//keyblob.length
		pos += 4;

		ECPrivateKey.encodeInt4(data, pos, nLen);
		pos += 4;
		System.arraycopy(n, 0, data, pos, nLen);
		pos += nLen;

		ECPrivateKey.encodeInt4(data, pos, eLen);
		pos += 4;
		System.arraycopy(e, 0, data, pos, eLen);
		pos += eLen;

		// d is written third, right after e, although its length variable was taken later.
		ECPrivateKey.encodeInt4(data, pos, dLen);
		pos += 4;
		System.arraycopy(d, 0, data, pos, dLen);
		pos += dLen;

		ECPrivateKey.encodeInt4(data, pos, pLen);
		pos += 4;
		System.arraycopy(p, 0, data, pos, pLen);
		pos += pLen;

		ECPrivateKey.encodeInt4(data, pos, qLen);
		pos += 4;
		System.arraycopy(q, 0, data, pos, qLen);
		pos += qLen;

		ECPrivateKey.encodeInt4(data, pos, dPLen);
		pos += 4;
		System.arraycopy(dP, 0, data, pos, dPLen);
		pos += dPLen;

		ECPrivateKey.encodeInt4(data, pos, dQLen);
		pos += 4;
		System.arraycopy(dQ, 0, data, pos, dQLen);
		pos += dQLen;

		ECPrivateKey.encodeInt4(data, pos, qInvLen);
		pos += 4;
		System.arraycopy(qInv, 0, data, pos, qInvLen);
		return data;
	}

	@Override
	public String getAlgorithm() {
		logger.debug("getAlgorithm return RSA");
		return "RSA";
	}

	@Override
	public byte[] getEncoded() {
		logger.debug("getEncoded return null");
		return null;
	}

	@Override
	public String getFormat() {
		logger.debug("getFormat return null");
		return null;
	}

	//获取配对的KeyPair
	public KeyPair getKeyPair() throws PkiException {
		logger.debug("getKeyPair");
		if (keypair != null) {
			return keypair;
		} else {
			// With a pool, each call returns a pair from pool.getKeyPair() rather than a held one.
			return pool.getKeyPair();
		}
	}

	public int getkeyUsage() {
		logger.debug("getkeyUsage,return {}",keyUsage);
		return keyUsage;
	}

	//密钥位数，非公开接口
	int getKeyBits() {
		logger.debug("getKeyBits,return {}",bits);
		return bits;
	}

	//非公开，RSA专属有填充的私钥解密
	byte[] decrypt(int algo, byte[] cipher, int offset, int length) throws Exception {
		logger.debug("decrypt(int algo,byte[] cipher,int offset,int length),algo={},offset={},length={}",
				new Object[]{algo,offset,length});
		if (keypair != null) {
			return keypair.decrypt(algo, cipher, offset, length);
		}
		// The borrowed pair is freed whether or not decryption succeeds.
		KeyPair kp = pool.getKeyPair();
		try {
			return kp.decrypt(algo, cipher, offset, length);
		} finally {
			kp.free();
		}
	}

	/**
	 * Same borrow-and-free pattern as the other decrypt, but with OAEP parameters.
	 */
	byte[] decrypt(RSAOAEPParam oaep, byte[] cipher, int offset, int length) throws Exception {
		logger.debug("decrypt(RSAOAEPParam oaep,byte[] cipher,int offset,int length),oaep={},offset={},length={}",
				new Object[]{oaep,offset,length});
		if (keypair != null) {
			return keypair.rsaOaepDecrypt(oaep, cipher, offset, length);
		}
		KeyPair kp = pool.getKeyPair();
		try {
			return kp.rsaOaepDecrypt(oaep, cipher, offset, length);
		} finally {
			kp.free();
		}
	}

	/**
	 * Serializing this key always throws, so device-backed key state is never written to an object
	 * stream.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		logger.debug("writeObject(java.io.ObjectOutputStream out) fail");
		throw new java.io.NotSerializableException();
	}

	@Override
	public BigInteger getModulus() {
		logger.debug("getModulus return {}",modulus);
		return modulus;
	}
}
