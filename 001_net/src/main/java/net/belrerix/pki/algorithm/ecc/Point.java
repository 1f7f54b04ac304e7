/*
 * Represents a point on an elliptic curve in Jacobian coordinates (X, Y, Z), where the affine
 * point is (X/Z², Y/Z³) and Z = 0 marks the point at infinity. add and multiple2 return new points
 * and never reduce them to affine form. multiplek builds on them in one of two ways: right-to-left
 * double-and-add, or a base-16 bucket method once preCompute has filled the table W. normalize
 * turns a point into affine form in place, and getX, getY and the encode methods call it first.
 * Static helpers write fixed-width unsigned big-endian integers and compute modular square roots
 * for two classes of prime.
 */
package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

//椭圆曲线上的点
public class Point {

	private Curve curve; // 点所在的曲线

	private BigInteger x;// x坐标
	private BigInteger y;// y坐标
	/**
	 * Z = 0 marks the point at infinity; points built by the public constructor are affine with Z
	 * = 1.
	 */
	private BigInteger z;// 用于Jacobian坐标系的z坐标

	/**
	 * Cached Z² mod p, read by add, basicMultiple2 and normalize; each constructor and normalize
	 * set it together with z.
	 */
	private BigInteger zz;// z * z
	/**
	 * Filled by preCompute with W[i] = 16^i·this; while it is null, multiplek always takes the
	 * basic path.
	 */
	private Point[] W; // 加速运算用的数组
	private final int w = 4; // 窗口宽度(位)

	// 利用曲线及x,y坐标初始化
	public Point(Curve curve, BigInteger x, BigInteger y) {
		this.curve = curve;
		this.x = x;
		this.y = y;
		this.z = BigInteger.ONE;

		this.zz = BigInteger.ONE;
	}

	// Jacobian坐标初始化
	private Point(Curve curve, BigInteger x, BigInteger y, BigInteger z) {
		this.curve = curve;
		this.x = x;
		this.y = y;
		this.z = z;

		this.zz = z.pow(2).mod(curve.getP());
	}

	// 私有：取无穷远点的一个表示
	private static Point getInfinityPonit(Curve curve) {
		// Any triple with Z = 0 means infinity; (1, 1, 0) is the one this class creates.
		return new Point(curve, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO);
	}

	public boolean isInfinity() {
		// z坐标等于0
		return z.signum() == 0;
	}

	public Curve getCurve() {
		return curve;
	}

	// 取点的负
	public Point negate() {
		if (isInfinity()) {
			return Point.getInfinityPonit(curve);
		} else {
			// Y/Z³ changes sign while X/Z² stays the same, so negating Y alone negates the point.
			return new Point(curve, x, y.negate().mod(curve.getP()), z);
		}
	}

	// 是否是点的负
	private boolean isNegate(Point p) {
		// x相同
		if (!this.x.equals(p.x))
			return false;

		// z相同
		if (!this.z.equals(p.z))
			return false;

		// y相加为0
		return this.y.add(p.y).signum() == 0;
	}

	// 加
	public Point add(Point b) {
		if (isInfinity())
			return b;

		if (b.isInfinity())
			return this;

		// 相等 调用倍
		if (equals(b))
			return multiple2();

		// 相反数
		if (isNegate(b))
			return Point.getInfinityPonit(curve);

		// 否则 直接加
		BigInteger x1 = x;
		BigInteger y1 = y;
		BigInteger z1 = z;
		BigInteger x2 = b.x;
		BigInteger y2 = b.y;
		BigInteger z2 = b.z;
		BigInteger p = curve.getP();

		// 加法
		BigInteger U1 = x1.multiply(b.zz);
		// U1 = X1·Z2² and U2 = X2·Z1² put both X values on a common scale, and S1 = Y1·Z2³ and S2
		// = Y2·Z1³ do the same for Y. H = U1 - U2 and R = S1 - S2 are the scaled differences.
		BigInteger U2 = x2.multiply(zz);
		BigInteger H = U1.subtract(U2).mod(p);
		BigInteger S1 = y1.multiply(z2.multiply(b.zz).mod(p));
		BigInteger S2 = y2.multiply(z1.multiply(zz).mod(p));
		BigInteger R = S1.subtract(S2).mod(p);
		// 同一点的不同Jacobian表示：相等调用倍，相反为无穷远点
		if (H.signum() == 0)
			return R.signum() == 0 ? multiple2() : Point.getInfinityPonit(curve);
		BigInteger U = U1.add(U2).mod(p);
		BigInteger S = S1.add(S2).mod(p);

		// X3 = R² - U·H². tmp then becomes R·(U·H² - 2·X3) - S·H³, which equals 2·Y3, so it is
		// halved below.
		BigInteger X = R.pow(2).subtract(U.multiply(H.pow(2))).mod(p);
		BigInteger tmp = X.add(X);
		tmp = tmp.mod(p);
		tmp = U.multiply(H.pow(2)).subtract(tmp).mod(p);
		tmp = tmp.multiply(R);
		tmp = tmp.subtract(S.multiply(H.pow(2).multiply(H).mod(p))).mod(p);
		BigInteger Y = null;
		// An even tmp is halved exactly by a shift; an odd one is multiplied by
		// curve.getTwoInverse(), which gives tmp/2 mod p only if that value is 2⁻¹ mod p.
		if (!tmp.testBit(0))
			Y = tmp.shiftRight(1);
		else
			Y = tmp.multiply(curve.getTwoInverse());
		Y = Y.mod(p);

		// Z3 = Z1·Z2·H.
		BigInteger Z = z1.multiply(b.z).mod(p);
		Z = Z.multiply(H).mod(p);
		return new Point(curve, X, Y, Z);
	}

