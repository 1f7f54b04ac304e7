/*
 * Holds an elliptic-curve private scalar with its public point, and runs the private-key
 * operations on Curve and Point arithmetic. These are SM2 signing and decryption, ECDSA signing,
 * plain and cofactor ECDH, ECMQV agreement, and SEC 1 / PKCS#8 encoding. Every constructor stores
 * d and the public key and precomputes (d+1)^-1 mod n, which SM2 signing reuses. Random scalars
 * come from a SecureRandomGenerator, or from the JCE generator when null is passed, and a
 * generator failure is reported as null. check() validates the pair and caches a success in
 * isCheck.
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

/** 椭圆密钥对 */
public class ECCKeyPair {

	/**
	 * The curve of this point supplies n, G, h and the bit length for every operation in the
	 * class.
	 */
	private final ECCPublicKey pubkey;
	
	private final BigInteger d;
	
	/**
	 * Set at construction. BigInteger.modInverse throws ArithmeticException when d+1 has no
	 * inverse mod n, for example when d = n-1.
	 */
	private final BigInteger d_1;
	
	/**
	 * True once the pair is known valid: the range-checked factories pass true, and check() sets
	 * it after a pass. It is not final because check() updates it.
	 */
	private boolean isCheck = false;
	
	/* 不对参数作合法性检查 */
	public ECCKeyPair(BigInteger privateKey, ECCPublicKey publicKey) {
		// Passes false so that a later check() runs the full validation.
		this(false, privateKey, publicKey);
	}
	
	/* 根据私钥生产密钥对 */
	public ECCKeyPair(BigInteger privateKey) {
		// The public key is derived as G*d on the SM2 curve, and d is not range-checked here.
		Point point = Curve.getSM2Curve().getG().multiplek(privateKey);
		this.d = privateKey;
		this.pubkey = new ECCPublicKey(point);
		this.isCheck = false;
		// Must come after d and pubkey are assigned, because computedadd1inverse reads both.
		this.d_1 = computedadd1inverse();
	}
	
	/* 根据私钥生产密钥对 */
	public ECCKeyPair(Curve curve, BigInteger privateKey) {
		Point point = curve.getG().multiplek(privateKey);
		this.d = privateKey;
		this.pubkey = new ECCPublicKey(point);
		this.isCheck = false;
		this.d_1 = computedadd1inverse();
	}
	
	private ECCKeyPair(boolean isCheck, BigInteger privateKey, ECCPublicKey publicKey) {
		this.d = privateKey;
		this.pubkey = publicKey;
		this.isCheck = isCheck;
		// Same order rule: d and pubkey must be set before the inverse is computed.
		d_1 = computedadd1inverse();
	}
	
	/** 计算(d+1)的逆 */
	private BigInteger computedadd1inverse(){
		BigInteger dadd1 = this.d.add(BigInteger.ONE);
		dadd1 = dadd1.modInverse(this.pubkey.getCurve().getN());
		return dadd1;
	}
	
	/**
	 * Generate a ECCKeyPair
	 * @param curve curve
	 * @param rand random number generator, if null, use JCA random number generator
	 * @return key pair, null = fail
	 */
	public static ECCKeyPair generateKeyPair(Curve curve, SecureRandomGenerator rand){
		
		if (rand == null){
			rand = JCESecureRandomGenerator.getInstance();
		}
		
		byte[] d;
		BigInteger num = null;
		
		// Byte length of a scalar, e.g. 256 bits gives 32 bytes and 255 bits also gives 32.
		int len = (curve.getBits() + 7)/8;
		
		BigInteger n1 = curve.getN().subtract(BigInteger.ONE);
		
		// Rejection sampling: draws stop only when 1 <= num <= n-2, and anything else is redrawn.
		do  {
			try {
				d = rand.generate(len);
			} catch (PkiException e) {
				return null;
			}
			num = new BigInteger(1, d);
		}  while (num.compareTo(n1) >=0 || num.signum() <=0);
		
		Point point = curve.getG().multiplek(num);
		
		// Marked as checked, since the range holds and the public point is derived from num.
		return new ECCKeyPair(true, num, new ECCPublicKey(true, point));
		
	}
	
	/**
	 * Generate a ECCKeyPair
	 * @param curve curve
	 * @return key pair, null = fail
	 */
	public static ECCKeyPair generateKeyPair(Curve curve){
		
		return generateKeyPair(curve, null);
			
	}
	
