/*
 * Holds an elliptic-curve public key as one curve point and runs SM2 and ECDSA operations on it.
 * Points come in through Parse, from the raw 02/03 (compressed) or 04 (uncompressed) byte form, or
 * through ParseSubjectPublicKeyInfo, which unwraps the X.509 structure and then calls Parse. The
 * same point then feeds SM2 signature checking, ECDSA signature checking, SM2 encryption, ECQV key
 * extraction, the SM2 Z identity hash and re-encoding. SM2Encrypt and computeZ reset and reuse the
 * Hash object they are given, so its earlier state is lost. KDF is a static helper for SM2Encrypt
 * that can also be called on its own.
 */
package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

/**
 * 椭圆曲线公钥对象
 *
 */
public class ECCPublicKey {

	/**
	 * The point that every operation reads. The constructor normalizes it to Z=1, so getX and getY
	 * give affine coordinates.
	 */
	final Point point;

	/**
	 * Caches a successful curve-equation test for check(). Parse passes true because it has
	 * already run curve.match, while the public constructor starts it at false.
	 */
	private boolean isCheck = false;

	// 构造函数
	/**
	 * 椭圆曲线公钥对象构造函数
	 * 
	 * @param p
	 *            Point 椭圆曲线上的点
	 */
	public ECCPublicKey(Point p) {
		this(false, p);
	}

	/**
	 * Stores the given point object itself after normalizing it, so later changes to that object
	 * show through this key.
	 */
	ECCPublicKey(boolean is_check, Point p) {
		// 统一成Z=1
		p.normalize();
		this.point = p;
		this.isCheck = is_check;
	}

	/**
	 * 解析公钥实体
	 * 
	 * @param curve
	 *            Curve 公钥所在曲线
	 * @param sm2Point
	 *            byte[] 公钥编码
	 * @return ECCPublicKey 若解析失败返回null，否则返回公钥对象
	 * @see net.belrerix.pki.algorithm.ecc.Curve
	 */
	public static ECCPublicKey Parse(Curve curve, byte[] sm2Point) {
		return Parse(curve, false, sm2Point);
	}

	/**
	 * 解析X.509 DER格式的椭圆曲线公钥
	 * 
	 * @param Encoding
	 *            公钥DER编码
	 * @return ECCPublicKey 若解析失败返回null，否则返回公钥对象
	 */
	public static ECCPublicKey ParseSubjectPublicKeyInfo(byte[] Encoding) {
		try {
			// Decodes against the registered SubjectPublicKeyInfo schema. A null result means the
			// bytes did not fit that schema.
			ASN1Object asn1 = ASN1Object.decode(
					Encoding,
					(SequenceType) ASN1TypeManager.getInstance().get(
							"SubjectPublicKeyInfo"));
			if (asn1 == null)
				return null;

			Sequence seq = (Sequence) asn1;
			SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(seq);
			AlgorithmIdentifier ai = spki.getAlgorithm();
			String oid = ai.getOid();
			// Only these three algorithm OIDs are accepted as elliptic-curve keys. Any other
			// algorithm gives null, not an exception.
			if (!(oid.equals("1.2.840.10045.2.1")
					|| oid.equals("1.3.132.1.12") || oid
						.equals("1.3.132.1.13")))
				return null;

			// 已确认为ECC算法
			ASN1Object param = ai.getParam();
			ObjectIdentifier curve_oid;
			// The curve parameter may arrive undecoded as Unknown and is converted to an OID here.
			// Any other parameter form is rejected.
			if (param instanceof Unknown)
				curve_oid = (ObjectIdentifier) ((Unknown) param)
						.to(ObjectIdentifierType.getInstance());
			else if (param instanceof ObjectIdentifier)
				curve_oid = (ObjectIdentifier) param;
			else
				return null;

			// 获得曲线
			Curve c = Curve.getCurve(curve_oid.getString());

			BitString key = spki.getSubjectPublicKey();
			// A point encoding is whole bytes, so a BIT STRING that reports unused bits cannot
			// hold a valid key.
			if (key.getUnusedBits() != 0)
				// 不合法的椭圆曲线公钥BIT STRING编码
				return null;

			// 调用Parse
			ECCPublicKey ecpk = Parse(c, key.getValue());
			return ecpk;
		} catch (PkiException e) {
			return null;
		}

	}

