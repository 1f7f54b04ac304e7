package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;

/**
 * The extension value is a GeneralNames (subjectAltName, issuerAltName, certificateIssuer).
 */
public class GeneralNamesExtension extends ExtensionObject {
	private GeneralNames names;

	private GeneralNamesExtension(byte[] extValue) throws PkiException {
		names = GeneralNames.decode(extValue);
	}

	public static GeneralNamesExtension decode(byte[] extValue) throws PkiException {
		return new GeneralNamesExtension(extValue);
	}

	public GeneralNamesExtension(GeneralNames names) {
		this.names = names;
	}

	public GeneralNames getGeneralNames() {
		return names;
	}

	public ASN1Object getASN1Object() throws PkiException {
		return names.getASN1Object();
	}
}