	/**
	 * get key pair
	 * @param curve curve
	 * @param privateKey privateKey
	 * @return key pair, null if the private key is out of range
	 */
	public static ECCKeyPair getKeyPair(Curve curve, BigInteger privateKey){
		
		// Accepts 1 <= privateKey <= n-2, the same range that generateKeyPair and check() use.
		BigInteger n1 = curve.getN().subtract(BigInteger.ONE);
		if (privateKey.compareTo(n1) >=0){
			return null;
		}
		
		if (privateKey.signum() <=0){
			return null;
		}
		
		Point point = curve.getG().multiplek(privateKey);
		
		return new ECCKeyPair(true, privateKey, new ECCPublicKey(true, point));
		
	}
	
	/**
	 * 验证秘钥对是否合法.
	 * <p>
	 * 验证 1 <= private key <= n - 2<br>
	 *      G * private key == public key<br>
	 * private key:私钥
	 * public key:公钥
	 * @return 返回true，表示私钥和公钥构成了秘钥对，且私钥的取值范围符合要求。返回false反之。
	 */
	public boolean check(){
		
		if (this.isCheck){
			return true;
		}
		
		if (!this.pubkey.check()){
			return false;
		}
		
		BigInteger n1 = this.pubkey.getCurve().getN().subtract(BigInteger.ONE);
		
		if (this.d.compareTo(n1) >=0){
			return false;
		}
		
		if (this.d.signum() <=0){
			return false;
		}
		
		// Rederives G*d and compares both coordinates with the stored public point.
		Point point = this.pubkey.getCurve().getG().multiplek(this.d);
		
		if (point.isInfinity()){
			return false;
		}
		
		if (!this.pubkey.getX().equals(point.getX())){
			return false;
		}
		
		if (!this.pubkey.getY().equals(point.getY())){
			return false;
		}

		this.isCheck = true;
		return true;
		
	}
	
	/**
	 * 构成密钥对的私钥
	 * @return private key
	 */
	public BigInteger getPrivateKey() {
		
		return d;
		
	}

	/**
	 * 构成密钥对的公钥
	 * @return public key
	 */
	public ECCPublicKey getPublicKey() {
		
		return pubkey;
		
	}
	
	/**
	 * SM2 sign hash
	 * @param e hash
	 * @param rand random number generator, if null, use JCA random number generator
	 * @return signature, null = fail
	 */
	public ECCSignature SM2SignHash(byte[] e, SecureRandomGenerator rand){
			
		ECCSignature signature = null;
		
		Curve curve = this.pubkey.getCurve();

		
		// The hash is read as an unsigned big-endian integer with no truncation.
		BigInteger eBn = new BigInteger(1, e);
		
		BigInteger n = curve.getN();
		
		BigInteger k = null;
		Point point1 = null;
		BigInteger j = null;
		BigInteger r = null;
		BigInteger rd = null, k_rd = null, s = null;
		
		if (rand == null){
			rand = JCESecureRandomGenerator.getInstance();
		}
		
		do {

			k = generateK(curve, rand);
			if (k == null){
				return null;
			}
			
			point1 = curve.getG().multiplek(k);
			
			if (point1.isInfinity()){
				continue;
			}
			
			j = point1.getX();
	
			// r = (e + x1) mod n. Retries happen when r = 0 or r + k = n.
			r = eBn.add(j);
			r = r.mod(n);
			
			if (r.signum() == 0){
				continue;
			}
			
			BigInteger temp = r.add(k);
			
			if (temp.compareTo(n) == 0){
				continue;
			}
			
			// s = (1+d)^-1 * (k - r*d) mod n, using the cached d_1. With n=7 and d=2, d_1=5; with
			// k=4 and r=3, k-rd = -2, which becomes 5 mod 7, so s = 25 mod 7 = 4.
			rd = r.multiply(this.d);
			
			k_rd = k.subtract(rd);
			
			// BigInteger.mod always returns a value in [0, n-1], so a negative k - r*d wraps
			// around.
			k_rd = k_rd.mod(n);

			s = this.d_1.multiply(k_rd);
	
			s = s.mod(n);
			
			break;
			
		} while(true);

		
		signature = new ECCSignature(r, s);
		
		return signature;
		
	}

	/**
	 * 使用HASH值计算签名(SM2)
	 * @param e HASH值
	 * @return ECSignature
	 */
	public ECCSignature SM2SignHash(byte[] e){
		
		return SM2SignHash(e, null);
		
	}
	