	/**
	 * 解析椭圆曲线公钥
	 * 
	 * @param curve
	 *            Curve
	 * @param is_check
	 *            boolean
	 * @param sm2Point
	 *            byte[]
	 * @return ECCPublicKey
	 */
	public static ECCPublicKey Parse(Curve curve, boolean is_check,
			byte[] sm2Point) {
		// Bytes per coordinate. For example, a 256-bit curve gives (256+7)/8 = 32, so a compressed
		// key is 33 bytes and an uncompressed key is 65.
		int ff_bytesize = (curve.getBits() + 7) / 8;
		if ((sm2Point[0] == 2 || sm2Point[0] == 3)
				&& sm2Point.length == ff_bytesize + 1) {
			// 压缩公钥
			byte[] value = new byte[ff_bytesize];
			for (int i = 0; i < ff_bytesize; ++i)
				value[i] = sm2Point[i + 1];
			BigInteger qx1 = new BigInteger(1, value);
			// 带入曲线方程
			BigInteger qy1 = qx1.multiply(qx1).multiply(qx1)
					.add(qx1.multiply(curve.getA())).add(curve.getB())
					.mod(curve.getP());

			// A null result means the value has no square root mod p, so no point has this x.
			qy1 = Point.SquareRoot(qy1, curve.getP());
			if (qy1 == null)
				return null;
			// Prefix 2 selects the even root and prefix 3 the odd one. For an odd prime p, p − y
			// has the opposite parity. For example, with p = 23, a root of 7 under prefix 2
			// becomes 16.
			BigInteger test = qy1.mod(BigInteger.valueOf(2));
			if (sm2Point[0] == 2) {
				if (!test.equals(BigInteger.ZERO)) {
					qy1 = curve.getP().subtract(qy1);
				}
			} else {
				if (!test.equals(BigInteger.ONE)) {
					qy1 = curve.getP().subtract(qy1);
				}
			}

			if (!curve.match(qx1, qy1))
				return null;

			Point p = new Point(curve, qx1, qy1);
			// The is_check argument only decides whether point tables are built ahead of time. The
			// stored isCheck flag is set to true in both cases.
			if (is_check) {
				// 调用者需要预计算，加快验证效率
				p.preCompute();
			}

			return new ECCPublicKey(true, p);
		} else if ((sm2Point.length != ff_bytesize * 2 + 1)
				|| sm2Point[0] != 4) {
			// 非法的压缩公钥或非压缩编码格式
			return null;
		}

		// Bytes 1 to ff_bytesize hold x; the next ff_bytesize bytes hold y, and each is read as an
		// unsigned big-endian number.
		byte[] value = new byte[ff_bytesize];
		for (int i = 0; i < ff_bytesize; ++i)
			value[i] = sm2Point[i + 1];
		BigInteger qx = new BigInteger(1, value);

		value = new byte[ff_bytesize];
		for (int i = 0; i < ff_bytesize; ++i)
			value[i] = sm2Point[i + 1 + ff_bytesize];
		BigInteger qy = new BigInteger(1, value);

		// 为了保护算法实现及提高公钥解析速度，用曲线参数验证此公钥是否合法
		if (!curve.match(qx, qy))
			return null;
		Point p = new Point(curve, qx, qy);

		if (is_check) {
			// 调用者需要预计算，加快验证效率
			p.preCompute();
		}
		return new ECCPublicKey(true, p);
	}

	/**
	 * 验证公钥是否合法
	 * 
	 * @return boolean
	 */
	public boolean check() {
		// Once the point has matched the curve, the result is cached and the curve test is not run
		// again.
		if (isCheck)
			return true;
		if (point.getCurve().match(point.getX(), point.getY())) {
			isCheck = true;
			return true;
		}
		return false;
	}