	// 2倍
	public Point multiple2() {
		if (isInfinity())
			return this;

		// 相反数
		if (isNegate(this))
			return Point.getInfinityPonit(curve);

		// Reached only when Y is nonzero, because isNegate(this) tests Y + Y = 0, the case where
		// doubling gives infinity.
		return basicMultiple2();
	}

	// k倍 k为正整数
	public Point multiplek(BigInteger k) {
		// The table path is used only after preCompute and only for k < p. The basic path covers
		// every other k, and k = 0 gives infinity on either path.
		if (W == null || k.compareTo(curve.getP()) >= 0)
			return basicMultiplek(k);
		else
			return fastMultiplek(k);
	}

	// 基础实现k倍
	private Point basicMultiplek(BigInteger k) {
		// 无穷远点
		if (isInfinity())
			return this;

		// Right-to-left double-and-add: S runs through P, 2P, 4P, ... and is added into R for each
		// set bit of k. For k = 6 (binary 110) it skips P, adds 2P, then adds 4P, giving 6P. The
		// loop exits before the unused final doubling.
		Point R = Point.getInfinityPonit(curve);
		Point S = this;
		for (;;) {
			// 当前位为1 则累加
			if (k.testBit(0))
				R = R.add(S);

			k = k.shiftRight(1);
			if (k.signum() == 0)
				break;

			S = S.multiple2();
		}

		return R;
	}

	// 快速实现k倍
	private Point fastMultiplek(BigInteger k) {
		// k is read as m base-16 digits d_j, with W[j] = 16^j·P. S collects each W[j] whose digit
		// equals the round value i, and S is added into Q once in every round from i down to 1, so
		// W[j] is added d_j times. For k = 0x2F, W[0] joins in round 15 and W[1] in round 2,
		// giving 15P + 2·16P = 47P. Digits above the m-th are ignored.
		int m = this.getWindowLength();

		Point Q = Point.getInfinityPonit(curve);
		Point S = Point.getInfinityPonit(curve);
		int b = 15;
		BigInteger k_mod16 = null;
		BigInteger k_temp = null;
		BigInteger constBigInt16 = BigInteger.valueOf(16);
		for (int i = b; i >= 1; i--) {
			k_temp = k;
			for (int j = 0; j < m; j++) {
				k_mod16 = k_temp.mod(constBigInt16);
				if (k_mod16.intValue() == i)
					S = S.add(W[j]);

				k_temp = k_temp.shiftRight(4);
			}

			Q = Q.add(S);
		}

		return Q;
	}

	// 基础实现2倍
	private Point basicMultiple2() {
		// Jacobian doubling with a = curve.getA(): S = 4·X·Y², M = 8·Y⁴ and M1 = 3·X² + a·Z⁴. Then
		// X' = M1² - 2S, Y' = M1·(S - X') - M and Z' = 2·Y·Z.
		BigInteger p = curve.getP();
		BigInteger yy = y.pow(2).mod(p);
		BigInteger S = x.shiftLeft(2).mod(p);
		S = S.multiply(yy).mod(p);
		BigInteger M = yy.pow(2).shiftLeft(3).mod(p);

		BigInteger tmp = x.pow(2).mod(p);
		BigInteger M2 = tmp.multiply(BigInteger.valueOf(3)).mod(p);
		tmp = zz.pow(2).mod(p);
		tmp = curve.getA().multiply(tmp).mod(p);
		BigInteger M1 = M2.add(tmp);

		// x
		BigInteger x2 = M1.pow(2).subtract(S.shiftLeft(1)).mod(p);
		// y
		BigInteger y2 = S.subtract(x2).mod(p);
		y2 = M1.multiply(y2).mod(p);
		y2 = y2.subtract(M).mod(p);
		// z
		BigInteger z2 = y.shiftLeft(1).mod(p);
		z2 = z2.multiply(z).mod(p);

		return new Point(curve, x2, y2, z2);
	}

