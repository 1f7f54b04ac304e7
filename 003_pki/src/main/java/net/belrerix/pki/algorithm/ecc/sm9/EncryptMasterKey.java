package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

/**
 * SM9加密主密钥
 */
public class EncryptMasterKey {
	static BigInteger N = SignMasterKey.N;
	static Point G = SignMasterKey.G;
	static Fq2Point P2 = SignMasterKey.P2;

	private int hid;
	private BigInteger privateKey;
	private Point publicKey;
	/**
	 * Pairing of P2 with the master public key, computed once here so that every encapsulation
	 * only needs an exponentiation g^r.
	 */
	Fq12 g;

	private EncryptMasterKey(int hid, Point publicKey, BigInteger privateKey,
			Fq12 g) {
		this.hid = hid;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.g = g;
	}

	/**
	 * SM9加密主密钥-用以生成用户加密私钥
	 * 
	 * @param hid
	 *            hid
	 * @param publicKey
	 *            Ppub-e
	 * @param privateKey
	 *            ke
	 * @throws PkiException
	 */
	public EncryptMasterKey(int hid, Point publicKey, BigInteger privateKey)
			throws PkiException {
		// hid is written as a single byte in H1, so it must lie in 0..255.
		if (hid < 0 || hid > 0xFF)
			throw new PkiException("bad hid:" + hid);
		// Recomputes ke*G and checks curve, x and y against Ppub-e, so a private key that does not
		// match the public key is rejected before any user key is derived from it.
		Point Q = G.multiplek(privateKey);
		if (!Q.getCurve().equals(publicKey.getCurve()))
			throw new PkiException("keypair mismatch");
		if (!Q.getX().equals(publicKey.getX()))
			throw new PkiException("keypair mismatch");
		if (!Q.getY().equals(publicKey.getY()))
			throw new PkiException("keypair mismatch");
		
		this.hid = hid;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		g = P2.pair(Q);
	}

	/**
	 * SM9加密主密钥-无法用以生成用户加密私钥
	 * 
	 * @param hid
	 *            hid
	 * @param publicKey
	 *            Ppub-e
	 * @throws PkiException
	 */
	public EncryptMasterKey(int hid, Point publicKey) throws PkiException {
		if (hid < 0 || hid > 0xFF)
			throw new PkiException("bad hid:" + hid);
		this.hid = hid;
		// With no private key, this object can only encapsulate and encrypt; generateUserKeyPair
		// throws.
		privateKey = null;
		this.publicKey = publicKey;
		// g is built from the given point without checking it, unlike the keypair constructor.
		g = P2.pair(publicKey);
	}

	public int getHid() {
		return hid;
	}

	public Point getPublicKey() {
		return publicKey;
	}

	public BigInteger getPrivateKey() {
		return privateKey;
	}

	/**
	 * 生成SM9加密主密钥对
	 * 
	 * @param hid
	 *            hid
	 * @param random
	 *            随机数发生器
	 * @return 返回SM9加密主密钥对
	 * @throws PkiException
	 */
	public static EncryptMasterKey generateMasterKeyPair(int hid,
			SecureRandomGenerator random) throws PkiException {
		if (hid < 0 || hid > 0xFF)
			throw new PkiException("bad hid:" + hid);

		if (random == null)
			random = JCESecureRandomGenerator.getInstance();

		// 32 random bytes are reduced mod N; zero values and the point at infinity are drawn
		// again.
		int len = 32;
		final BigInteger N = EncryptMasterKey.N;
		BigInteger num = null;
		Point Q = null;
		Fq12 g = null;
		while (true) {
			byte[] d = null;
			try {
				d = random.generate(len);
			} catch (PkiException e) {
				// A failure of the random source returns null rather than throwing, so callers
				// must check for null.
				return null;
			}

			num = new BigInteger(1, d);
			num = num.mod(N);
			if (num.signum() <= 0)
				continue;

			Q = G.multiplek(num);
			if (Q.isInfinity())
				continue;

			g = P2.pair(Q);
			break;
		}
		return new EncryptMasterKey(hid, Q, num, g);
	}