	/**
	 * Draws scalars of ceil(bits/8) bytes until one lies in [1, n-1]. It returns null as soon as
	 * the generator throws.
	 */
	static BigInteger generateK(Curve curve,  SecureRandomGenerator rand){
		int len = (curve.getBits() + 7)/8;
		BigInteger num;
		byte[] k;
		
		do {
			
			try {
				k = rand.generate(len);
			} catch (PkiException e) {
				return null;
			}
			num = new BigInteger(1, k);

			if (num.compareTo(curve.getN()) >=0 || num.signum() <=0) {
				continue;
			}
			break;
			
		} while (true);
		
		return num;
	}

	/**
	 * 解密
	 * @param sm2Cipher 必须是SM2密文
	 * @param hasher 指定哈希算法。必须不能为null。
	 * @return SM2密文解密结果。null = 失败。
	 */
	public byte[] SM2Decrypt(SM2Cipher sm2Cipher, Hash hasher){
		
		// Rejects a null cipher, C1 at infinity, an empty C2, a C3 length differing from the hash
		// output, and a C1 off the curve. hasher itself must be non-null.
		if (sm2Cipher == null){
			return null;
		}
		
		Point C1 = sm2Cipher.getC1();
		byte[] C2 = sm2Cipher.getC2();
		byte[] C3 = sm2Cipher.getC3();
		
		if (C1.isInfinity()){
			return null;
		}
		
		if (C2.length == 0){
			return null;
		}
		
		if (C3.length != hasher.getHashLength()){
			return null;
		}
		
		Curve curve = this.pubkey.getCurve();
		
		if (!curve.match(C1.getX(), C1.getY())){
			return null;
		}

		byte[] clear = new byte[C2.length];
		
		// (x2, y2) = d*C1 is the shared point that feeds both the keystream and the check hash.
		Point dC1 = C1.multiplek(this.d);
		
		if (dC1.isInfinity()){
			return null;
		}
		
		int len = (curve.getBits() + 7)/8;
		
		// x2 || y2, each in fixed-width big-endian form, e.g. 64 bytes for a 256-bit curve.
		byte[] xy = new byte[len *2];
		
		Point.unsignedBigIntegerEncode(curve.getBits(), dC1.getX(), xy, 0);
		Point.unsignedBigIntegerEncode(curve.getBits(), dC1.getY(), xy, len);
		
		// The keystream has the same length as C2. Both a null result and an all-zero keystream
		// cause rejection.
		byte[] t = ECCPublicKey.KDF(hasher, xy, clear.length);
		
		if (t == null){
			return null;
		}
		
		if (ECCPublicKey.isAllZero(t)){
			return null;
		}
		
		int value;
		
		for (int i=0; i< clear.length; i++){
			// Masking and then shifting into the signed range gives the same byte as a direct cast
			// of C2[i] ^ t[i].
			value = (C2[i] ^ t[i]) & 0xff;
			
			if (value > 127){
				value -= 256;
			}
			
			clear[i] = (byte)value;
		}
		
		// The hasher is reset so earlier state cannot leak into C3' = Hash(x2 || M || y2).
		hasher.reset();
		hasher.update(xy, 0, len);
		hasher.update(clear, 0, clear.length);
		
		hasher.update(xy, len, len);
		
		byte[] C3_1 = hasher.doFinal();
		
		// On mismatch the recovered plaintext is zeroed before null is returned.
		if (!Arrays.equals(C3, C3_1)){
			
			for (int i= 0; i< clear.length; i++){
				clear[i] = 0;
			}
			
			return null;
		}
		
		return clear;
		
	}
	
	public byte[] SM2Decrypt(SM2Cipher sm2Cipher){
		
		// Uses SM3 as the default hash for the KDF and the C3 check.
		return SM2Decrypt(sm2Cipher, new SM3());
		
	}
	
	/**
	 * ECDH密钥协商算法
	 * @param v 对方公钥
	 * @return 共享点的X坐标编码,失败为null
	 */
	public byte[] ECDH(ECCPublicKey v){
		
		// The peer point must be finite and on this key's curve.
		if (!isPointOnCurve(v)){
			return null;
		}
		
		Point P = v.point.multiplek(d);
		
		if (P.isInfinity()){
			return null;
		}
		
		int bits = this.pubkey.getCurve().getBits();
		int len = (bits + 7)/8;
		
		byte[] data = new byte[len];
		
		// Returns only the x coordinate of d*V, in fixed-width form of ceil(bits/8) bytes.
		Point.unsignedBigIntegerEncode(bits, P.getX(), data, 0);
		
		return data;
		
	}
	
