package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 本类表示RSA密钥中一组多素数的信息。
 * <p>ASN.1: SEQUENCE{prime INTEGER,exponent INTEGER,coefficient INTEGER}</p>
 * 
 *
 */
public final class OtherPrimeInfo {
	private Sequence info;
	/**
	 * Elements are prime, exponent and coefficient at indexes 0, 1 and 2; the getters read by
	 * these positions.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("OtherPrimeInfo");
	
	/**
	 * 通过给定的值初始化本类对象。
	 * @param prime 素数，必须大于0。
	 * @param exponent 指数，必须大于0。
	 * @param coefficient 系数，必须大于0。
	 * @throws PkiException 参数不大于0，或生成ASN.1数据失败。
	 */
	public OtherPrimeInfo(BigInteger prime,BigInteger exponent,BigInteger coefficient) throws PkiException {
		// Only this constructor rejects zero or negative values; the Sequence and decode paths do
		// not check signs.
		if(prime.signum()<=0)throw new PkiException("prime<=0");
		if(exponent.signum()<=0)throw new PkiException("exponent<=0");
		if(coefficient.signum()<=0)throw new PkiException("coefficient<=0");
		
		// Values must be added in prime, exponent, coefficient order to match the getter indexes.
		this.info=new Sequence(type);
		this.info.add(new net.belrerix.pki.encoding.asn1.Integer(prime));
		this.info.add(new net.belrerix.pki.encoding.asn1.Integer(exponent));
		this.info.add(new net.belrerix.pki.encoding.asn1.Integer(coefficient));
	}
	
	/**
	 * 通过给定的Sequence值初始化本类对象。
	 * @param info 表示本类值的Sequence对象。
	 * @throws PkiException 不能转换成本类对象。
	 */
	public OtherPrimeInfo(Sequence info) throws PkiException {
		// Checks only that the structure matches OtherPrimeInfo before the value is stored as is.
		if(!type.match(info))throw new PkiException("not OtherPrimeInfo");
		
		this.info=info;
	}
	
	private OtherPrimeInfo(byte[] encoded) throws PkiException {
		this.info=(Sequence)ASN1Object.decode(encoded, type);
	}
	
	/**
	 * 将指定的ASN.1数据转换为本类对象。
	 * @param encoded 包含本类ASN.1数据的字节流。
	 * @return 返回本类对象。
	 * @throws PkiException 不能转换成本类对象。
	 */
	public static OtherPrimeInfo decode(byte[] encoded) throws PkiException {
		return new OtherPrimeInfo(encoded);
	}

	/**
	 * 获取本类表示的ASN.1数据
	 * @return 获取本类表示的ASN.1数据
	 * @throws PkiException ASN.1错误。
	 */
	public Sequence getASN1Object() throws PkiException {
		return info;
	}
	
	/**
	 * 获取prime值。
	 * @return 返回prime值。
	 * @throws PkiException ASN.1错误。
	 */
	public BigInteger getPrime() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)info.get(0)).getValue();
	}
	
	/**
	 * 获取exponent值。
	 * @return 返回exponent值。
	 * @throws PkiException ASN.1错误。
	 */
	public BigInteger getExponent() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)info.get(1)).getValue();
	}
	
	/**
	 * 获取coefficient值。
	 * @return 返回coefficient值。
	 * @throws PkiException ASN.1错误。
	 */
	public BigInteger getCoefficient() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)info.get(2)).getValue();
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
}
