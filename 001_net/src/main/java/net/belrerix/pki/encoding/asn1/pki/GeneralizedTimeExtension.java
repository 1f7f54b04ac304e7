package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.GeneralizedTimeType;

/**
 * The extension value is a bare GeneralizedTime (invalidityDate, OCSP archiveCutoff).
 */
public class GeneralizedTimeExtension extends ExtensionObject {
	private GeneralizedTime time;

	private GeneralizedTimeExtension(byte[] extValue) throws PkiException {
		time = (GeneralizedTime) ASN1Object.decode(extValue, GeneralizedTimeType.getInstance());
	}

	public static GeneralizedTimeExtension decode(byte[] extValue) throws PkiException {
		return new GeneralizedTimeExtension(extValue);
	}

	public ASN1Object getASN1Object() throws PkiException {
		return time;
	}
}
