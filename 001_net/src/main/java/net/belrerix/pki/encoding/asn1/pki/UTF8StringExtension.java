/*
 * Holds an extension value that is a single UTF8String, decoded against the shared UTF8StringType
 * instance or built from a Java string; getASN1Object returns the stored string object itself.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.UTF8StringType;

public final class UTF8StringExtension extends ExtensionObject {
	private UTF8String str;

	private UTF8StringExtension(byte[] extValue) throws PkiException {
		// The cast expects decode to return a UTF8String for this type.
		str = (UTF8String) ASN1Object.decode(extValue, UTF8StringType
				.getInstance());
	}

	public static UTF8StringExtension decode(byte[] extValue)
			throws PkiException {
		return new UTF8StringExtension(extValue);
	}

	public UTF8StringExtension(String str) throws PkiException {
		this.str = new UTF8String(str);
	}

	public String getString() throws PkiException {
		return str.getString();
	}

	public ASN1Object getASN1Object() throws PkiException {
		return str;
	}

	public static UTF8StringType getASN1Type() {
		return UTF8StringType.getInstance();
	}
}
