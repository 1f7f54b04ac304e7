/*
 * Holds one SM2 ciphertext as a curve point C1 and two byte arrays, C2 and C3, and converts it to
 * and from a DER SEQUENCE of x, y, C3, C2 through the ASN.1 type registered as "SM2Cipher". parse
 * returns null when decoding fails, when a coordinate lies outside [0, p) or when either octet
 * string is empty. encode returns null when C1 is at infinity or encoding throws.
 */
package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

// SM2加密结果类
public class SM2Cipher {

	// SEQUENCE {
	//  x           INTEGER,       --椭圆曲线点X1
	//  y           INTEGER,       --椭圆曲线点Y1
	//  HASH        OCTET STRING,  --C3
	//  CipherText  OCTET STRING } --C2
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("SM2Cipher");

	// 密文组成
	private final Point C1;
	/**
	 * C2 holds the fourth SEQUENCE element and C3 the third; the constructor and getters pass
	 * these arrays by reference without copying.
	 */
	private final byte[] C2;
	private final byte[] C3;

	public SM2Cipher(Point C1, byte[] C2, byte[] C3) {
		this.C1 = C1;
		this.C2 = C2;
		this.C3 = C3;
	}

	// 解析密文
	public static SM2Cipher parse(Curve curve, byte[] encoded) {
		Sequence s;
		try {
			s = (Sequence) ASN1Object.decode(encoded, type);
		} catch (ASN1Exception e) {
			return null;
		}

		if (s == null)
			return null;

		BigInteger x = ((net.belrerix.pki.encoding.asn1.Integer) s.get(0))
				.getValue();
		BigInteger y = ((net.belrerix.pki.encoding.asn1.Integer) s.get(1))
				.getValue();
		BigInteger p = curve.getP();
		// Only the range 0 ≤ x, y < p is checked here.
		if (x.signum() < 0)
			return null;
		if (x.compareTo(p) >= 0)
			return null;
		if (y.signum() < 0)
			return null;
		if (y.compareTo(p) >= 0)
			return null;
		Point point = new Point(curve, x, y);

		byte[] C2 = ((OctetString) s.get(2)).getValue();
		byte[] C3 = ((OctetString) s.get(3)).getValue();

		if (C3.length == 0)
			return null;
		if (C2.length == 0)
			return null;

		// The locals follow element order, so the third element sits in local C2. Passing them
		// swapped stores the third element (HASH) in field C3 and the fourth in field C2, matching
		// encode.
		return new SM2Cipher(point, C3, C2);
	}

	// C1
	public Point getC1() {
		return C1;
	}

	// C2
	public byte[] getC2() {
		return C2;
	}

	// C3
	public byte[] getC3() {
		return C3;
	}

	// DER编码
	public byte[] encode() {
		if (C1.isInfinity())
			return null;

		try {
			Sequence s = new Sequence(type);
			// getX and getY normalize C1 in place before its affine coordinates are written.
			s.add(new net.belrerix.pki.encoding.asn1.Integer(C1.getX()));
			s.add(new net.belrerix.pki.encoding.asn1.Integer(C1.getY()));
			s.add(new OctetString(C3));
			s.add(new OctetString(C2));
			return s.encode();
		} catch (ASN1Exception e) {
			return null;
		}
	}

}