	/**
	 * 生成SM9加密主密钥对
	 * 
	 * @param hid
	 *            hid
	 * @return 返回SM9加密主密钥对
	 * @throws PkiException
	 */
	public static EncryptMasterKey generateMasterKeyPair(int hid)
			throws PkiException {
		return generateMasterKeyPair(hid, null);
	}

	/**
	 * 生成用户加密密钥对
	 * 
	 * @param hashObject
	 *            结构单元
	 * @param id
	 *            用户标识
	 * @return 返回用户加密密钥对
	 * @throws PkiException
	 */
	public EncryptUserKey generateUserKeyPair(Hash hashObject, byte[] id)
			throws PkiException {
		// Only a key built with its private part, or made by generateMasterKeyPair, can issue user
		// keys.
		if (privateKey == null)
			throw new PkiException("no master private key");

		// H_1（ID || hid，N）+ke

		byte[] hidArray = new byte[1];
		// hid is always in 0..255 by construction, so the byte cast loses nothing.
		hidArray[0] = (byte) hid;
		BigInteger h1 = SignMasterKey.H(hashObject, 0x01, id, hidArray, N);
		BigInteger t1 = privateKey.add(h1);
		t1 = t1.mod(N);
		// t1 = H1 + ke mod N. A zero value has no inverse mod N, so user key generation for this
		// ID cannot proceed.
		if (t1.signum() == 0)
			throw new CannotGenerateSM9UserKeypairException();

		// (ke/( H_1（ID || hid，N）+ke))P2

		BigInteger inv = t1.modInverse(N);
		// The user key is (ke / t1) * P2, with the scalar reduced mod N before the multiplication.
		BigInteger t2 = inv.multiply(privateKey);
		t2 = t2.mod(N);
		Fq2Point userPrivatekey = P2.mul(t2);

		return new EncryptUserKey(this, id, userPrivatekey);
	}

	/**
	 * 生成用户加密密钥对
	 * 
	 * @param id
	 *            用户标识
	 * @return 返回用户加密密钥对
	 * @throws PkiException
	 */
	public EncryptUserKey generateUserKeyPair(byte[] id) throws PkiException {
		return generateUserKeyPair(new SM3(), id);
	}

	/**
	 * 生成暗文会话密钥、封装密文
	 * 
	 * @param hashObject
	 *            结构单元
	 * @param id
	 *            接收方标识
	 * @param keyLen
	 *            会话密钥所需的秘密值长度
	 * @param rand
	 *            随机数发生器
	 * @return 返回暗文会话密钥、封装密文
	 * @throws PkiException
	 */
	public WrapSessionKey generateKey(Hash hashObject, byte[] id, int keyLen,
			SecureRandomGenerator rand) throws PkiException {

		byte[] hid = new byte[1];
		hid[0] = (byte) this.getHid();
		final BigInteger N = EncryptMasterKey.N;

		BigInteger h1 = SignMasterKey.H(hashObject, 0x01, id, hid, N);
		// Q = H1*P1 + Ppub-e is the recipient's public point, derived only from the ID and the
		// master public key.
		Point kP1 = G.multiplek(h1);
		Point Q = kP1.add(this.getPublicKey());
		Fq12 g = this.g;

		if (rand == null)
			rand = JCESecureRandomGenerator.getInstance();

		Point C = null;
		byte[] key = null;
		while (true) {
			byte[] buf = rand.generate(32);
			BigInteger r = new BigInteger(1, buf);
			r = r.mod(N);
			// r must lie in 1..N-1; a zero draw is discarded and another is taken.
			if (r.signum() == 0)
				continue;

			C = Q.multiplek(r);
			// A nonzero r that gives infinity means Q itself is degenerate, so retrying would not
			// help; this throws instead.
			if (C.isInfinity())
				throw new PkiException("generateKey fail");

			byte[] cBuf = C.encode();
			Fq12 w = g.exp(r);
			byte[] wBuf = w.encode();

			// KDF input is C without its first encoding byte, then w, then the ID. For a 65-byte
			// point encoding, 64 bytes of C are copied. decryptKey must build the same layout.
			int len = cBuf.length - 1 + wBuf.length + id.length;
			byte[] dataBuf = new byte[len];
			System.arraycopy(cBuf, 1, dataBuf, 0, cBuf.length - 1);
			System.arraycopy(wBuf, 0, dataBuf, cBuf.length - 1, wBuf.length);
			System.arraycopy(id, 0, dataBuf, cBuf.length - 1 + wBuf.length,
					id.length);
			key = ECCPublicKey.KDF(hashObject, dataBuf, keyLen);
			// An all-zero KDF output is rejected and a new r is drawn, so the loop only ends with
			// a nonzero key.
			if (!EncryptUserKey.isAllZero(key))
				break;
		}
		return new WrapSessionKey(key, C);
	}

