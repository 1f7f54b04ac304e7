/*
 * Holds prime-field elliptic curve domain parameters for y^2 = x^3 + ax + b (mod p), the equation
 * that match checks, together with the base point G, its order n and the cofactor h. Predefined
 * curves sit in nested holder classes, so each is built only when its holder is first touched, and
 * getCurve maps an OID or name string to one of them. Construction computes 2^-1 mod p once and
 * calls preCompute on G before storing it. match tests a candidate point for range, equation and
 * order.
 */
package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;
import java.util.ArrayList;

public class Curve {
	private final BigInteger a;
	private final BigInteger b;
	private final BigInteger p;
	/**
	 * Inverse of 2 modulo p, computed once in the constructor and exposed only through a
	 * package-private getter.
	 */
	private final BigInteger twoInverse;
	/**
	 * Bit size as passed in, not derived from p; the secp521r1 entry passes 521.
	 */
	private final int bits;
	private final Point G;
	private final BigInteger n;
	private final BigInteger h;
	/**
	 * Null for the SM9 curve and for curves made with the eight-argument constructor.
	 */
	private final String oid;
	
	/**
	 * OID strings accepted by getCurve; SM2 and WAPI are also accepted by name, and SM9 only by
	 * name.
	 */
	private static final String SM2Curve_OID = "1.2.156.10197.1.301";
	private static final String SECP192R1Curve_OID = "1.2.840.10045.3.1.1";
	private static final String SECP224R1Curve_OID = "1.3.132.0.33";
	private static final String SECP256R1Curve_OID = "1.2.840.10045.3.1.7";
	private static final String SECP256K1Curve_OID = "1.3.132.0.10";
	private static final String SECP384R1Curve_OID = "1.3.132.0.34";
	private static final String SECP521R1Curve_OID = "1.3.132.0.35";
	private static final String WAPI_CURVE_OID = "1.2.156.11235.1.1.2.1";

