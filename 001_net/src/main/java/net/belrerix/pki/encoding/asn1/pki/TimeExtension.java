/*
 * Carries a Time as an extension value, decoding through Time.decode and encoding as the wrapped
 * Time's ASN.1 object; its ASN.1 type is Time's CHOICE type.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;

public class TimeExtension extends ExtensionObject {
	private Time time;

	private TimeExtension(byte[] extValue) throws PkiException {
		time = Time.decode(extValue);
	}

	public static TimeExtension decode(byte[] extValue) throws PkiException {
		return new TimeExtension(extValue);
	}

	public TimeExtension(Time time) {
		this.time = time;
	}

	public Time getTime() {
		return time;
	}

	public ASN1Object getASN1Object() throws PkiException {
		// A null Time passed to the public constructor surfaces here as a NullPointerException
		// when the value is encoded.
		return time.getASN1Object();
	}

	public static ASN1Type getASN1Type() {
		return Time.getASN1Type();
	}
}