	/**
	 * 生成暗文会话密钥、封装密文
	 * 
	 * @param id
	 *            接收方标识
	 * @param keyLen
	 *            会话密钥所需的秘密值长度
	 * @param rand
	 *            随机数发生器
	 * @return 返回暗文会话密钥、封装密文
	 * @throws PkiException
	 */
	public WrapSessionKey generateKey(byte[] id, int keyLen,
			SecureRandomGenerator rand) throws PkiException {
		return generateKey(new SM3(), id, keyLen, rand);
	}

	/**
	 * 生成暗文会话密钥、封装密文
	 * 
	 * @param hashObject
	 *            结构单元
	 * @param id
	 *            接收方标识
	 * @param keyLen
	 *            会话密钥所需的秘密值长度
	 * @return 返回暗文会话密钥、封装密文
	 * @throws PkiException
	 */
	public WrapSessionKey generateKey(Hash hashObject, byte[] id, int keyLen)
			throws PkiException {
		return generateKey(hashObject, id, keyLen, null);
	}

	/**
	 * 生成暗文会话密钥、封装密文
	 * 
	 * @param id
	 *            接收方标识
	 * @param keyLen
	 *            会话密钥所需的秘密值长度
	 * @return 返回暗文会话密钥、封装密文
	 * @throws PkiException
	 */
	public WrapSessionKey generateKey(byte[] id, int keyLen)
			throws PkiException {
		return generateKey(new SM3(), id, keyLen, null);
	}

	/**
	 * Writes data2 ^ data3 into data1 over length bytes. Callers must make sure every range fits.
	 */
	private static void xor(byte[] data1, int offset1, byte[] data2,
			int offset2, byte[] data3, int offset3, int length) {
		for (int i = 0; i < length; i++)
			data1[offset1 + i] = (byte) (data2[offset2 + i] ^ data3[offset3
					+ i]);
	}

	/**
	 * 对数据M进行加密
	 * 
	 * @param hashObject
	 *            结构单元
	 * @param id
	 *            接收方标识
	 * @param clear
	 *            明文
	 * @param offset
	 *            明文所在缓冲区偏移量
	 * @param length
	 *            明文所在缓冲区长度
	 * @param macKeyLength
	 *            mac校验码密钥的长度
	 * @param rand
	 *            随机数发生器
	 * @return 返回密文
	 * @throws PkiException
	 */
	public Cipher encrypt(Hash hashObject, byte[] id, byte[] clear, int offset,
			int length, int macKeyLength, SecureRandomGenerator rand)
			throws PkiException {
		// One KDF output covers both needs: the first length bytes mask the plaintext and the next
		// macKeyLength bytes key the MAC.
		WrapSessionKey wrapKey = generateKey(hashObject, id, length
				+ macKeyLength, rand);
		byte[] cipherText = new byte[length];
		xor(cipherText, 0, wrapKey.getK(), 0, clear, offset, length);
		// The hash is reset and reused, so hashObject must not be shared with a hash that is still
		// running. MAC = Hash(C2 || K2).
		hashObject.reset();
		hashObject.update(cipherText, 0, length);
		hashObject.update(wrapKey.getK(), length, macKeyLength);
		byte[] mac = hashObject.doFinal();
		return new Cipher(wrapKey.getC(), cipherText, mac);
	}