	/**
	 * The JVM initializes a holder class, and so builds its curve, on first access to instance,
	 * which yields one lazily created shared Curve without explicit locking.
	 */
	private static class SM2SingletonHolder {
		/**
		 * Arguments run bits, a, b, p, Gx, Gy, n, h, OID, matching the constructor's order.
		 */
		public static Curve instance = new Curve(
			256,
			new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16),
			new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16),
			new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16),
			new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16),
			new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16),
			new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16),
			BigInteger.ONE,
			SM2Curve_OID
		);	
	}
	
	/**
	 * Has no OID, so it is reachable only through getSM9Curve or the name SM9, and
	 * getSupportCurves leaves it out.
	 */
	private static class SM9SingletonHolder {
		public static Curve instance = new Curve(
			256,
			BigInteger.ZERO,
			BigInteger.valueOf(5),
			new BigInteger("B640000002A3A6F1D603AB4FF58EC74521F2934B1A7AEEDBE56F9B27E351457D", 16),
			new BigInteger("93DE051D62BF718FF5ED0704487D01D6E1E4086909DC3280E8C4E4817C66DDDD", 16),
			new BigInteger("21FE8DDA4F21E607631065125C395BBC1C1C00CBFA6024350C464CD70A3EA616", 16),
			new BigInteger("B640000002A3A6F1D603AB4FF58EC74449F2934B18EA8BEEE56EE19CD69ECF25", 16),
			BigInteger.ONE,
			null
		);	
	}
	
	private static class Secp192r1SingletonHolder {
		public static Curve instance = new Curve(
			192,
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC", 16),
			new BigInteger("64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1", 16),
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF", 16),
			new BigInteger("188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012", 16),
			new BigInteger("07192B95FFC8DA78631011ED6B24CDD573F977A11E794811", 16),
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831", 16),
			BigInteger.ONE,
			SECP192R1Curve_OID
		);	
	}
	
	private static class Secp224r1SingletonHolder {
		public static Curve instance = new Curve(
			224,
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE", 16),
			new BigInteger("B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4", 16),
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001", 16),
			new BigInteger("B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21", 16),
			new BigInteger("BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34", 16),
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D", 16),
			BigInteger.ONE,
			SECP224R1Curve_OID
		);	
	}
	
	private static class Secp256k1SingletonHolder {
		public static Curve instance = new Curve(
			256,
			BigInteger.ZERO,
			BigInteger.valueOf(7),
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16),
			new BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16),
			new BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16),
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16),
			BigInteger.ONE,
			SECP256K1Curve_OID
		);	
	}
	
	private static class Secp256r1SingletonHolder {
		public static Curve instance = new Curve(
			256,
			new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16),
			new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16),
			new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16),
			new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16),
			new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16),
			new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16),
			BigInteger.ONE,
			SECP256R1Curve_OID
		);	
	}
	
	private static class Secp384r1SingletonHolder {
		public static Curve instance = new Curve(
			384,
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFC", 16),
			new BigInteger("B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC656398D8A2ED19D2A85C8EDD3EC2AEF", 16),
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFF", 16),
			new BigInteger("AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A385502F25DBF55296C3A545E3872760AB7", 16),
			new BigInteger("3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A60B1CE1D7E819D7A431D7C90EA0E5F", 16),
			new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973", 16),
			BigInteger.ONE,
			SECP384R1Curve_OID
		);	
	}
	
	private static class Secp521r1SingletonHolder {
		public static Curve instance = new Curve(
			521,
			new BigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC", 16),
			new BigInteger("0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00", 16),
			new BigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", 16),
			new BigInteger("00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66", 16),
			new BigInteger("011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650", 16),
			new BigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409", 16),
			BigInteger.ONE,
			SECP521R1Curve_OID
		);	
	}
	
	private static class WAPISingletonHolder {
		public static Curve instance = new Curve(
			192,
			new BigInteger("BB8E5E8FBC115E139FE6A814FE48AAA6F0ADA1AA5DF91985", 16),
			new BigInteger("1854BEBDC31B21B7AEFC80AB0ECD10D5B1B3308E6DBF11C1", 16),
			new BigInteger("BDB6F4FE3E8B1D9E0DA8C0D46F4C318CEFE4AFE3B6B8551F", 16),
			new BigInteger("4AD5F7048DE709AD51236DE65E4D4B482C836DC6E4106640", 16),
			new BigInteger("02BB3A02D4AAADACAE24817A4CA3A1B014B5270432DB27D2", 16),
			new BigInteger("BDB6F4FE3E8B1D9E0DA8C0D40FC962195DFAE76F56564677", 16),
			BigInteger.ONE,
			WAPI_CURVE_OID
		);	
	}
	
	public Curve(int bits, BigInteger a, BigInteger b, BigInteger p, BigInteger gx, BigInteger gy, BigInteger n, BigInteger h, String oid) {
		this.a = a;
		this.b = b;
		this.p = p;
		this.bits = bits;
		
		BigInteger two = BigInteger.valueOf(2);
		// modInverse throws ArithmeticException when p is even, since 2 has no inverse then, and
		// construction fails. For an odd p such as 23 the result is 12, because 2 * 12 = 24 ≡ 1.
		this.twoInverse = two.modInverse(p);
		this.n = n;
		this.h = h;
		
		// The generator is created after every other parameter is assigned, so any read of the
		// curve's fields during Point construction or preCompute sees them set; only G and oid are
		// still unset here.
		Point g = new Point(this, gx, gy);
		// preCompute runs once, on the shared generator, before getG can hand it out.
		g.preCompute();		
		this.G = g;
		
		this.oid = oid;
	}
	
	public Curve(int bits, BigInteger a, BigInteger b, BigInteger p, BigInteger gx, BigInteger gy, BigInteger n, BigInteger h) {
		this(bits, a, b, p, gx, gy, n, h, null);
	}
	
	public BigInteger getA() {
		return this.a;
	}
	
	public BigInteger getB() {
		return this.b;
	}
	
	public BigInteger getP() {
		return this.p;
	}
	
	BigInteger getTwoInverse() {
		return this.twoInverse;
	}
	
	/**
	 * Get a Curve instance for SM2 algorithm
	 * 
	 * @return Curve singleton instance
	 */
	public static Curve getSM2Curve() {
		return SM2SingletonHolder.instance;
	}
	
	/**
	 * Get a Curve instance for SM9 algorithm
	 * 
	 * @return Curve singleton instance
	 */
	public static Curve getSM9Curve() {
		return SM9SingletonHolder.instance;
	}
	
	/**
	 * Get a Curve instance
	 * 
	 * @param oid ECC Curve OID or algorithm name (SM2, SM9, WAPI)
	 * @return ECC Curve instance
	 */
	public static Curve getCurve(String oid) {
		// A null oid throws NullPointerException from equals, and an unrecognized string returns
		// null, so callers must check the result. Example: "1.3.132.0.10" returns the secp256k1
		// holder's curve.
		if (oid.equals(SM2Curve_OID) || oid.equals("SM2"))
			return SM2SingletonHolder.instance;
		else if (oid.equals(SECP192R1Curve_OID))
			return Secp192r1SingletonHolder.instance;
		else if (oid.equals(SECP224R1Curve_OID))
			return Secp224r1SingletonHolder.instance;
		else if (oid.equals(SECP256R1Curve_OID))
			return Secp256r1SingletonHolder.instance;
		else if (oid.equals(SECP256K1Curve_OID))
			return Secp256k1SingletonHolder.instance;
		else if (oid.equals(SECP384R1Curve_OID))
			return Secp384r1SingletonHolder.instance;
		else if (oid.equals(SECP521R1Curve_OID))
			return Secp521r1SingletonHolder.instance;
		else if (oid.equals("SM9"))
			return SM9SingletonHolder.instance;
		else if (oid.equals("WAPI") || oid.equals(WAPI_CURVE_OID))
			return WAPISingletonHolder.instance;
		else
			return null;
	}
	
	public int getBits() {
		return bits;
	}
	
	public BigInteger getN() {
		return n;
	}
	
	public BigInteger getH() {
		return h;
	}
	
	public Point getG() {
		return G;
	}
	
	/**
	 * Returns false for null coordinates or any outside the open range (0, p) before any curve
	 * arithmetic. Otherwise the point must satisfy the curve equation, and multiplying it by n
	 * must give infinity.
	 */
	public boolean match(BigInteger x, BigInteger y) {
		if (x == null || y == null)
			return false;
		
		// Zero is rejected too, so a curve point with x = 0 or y = 0 is reported as not matching.
		if (x.signum() <= 0)
			return false;

		if (x.compareTo(p) >= 0)
			return false;

		if (y.signum() <= 0)
			return false;

		if (y.compareTo(p) >= 0)
			return false;

		// Worked example with p = 23, a = 1, b = 1 and point (3, 10): y^2 = 100 ≡ 8, and 27 + 3 +
		// 1 = 31 ≡ 8, so the equation test passes.
		BigInteger y2 = y.multiply(y);
		y2 = y2.mod(p);

		BigInteger x3 = x.multiply(x);
		x3 = x3.mod(p);

		// x^3 and a*x are left unreduced here; the single mod after adding b brings the sum into
		// [0, p), since BigInteger.mod never returns a negative value.
		x3 = x3.multiply(x);
		BigInteger ax = a.multiply(x);

		BigInteger value = x3.add(ax);
		value = value.add(b);
		value = value.mod(p);

		if (!y2.equals(value))
			return false;
		
		// The order check needs a full scalar multiplication by n through multiplek, the costliest
		// step, so it runs only after the cheap tests pass.
		Point P = new Point(this, x, y);
		Point nP = P.multiplek(n);
		
		return nP.isInfinity();
	}
	
	public String getOid() {
		return this.oid;
	}

	/**
	 * True when the parameters are those of the SM2 curve, so a curve rebuilt from explicit
	 * parameters counts too.
	 */
	public boolean isSM2() {
		// The identity test covers the shared instance. Otherwise p, a, b, n and the generator
		// coordinates are compared, while h, bits and oid are ignored.
		Curve sm2 = getSM2Curve();
		return this == sm2 || (p.equals(sm2.p) && a.equals(sm2.a) && b.equals(sm2.b) && n.equals(sm2.n)
				&& G.getX().equals(sm2.G.getX()) && G.getY().equals(sm2.G.getY()));
	}

	/**
	 * The curves that have OIDs.
	 */
	public static ArrayList<Curve> getSupportCurves() {
		// A new list is built on every call, so callers may change it freely; reading each holder
		// here forces construction of all eight listed curves.
		ArrayList<Curve> curves = new ArrayList<Curve>();
		curves.add(SM2SingletonHolder.instance);
		curves.add(Secp192r1SingletonHolder.instance);
		curves.add(Secp224r1SingletonHolder.instance);
		curves.add(Secp256r1SingletonHolder.instance);
		curves.add(Secp256k1SingletonHolder.instance);
		curves.add(Secp384r1SingletonHolder.instance);
		curves.add(Secp521r1SingletonHolder.instance);
		curves.add(WAPISingletonHolder.instance);
		return curves;
	}
}
