/*
 * Models the OCSP service locator extension value: a sequence holding an issuer name, optionally
 * followed by an InfoAccessExtension locator. It can be built from those parts or decoded from an
 * extension's DER bytes. getASN1Object overrides ExtensionObject's accessor and exposes the stored
 * sequence.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.ExtensionObject;
import net.belrerix.pki.encoding.asn1.pki.InfoAccessExtension;
import net.belrerix.pki.encoding.asn1.pki.X500Name;

public final class ServiceLocatorExtension extends ExtensionObject {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("OCSPServiceLocator");
	private Sequence seq;
	public static ServiceLocatorExtension decode(byte[] extValue) throws PkiException {
		return new ServiceLocatorExtension(extValue);
	}
	private ServiceLocatorExtension(byte[] extValue) throws PkiException {
		seq = (Sequence)ASN1Object.decode(extValue, type);
	}
	public ServiceLocatorExtension(X500Name issuer, InfoAccessExtension locator) throws PkiException {
		seq = new Sequence(type);
		seq.add(issuer.getASN1Object());
		// A null locator leaves the issuer as the only element, and getLocator then reports null.
		if(locator != null)
			seq.add(locator.getASN1Object());
	}
	public X500Name getIssuer() throws PkiException {
		return new X500Name((SequenceOf)seq.get(0));
	}
	public InfoAccessExtension getLocator() throws PkiException {
		if(seq.size() != 2)
			return null;
		// The locator is obtained by re-encoding element 1 to DER and decoding it through
		// InfoAccessExtension, not by wrapping the stored object.
		return InfoAccessExtension.decode(seq.get(1).encode());
	}
	@Override
	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}
	public static SequenceType getASN1Type() {
		return type;
	}
}
