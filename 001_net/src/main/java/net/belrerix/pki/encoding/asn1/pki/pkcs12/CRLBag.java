/*
 * Models the PKCS#12 CRLBag: a sequence of a CRL type OID and a tagged CRL value. NewX509CRL
 * stores a CRL's DER inside an OctetString under X509CRL_OID, and getX509CRL reverses that step,
 * returning null for any other OID. The generic getters expose the raw OID and inner value for
 * other CRL types.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;

public final class CRLBag {
	private static final InstanceOfType type = (InstanceOfType) ASN1TypeManager.getInstance()
			.get("CRLBag");
	private Sequence seq;

	public static final String X509CRL_OID = "1.2.840.113549.1.9.23.1";

	public CRLBag(Sequence asn1object) throws PkiException {
		if (!type.match(asn1object))
			throw new PkiException("not CRLBag");
		seq = asn1object;
	}

	public static CRLBag NewX509CRL(X509CRL crl) throws PkiException {
		// The CRL is stored as its DER bytes in an OctetString, the form that getX509CRL expects
		// when reading it back.
		return new CRLBag(X509CRL_OID, new OctetString(crl.derEncode()));
	}

	private CRLBag(byte[] der) throws PkiException {
		seq = (Sequence)ASN1Object.decode(der, type);
	}
	public static CRLBag decode(byte[] der) throws PkiException {
		return new CRLBag(der);
	}
	

	public CRLBag(String crlId, ASN1Object crlValue) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(crlId));
		// The value is always wrapped in a TaggedValue here, so bags built this way have two
		// elements.
		seq.add(new TaggedValue(128, 0, false, crlValue));
	}

	public String getCrlId() throws PkiException {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	public ASN1Object getCrlValue() throws PkiException {
		// A one-element sequence can only come from decoded or wrapped input, and it yields null.
		if(seq.size()==1)
			return null;
		TaggedValue value = (TaggedValue) seq.get(1);
		return value.getInnerValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public X509CRL getX509CRL() throws PkiException {
		if (!getCrlId().equals(X509CRL_OID))
			return null;
		ASN1Object obj = getCrlValue();
		// A missing value also ends up here, because null fails the instanceof test. An OID match
		// without a value therefore throws rather than returning null.
		if (!(obj instanceof OctetString))
			throw new PkiException("bad asn1object,not OctetString");
		return new X509CRL(((OctetString) obj).getValue());
	}

	public static ASN1Type getASN1Type() {
		return type;
	}

}
