/*
 * Models the PKCS#12 CertBag: a certificate type OID followed by a tagged certificate value. Two
 * kinds are supported through factories and typed getters: X.509 certificates held as DER inside
 * an OctetString, and SDSI certificates held as Base64 text inside an IA5String. Each typed getter
 * returns null when the bag's OID names another kind. It throws when the OID matches but the value
 * has the wrong ASN.1 type.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class CertBag {
	private static final InstanceOfType type = (InstanceOfType) ASN1TypeManager.getInstance()
			.get("CertBag");
	private Sequence seq;

	public static final String X509CERTIFICATE_OID = "1.2.840.113549.1.9.22.1";
	public static final String SDSICERTIFICATE_OID = "1.2.840.113549.1.9.22.2";

	public CertBag(Sequence asn1object) throws PkiException {
		if (!type.match(asn1object))
			throw new PkiException("not CertBag");
		seq = asn1object;
	}

	private CertBag(byte[] der) throws PkiException {
		seq = (Sequence)ASN1Object.decode(der, type);
	}

	public static CertBag NewX509Certificate(X509Certificate x509cert) throws PkiException {
		// The certificate is stored as its DER bytes, which getX509Certificate reads back through
		// the OctetString.
		return new CertBag(X509CERTIFICATE_OID, new OctetString(x509cert.derEncode()));
	}

	public static CertBag NewSdsiCertificate(byte[] sdsiCert) throws PkiException {
		// The raw SDSI bytes are Base64-encoded before they are stored, because an IA5String
		// carries text. getSdsiCertificate decodes them back.
		return new CertBag(SDSICERTIFICATE_OID, new IA5String(Base64.encode(sdsiCert)));
	}
	

	public static CertBag decode(byte[] der) throws PkiException {
		return new CertBag(der);
	}
	
	
	public CertBag(String certId, ASN1Object certValue) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(certId));
		// Any ASN1Object is accepted as the value here, and only the typed getters check its class
		// later.
		seq.add(new TaggedValue(128, 0, false, certValue));
	}

	public String getCertId() throws PkiException {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	public ASN1Object getCertValue() throws PkiException {
		// Returns null when the sequence has no value element, which only decoded or wrapped input
		// can lack.
		if(seq.size()==1)
			return null;
		TaggedValue value = (TaggedValue) seq.get(1);
		return value.getInnerValue();
	}

	public Sequence getASN1Object() {
		return seq;
	}

	public X509Certificate getX509Certificate() throws PkiException {
		if (!getCertId().equals(X509CERTIFICATE_OID))
			return null;

		ASN1Object obj = getCertValue();
		// A null from getCertValue also fails this test, so a matching OID with no value throws.
		if (!(obj instanceof OctetString))
			throw new PkiException("bad asn1object,not OctetString");
		return new X509Certificate(((OctetString) obj).getValue());
	}

	public byte[] getSdsiCertificate() throws PkiException {
		if (!getCertId().equals(SDSICERTIFICATE_OID))
			return null;
		ASN1Object obj = getCertValue();
		if (!(obj instanceof IA5String))
			throw new PkiException("bad asn1object,not IA5String");

		// Reverses the Base64 step of NewSdsiCertificate, returning the original byte array.
		return Base64.decode(true, ((IA5String) obj).getString());
	}

	public static ASN1Type getASN1Type() {
		return type;
	}
}
