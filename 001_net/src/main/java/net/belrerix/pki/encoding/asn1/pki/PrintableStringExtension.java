/*
 * Holds an extension value made of a single ASN.1 PrintableString, decoded from raw extension
 * bytes or built from a Java string. The value is returned as text or as the ASN.1 object for
 * encoding.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.PrintableString;
import net.belrerix.pki.encoding.asn1.PrintableStringType;

/**
 * ASN.1 PrintableString类型的扩展项
 *
 */
public class PrintableStringExtension extends ExtensionObject
{
	private PrintableString str;
	private PrintableStringExtension(byte[] extValue) throws PkiException
	{
		// The bytes must decode as a PrintableString for the cast to succeed.
		str = (PrintableString)ASN1Object.decode(extValue, 
				PrintableStringType.getInstance());
	}
	
	public static PrintableStringExtension decode(byte[] extValue) throws PkiException
	{
		return new PrintableStringExtension(extValue);
	}
	
	public PrintableStringExtension(String str) throws PkiException
	{
		this.str = new PrintableString(str);
	}
	
	public String getString() throws PkiException
	{
		return str.getString();
	}
	
	@Override
	public ASN1Object getASN1Object() throws PkiException
	{
		return str;
	}
	
	public static PrintableStringType getASN1Type()
	{
		return PrintableStringType.getInstance();
	}
}
