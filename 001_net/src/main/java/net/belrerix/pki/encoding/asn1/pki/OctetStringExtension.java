/*
 * Holds an extension value that is a single OCTET STRING. decode parses it from extension bytes,
 * while the public constructor wraps raw bytes directly. getValue reads the contained bytes, and
 * getASN1Object returns the held OctetString.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;

public final class OctetStringExtension extends ExtensionObject {

	private OctetString octs;

	private OctetStringExtension(boolean isEncode, byte[] extValue)
			throws PkiException {
		this.octs = (OctetString) ASN1Object.decode(extValue, OctetStringType.getInstance());
	}

	public static OctetStringExtension decode(byte[] extValue)
			throws PkiException {
		return new OctetStringExtension(true, extValue);
	}

	public OctetStringExtension(byte[] data) {
		this.octs = new OctetString(data);

	}

	public byte[] getValue() {
		return this.octs.getValue();
	}
	
	public ASN1Object getASN1Object() throws PkiException {
		return this.octs;
	}
	
	public static OctetStringType getASN1Type() {
		return OctetStringType.getInstance();
	}

}
