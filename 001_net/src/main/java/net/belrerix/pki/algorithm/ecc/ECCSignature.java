/*
 * Holds an elliptic-curve signature as the pair r, s. It converts between that pair and the DER
 * SEQUENCE of two INTEGERs described by the registered "ECDSA-Sig-Value" schema. Decoding or
 * encoding failures come back as null.
 */
package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 椭圆曲线签名值
 *
 */
public class ECCSignature {

	private final BigInteger r;
	private final BigInteger s;

	/**
	 * Looked up once when the class loads and shared by parse and encode.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("ECDSA-Sig-Value");

	/**
	 * 签名值构造函数
	 * 
	 * @param r
	 *            BigInteger
	 * @param s
	 *            BigInteger
	 */
	public ECCSignature(BigInteger r, BigInteger s) {
		this.r = r;
		this.s = s;
	}

	/**
	 * 解析ECDSA签名值的DER编码
	 * 
	 * @param der
	 *            byte[] 签名值的DER编码
	 * @return ECCSignature 若签名值DER编码错误则返回null
	 */
	public static ECCSignature parse(byte[] der) {
		Sequence seq;
		try {
			// Both a null decode result and an ASN1Exception mean the input was malformed, and
			// both give null.
			ASN1Object object = ASN1Object.decode(der, type);
			if (object == null)
				return null;
			seq = (Sequence) object;
		} catch (ASN1Exception e) {
			return null;
		}

		// The sequence's first element is r and its second is s.
		net.belrerix.pki.encoding.asn1.Integer i1 = 
				(net.belrerix.pki.encoding.asn1.Integer) seq.get(0);
		BigInteger r = i1.getValue();

		i1 = (net.belrerix.pki.encoding.asn1.Integer) seq.get(1);
		BigInteger s = i1.getValue();

		return new ECCSignature(r, s);
	}

	public BigInteger getR() {
		return r;
	}

	public BigInteger getS() {
		return s;
	}

	/**
	 * 椭圆曲线签名值编码
	 * 
	 * @return byte[]
	 */
	public byte[] encode() {
		try {
			// Builds r then s in the same order that parse reads them.
			Sequence se = new Sequence(type);
			se.add(new net.belrerix.pki.encoding.asn1.Integer(r));
			se.add(new net.belrerix.pki.encoding.asn1.Integer(s));
			return se.encode();
		} catch (ASN1Exception e) {
			return null;
		}
	}
}
