/*
 * Holds a single ASN.1 INTEGER as an extension value, either decoded from DER or built from a long
 * or BigInteger, and exposes it as a BigInteger or, when it fits, as an int.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.IntegerType;

/**
 * 整数类型或枚举类型的扩展
 *
 */
public final class IntegerExtension extends ExtensionObject {

	private net.belrerix.pki.encoding.asn1.Integer value;

	private IntegerExtension(byte[] buffer) throws PkiException {
		// Decoding is checked against the shared IntegerType; the cast relies on decode returning
		// the library's Integer for that type.
		this.value = (net.belrerix.pki.encoding.asn1.Integer) ASN1Object
				.decode(buffer, IntegerType.getInstance());
	}

	/**
	 * 解析
	 * 
	 * @param buffer
	 *            DER编码的扩展项内容
	 * @return IntegerExtension对象
	 * @throws PkiException
	 *             PkiException
	 */
	public static IntegerExtension decode(byte[] buffer) throws PkiException {
		return new IntegerExtension(buffer);
	}

	/**
	 * 构造
	 * 
	 * @param value
	 *            值
	 */
	public IntegerExtension(long value) {
		this.value = new net.belrerix.pki.encoding.asn1.Integer(value);
	}

	/**
	 * 构造
	 * 
	 * @param value
	 *            值
	 */
	public IntegerExtension(BigInteger value) {
		this.value = new net.belrerix.pki.encoding.asn1.Integer(value);
	}

	/**
	 * 获取值
	 * 
	 * @return 值
	 */
	public BigInteger getValue() {
		return this.value.getValue();
	}

	/**
	 * 获取值
	 * 
	 * @return 值
	 * @throws PkiException
	 *             如果超出int范围
	 */
	public int getIntegerValue() throws PkiException {
		// For example a stored value of 2147483648, one more than the int maximum, cannot be read
		// through this method, while getValue still returns it.
		return this.value.getIntegerValue();
	}

	@Override
	public ASN1Object getASN1Object() throws PkiException {
		// Returns the held object itself, so the encoded form always matches what getValue
		// reports.
		return this.value;
	}

	public static IntegerType getASN1Type() {
		return IntegerType.getInstance();
	}

}