	/**
	 * 对数据M进行加密
	 * 
	 * @param id
	 *            接收方标识
	 * @param clear
	 *            明文
	 * @param offset
	 *            明文所在缓冲区偏移量
	 * @param length
	 *            明文所在缓冲区长度
	 * @param macKeyLength
	 *            mac校验码密钥的长度
	 * @param rand
	 *            随机数发生器
	 * @return 返回密文
	 * @throws PkiException
	 */
	public Cipher encrypt(byte[] id, byte[] clear, int offset, int length,
			int macKeyLength, SecureRandomGenerator rand) throws PkiException {
		return encrypt(new SM3(), id, clear, offset, length, macKeyLength, rand);
	}

	/**
	 * 对数据M进行加密
	 * 
	 * @param hashObject
	 *            结构单元
	 * @param id
	 *            接收方标识
	 * @param clear
	 *            明文
	 * @param offset
	 *            明文所在缓冲区偏移量
	 * @param length
	 *            明文所在缓冲区长度
	 * @param macKeyLength
	 *            mac校验码密钥的长度
	 * @return 返回密文
	 * @throws PkiException
	 */
	public Cipher encrypt(Hash hashObject, byte[] id, byte[] clear, int offset,
			int length, int macKeyLength) throws PkiException {
		return encrypt(hashObject, id, clear, offset, length, macKeyLength,
				null);
	}

	/**
	 * 对数据M进行加密
	 * 
	 * @param id
	 *            接收方标识
	 * @param clear
	 *            明文
	 * @param offset
	 *            明文所在缓冲区偏移量
	 * @param length
	 *            明文所在缓冲区长度
	 * @param macKeyLength
	 *            mac校验码密钥的长度
	 * @return 返回密文
	 * @throws PkiException
	 */
	public Cipher encrypt(byte[] id, byte[] clear, int offset, int length,
			int macKeyLength) throws PkiException {
		return encrypt(new SM3(), id, clear, offset, length, macKeyLength, null);
	}

	/**
	 * 对数据M进行加密
	 * 
	 * @param hashObject
	 *            结构单元
	 * @param id
	 *            接收方标识
	 * @param clear
	 *            明文
	 * @param macKeyLength
	 *            mac校验码密钥的长度
	 * @param rand
	 *            随机数发生器
	 * @return 返回密文
	 * @throws PkiException
	 */
	public Cipher encrypt(Hash hashObject, byte[] id, byte[] clear,
			int macKeyLength, SecureRandomGenerator rand) throws PkiException {
		// These overloads encrypt the whole clear array; a null clear throws NullPointerException
		// here.
		return encrypt(hashObject, id, clear, 0, clear.length, macKeyLength,
				rand);
	}

	/**
	 * 对数据M进行加密
	 * 
	 * @param id
	 *            接收方标识
	 * @param clear
	 *            明文
	 * @param macKeyLength
	 *            mac校验码密钥的长度
	 * @param rand
	 *            随机数发生器
	 * @return 返回密文
	 * @throws PkiException
	 */
	public Cipher encrypt(byte[] id, byte[] clear, int macKeyLength,
			SecureRandomGenerator rand) throws PkiException {
		return encrypt(new SM3(), id, clear, 0, clear.length, macKeyLength,
				rand);
	}

	/**
	 * 对数据M进行加密
	 * 
	 * @param hashObject
	 *            结构单元
	 * @param id
	 *            接收方标识
	 * @param clear
	 *            明文
	 * @param macKeyLength
	 *            mac校验码密钥的长度
	 * @return 返回密文
	 * @throws PkiException
	 */
	public Cipher encrypt(Hash hashObject, byte[] id, byte[] clear,
			int macKeyLength) throws PkiException {
		return encrypt(hashObject, id, clear, 0, clear.length, macKeyLength,
				null);
	}

	/**
	 * 对数据M进行加密
	 * 
	 * @param id
	 *            接收方标识
	 * @param clear
	 *            明文
	 * @param macKeyLength
	 *            mac校验码密钥的长度
	 * @return 返回密文
	 * @throws PkiException
	 */
	public Cipher encrypt(byte[] id, byte[] clear, int macKeyLength)
			throws PkiException {
		return encrypt(new SM3(), id, clear, 0, clear.length, macKeyLength,
				null);
	}
}