	/**
	 * ECCDH密钥协商算法
	 * @param v 对方公钥
	 * @return 共享点的X坐标编码,失败为null
	 */
	public byte[] ECCDH(ECCPublicKey v){
		
		if (!isPointOnCurve(v)){
			return null;
		}
		
		// Cofactor variant: multiplies by h*d, so with h = 1 it equals ECDH.
		BigInteger hd = d.multiply(pubkey.getCurve().getH());
		Point P = v.point.multiplek(hd);
		
		if (P.isInfinity()){
			return null;
		}
		
		int bits = this.pubkey.getCurve().getBits();
		int len = (bits + 7)/8;
		
		byte[] data = new byte[len];
		
		Point.unsignedBigIntegerEncode(bits, P.getX(), data, 0);
		
		return data;
		
	}
	
	/**
	 * ECDSA签名
	 * @param H 消息摘要
	 * @param rand 指定随机数发生器，为null则使用JCA
	 * @return ECDSA签名。null = 失败。
	 */
	public ECCSignature ECDSASignHash(byte[] H, SecureRandomGenerator rand){
		
		Curve curve = this.pubkey.getCurve();
		
		BigInteger e = null;
		
		// A hash longer than the curve keeps only its leftmost ceil(bits/8) bytes, e.g. 32 of the
		// 48 bytes for a 256-bit curve. This does not apply when the key's curve is the same
		// object that Curve.getCurve("WAPI") returns.
		if (H.length*8 > curve.getBits() && pubkey.point.getCurve()!=Curve.getCurve("WAPI")){
			byte[] H1 = new byte[(curve.getBits()+7)/8];
			
			for (int i=0; i< H1.length; i++){
				H1[i] = H[i];
			}
			
			e = new BigInteger(1, H1);
		}
		else {
			e = new BigInteger(1, H);
		}
			
		BigInteger n = curve.getN();
		
		BigInteger k = null;
	
		BigInteger e_add_rd = null, s = null, r = null;
		
		if (rand == null){
			rand = JCESecureRandomGenerator.getInstance();
		}
		
		do {
	
			k = generateK(curve, rand);
			if (k == null){
				return null;
			}
			
			Point point1 = curve.getG().multiplek(k);
			
			BigInteger x = point1.getX();
			
			// r = x mod n, and s = k^-1 (e + r*d) mod n. The loop redraws k until both are
			// nonzero.
			r = x.mod(n);
	
			if (r.signum() > 0){
				
				BigInteger rd = r.multiply(this.d);

				e_add_rd = rd.add(e);
	
				BigInteger k_inv = k.modInverse(n);
	
				s = k_inv.multiply(e_add_rd);
	
				s = s.mod(n);
				
				if (s.signum() > 0){
					break;
				}
				
			}
			
		} while(true);

		return new ECCSignature(r, s);
		
	}

	/**
	 * ECDSA签名
	 * @param H 消息摘要
	 * @return ECDSA签名。null = 失败。
	 */
	public ECCSignature ECDSASignHash(byte[] H){
		
		return ECDSASignHash(H, null);
		
	}
	
	/**
	 * 私钥编码(DER编码格式,SEC 1, Elliptic Curve Cryptography)
	 * @param isSM2 true表示使用OID标识曲线，false使用OID_version1标识曲线
	 * @return 返回null表示编码失败
	 */
	public byte[] encode(boolean isSM2){
		
		try {
			// An ECPrivateKey structure wraps this pair, and isSM2 chooses how the curve OID is
			// written. A PkiException becomes null.
			return new ECPrivateKey(isSM2, this).getASN1Object().encode();
		} catch (PkiException e) {
			return null;
		}
		
	}
	
	/**
	 * the ECCKeyPair encode as EC private key (DER)
	 * @return null = fail
	 */
	public byte[] encode(){
		
		return this.encode(false);
		
	}
	
	/**
	 * the ECCKeyPair encode as private key info(PKCS #8, Private-Key Information Syntax Specification)
	 * @return null = fail
	 */
	public byte[] getPrivateKeyInfoEncode(){
		
		return this.getPrivateKeyInfoEncode(false);
		
	}
	