	// 取预计算W窗口长度
	private int getWindowLength() {
		int m;
		// m = ceil(bits / 4), the count of hex digits in a bits-bit value; both 256 and 255 give
		// 64.
		int n = curve.getBits();
		if (n % 4 == 0)
			m = (n / 4);
		else
			m = (n / 4) + 1;

		return m;
	}

	// 预处理
	public void preCompute() {
		// Runs once per point; later calls keep the existing table.
		if (W != null)
			return;

		int m = getWindowLength();

		W = new Point[m];
		W[0] = this;
		BigInteger pow2_w = BigInteger.valueOf(2);
		pow2_w = pow2_w.pow(w);

		// W[i] = 16^i·this. It calls basicMultiplek directly because W is already non-null while
		// being filled, and multiplek would otherwise switch to the incomplete table.
		for (int i = 1; i < m; i++) {
			BigInteger wi = pow2_w.pow(i);
			W[i] = basicMultiplek(wi);
		}
	}

	// 归一化Jacobian坐标 规范到仿射坐标
	public void normalize() {
		if (isInfinity())
			return;

		if (z.equals(BigInteger.ONE))
			return;

		// Converts in place to x = X/Z² and y = Y/Z³ mod p, then sets Z and Z² to 1. As a result
		// this object's fields, equals and hashCode can change after getX, getY or encode.
		BigInteger p = curve.getP();

		// x
		BigInteger z2 = zz.modInverse(p);
		// zz的逆
		x = x.multiply(z2);
		x = x.mod(p);

		// y
		BigInteger z3 = zz.multiply(z).mod(p).modInverse(p);
		// zzz的逆
		y = y.multiply(z3);
		y = y.mod(p);

		// z
		z = BigInteger.ONE;
		zz = BigInteger.ONE;
	}

	// 是否相等
	public boolean equals(Object other) {
		if (!(other instanceof Point))
			return false;

		return this.equals((Point) other);
	}

	public int hashCode() {
		int code = 5;

		code = 47 * code + x.hashCode();
		code = 47 * code + y.hashCode();
		code = 47 * code + z.hashCode();

		return code;
	}

	/**
	 * Compares raw Jacobian coordinates, so two forms of one affine point with different Z are
	 * unequal unless both were normalized first.
	 */
	public boolean equals(Point other) {
		// x
		if (!x.equals(other.x))
			return false;

		// y
		if (!y.equals(other.y))
			return false;

		// z
		return z.equals(other.z);
	}

	/**
	 * Returns null for infinity; otherwise it normalizes this point before returning the affine x.
	 */
	public BigInteger getX() {
		// 无穷远点
		if (isInfinity())
			return null;

		this.normalize();

		return x;
	}

	public BigInteger getY() {
		// 无穷远点
		if (isInfinity())
			return null;

		this.normalize();

		return y;
	}

	// 编码，不用压缩形式：0x04|X|Y
	public byte[] encode() {
		// Infinity encodes as a single zero byte.
		if (isInfinity())
			return new byte[1];

		int bits = getCurve().getBits();
		// 输出长度
		byte[] buf = new byte[1 + ((bits + 7) / 8) * 2];
		buf[0] = 0x04;
		// 将x数转换成指定位数的无符号大端数组
		unsignedBigIntegerEncode(bits, getX(), buf, 1);
		unsignedBigIntegerEncode(bits, getY(), buf, 1 + ((bits + 7) / 8));
		return buf;
	}

