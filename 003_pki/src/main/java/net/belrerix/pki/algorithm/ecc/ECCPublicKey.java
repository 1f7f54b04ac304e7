/*
 * Holds an elliptic-curve public point and builds it from raw point bytes or from a DER
 * SubjectPublicKeyInfo, then uses it for SM2 and ECDSA signature checks, SM2 encryption, SM2
 * Z-value hashing and ECQV implicit-certificate key extraction. ParseSubjectPublicKeyInfo checks
 * the algorithm OID, finds the curve from the parameter OID and hands the bit string to Parse.
 * Parse decodes compressed or uncompressed points and tests them against the curve equation. Keys
 * returned by Parse are marked as checked, while keys from the public constructor are tested
 * lazily by check(). Every hashing routine resets the supplied Hash before use, so one instance
 * can serve successive calls.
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

public class ECCPublicKey {
	/**
	 * The same Point object the caller passed in, normalized in place and not copied, so
	 * preCompute and getPoint act on shared state.
	 */
	final Point point;
	/**
	 * Becomes true once the point is known to satisfy the curve equation; check() then skips the
	 * test.
	 */
	private boolean isCheck = false;

	public ECCPublicKey(Point point) {
		this(false, point);
	}

	ECCPublicKey(boolean isCheck, Point point) {
		point.normalize();
		this.point = point;
		this.isCheck = isCheck;
	}

	/**
	 * @param curve
	 *            椭圆曲线，不能为空
	 * @param data
	 *            公钥点的字节串，不能为空
	 * @return 返回椭圆公钥（未预计算）
	 *        如果公钥无效或参数有误，则返回null
	 */
	public static ECCPublicKey Parse(Curve curve, byte[] data) {
		// Same as the three-argument Parse with precomputation turned off.
		return Parse(curve, false, data);
	}

	/**
	 * 从SubjectPublicKeyInfo的编码中解析椭圆公钥
	 * @param data
	 *             SubjectPublicKeyInfo的DER编码
	 * @return 返回椭圆公钥
	 *        如果公钥无效或参数有误，则返回null
	 */
	public static ECCPublicKey ParseSubjectPublicKeyInfo(byte[] data) {
		try {
			// A failed decode comes back as null or as a PkiException, and both lead to a null
			// result.
			ASN1Object asnObj = ASN1Object.decode(data, (SequenceType) ASN1TypeManager.getInstance().get("SubjectPublicKeyInfo"));//获取SubjectPublicKeyInfo结构信息
			if (asnObj == null) {
				return null;
			}
			Sequence seq = (Sequence) asnObj;
			SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(seq);
			AlgorithmIdentifier algo = spki.getAlgorithm();//获取算法标识，即OID
			String oid = algo.getOid();
			// Only these three algorithm OIDs are accepted; any other algorithm gives null before
			// the curve is looked at.
			if (!oid.equals("1.2.840.10045.2.1") && !oid.equals("1.3.132.1.12") && !oid.equals("1.3.132.1.13")) {//不是椭圆曲线公钥算法则返回null
				return null;
			}
			ASN1Object param = algo.getParam();//获取算法参数，即曲线OID
			ObjectIdentifier oidObj;
			// The parameter may arrive undecoded as Unknown and is reread as an OBJECT IDENTIFIER;
			// any other parameter type is rejected.
			if (param instanceof Unknown) {//如果未知，则按ObjectIdentifier类型转换
				oidObj = (ObjectIdentifier) ((Unknown) param).to(ObjectIdentifierType.getInstance());
			}
			else if (param instanceof ObjectIdentifier) {
				oidObj = (ObjectIdentifier) param;
			}
			else {
				return null;
			}
			Curve curve = Curve.getCurve(oidObj.getString());//根据曲线OID得到指定的椭圆曲线
			if (curve == null) {
				return null;
			}
			BitString bits = spki.getSubjectPublicKey();//得到公钥
			// A point encoding fills whole bytes, so a bit string with padding bits is refused.
			if (bits.getUnusedBits() != 0) {//未使用位数不为0，则返回null
				return null;
			}
			return Parse(curve, bits.getValue());//根据椭圆曲线及公钥点的字节串解析公钥
		}
		catch (PkiException e) {
			return null;
		}
	}

	/**
	 * @param curve 椭圆曲线
	 * @param isCa  为true时对生成的公钥点做预计算，否则不预计算
	 * @param data  公钥点的字节串
	 * @return 返回椭圆公钥，如果公钥无效则返回null
	 *
	 * 该方法通过公钥点的字节串，在指定的椭圆曲线上，产生一个有效的公钥点。
	 * 公钥点的字节串可能是压缩型(x坐标，首字节0x02或0x03)
	 * 可能是非压缩型(x与y坐标，前面加上0x04)
	 *
	 * 调用Curve类match方法判断指定的椭圆曲线上是否包含此点
	 *
	 * 椭圆曲线在有限域F(p)下的基本形式
	 * y^2 mod p = (x^3 + ax + b) mod p
	 */
	public static ECCPublicKey Parse(Curve curve, boolean isCa, byte[] data) {
		if (curve == null || data == null || data.length == 0) {
			return null;
		}
		int bits = curve.getBits();//得到曲线的位数，即椭圆曲线参数p的位数
		// Coordinate width in bytes, rounded up: a 256-bit curve gives 32 and a 521-bit curve
		// gives 66.
		int length = (bits + 7) / 8;//位数向上取整转换为字节数

		if (data[0] == 0x02 || data[0] == 0x03) {//压缩型公钥，首字节0x02或0x03，需要从方程中推算y值
			// For a 256-bit curve a compressed point must be exactly 33 bytes, the prefix plus x.
			if (data.length != length + 1) {//字节数组长度为坐标字节长度+1（首字节为压缩标识符）
				return null;
			}

			//取得公钥点的x坐标
			byte[] xbuf = new byte[length];
			for (int i = 0; i < length; i++) {
				xbuf[i] = data[i + 1];
			}
			BigInteger x = new BigInteger(1, xbuf);

			//从 y^2 mod p = (x^3 + ax + b) mod p 方程中反推y
			BigInteger x2 = x.multiply(x);
			BigInteger x3 = x2.multiply(x);
			BigInteger ax = x.multiply(curve.getA());
			BigInteger y2 = x3.add(ax);
			y2 = y2.add(curve.getB());
			y2 = y2.mod(curve.getP());
			// Returns null when y2 has no square root mod p, meaning no point with this x exists.
			BigInteger y = Point.SquareRoot(y2, curve.getP());
			if (y == null) {
				return null;
			}

			//根据首字节的压缩标志选择y的奇偶性，不符合则取y=p-y
			y2 = y.mod(BigInteger.valueOf(2));
			if (data[0] == 0x02) {
				if(!y2.equals(BigInteger.ZERO)) {
					y = curve.getP().subtract(y);
				}
			}
			else {
				if (!y2.equals(BigInteger.ONE)) {
					y = curve.getP().subtract(y);
				}
			}

			//根据椭圆曲线判断公钥点（x， y）是否符合此椭圆曲线，如果不符合，则说明此公钥点无效，返回null
			if (!curve.match(x, y)) {
				return null;
			}

			//创建公钥点并判断是否要预计算
			Point point = new Point(curve, x, y);
			if (isCa) {
				point.preCompute();
			}

			// Marked as checked, since match has already passed.
			return new ECCPublicKey(true, point);
		}
		else {
			// Any prefix other than 0x02 or 0x03 lands here; it needs 2 × length + 1 bytes (65 for
			// 256 bits) and a 0x04 prefix.
			if (data.length != length * 2 + 1) {
				return null;
			}

			if (data[0] != 0x04) {
				return null;
			}

			byte[] xbuf = new byte[length];
			for (int i = 0; i < length; i++) {
				xbuf[i] = data[i + 1];
			}
			BigInteger x = new BigInteger(1, xbuf);

			byte[] ybuf = new byte[length];
			for (int i = 0; i < length; i++) {
				ybuf[i] = data[i + 1 + length];
			}
			BigInteger y = new BigInteger(1, ybuf);

			if (!curve.match(x, y)) {
				return null;
			}

			Point point = new Point(curve, x, y);
			if (isCa) {
				point.preCompute();
			}

			return new ECCPublicKey(true, point);
		}
	}

	/**
	 * Caches a successful test in isCheck; a failed test is repeated on every call.
	 */
	public boolean check() {
		if (isCheck) {
			return true;
		}

		if (point.getCurve().match(point.getX(), point.getY())) {
			isCheck = true;
			return true;
		}

		return false;
	}


	/**
	 * e is the digest already computed by the caller, not the message. r and s must lie in [1,
	 * n-1], and t = (r + s) mod n must be nonzero. The point (x1, y1) = [s]G + [t]PA is then
	 * formed, and the signature holds when (e + x1) mod n equals r.
	 */
	public boolean SM2VerifyHash(byte[] e, ECCSignature signature) {
		if (signature == null) {
			return false;
		}

		//判断r的值是否正确
		BigInteger r = signature.getR();
		BigInteger s = signature.getS();
		if (r.signum() <= 0) {
			return false;
		}
		BigInteger n = point.getCurve().getN();
		if (r.compareTo(n) >= 0) {
			return false;
		}

		//判断s是否正确
		if (s.signum() <= 0) {
			return false;
		}
		if (s.compareTo(n) >= 0) {
			return false;
		}

		//判断t是否正确
		BigInteger t = r.add(s);
		t = t.mod(n);
		// Rejected before any multiplication: with t = 0 the term [t]PA vanishes and the key plays
		// no part.
		if (t.signum() == 0) {
			return false;
		}

		Point G = point.getCurve().getG();
		Point sG = G.multiplek(s);		//计算sG = [s]G
		Point tP = point.multiplek(t);	//计算tP = [t]PA
		Point newPoiny = sG.add(tP);	//计算(x1',y1') = sG + tPA

		//计算R' = (e' + x1') mod n
		BigInteger x = newPoiny.getX();
		// A missing x coordinate of the sum counts as a failed verification.
		if (x == null) {
			return false;
		}
		BigInteger eBn = new BigInteger(1, e);
		BigInteger r2 = x.add(eBn);
		r2 = r2.mod(n);

		//判断R'是否等于r
		return r2.equals(r);
	}

	public byte[] encode() {
		return point.encode();
	}

	/**
	 * compression为true时返回压缩型公钥点编码，否则返回非压缩型编码
	 */
	public byte[] encode(boolean compression) {
		return point.encode(compression);
	}

	/**
	 * Builds the structure that ParseSubjectPublicKeyInfo reads: an AlgorithmIdentifier carrying
	 * the curve OID, then the default encode() output as a bit string with zero unused bits.
	 */
	public byte[] getSubjectPublicKeyInfoEncode() {
		try {
			byte[] publicKey = encode();
			if (publicKey == null) {
				return null;
			}

			Sequence seq = new Sequence((SequenceType) ASN1TypeManager.getInstance().get("SubjectPublicKeyInfo"));

			AlgorithmIdentifier algo = AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(point.getCurve().getOid());
			seq.add(algo.getASN1Object());

			seq.add(new BitString(0, publicKey));

			return seq.encode();
		}
		catch (PkiException e) {
			return null;
		}
	}

	/**
	 * 计算Z = H(ENTL || ID || a || b || xG || yG || xA || yA)
	 * @param hasher 摘要算法
	 * @param id 用户标识
	 */
	public byte[] computeZ(Hash hasher, byte[] id) {
		// ENTL is the ID length in bits written as two big-endian bytes; a 16-byte ID gives 128,
		// i.e. 0x00 0x80, and bits above 16 are dropped.
		int idBits = id.length * 8;//整数ENTLENA是ID的比特长度

		byte[] idLen = new byte[2]; //ENTLENA的两字节大端编码
		int hi = (idBits >>> 8) & 0xff;
		// Folds 128..255 into the signed byte range before the cast.
		if(hi > 127) {
			hi -= 256;
		}
		idLen[0] = (byte) hi;
		hi = idBits & 0xff;
		if(hi > 127) {
			hi -= 256;
		}
		idLen[1] = (byte) hi;

		// Reset first so state left from earlier use of a shared hasher does not enter Z.
		hasher.reset();  //重置摘要状态
		hasher.update(idLen, 0, 2);  //使用idLen更新摘要
		hasher.update(id, 0, id.length);  // ID：用户A的可辨别标识

		int bits = point.getCurve().getBits();		// 椭圆曲线参数p的位数
		// One buffer is reused; a, b, xG, yG, xA and yA are each written at the fixed field width
		// before hashing, in that order.
		byte[] data = new byte[(bits+7)/8];			// 参数及坐标的定长编码缓冲区

		Point.unsignedBigIntegerEncode(bits, point.getCurve().getA(), data, 0);
		hasher.update(data, 0, data.length);

		Point.unsignedBigIntegerEncode(bits, point.getCurve().getB(), data, 0);
		hasher.update(data, 0, data.length);
		Point.unsignedBigIntegerEncode(bits, point.getCurve().getG().getX(), data, 0);

		hasher.update(data, 0, data.length);
		Point.unsignedBigIntegerEncode(bits, point.getCurve().getG().getY(), data, 0);
		hasher.update(data, 0, data.length);
		Point.unsignedBigIntegerEncode(bits, point.getX(), data, 0);
		hasher.update(data, 0, data.length);
		Point.unsignedBigIntegerEncode(bits, point.getY(), data, 0);
		hasher.update(data, 0, data.length);

		return hasher.doFinal();
	}

	/**
	 * 使用默认标识"1234567812345678"（长度为128位）计算Z
	 * @param hasher
	 */
	public byte[] computeZ(Hash hasher) {
			// Sixteen ASCII bytes, so ENTL is 128.
			byte[] id = new byte[] { '1', '2', '3', '4', '5', '6', '7', '8',
				'1', '2', '3', '4', '5', '6', '7', '8' };
			return computeZ(hasher, id);
	}

	/**
	 * Uses SM3 with the default ID.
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

	/*=======================================
	|    SM2数据加密过程实现
 	========================================*/
	//SM2数据加密
	public SM2Cipher SM2Encrypt(byte[] clear, SecureRandomGenerator rand, Hash hasher) {
		// Empty plaintext and a key at infinity both yield null before any random draw.
		if(clear.length == 0) {
			return null;
		}
		if(point.isInfinity()) {
			return null;
		}

		 // 曲线对象
		Curve curve = point.getCurve();

		Point C1=null;	//密文C1
		// 随机数K
		if(rand == null) {
			// Without a generator, the JCE-backed default instance is used.
			rand = JCESecureRandomGenerator.getInstance();
		}
		BigInteger k = ECCKeyPair.generateK(curve, rand);
		if(k == null) {
			return null;
		}

		int len = (curve.getBits()+7)/8; //椭圆曲线参数p的字节长度
		byte[] xy = new byte[len*2];
		byte[] t=null;

		// A new k is drawn on each retry.
		for (;; k = ECCKeyPair.generateK(curve, rand)) {
			if(k == null) {
				return null;
			}
			/**
			 * C1 = [k]G
			 */
			C1 = curve.getG().multiplek(k);
			if (C1.isInfinity()) {
				continue;
			}

			Point kP = point.multiplek(k);
			if (kP.isInfinity()) {
				continue;
			}

			// x2 and y2 are written at fixed width into one buffer, so x2 || y2 feeds the KDF and
			// each half feeds C3.
			Point.unsignedBigIntegerEncode(curve.getBits(), kP.getX(), xy, 0);
			Point.unsignedBigIntegerEncode(curve.getBits(), kP.getY(), xy, len);
			t = ECCPublicKey.KDF(hasher, xy, clear.length); // t = KDF(x2 || y2, klen)
			if (t == null) {
				return null;
			}
			if (!ECCPublicKey.isAllZero(t)) {
				break;
			}
		}

		byte[] C2 = new byte[clear.length]; // 密文C2

		int hi;
		for (int i=0; i<clear.length; i++) {
			// C2 is the plaintext XORed byte by byte with the keystream t, which has the
			// plaintext's length.
			hi = (clear[i]^t[i]) & 0xff;
			if(hi > 127) {
				hi -= 256;
			}
			C2[i] = (byte) hi;
		}

		// C3 = Hash(x2 || M || y2)
		hasher.reset();
		// C3 hashes x2, the plaintext and y2 in that order, using the two halves of xy.
		hasher.update(xy, 0, len);  //x2
		hasher.update(clear, 0, clear.length);		//明文
		hasher.update(xy, len, len);
		byte[] C3 = hasher.doFinal();

		return new SM2Cipher(C1, C2, C3);
	}

	public SM2Cipher SM2Encrypt(byte[] clear, SecureRandomGenerator rand) {
		return SM2Encrypt(clear, rand, new SM3());
	}

	public SM2Cipher SM2Encrypt(byte[] clear, Hash hasher) {
		return SM2Encrypt(clear, null, hasher);
	}


	public SM2Cipher SM2Encrypt(byte[] clear) {
		return SM2Encrypt(clear, null, new SM3());
	}

	/**
	 * Concatenates Hash(data || counter) for counters 1, 2, … as 4-byte big-endian and truncates
	 * to len; e.g. len = 40 with a 32-byte hash takes two blocks and 8 bytes of the second; len =
	 * 0 returns an empty array.
	 */
	public static byte[] KDF(Hash hasher, byte[] data, int len) {
		int hashLen = hasher.getHashLength();//摘要的字节长度
		int n = (len + hashLen - 1) / hashLen; //需要计算的摘要块数，向上取整
		byte[] kdf = new byte[len];
		byte[] buf = new byte[4];

		for (int i=0; i<n; i++) {
			hasher.reset();
			hasher.update(data, 0, data.length);
			encodeint4be(buf, i + 1);
			hasher.update(buf, 0, 4);
			byte[] md = hasher.doFinal();

			if (i == n - 1) {
				System.arraycopy(md, 0, kdf, hashLen * i, len - hashLen * i);
			} else {
				System.arraycopy(md, 0, kdf, hashLen * i, hashLen);
			}
		}

		return kdf;
	}

	public static byte[] KDF(byte[] data, int len) {
		return KDF(new SM3(), data, len);
	}

	/**
	 * Writes value into data[0..3] most significant byte first; data must hold at least four
	 * bytes.
	 */
	private static void encodeint4be(byte[] data, int value) {
		int ch = (value >>> 24) & 0xff;
		if(ch > 127) {
			ch -= 256;
		}
		data[0] = (byte) ch;

		ch = (value >>> 16) & 0xff;
		if(ch > 127) {
			ch -= 256;
		}
		data[1] = (byte) ch;

		ch = (value >>> 8) & 0xff;
		if(ch > 127) {
			ch -= 256;
		}
		data[2] = (byte) ch;

		ch = (value) & 0xff;
		if(ch > 127) {
			ch -= 256;
		}
		data[3] = (byte) ch;
	}

	/**
	 * An empty array counts as all zero.
	 */
	static boolean isAllZero(byte[] t) {
		for(int i=0; i<t.length; i++){
			if(t[i] != 0) {
				return false;
			}
		}

		return true;
	}


	/*
	========================================================
		ECQV(Elliptic Curve Qu-Vanstone) Implicit Certificate
		隐式证书公钥提取算法
	=========================================================
	*/
	// 证书公钥提取算法
	public ECCPublicKey ECQV_Cert_PK_Extraction(byte[] certHash, ECCPublicKey caPublicKey) {
		// certHash is read as an unsigned integer e and the key becomes [e]P + Q, where P is this
		// reconstruction point and Q the CA key. Infinity gives null, and the result comes from
		// the public constructor, so it is not marked as checked.
		BigInteger e = new BigInteger(1, certHash); // 证书Hash值
		// eP=[e]P
		Point eP = point.multiplek(e);// 公钥重构值点P⋅证书Hash值e
		Point ret = eP.add(caPublicKey.point); // + CA公钥 就计算出证书公钥：[e]P+Q
		if (ret.isInfinity()) {
			return null;
		}

		return new ECCPublicKey(ret);
	}
	/*
	=========================================================
		ECDSA验签算法实现
	========================================================
	 */
	public boolean ECDSAVerifyHash(byte[] H, ECCSignature signature) {
		// r and s must both lie in [1, n-1]; anything outside rejects the signature before any
		// arithmetic.
		if(signature==null) {
			return false;
		}

		BigInteger r = signature.getR();
		BigInteger s = signature.getS();
		if(r.signum()<=0) {
			return false;
		}
		BigInteger n = point.getCurve().getN();
		if(r.compareTo(n)>=0) {
			return false;
		}
		if(s.signum()<=0) {
			return false;
		}
		if(s.compareTo(n)>=0) {
			return false;
		}

		BigInteger eBn = null;
		// A hash longer than the field size is cut to its leading field-width bytes, e.g. a
		// 64-byte hash on a 256-bit curve keeps 32 bytes. The curve returned for "WAPI" is exempt
		// and uses the full hash.
		if (H.length * 8 > point.getCurve().getBits() && point.getCurve() != Curve.getCurve("WAPI")) {
			byte[] H1 = new byte[(point.getCurve().getBits()+7)/8];
			for(int i=0; i<H1.length; i++) {
				H1[i] = H[i];
			}
			eBn = new BigInteger(1, H1);
		}
		else {
			eBn = new BigInteger(1, H);
		}

		// u1 = e·s⁻¹ mod n and u2 = r·s⁻¹ mod n give the point [u1]G + [u2]Q, whose x mod n must
		// equal r.
		BigInteger s_inv = s.modInverse(n);
		BigInteger u1 = eBn.multiply(s_inv);
		u1 = u1.mod(n);
		BigInteger u2 = r.multiply(s_inv);
		u2 = u2.mod(n);
		Point G = point.getCurve().getG();
		Point u1G = G.multiplek(u1);
		Point u2P = point.multiplek(u2);
		Point newPoiny = u1G.add(u2P);
		if(newPoiny.isInfinity()) {
			return false;
		}
		BigInteger x = newPoiny.getX();
		if(x == null) {
			return false;
		}
		BigInteger v = x.mod(n);

		return v.equals(r); //r' equals r
	}

	public boolean isSM2() {
		return point.getCurve().isSM2();
	}

	/**
	 * Returns the internal point itself, so changes to it affect this key.
	 */
	public Point getPoint(){
		return point;
	}
}
