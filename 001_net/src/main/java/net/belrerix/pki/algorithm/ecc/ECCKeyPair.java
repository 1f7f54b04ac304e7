/*
 * Holds an elliptic-curve private scalar d with its public point and runs the private-key
 * operations: SM2 signing and decryption, ECDSA signing, plain and cofactor Diffie-Hellman, ECMQV,
 * and ASN.1 encoding of the key. Every constructor precomputes (1 + d)^-1 mod n so SM2 signing can
 * reuse it. The isCheck flag caches a passed consistency check; keys from generateKeyPair or
 * getKeyPair start with it set, and keys from the public constructors start unset. The signing
 * methods draw nonces through generateK and use the JCE generator when none is given.
 */
package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.ECPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class ECCKeyPair
{
	private final ECCPublicKey pubkey;
	private final BigInteger d;
	/**
	 * (1 + d)^-1 mod n. BigInteger.modInverse throws ArithmeticException when d + 1 shares a
	 * factor with n, e.g. d = n - 1.
	 */
	private final BigInteger dPlusOneInverse;
	/**
	 * Set at creation by the factory methods, or by check() once it passes, so later check() calls
	 * skip the scalar multiplication.
	 */
	private boolean isCheck = false;

	public ECCKeyPair(BigInteger d, ECCPublicKey pubkey)
	{
		this(false, d, pubkey);
	}

	public ECCKeyPair(BigInteger d)
	{
		// The public point is derived as d·G on the SM2 curve. d is not range-checked here, so
		// check() must pass before the pair can be relied on.
		Point p = Curve.getSM2Curve().getG().multiplek(d);
		this.d = d;
		this.pubkey = new ECCPublicKey(p);
		this.isCheck = false;
		this.dPlusOneInverse = computedadd1inverse();
	}

	public ECCKeyPair(Curve curve, BigInteger d)
	{
		Point p = curve.getG().multiplek(d);
		this.d = d;
		this.pubkey = new ECCPublicKey(p);
		this.isCheck = false;
		this.dPlusOneInverse = computedadd1inverse();
	}

	/**
	 * isCheck = true is passed only by the factories, which have already range-checked d and
	 * computed d·G themselves.
	 */
	private ECCKeyPair(boolean isCheck, BigInteger d, ECCPublicKey pubkey)
	{
		this.d = d;
		this.pubkey = pubkey;
		this.isCheck = isCheck;
		this.dPlusOneInverse = computedadd1inverse();
	}

	private BigInteger computedadd1inverse()
	{
		BigInteger d1 = d.add(BigInteger.ONE);
		// This reads the curve order from pubkey, so pubkey must be assigned before this call;
		// each constructor sets it first.
		return d1.modInverse(pubkey.getCurve().getN());
	}

	/**
	 * 使用给定的随机数发生器产生密钥对，为null时使用默认的随机数发生器
	 */
	public static ECCKeyPair generateKeyPair(Curve curve, SecureRandomGenerator generator)
	{
		if (generator == null)
			generator = JCESecureRandomGenerator.getInstance();
		// Byte length rounds the bit size up, e.g. 256 bits gives 32 bytes and 521 bits gives 66.
		int byteLen = (curve.getBits() + 7) / 8;
		BigInteger d = null;
		BigInteger n_1 = curve.getN().subtract(BigInteger.ONE);
		// Rejection sampling: a draw outside [1, n-2] is discarded and redrawn, which keeps d + 1
		// below n. A generator failure returns null instead of throwing.
		do {
			byte[] rand;
			try {
				rand = generator.generate(byteLen);
			} catch (PkiException e) {
				return null;
			}
			d = new BigInteger(1, rand);
		} while (d.compareTo(n_1) >= 0 || d.signum() <= 0);
		Point p = curve.getG().multiplek(d);
		return new ECCKeyPair(true, d, new ECCPublicKey(true, p));
	}

	public static ECCKeyPair generateKeyPair(Curve curve)
	{
		return generateKeyPair(curve, null);
	}

	public static ECCKeyPair getKeyPair(Curve curve, BigInteger d)
	{
		// Uses the same [1, n-2] range as generateKeyPair. An out-of-range d gives null rather
		// than an exception.
		if (d.compareTo(curve.getN().subtract(BigInteger.ONE)) >= 0)
			return null;
		if (d.signum() <= 0)
			return null;
		Point p = curve.getG().multiplek(d);
		return new ECCKeyPair(true, d, new ECCPublicKey(true, p));
	}

	public boolean check()
	{
		if (isCheck)
			return true;
		if (!pubkey.check())
			return false;
		BigInteger n_1 = pubkey.getCurve().getN().subtract(BigInteger.ONE);
		if (d.compareTo(n_1) >= 0)
			return false;
		if (d.signum() <= 0)
			return false;
		// Recomputes d·G and requires both coordinates to equal the stored public point before the
		// result is cached.
		Point p = pubkey.getCurve().getG().multiplek(d);
		if (p.isInfinity())
			return false;
		if (!pubkey.getX().equals(p.getX()))
			return false;
		if (!pubkey.getY().equals(p.getY()))
			return false;
		isCheck = true;
		return true;
	}

	//返回私钥
	public BigInteger getPrivateKey()
	{
		return d;
	}

	//返回公钥
	public ECCPublicKey getPublicKey()
	{
		return pubkey;
	}

	//SM2算法签名
	public ECCSignature SM2SignHash(byte[] hash, SecureRandomGenerator generator)
	{
		Curve curve = pubkey.getCurve();

		// The hash is read as an unsigned big-endian integer e and is used at full length, with no
		// truncation to the curve size.
		BigInteger e = new BigInteger(1, hash);
		BigInteger n = curve.getN();

		if (generator == null)
			generator = JCESecureRandomGenerator.getInstance();
		for (;;)
		{
			BigInteger k = generateK(curve, generator);
			if (k == null)
				return null;
			Point kp = curve.getG().multiplek(k);
			if (kp.isInfinity())
				continue;

			// SM2 r = (e + x1) mod n. A zero r, or r + k equal to n, is retried with a fresh k.
			BigInteger r = e.add(kp.getX()).mod(n);
			if (r.signum() == 0 || r.add(k).compareTo(n) == 0)
				continue;

			// s = (1 + d)^-1 · (k - r·d) mod n, using the inverse precomputed at construction.
			BigInteger s = k.subtract(r.multiply(d)).mod(n);
			s = dPlusOneInverse.multiply(s).mod(n);
			return new ECCSignature(r, s);
		}
	}

	public ECCSignature SM2SignHash(byte[] hash)
	{
		return SM2SignHash(hash, null);
	}

	/**
	 * Draws curve-sized random bytes until the value lies in [1, n-1]. Returns null if the
	 * generator throws.
	 */
	static BigInteger generateK(Curve curve, SecureRandomGenerator generator)
	{
		int byteLen = (curve.getBits() + 7) / 8;
		BigInteger k = null;
		do {
			byte[] rand;
			try {
				rand = generator.generate(byteLen);
			} catch (PkiException e) {
				return null;
			}
			k = new BigInteger(1, rand);
		} while (k.compareTo(curve.getN()) >= 0 || k.signum() <= 0);

		return k;
	}

	//SM2算法解密
	public byte[] SM2Decrypt(SM2Cipher c, Hash ha)
	{
		if (c == null)
			return null;
		Point c1 = c.getC1();
		byte[] c2 = c.getC2();
		byte[] c3 = c.getC3();
		if (c1.isInfinity())
			return null;
		// Rejects an empty C2 and a C3 whose length differs from the hash output before any point
		// arithmetic is done.
		if (c2.length == 0)
			return null;
		if (c3.length != ha.getHashLength())
			return null;

		Curve curve = pubkey.getCurve();
		if (!curve.match(c1.getX(), c1.getY()))
			return null;

		byte[] M = new byte[c2.length];

		// Shared point (x2, y2) = d·C1. The off-curve C1 case was already rejected above.
		Point p = c1.multiplek(d);
		if (p.isInfinity())
			return null;

		int byteLen = (curve.getBits() + 7) / 8;

		// x2 and y2 are written at a fixed width of byteLen each. The joined buffer is the KDF
		// input, and its halves frame the plaintext in the C3 hash.
		byte[] encodebuf = new byte[2 * byteLen];
		Point.unsignedBigIntegerEncode(curve.getBits(), p.getX(), encodebuf, 0);
		Point.unsignedBigIntegerEncode(curve.getBits(), p.getY(), encodebuf, byteLen);

		// The keystream is as long as C2. An all-zero keystream is refused, as SM2 decryption
		// requires.
		byte[] t = ECCPublicKey.KDF(ha, encodebuf, M.length);
		if (t == null)
			return null;
		if (ECCPublicKey.isAllZero(t))
			return null;

		for (int i = 0; i < M.length; i++)
		{
			M[i] = (byte) ((c2[i] ^ t[i]) & 0xff);
			if ((int) M[i] > 127)
				M[i] -= 256;
		}

		// Recomputes C3 as Hash(x2 || M || y2). On a mismatch the recovered plaintext is zeroed
		// before null is returned, so no unauthenticated bytes leak out.
		ha.reset();
		ha.update(encodebuf, 0, byteLen);
		ha.update(M, 0, M.length);
		ha.update(encodebuf, byteLen, byteLen);
		byte[] c3Compute = ha.doFinal();
		if (!Arrays.equals(c3, c3Compute))
		{
			for (int i = 0; i < M.length; i++)
				M[i] = 0;
			return null;
		}

		return M;
	}

	public byte[] SM2Decrypt(SM2Cipher c)
	{
		return SM2Decrypt(c, new SM3());
	}

	//ECDH算法
	public byte[] ECDH(ECCPublicKey pubkey)
	{
		// Rejects a peer point that does not lie on this key's curve before it is multiplied by
		// the private scalar.
		if (pubkey.point.isInfinity() || !this.pubkey.getCurve().match(pubkey.point.getX(), pubkey.point.getY()))
			return null;
		// The shared secret is the x-coordinate of d·Q, big-endian and left-padded to the curve
		// byte length.
		Point p = pubkey.point.multiplek(d);
		if (p.isInfinity())
			return null;

		int bits = this.pubkey.getCurve().getBits();
		byte[] output = new byte[(bits + 7) / 8];
		Point.unsignedBigIntegerEncode(bits, p.getX(), output, 0);

		return output;
	}

	//ECC-DH算法
	public byte[] ECCDH(ECCPublicKey pubkey)
	{
		if (pubkey.point.isInfinity() || !this.pubkey.getCurve().match(pubkey.point.getX(), pubkey.point.getY()))
			return null;
		// Cofactor variant: the scalar is h·d. An infinity result returns null.
		BigInteger dp = d.multiply(this.pubkey.getCurve().getH());
		Point p = pubkey.point.multiplek(dp);
		if (p.isInfinity())
			return null;

		int bits = this.pubkey.getCurve().getBits();
		byte[] output = new byte[(bits + 7) / 8];
		Point.unsignedBigIntegerEncode(bits, p.getX(), output, 0);

		return output;
	}

	//ECDSA算法签名
	//hash一般为SHA(M)，对于SHA256长度为256比特
	public ECCSignature ECDSASignHash(byte[] hash, SecureRandomGenerator generator)
	{
		Curve curve = pubkey.getCurve();
		BigInteger z = null;
		/**
		如果hash比曲线的位数长,则截取前面的部分(WAPI曲线除外)
		*/
		if (hash.length * 8 > curve.getBits() && pubkey.point.getCurve() != Curve.getCurve("WAPI"))
		{
			byte[] newhash = null;
			newhash = new byte[(curve.getBits() + 7) / 8];
			for (int i = 0; i < newhash.length; i++)
				newhash[i] = hash[i];
			z = new BigInteger(1, newhash);
		}
		else
		{
			z = new BigInteger(1, hash);
		}
		BigInteger n = curve.getN();
		BigInteger r = null;
		BigInteger s = null;

		if (generator == null)
			generator = JCESecureRandomGenerator.getInstance();

		for (;;)
		{
			BigInteger k = generateK(curve, generator);
			if (k == null)
				return null;

			// r = x(k·G) mod n and s = k^-1 · (z + r·d) mod n. A zero r or s restarts with a new
			// k.
			r = curve.getG().multiplek(k).getX().mod(n);
			if (r.signum() <= 0)
				continue;

			s = r.multiply(d).add(z);
			s = k.modInverse(n).multiply(s).mod(n);
			if (s.signum() <= 0)
				continue;

			return new ECCSignature(r, s);
		}
	}

	public ECCSignature ECDSASignHash(byte[] hash)
	{
		return ECDSASignHash(hash, null);
	}

	public byte[] encode(boolean usePKIOutputMode)
	{
		try {
			// Wraps this pair in an ECPrivateKey structure. Any PkiException during building or
			// encoding becomes null.
			ECPrivateKey p = new ECPrivateKey(usePKIOutputMode, this);
			return p.getASN1Object().encode();
		} catch (PkiException e) {
			return null;
		}
	}

	public byte[] encode()
	{
		return encode(false);
	}

	public byte[] getPrivateKeyInfoEncode()
	{
		return getPrivateKeyInfoEncode(false);
	}

	public byte[] getPrivateKeyInfoEncode(boolean usePKIOutputMode)
	{
		 try {
			 byte[] PrivateKey = encode(usePKIOutputMode);
			 if (PrivateKey == null)
				 return null;
			 // Wraps the ECPrivateKey bytes in a version-0 PrivateKeyInfo whose algorithm
			 // identifier carries this curve's OID.
			 AlgorithmIdentifier algid = AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(pubkey.getCurve().getOid());
			 PrivateKeyInfo p = new PrivateKeyInfo(0, algid, PrivateKey, null);
			 return p.getASN1Object().encode();
		 } catch (PkiException e) {
			 return null;
		 }
	}

	public boolean isSM2()
	{
		return getPublicKey().isSM2();
	}

	//ECMQV共享密钥协商计算
	private BigInteger ECMQV_avq(ECCPublicKey pubKey, int bits)
	{
		// Gives (x mod 2^h) + 2^h with h = ceil(bits/2). The loop clears every bit above h, and
		// setBit forces bit h. For a 256-bit curve, h = 128.
		BigInteger avq = pubKey.getX();
		int avqK = (bits % 2 == 0) ? (bits / 2) : (bits / 2 + 1);
		for (int i = avq.bitLength() - 1; i > avqK; i--)
			avq = avq.clearBit(i);

		return avq.setBit(avqK);
	}

	/**
	 * Computes s = (t + avq(TA)·d) mod n, where t is TA's private scalar, then K =
	 * h·s·(avq(myTemp)·RA + myTemp). The x-coordinate of K, padded to the curve byte length, is
	 * returned.
	 */
	public byte[] ECMQV(ECCKeyPair TA, ECCPublicKey RA, ECCPublicKey myTempPublicKey)
	{
		ECCPublicKey pubkey = getPublicKey();
		if (!pubkey.getCurve().match(RA.getX(), RA.getY()) || !pubkey.getCurve().match(myTempPublicKey.getX(), myTempPublicKey.getY()))
			return null;
		int bits = pubkey.getCurve().getBits();

		BigInteger aVA = ECMQV_avq(TA.getPublicKey(), bits);
		BigInteger n = pubkey.getCurve().getN();
		BigInteger sA = aVA.multiply(this.getPrivateKey()).mod(n);
		BigInteger sA3 = TA.getPrivateKey().add(sA).mod(n);
		// The cofactor multiplication is applied after the reduction mod n, so sAt itself is not
		// reduced.
		BigInteger sAt = pubkey.getCurve().getH().multiply(sA3);
		BigInteger aVB = ECMQV_avq(myTempPublicKey, bits);
		Point K = RA.getPoint().multiplek(aVB).add(myTempPublicKey.getPoint());
		K = K.multiplek(sAt);
		if (K.isInfinity())
			return null;
		BigInteger Xk = K.getX();

		byte[] output = new byte[(bits + 7) / 8];
		Point.unsignedBigIntegerEncode(bits, Xk, output, 0);

		return output;
	}

	/**
	 * Passes RATemp as both the peer point and the second temporary point.
	 */
	public byte[] ECMQV(ECCKeyPair TA, ECCPublicKey RATemp)
	{
		return ECMQV(TA, RATemp, RATemp);
	}

	public byte[] ECMQV(ECCPublicKey RA, ECCPublicKey RATemp)
	{
		// Uses this pair as both the long-term and the temporary key.
		return ECMQV(this, RA, RATemp);
	}
}
