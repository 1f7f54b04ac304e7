/*
 * Holds a certificate extension value that is a single BMPString, either decoded from the
 * extension's encoded bytes or built from a Java string. getString reads the text back, and
 * getASN1Object returns the same BMPString for encoding.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BMPString;
import net.belrerix.pki.encoding.asn1.BMPStringType;

/**
 * Certificate extension whose value is a BMPString.
 */
public final class BMPStringExtension extends ExtensionObject
{
	private BMPString str;
	
	private BMPStringExtension(byte[] encode) throws PkiException {
		// Bytes that are not a BMPString encoding make decode throw PkiException.
		str = (BMPString)ASN1Object.decode(encode, BMPStringType.getInstance());
	}

	public static BMPStringExtension decode(byte[] encode) throws PkiException {
		return new BMPStringExtension(encode);
	}
	
	public BMPStringExtension(String value) throws PkiException {
		str = new BMPString(value);
	}
	
	public String getString() throws PkiException {
		return str.getString();
	}

	/**
	 * 获得描述证书扩展项的ASN1对象
	 * @return ASN1对象
	 * @throws PkiException
	 */
	@Override
	public ASN1Object getASN1Object() throws PkiException {
		return str;
	}

	/**
	 * 获得描述证书扩展项的ASN1的Type
	 * @return ASN1 Type
	 */
	public static BMPStringType getASN1Type() {
		return BMPStringType.getInstance();
	}
}
