package net.belrerix.pki.asn1;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * IssuerAndSerialNumber ASN1类\n
 * IssuerAndSerialNumber ::= SEQUENCE {\n
 * issuer Name,\n
 * serialNumber CertificateSerialNumber }
 * 
 * 
 * @deprecated 该类已不推荐使用
 */
@Deprecated
public class IssuerAndSerialNumber {
	private byte[] issuer;

	private byte[] serialNumber;

	/**
	 * The DER encoding is computed once, in the public constructor. encode() returns this cached
	 * array.
	 */
	private byte[] encode;

	private native void init(long certHandle);

	private static native byte[] derEncode(byte[] input1, byte[] input2);
	static {
		Util.loadJNI();
	}

	/**
	 * 构造函数
	 * 
	 * @param certificate
	 *            证书对象
	 * @throws PkiException
	 */
	public IssuerAndSerialNumber(Certificate certificate) throws PkiException {
		// 53: 颁发者属性，33: 序列号属性
		this.issuer = Util.HexDecode(certificate.getAttribute(53));
		this.serialNumber = Util.HexDecode(certificate.getAttribute(33));
		// Both decoded fields must be set before this call, because they are its inputs.
		this.encode = IssuerAndSerialNumber.derEncode(this.issuer, this.serialNumber);
	}

	/**
	 * Only the native init sets the fields. encode() returns whatever it left in the encode field.
	 */
	IssuerAndSerialNumber(long certHandle) throws PkiException {
		init(certHandle);
	}

	/**
	 * 获得颁发者信息数据
	 * 
	 * @return 颁发者信息数据
	 */
	public byte[] getIssuer() {
		return issuer;
	}

	/**
	 * 获得证书序列号数据
	 * 
	 * @return 证书序列号数据
	 */
	public byte[] getSerialNumber() {
		return serialNumber;
	}

	/**
	 * 编码生成DER数据
	 * 
	 * @return 编码数据
	 */
	public byte[] encode() {
		return encode;
	}
}
