/*
 * Keeps a registry of prime-field elliptic-curve domain parameters keyed by identifier string,
 * filled once when the class is initialized, and maps between key and parameters in both
 * directions. The static block calls add once per curve with hex strings for p, a, b, the order,
 * the generator coordinates and a cofactor of 1. add parses those strings and stores a NamedCurve,
 * which is itself an ECParameterSpec that also remembers its key. getInstance looks a curve up by
 * key, while getOid(ECParameterSpec) scans every entry and compares values through match, so a
 * spec built elsewhere with equal numbers resolves to the same key.
 */
package net.belrerix.pki.jce;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;

/**
 * Being an ECParameterSpec, an instance can be handed directly to JCE code that expects one, and
 * it still carries its key for reverse lookup.
 */
final class NamedCurve extends ECParameterSpec {
	/**
	 * Assigned only in the constructor to the same string that add uses as the map key, so
	 * getOid() and the map entry agree.
	 */
	private String oid;
	/**
	 * Declared above the static block on purpose: static initializers run in textual order, so if
	 * this line moved below the block, the first add call would find a null map and class
	 * initialization would fail. Keys are unique; a second add with an existing key replaces the
	 * earlier curve.
	 */
	private static Map<String, NamedCurve> oidMap = new HashMap<String, NamedCurve>();

	static final String P192 = "1.2.840.10045.3.1.1";
	static final String P224 = "1.3.132.0.33";
	static final String P256 = "1.2.840.10045.3.1.7";
	static final String P384 = "1.3.132.0.34";
	static final String P521 = "1.3.132.0.35";
	static final String SM2 = "1.2.156.10197.1.301";
	/**
	 * Unlike the other constants, this key is a plain word rather than a dotted identifier, so
	 * getOid can return it for a matching spec.
	 */
	static final String WAPI = "WAPI";
	static final String BRAINPOOL_P192 = "1.3.36.3.3.2.8.1.1.3";
	static final String BRAINPOOL_P224 = "1.3.36.3.3.2.8.1.1.5";
	static final String BRAINPOOL_P256 = "1.3.36.3.3.2.8.1.1.7";
	static final String BRAINPOOL_P320 = "1.3.36.3.3.2.8.1.1.9";
	static final String BRAINPOOL_P384 = "1.3.36.3.3.2.8.1.1.11";
	static final String BRAINPOOL_P512 = "1.3.36.3.3.2.8.1.1.13";
	static final String FRP256V1 = "1.2.250.1.223.101.256.1";

	/**
	 * An instance field, so it is initialized when the superclass constructor returns and before
	 * the constructor body runs; that ordering is what lets the constructor's debug call use it.
	 */
	private final Logger logger = LoggerFactory.getLogger(NamedCurve.class);
	
