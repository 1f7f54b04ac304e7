package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * SM2加密后的数据，C1C3C2格式
 */
public class SM2Cipher {
	
	private final static SequenceType type;
	
	static {
		// The ASN.1 type is looked up once, when the class loads, and shared by parse and encode.
		type = (SequenceType) ASN1TypeManager.getInstance().get("SM2Cipher");
	}
	
	/*
	 * C1 = kG点的坐标，编码为x、y两个整数，C1C3C2格式
	 * C2，长度与明文一致
	 * C3，加密时计算的摘要值
	 */
	
	private final Point C1;
	private final byte[] C2;
	private final byte[] C3;
	
	/**
	 * 构造函数，C1，C2，C3均必须提供数据，编码时才正确
	 * @param C1	加密过程中计算得到的C1
	 * @param C2	加密过程中计算得到的C2
	 * @param C3	加密过程中计算得到的C3
	 */
	public SM2Cipher(Point C1, byte[] C2, byte[] C3) {
		this.C1 = C1;
		this.C2 = C2;
		this.C3 = C3;
	}
	
	/**
	 * 从编码数据中解析出消息
	 * <p><p>
	 * 不支持压缩模式
	 * <p>
	 * <PRE>
	 * SM2Cipher ::= SEQUENCE {
	 *  x	INTEGER,
	 *  y	INTEGER,
	 *  c3	OCTET STRING,
	 *  c2 	OCTET STRING
	 * }
	 * </PRE>
	 * @param curve	解析时使用的曲线，主要使用其中的P值判断x，y是否越界
	 * @param encode	编码数据
	 * @return	返回消息对象，失败时返回null
	 */
	public static SM2Cipher parse(Curve curve, byte[] encode) {
		ASN1Object obj = null;
		try {
			obj = ASN1Object.decode(encode, type);
		} catch (ASN1Exception e) {
			return null;
		}
		if(obj == null) {
			return null;
		}
		
		Sequence seq = (Sequence) obj;
		BigInteger x = ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getValue();
		BigInteger y = ((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getValue();
		BigInteger p = curve.getP();
		
		// Each coordinate must lie in [0, p). Values outside that range return null before a Point
		// is built.
		if((x.signum() < 0) || (x.compareTo(p) >= 0)) {
			return null;
		}
		if((y.signum() < 0) || (y.compareTo(p) >= 0)) {
			return null;
		}
		Point C1 = new Point(curve, x, y);
		
		// Element 2 holds C3 and element 3 holds C2, matching the C1C3C2 order. Swapping them
		// would mix up the hash and the ciphertext.
		byte[] C3 = ((OctetString)seq.get(2)).getValue();
		byte[] C2 = ((OctetString)seq.get(3)).getValue();
		// An empty C2 or C3 is rejected, because encryption never produces either.
		if(C2.length == 0) {
			return null;
		}
		if(C3.length == 0) {
			return null;
		}
		return new SM2Cipher(C1, C2, C3);
	}
	
	/**
	 * 获取C1值
	 * @return	返回C1值，为加解密点对象
	 */
	public Point getC1() {
		return this.C1;
	}
	
	/**
	 * 获取C2值
	 * @return	返回C2值
	 */
	public byte[] getC2() {
		return this.C2;
	}
	
	/**
	 * 获取C3值
	 * @return	返回C3值
	 */
	public byte[] getC3() {
		return this.C3;
	}
	
	/**
	 * 以ASN.1方式进行编码
	 * <p><p>
	 * 不支持压缩模式
	 * <p>
	 * <pre>
	 * SM2Cipher ::= SEQUENCE {
	 * x	INTEGER,
	 * y	INTEGER,
	 * c3	OCTET STRING,
	 * c2 	OCTET STRING
	 * }
	 * </pre>
	 * @return	返回编码后的字节数组，失败时返回null
	 */
	public byte[] encode() {
		// A point at infinity has no affine X and Y to write, so encoding returns null.
		if(C1.isInfinity()) {
			return null;
		}
		try {
			Sequence seq = new Sequence(type);
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(C1.getX()));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(C1.getY()));
			// C3 is added before C2 to keep the C1C3C2 layout that parse expects.
			seq.add(new OctetString(C3));
			seq.add(new OctetString(C2));
			return seq.encode();
		} catch (ASN1Exception e) {
			return null;
		}
	}
}
