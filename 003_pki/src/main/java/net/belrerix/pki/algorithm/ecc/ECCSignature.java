/*
 * Holds an elliptic-curve signature as the integer pair r and s, and converts it to and from the
 * ASN.1 ECDSA-Sig-Value sequence. Both parse and encode use the same sequence type, held in a
 * static field. parse decodes bytes against that type and reads its first two elements as
 * integers. encode writes r and s back in the same order. Both report failure by returning null
 * rather than throwing.
 */
package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * ECC的签名值，由两个整数组成
 */
public class ECCSignature {
	
	private final static SequenceType type;
	
	static {
		// Looked up once when the class loads, then shared by parse and encode; the cast assumes
		// the registered entry is a sequence type.
		type = (SequenceType) ASN1TypeManager.getInstance().get("ECDSA-Sig-Value");
	}
	
	/**
	 * 签名值中的r数值
	 */
	private final BigInteger r;
	
	/**
	 * 签名值中的s数值
	 */
	private final BigInteger s;
	
	/**
	 * 构造函数，使用签名中的r与s构造
	 * @param r	签名中的r数值
	 * @param s	签名中的s数值
	 */
	public ECCSignature(BigInteger r, BigInteger s) {
		// Values are stored as given, with no range check against any curve.
		this.r = r;
		this.s = s;
	}
	
	/**
	 * 从编码数据中解析
	 * <p><p>
	 * 编码方式为ECDSA-Sig-Value
	 * @param encode 签名编码后的数据
	 * @return 返回解析后的签名值，失败时返回null
	 */
	public static ECCSignature parse(byte[] encode) {		
		ASN1Object obj = null;
		try {
			obj = ASN1Object.decode(encode, type);
		} catch (ASN1Exception e) {
			return null;
		}
		// A decoder result of null is treated the same as a thrown ASN1Exception.
		if(obj == null) {
			return null;
		}
		
		Sequence seq = (Sequence) obj;
		// Element 0 is r and element 1 is s, matching the order that encode adds them.
		BigInteger r = ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getValue();
		BigInteger s = ((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getValue();
		
		return new ECCSignature(r, s);
	}
	
	/**
	 * 获取签名中的r数值
	 * @return 返回签名中的r数值
	 */
	public BigInteger getR() {
		return this.r;
	}
	
	/**
	 * 获取签名中的s数值
	 * @return 返回签名中的s数值
	 */
	public BigInteger getS() {
		return this.s;
	}
	
	/**
	 * 将签名值编码
	 * <p><p>
	 * 编码方式为ECDSA-Sig-Value
	 * @return 返回编码后的数值，失败时返回null
	 */
	public byte[] encode() {
		try {
			Sequence seq = new Sequence(type);
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(this.r));
			seq.add(new net.belrerix.pki.encoding.asn1.Integer(this.s));
			
			return seq.encode();
		} catch (ASN1Exception e) {
			return null;
		}
	}
}