	static {
		// create p192 curve
		add( //
				// oid
				P192, //
				// p: field
				"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF", //
				// a
				"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC", //
				// b
				"64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1", //
				// n: order
				"FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831", //
				// Gx
				"188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012", //
				// Gy
				"07192B95FFC8DA78631011ED6B24CDD573F977A11E794811", 1);
		// create p224 curve
		add( //
				// oid
				P224, //
				// p
				"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001", //
				// a
				"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE", //
				// b
				"B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4", //
				// n
				"FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D", //
				// Gx
				"B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21", //
				// Gy
				"BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34", 1);
		// create p256 curve
		add( //
				// oid
				P256, //
				// p
				"FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", //
				// a
				"FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", //
				// b
				"5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", //
				// n
				"FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", //
				// Gx
				"6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", //
				// Gy
				"4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 1);
		// create p384 curve
		add( //
				// oid
				P384, //
				// p
				"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFF", //
				// a
				"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFC", //
				// b
				"B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC6"
						+ "56398D8A2ED19D2A85C8EDD3EC2AEF", //
				// n
				"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973", //
				// Gx
				"AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A38550"
						+ "2F25DBF55296C3A545E3872760AB7", //
				// Gy
				"3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A6"
						+ "0B1CE1D7E819D7A431D7C90EA0E5F", 1);
		// create p521 curve
		add( //
				// oid
				P521, //
				// p
				"01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", //
				// a
				"01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC", //
				// b
				"0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF10"
						+ "9E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00", //
				// n
				"01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409", //
				// Gx
				"00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3D"
						+ "BAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66", //
				// Gy
				"011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E66"
						+ "2C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650", 1);
		// create sm2 curve
		add( //
				// oid
				SM2, //
				// p
				"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", //
				// a
				"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", //
				// b
				"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", //
				// n
				"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", //
				// Gx
				"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", //
				// Gy
				"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 1);
		// create WAPI curve
		add( //
				// oid
				WAPI, //
				// p
				"BDB6F4FE3E8B1D9E0DA8C0D46F4C318CEFE4AFE3B6B8551F", //
				// a
				"BB8E5E8FBC115E139FE6A814FE48AAA6F0ADA1AA5DF91985", //
				// b
				"1854BEBDC31B21B7AEFC80AB0ECD10D5B1B3308E6DBF11C1", //
				// n
				"BDB6F4FE3E8B1D9E0DA8C0D40FC962195DFAE76F56564677", //
				// Gx
				"4AD5F7048DE709AD51236DE65E4D4B482C836DC6E4106640", //
				// Gy
				"02BB3A02D4AAADACAE24817A4CA3A1B014B5270432DB27D2", 1);
		/*
		 * RFC 5639定义的标准曲线
		 * 密钥长度为192,224,256,320,384,512比特 
		 */
		// BRAINPOOL_P192
		add( //
				// oid
				BRAINPOOL_P192, //
				// p
				"C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86297", // p
				// a
				"6A91174076B1E0E19C39C031FE8685C1CAE040E5C69A28EF", // A
				// b
				"469A28EF7C28CCA3DC721D044F4496BCCA7EF4146FBF25C9", // B
				// n
				"C302F41D932A36CDA7A3462F9E9E916B5BE8F1029AC4ACC1", // Order
																		// q
				// Gx
				"C0A0647EAAB6A48753B033C56CB0F0900A2F5C4853375FD6", // gx
				// Gy
				"14B690866ABD5BB88B5F4828C1490002E6773FA2FA299B8F", 1);// gy
		// create BRAINPOOL_P224 curve
		add( //
				// oid
				BRAINPOOL_P224, //
				// p
				"D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FF", //
				// a
				"68A5E62CA9CE6C1C299803A6C1530B514E182AD8B0042A59CAD29F43", //
				// b
				"2580F63CCFE44138870713B1A92369E33E2135D266DBB372386C400B", //
				// n
				"D7C134AA264366862A18302575D0FB98D116BC4B6DDEBCA3A5A7939F", //
				// Gx
				"0D9029AD2C7E5CF4340823B2A87DC68C9E4CE3174C1E6EFDEE12C07D", //
				// Gy
				"58AA56F772C0726F24C6B89E4ECDAC24354B9E99CAA3F6D3761402CD", 1);
		// create BRAINPOOL_P256 curve
		add( //
				// oid
				BRAINPOOL_P256, //
				// p
				"A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377", //
				// a
				"7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9", //
				// b
				"26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6", //
				// n
				"A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7", //
				// Gx
				"8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262", //
				// Gy
				"547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997", 1);
		// create BRAINPOOL_P320 curve
		add( //
				// oid
				BRAINPOOL_P320, //
				// p
				"D35E472036BC4FB7E13C785ED201E065F98FCFA6F6F40DEF4F92B9EC7893EC28FCD412B1F1B32E27", //
				// a
				"3EE30B568FBAB0F883CCEBD46D3F3BB8A2A73513F5EB79DA66190EB085FFA9F492F375A97D860EB4", //
				// b
				"520883949DFDBC42D3AD198640688A6FE13F41349554B49ACC31DCCD884539816F5EB4AC8FB1F1A6", //
				// n
				"D35E472036BC4FB7E13C785ED201E065F98FCFA5B68F12A32D482EC7EE8658E98691555B44C59311", //
				// Gx
				"43BD7E9AFB53D8B85289BCC48EE5BFE6F20137D10A087EB6E7871E2A10A599C710AF8D0D39E20611", //
				// Gy
				"14FDD05545EC1CC8AB4093247F77275E0743FFED117182EAA9C77877AAAC6AC7D35245D1692E8EE1", 1);
		// create BRAINPOOL_P384 curve
		add( //
				// oid
				BRAINPOOL_P384,
				//
				// p
				"8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729"
						+ "901D1A71874700133107EC53", //
				// a
				"7BC382C63D8C150C3C72080ACE05AFA0C2BEA28E4FB22787139165EFBA91F90F8AA58"
						+ "14A503AD4EB04A8C7DD22CE2826", //
				// b
				"04A8C7DD22CE28268B39B55416F0447C2FB77DE107DCD2A62E880EA53EEB62D57CB439"
						+ "0295DBC9943AB78696FA504C11", //
				// n
				"8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B31F166E6CAC0425A7CF3"
						+ "AB6AF6B7FC3103B883202E9046565", //
				// Gx
				"1D1C64F068CF45FFA2A63A81B7C13F6B8847A3E77EF14FE3DB7FCAFE0CBD10E8E826E03"
						+ "436D646AAEF87B2E247D4AF1E", //
				// Gy
				"8ABE1D7520F9C2A45CB1EB8E95CFD55262B70B29FEEC5864E19C054FF99129280E4646"
						+ "217791811142820341263C5315", 1);
		// create BRAINPOOL_P512 curve
		add( //
				// oid
				BRAINPOOL_P512,
				//
				// p
				"AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA70330871"
						+ "7D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F3", //
				// a
				"7830A3318B603B89E2327145AC234CC594CBDD8D3DF91610A83441CAEA9863BC"
						+ "2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CA", //
				// b
				"3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72"
						+ "BF2C7B9E7C1AC4D77FC94CADC083E67984050B75EBAE5DD2809BD638016F723",
				// n
				"AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA70330870553E5C414CA92619418661197FAC10471DB1D381085DDADDB58796829CA90069", //
				// Gx
				"81AEE4BDD82ED9645A21322E9C4C6A9385ED9F70B5D916C1B43B62EEF4D0098EF"
						+ "F3B1F78E2D0D48D50D1687B93B97D5F7C6D5047406A5E688B352209BCB9F822", //
				// Gy
				"7DDE385D566332ECC0EABFA9CF7822FDF209F70024A57B1AA000C55B881F8111"
						+ "B2DCDE494A5F485E5BCA4BD88A2763AED1CA2B2FA8F0540678CD1E0F3AD80892", 1);
		// create FRP256V1 curve
		add( //
				// oid
				FRP256V1, //
				// p
				"F1FD178C0B3AD58F10126DE8CE42435B3961ADBCABC8CA6DE8FCF353D86E9C03", //
				// a
				"F1FD178C0B3AD58F10126DE8CE42435B3961ADBCABC8CA6DE8FCF353D86E9C00", //
				// b
				"EE353FCA5428A9300D4ABA754A44C00FDFEC0C9AE4B1A1803075ED967B7BB73F", //
				// n
				"F1FD178C0B3AD58F10126DE8CE42435B53DC67E140D2BF941FFDD459C6D655E1", //
				// Gx
				"B6B3D4C356C139EB31183D4749D423958C27D2DCAF98B70164C97A2DD98F5CFF", //
				// Gy
				"6142E0F7C8B204911F9271F0F3ECEF8C2701C307E8E4C9E183115A1554062CFB", 1);
	}

	/**
	 * Private, so instances are created only through add.
	 */
	private NamedCurve(String oid,//
			EllipticCurve curve, ECPoint g, BigInteger n, int h) {
		// The superclass constructor rejects a null curve, generator or order, and throws
		// IllegalArgumentException for a non-positive order or cofactor, so a bad entry in the
		// static block fails class initialization.
		super(curve, g, n, h);
		logger.debug("NamedCurve(String oid,EllipticCurve curve, ECPoint g, BigInteger n, int h),oid={}", oid);
		// Set after super because Java requires the superclass call to come first; nothing reads
		// oid during construction.
		this.oid = oid;
	}

	/**
	 * Returns null for any key not registered by add, including a null key, because HashMap.get
	 * does so. Example: getInstance(P256) returns the instance stored under "1.2.840.10045.3.1.7".
	 */
	static NamedCurve getInstance(String oid) {
		return oidMap.get(oid);
	}

	String getOid() {
		return oid;
	}

	/**
	 * Builds a fresh plain ECParameterSpec from the same curve, generator, order and cofactor. The
	 * result is not a NamedCurve, so it no longer carries the key; callers needing the key must
	 * pass it through getOid again.
	 */
	ECParameterSpec getECParameterSpec() {
		return new ECParameterSpec(getCurve(), getGenerator(), getOrder(), getCofactor());
	}

	/**
	 * Reverse lookup by value rather than by identity, since a spec decoded elsewhere is a
	 * different object even when its numbers are equal. The scan is linear over all registered
	 * curves and returns null when none matches. A null spec causes a NullPointerException inside
	 * match.
	 */
	static String getOid(ECParameterSpec spec) {
		final Set<Map.Entry<String, NamedCurve>> set = oidMap.entrySet();
		// Iteration order of a HashMap is unspecified, so if two entries ever held identical
		// parameters, which key is returned would depend on that order.
		for (final Iterator<Map.Entry<String, NamedCurve>> iterator = set.iterator(); iterator.hasNext();) {
			final Map.Entry<String, NamedCurve> entry = iterator.next();
			// The stored curve is the receiver, so its own field can be cast to ECFieldFp without
			// a check inside match.
			if (entry.getValue().match(spec)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Compares every domain parameter by value and returns false at the first difference. Cheap
	 * int comparisons come before BigInteger comparisons, so most non-matching curves are rejected
	 * early.
	 */
	private boolean match(ECParameterSpec obj) {
		// Every curve registered here has cofactor 1, so a spec with any other cofactor never
		// matches.
		if (getCofactor() != obj.getCofactor()) {
			return false;
		}
		if (!getOrder().equals(obj.getOrder())) {
			return false;
		}

		// Compares affine coordinates instead of ECPoint objects so that two separately built
		// generators with equal coordinates count as equal.
		if (!getGenerator().getAffineX().equals(obj.getGenerator().getAffineX())) {
			return false;
		}
		if (!getGenerator().getAffineY().equals(obj.getGenerator().getAffineY())) {
			return false;
		}

		if (!getCurve().getA().equals(obj.getCurve().getA())) {
			return false;
		}
		if (!getCurve().getB().equals(obj.getCurve().getB())) {
			return false;
		}

		// For a prime field the size is the bit length of p. For P192, p is 48 hex digits with a
		// leading F, so its size is 192, and a 256-bit spec is rejected here before p itself is
		// compared.
		if (getCurve().getField().getFieldSize() != obj.getCurve().getField().getFieldSize()) {
			return false;
		}
		// Checked before the cast below so that a spec over a binary field, which can share a
		// field size, returns false instead of throwing ClassCastException.
		if (!(obj.getCurve().getField() instanceof ECFieldFp)) {
			return false;
		}
		// Always succeeds, because add builds every registered curve over an ECFieldFp.
		ECFieldFp fp1 = (ECFieldFp) getCurve().getField();
		ECFieldFp fp2 = (ECFieldFp) obj.getCurve().getField();
		return fp1.getP().equals(fp2.getP());
	}

	/**
	 * Parses each hex string with radix 16; leading zeros, as in the P521 values, are accepted and
	 * do not change the value. A non-hex character throws NumberFormatException, which inside the
	 * static block would abort class initialization. Package-private, so code elsewhere in the
	 * package can register further curves after initialization.
	 */
	static void add(String oid, String p, String a, String b, String n, String x, String y, int h) {
		final EllipticCurve curve = new EllipticCurve(new ECFieldFp(new BigInteger(p, 16)), new BigInteger(a, 16),
				new BigInteger(b, 16));
		// Keyed by the same oid that is stored in the instance, so getInstance(k).getOid() returns
		// k for every registered key.
		oidMap.put(oid, new NamedCurve(oid, curve, new ECPoint(new BigInteger(x, 16), new BigInteger(y, 16)),
				new BigInteger(n, 16), h));

	}
}