	/**
	 * the ECCKeyPair encode as private key info(PKCS #8, Private-Key Information Syntax Specification)
	 * @param isSM2 true表示使用OID标识曲线，false使用OID_version1标识曲线
	 * @return null = fail
	 */
	public byte[] getPrivateKeyInfoEncode(boolean isSM2){
		
		try {
			
			byte[] privateKey = this.encode(isSM2);
			
			if (privateKey == null){
				return null;
			}
			
			int version = 0;
			
			// PKCS#8 version 0, an algorithm identifier built from the curve OID, and the SEC 1
			// encoding as the key octets.
			AlgorithmIdentifier privateKeyAlgorithm = AlgorithmIdentifier.CreateECCPublicKeyAlgorithmIdentifier(this.pubkey.getCurve().getOid());
			
			PrivateKeyInfo info = new PrivateKeyInfo(version, privateKeyAlgorithm, privateKey, null);
			
			return info.getASN1Object().encode();
			
		} catch (PkiException e) {
			
			return null;
		}
		
	}
	
	/**
	 * 是否是SM2
	 * @return true - 是SM2
	 */
	public boolean isSM2(){
		return this.getPublicKey().isSM2();

	}

	private boolean isPointOnCurve(ECCPublicKey v){
		
		Point p = v.getPoint();
		
		if (p.isInfinity()){
			return false;
		}
		
		return this.pubkey.getCurve().match(p.getX(), p.getY());
	}
	
	/**
	 * Computes (x mod 2^f) + 2^f, where f = ceil(bits/2), by clearing every bit above f and then
	 * setting bit f. For bits=5, f=3 and x=22 (10110b), the result is 6+8 = 14.
	 */
	private BigInteger ECMQV_avq(ECCPublicKey Q, int curveBits){
		
		BigInteger xqi = Q.getX();
		
		int f_2;
		
		if (curveBits%2 == 0){
			f_2 = curveBits/2;
		}
		else {
			f_2 = curveBits/2+1;
		}
		
		int bits = xqi.bitLength();
		
		for (int i= bits-1; i>f_2; i--){
			xqi = xqi.clearBit(i);
		}
		
		xqi = xqi.setBit(f_2);
		
		return xqi;
	}
	
	public byte[] ECMQV(ECCKeyPair u2, ECCPublicKey v1, ECCPublicKey v2) {
		
		/* 步骤 1　u1 计算
		s = hdA + eA da mod n
		其中，hd A是整型，eA = 2f (A), f (A) = ㄠlog2nㄡ/2 ㄡ, 由于s 可能很大，实际计算中可以
		计算它模阶n的值。
		*/
		
		if (!isPointOnCurve(v1) || !isPointOnCurve(v2)){
			return null;
		}
		
		ECCPublicKey u1PublicKey = this.getPublicKey();
		
		int bits = u1PublicKey.getCurve().getBits();
		
		// this holds the static key and u2 the ephemeral key. implicitsig = (d_u2 + avf(Q_u2) *
		// d_this) mod n.
		BigInteger avfQeA = ECMQV_avq(u2.getPublicKey(), bits);
		
		BigInteger N = u1PublicKey.getCurve().getN();
		
		BigInteger bn1 = avfQeA.multiply(this.getPrivateKey());
		
		bn1 = bn1.mod(N);
		
		BigInteger implicitsigA = u2.getPrivateKey().add(bn1);
		
		implicitsigA = implicitsigA.mod(N);
		
		BigInteger h = u1PublicKey.getCurve().getH();
		
		bn1 = h.multiply(implicitsigA);
		
		BigInteger avfQeB = ECMQV_avq(v2, bits);
		
		// Shared point = h * implicitsig * (avf(v2) * v1 + v2). The result is v1 as the peer's
		// static key and v2 as its ephemeral key, and only its x coordinate is returned.
		Point point1 = v1.getPoint().multiplek(avfQeB);
		
		Point point2 = point1.add(v2.getPoint());
		
		point1 = point2.multiplek(bn1);
		
		if (point1.isInfinity()){
			return null;
		}
		
		bn1 = point1.getX();
		
		int len = (bits+7)/8;
		
		byte[] data = new byte[len];
		
		Point.unsignedBigIntegerEncode(bits, bn1, data, 0);
		
		return data;
		
	}
	
	/**
	 * Uses v1 as both the peer's static key and its ephemeral key.
	 */
	public byte[] ECMQV(ECCKeyPair u2, ECCPublicKey v1) {
		
		return ECMQV(u2, v1, v1);
		
	}
	
	/**
	 * Uses this pair in both local roles, with u1 as the peer's static key and u2 as the peer's
	 * ephemeral key.
	 */
	public byte[] ECMQV(ECCPublicKey u1, ECCPublicKey u2) {
		
		return ECMQV(this, u1, u2);
		
	}
	
}