	/**
	 * SM2的签名验证算法
	 * 
	 * @param Hash
	 *            byte[]
	 * @param signature
	 *            ECCSignature
	 * @return boolean
	 */
	public boolean SM2VerifyHash(byte[] Hash, ECCSignature signature) {
		if (signature == null)
			return false;

		BigInteger r = signature.getR();
		BigInteger s = signature.getS();

		if (r.signum() <= 0)
			return false;
		BigInteger n = point.getCurve().getN();
		if (r.compareTo(n) >= 0)
			return false;

		if (s.signum() <= 0)
			return false;
		if (s.compareTo(n) >= 0)
			return false;

		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0)
			return false;

		// Computes the point sG + tP. The signature is valid when (e + x of that point) mod n
		// equals r.
		Point xy = point.getCurve().getG().multiplek(s)
				.add(point.multiplek(t));
		BigInteger x = xy.getX();

		if (x == null)
			return false;

		// The hash bytes are read as an unsigned big-endian integer.
		BigInteger R = x.add(new BigInteger(1, Hash)).mod(n);
		return R.equals(r);
	}

	// 编码函数
	/**
	 * 椭圆曲线公钥编码
	 * 
	 * @return byte[]
	 */
	public byte[] encode() {
		return point.encode();
	}

	/**
	 * 椭圆曲线公钥编码
	 * 
	 * @param U
	 *            boolean 是否为压缩编码，true为压缩编码
	 * @return byte[]
	 */
	public byte[] encode(boolean U) {
		return point.encode(U);
	}

	/**
	 * 获得符合X.509标准的编码
	 * 
	 * @return byte[]
	 */
	public byte[] getSubjectPublicKeyInfoEncode() {
		try {
			byte[] encode = encode();
			if (encode == null)
				return null;

			// Builds the same structure that ParseSubjectPublicKeyInfo reads: an
			// AlgorithmIdentifier naming the curve OID, then the point bytes as a BIT STRING with
			// 0 unused bits.
			Sequence spki_seq = new Sequence(
					(SequenceType) ASN1TypeManager.getInstance().get(
							"SubjectPublicKeyInfo"));
			spki_seq.add(AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(
					point.getCurve().getOid()).getASN1Object());
			spki_seq.add(new BitString(0, encode));
			return spki_seq.encode();
		} catch (PkiException e) {
			return null;
		}
	}

	/**
	 * SM2的用户身份标识Hash值计算
	 * 
	 * @param digest
	 *            HASH算法对象
	 * @param UserID
	 *            byte[]
	 * @return byte[]
	 */
	public byte[] computeZ(Hash digest, byte[] UserID) {
		// 计算用户身份的Hash值 Z
		// Z = HASH(ENTL || IDA || a || b || xG || yG || xP || yP)
		// ENTL uint16
		int l = UserID.length * 8;
		// ENTL is the ID length in bits as two big-endian bytes. For example, a 16-byte ID gives
		// 128 bits, stored as 0x00, 0x80. Only the low 16 bits are kept.
		byte[] ENTL = new byte[2];

		int tmp = l >>> 8 & 0xFF;
		if (tmp > 127)
			tmp -= 256;
		ENTL[0] = (byte) tmp;

		tmp = l & 0xff;
		if (tmp > 127)
			tmp -= 256;
		ENTL[1] = (byte) tmp;
		// Resets the caller's digest, so any data already fed into it is discarded.
		digest.reset();
		digest.update(ENTL, 0, ENTL.length);
		digest.update(UserID, 0, UserID.length);
		int bits = point.getCurve().getBits();
		// Every field element is padded to (bits+7)/8 bytes. The buffer is reused in the fixed
		// order a, b, xG, yG, xP, yP that the Z formula requires.
		byte[] tmp_bytes = new byte[(bits + 7) / 8];
		Point.unsignedBigIntegerEncode(bits,
				point.getCurve().getA(), tmp_bytes, 0);
		digest.update(tmp_bytes, 0, tmp_bytes.length);
		Point.unsignedBigIntegerEncode(bits,
				point.getCurve().getB(), tmp_bytes, 0);
		digest.update(tmp_bytes, 0, tmp_bytes.length);
		Point.unsignedBigIntegerEncode(bits,
				point.getCurve().getG().getX(), tmp_bytes, 0);
		digest.update(tmp_bytes, 0, tmp_bytes.length);
		Point.unsignedBigIntegerEncode(bits,
				point.getCurve().getG().getY(), tmp_bytes, 0);
		digest.update(tmp_bytes, 0, tmp_bytes.length);
		Point.unsignedBigIntegerEncode(bits, point.getX(),
				tmp_bytes, 0);
		digest.update(tmp_bytes, 0, tmp_bytes.length);
		Point.unsignedBigIntegerEncode(bits, point.getY(),
				tmp_bytes, 0);
		digest.update(tmp_bytes, 0, tmp_bytes.length);

		return digest.doFinal();
	}

	/**
	 * SM2的用户身份标识Hash值计算,用户身份为默认的"1234567812345678"String字符
	 * 
	 * @param digest
	 *            Hash
	 * @return byte[]
	 */
	public byte[] computeZ(Hash digest) {
		// The default ID is 16 bytes long, so ENTL is 128.
		return computeZ(digest, new byte[] {'1', '2', '3', '4',
				'5', '6', '7', '8', '1', '2', '3', '4', '5', '6', '7', '8'});
	}

	/**
	 * SM2的用户身份标识Hash值计算,用户身份为默认的"1234567812345678"String字符,
	 * Hash算法为默认的SM3
	 * 
	 * @return byte[] 
	 */
	public byte[] computeZ() {
		return computeZ(new SM3());
	}

	public void preCompute() {
		point.preCompute();
	}

	public Curve getCurve() {
		return point.getCurve();
	}

	public BigInteger getX() {
		return point.getX();
	}

	public BigInteger getY() {
		return point.getY();
	}

	public SM2Cipher SM2Encrypt(byte[] plaintext, SecureRandomGenerator random,
			Hash digest) {
		// This check keeps the loop below from running forever. For an empty plaintext KDF returns
		// an empty array, and isAllZero reports an empty array as all zero, so the loop would keep
		// drawing a new k.
		if (plaintext.length == 0) {
			return null;
		}

		if (point.isInfinity()) {
			// 无穷远点不能作为公钥
			return null;
		}
		Curve c = point.getCurve();

		// A null random source falls back to the JCE-backed generator.
		if (random == null)
			random = JCESecureRandomGenerator.getInstance();

		BigInteger k = ECCKeyPair.generateK(c, random);
		if (k == null)
			return null;

		// Despite its name, bit_size holds the byte length of one coordinate. tmp_bytes holds x2
		// in its first half and y2 in its second.
		int bit_size = (c.getBits() + 7) / 8;
		byte[] tmp_bytes = new byte[bit_size * 2];

		Point C1;
		Point kQ;
		byte[] t;
		// A fresh k is drawn by generateK before the loop and again after each continue.
		for (;; k = ECCKeyPair.generateK(c, random)) {
			if (k == null)
				return null;
			C1 = c.getG().multiplek(k);
			if (C1.isInfinity()) {
				continue;
			}
			kQ = point.multiplek(k);
			if (kQ.isInfinity()) {
				continue;
			}
			// encode(kQ.getX())||encode(kQ.getY())
			Point.unsignedBigIntegerEncode(c.getBits(),
					kQ.getX(), tmp_bytes, 0);
			Point.unsignedBigIntegerEncode(c.getBits(),
					kQ.getY(), tmp_bytes, bit_size);
			// The key stream t is exactly as long as the plaintext. An all-zero t forces a new k.
			t = KDF(digest, tmp_bytes, plaintext.length);
			if (t == null)
				return null;
			if (isAllZero(t)) {
				continue;
			}
			break;
		}

		byte[] C2 = new byte[plaintext.length];
		int tmp;
		for (int i = 0; i < plaintext.length; ++i) {
			// C2 is the plaintext XOR t, byte by byte.
			tmp = (plaintext[i] ^ t[i]) & 0xff;// 为C代码的补码数
			if (tmp > 127)
				tmp -= 256;
			C2[i] = (byte) tmp;
		}

		// C3 = HASH(x2 || M || y2)
		digest.reset();
		// Feeds x2 from offset 0, then the message, then y2 from offset bit_size.
		digest.update(tmp_bytes, 0, bit_size);
		digest.update(plaintext, 0, plaintext.length);
		digest.update(tmp_bytes, bit_size, bit_size);
		byte[] C3 = digest.doFinal();

		return new SM2Cipher(C1, C2, C3);
	}

	/**
	 * SM2加密算法
	 * 
	 * @param plaintext
	 *            byte[]
	 * @param random
	 *            SecureRandomGenerator 随机数产生器
	 * @return SM2Cipher
	 */
	public SM2Cipher SM2Encrypt(byte[] plaintext, SecureRandomGenerator random) {
		return SM2Encrypt(plaintext, random, new SM3());
	}

	/**
	 * SM2加密算法
	 * 
	 * @param plaintext
	 *            byte[]
	 * @param digest
	 *            Hash
	 * @return SM2Cipher
	 */
	public SM2Cipher SM2Encrypt(byte[] plaintext, Hash digest) {
		return SM2Encrypt(plaintext, null, digest);
	}

	/**
	 * SM2加密算法
	 * 
	 * @param plaintext
	 *            byte[]
	 * @return SM2Cipher 
	 */
	public SM2Cipher SM2Encrypt(byte[] plaintext) {
		return SM2Encrypt(plaintext, null, new SM3());
	}

	/**
	 * 密钥派生函数
	 * 
	 * @param digest
	 *            Hash
	 * @param z
	 *            byte[]
	 * @param len
	 *            int
	 * @return byte[]
	 */
	public static byte[] KDF(Hash digest, byte[] z, int len) {
		// ct = 0x00000001
		// for(i=1;i<(klen/v);i++){
		// Ha = Ha || Hv(Z || ct)
		// ct++
		// }
		// if(klen/v 为整数)
		// return Ha
		// else
		// return Ha|[0...(klen-(v*(klen/v)))]
		int lenV = digest.getHashLength();
		// The number of blocks is ceil(len/lenV). For example, len 40 with a 32-byte hash gives 2
		// blocks: all 32 bytes of the first, then 8 bytes of the second. A len of 0 gives an empty
		// array.
		int count = (len + lenV - 1) / lenV;
		byte[] H = new byte[len];
		byte[] ct = new byte[4];
		for (int i = 0; i < count; ++i) {
			digest.reset();
			digest.update(z, 0, z.length);
			// The counter starts at 1 and is appended to z as 4 big-endian bytes.
			encodeint4be(ct, i + 1);
			digest.update(ct, 0, ct.length);
			byte[] tmp = digest.doFinal();
			if (i == count - 1) {
				System.arraycopy(tmp, 0, H, i * lenV, len
						- (i * lenV));
			} else {
				System.arraycopy(tmp, 0, H, i * lenV, lenV);
			}
		}

		return H;
	}

	/**
	 * 密钥派生函数，KDF的SM3算法
	 * 
	 * @param z
	 *            byte[]
	 * @param len
	 *            int
	 * @return byte[]
	 */
	public static byte[] KDF(byte[] z, int len) {
		return KDF(new SM3(), z, len);
	}

	/**
	 * Writes i as 4 big-endian bytes, so 1 becomes 00 00 00 01.
	 */
	private static void encodeint4be(byte[] b, int i) {
		int tmp = i >>> 24 & 0xFF;
		if (tmp > 127)
			tmp -= 256;
		b[0] = (byte) tmp;
		tmp = i >>> 16 & 0xFF;
		if (tmp > 127)
			tmp -= 256;
		b[1] = (byte) tmp;
		tmp = i >>> 8 & 0xFF;
		if (tmp > 127)
			tmp -= 256;
		b[2] = (byte) tmp;
		tmp = i & 0xFF;
		if (tmp > 127)
			tmp -= 256;
		b[3] = (byte) tmp;
	}

	/**
	 * Returns true for an empty array.
	 */
	static boolean isAllZero(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] != 0)
				return false;
		}
		return true;
	}

	/**
	 * ECQV方式下客户端用自己的私钥和CA的公钥提取出自己的公钥。
	 * 
	 * @param userPrivateKey
	 *            byte[] 客户端用自己的私钥。
	 * @param PE
	 *            ECCPublicKey CA的公钥。
	 * @return ECCPublicKey 若验证失败返回null，否则返回客户端公钥对象
	 */
	public ECCPublicKey ECQV_Cert_PK_Extraction(byte[] userPrivateKey,
			ECCPublicKey PE) {

		// Q = [e]P + PE
		BigInteger e = new BigInteger(1, userPrivateKey);

		// Reads userPrivateKey as an unsigned big-endian integer e and computes Q = e·(this point)
		// + PE.
		Point q = point.multiplek(e).add(PE.point);

		if (q.isInfinity())
			// 如果没有问题的话，不会出现无穷远点，若CA使用错误公钥则会出现。
			// 用户应该拒绝使用该方式获取的公钥。
			return null;

		// The public constructor leaves isCheck false, so check() will test this derived point
		// against the curve.
		return new ECCPublicKey(q);
	}

	/**
	 * ECDSA签名验证算法
	 * 
	 * @param Hash
	 *            byte[] 数据的哈希值。
	 * @param signature
	 *            ECCSignature 签名值。
	 * @return boolean true表示验证成功，false表示验证失败。
	 */
	public boolean ECDSAVerifyHash(byte[] Hash, ECCSignature signature) {
		if (signature == null)
			return false;

		BigInteger r = signature.getR();
		BigInteger s = signature.getS();

		if (r.signum() <= 0)
			return false;
		BigInteger n = point.getCurve().getN();
		if (r.compareTo(n) >= 0)
			return false;

		if (s.signum() <= 0)
			return false;
		if (s.compareTo(n) >= 0)
			return false;
		BigInteger e;
		// A hash longer than the curve size is cut to its first (bits+7)/8 bytes. For example, a
		// 48-byte hash on a 256-bit curve keeps 32 bytes. The curve that Curve.getCurve("WAPI")
		// returns always uses the whole hash.
		if (Hash.length * 8 > point.getCurve().getBits()
				&& point.getCurve() != Curve
						.getCurve("WAPI")) {
			// 截取
			byte[] H = new byte[(point.getCurve().getBits() + 7) / 8];
			for (int i = 0; i < H.length; ++i)
				H[i] = Hash[i];
			e = new BigInteger(1, H);
		} else {
			e = new BigInteger(1, Hash);
		}

		// Standard ECDSA check: w = s⁻¹ mod n, u1 = e·w, u2 = r·w, then (u1·G + u2·Q).x mod n must
		// equal r.
		BigInteger w = s.modInverse(n);
		BigInteger u1 = e.multiply(w).mod(n);
		BigInteger u2 = r.multiply(w).mod(n);

		Point xy = point.getCurve().getG().multiplek(u1)
				.add(point.multiplek(u2));
		if (xy.isInfinity())
			return false;
		BigInteger x = xy.getX();
		if (x == null)
			return false;

		BigInteger v = x.mod(n);
		return v.equals(r);
	}

	public boolean isSM2() {
		return point.getCurve().isSM2();
	}

	public Point getPoint() {
		return point;
	}
}