	// 将x数转换成指定位数的无符号大端数组写入缓冲
	public static void unsignedBigIntegerEncode(int bits, BigInteger x,
			byte[] buf, int pos) {

		int byteLen = (bits + 7) / 8;
		byte[] tmp = x.toByteArray();

		// toByteArray is two's-complement and may add a leading sign byte. Keeping only the last
		// byteLen bytes drops it: a 256-bit x with its top bit set yields 33 bytes, of which the
		// final 32 are kept. Shorter values are left-padded with zeros.
		if (tmp.length > byteLen)
			System.arraycopy(tmp, tmp.length - byteLen, buf, pos, byteLen);
		else {
			for (int i = 0; i < byteLen - tmp.length; i++)
				buf[pos + i] = 0;

			System.arraycopy(tmp, 0, buf, pos + (byteLen - tmp.length),
					tmp.length);
		}
	}

	// 将x数转换成指定位数的无符号大端数组
	public static byte[] unsignedBigIntegerEncode(int bits, BigInteger x) {
		// Same layout as the overload above, written into a new array of ceil(bits/8) bytes.
		int byteLen = (bits + 7) / 8;
		byte[] xbuf = new byte[byteLen];
		byte[] tmp = x.toByteArray();

		if (tmp.length > byteLen)
			System.arraycopy(tmp, tmp.length - byteLen, xbuf, 0, byteLen);
		else {
			for (int i = 0; i < byteLen - tmp.length; i++)
				xbuf[i] = 0;

			System.arraycopy(tmp, 0, xbuf, (byteLen - tmp.length), tmp.length);
		}
		return xbuf;
	}

	// 编码，压缩形式：0x02|x或0x03|x
	public byte[] encodeCompression() {
		if (isInfinity())
			return new byte[1];

		int bits = getCurve().getBits();
		// 输出长度
		byte[] buf = new byte[1 + (bits + 7) / 8];
		// The prefix records the parity of y (0x02 even, 0x03 odd) next to x alone; 256 bits gives
		// 33 bytes.
		if (getY().mod(BigInteger.valueOf(2)).signum() == 0)
			buf[0] = 0x02;
		else
			buf[0] = 0x03;

		// 将x数转换成指定位数的无符号大端数组
		unsignedBigIntegerEncode(bits, getX(), buf, 1);
		return buf;
	}

	// 编码
	public byte[] encode(boolean compression) {
		if (compression)
			return encodeCompression();
		else
			return encode();
	}

	// 求a模p的平方根，仅支持p=3(mod 4)及p=5(mod 8)，不存在时返回null
	public static BigInteger SquareRoot(BigInteger a, BigInteger p) {
		// Zero is its own square root.
		if (a.signum() == 0)
			return a;

		// p=3(mod 4)
		if (p.mod(BigInteger.valueOf(4)).equals(BigInteger.valueOf(3))) {
			// For p ≡ 3 (mod 4) the candidate is a^((p+1)/4) mod p, and squaring it back rejects
			// non-residues. For p = 7 and a = 2, 2² = 4 and 4² mod 7 = 2, so 4 is returned.
			BigInteger q0 = p.subtract(BigInteger.valueOf(3)).divide(
					BigInteger.valueOf(4));
			q0 = q0.add(BigInteger.ONE);
			BigInteger y0 = a.modPow(q0, p);
			BigInteger test = y0.multiply(y0).mod(p);
			if (test.equals(a))
				return y0;
			else
				return null;
		}
		// p=5(mod 8)
		else if (p.mod(BigInteger.valueOf(8)).equals(BigInteger.valueOf(5))) {
			// q0=(p-5)/8
			BigInteger q0 = p.subtract(BigInteger.valueOf(5)).divide(
					BigInteger.valueOf(8));
			// For p ≡ 5 (mod 8), with u = (p-5)/8, test = a^(2u+1) mod p. A result of 1 gives the
			// root a^(u+1), p - 1 gives 2a·(4a)^u, and anything else returns null. For p = 13 and
			// a = 4, u = 1 and 4³ mod 13 = 12, so y = 8·16 mod 13 = 11, and 11² mod 13 = 4.
			BigInteger q0Times2Add1 = q0.shiftLeft(1).add(BigInteger.ONE);
			BigInteger test = a.modPow(q0Times2Add1, p);
			if (test.equals(BigInteger.ONE)) {
				BigInteger y0 = a.modPow(q0.add(BigInteger.ONE), p);
				return y0;
			} else if (test.equals(p.subtract(BigInteger.ONE))) {
				BigInteger y0 = a.multiply(BigInteger.valueOf(4))
						.modPow(q0, p);
				y0 = y0.multiply(a.multiply(BigInteger.valueOf(2)).mod(p))
						.mod(p);
				test = y0.multiply(y0).mod(p);
				if (test.equals(a))
					return y0;
				else
					return null;
			} else
				return null;
		} else
			return null;
	}

}
