/*
 * Represents a PKCS#12 SafeBag. Decoded bags are checked against the registered type, while new
 * ones come from three factories for certificate, CRL and shrouded-key bags that all go through
 * one private constructor. That constructor writes the bag type OID, the value wrapped under tag
 * number 0 and the optional attributes; the getters reverse this, unwrapping the tag and turning
 * an absent attribute set into null.
 */
package net.belrerix.pki.encoding.asn1.pki.pkcs12;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.EncryptedPrivateKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * <pre>
 * SafeBag ::= SEQUENCE {
 *     bagId          BAG-TYPE.&amp;id ({PKCS12BagSet}),
 *     bagValue       [0] EXPLICIT BAG-TYPE.&amp;Type({PKCS12BagSet}{@bagId}),
 *     bagAttributes  SET OF PKCS12Attribute OPTIONAL }
 * </pre>
 */
public final class SafeBag {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance()
			.get("SafeBag");
	private Sequence seq;

	public static final String PKCS8SHROUDEDKEYBAG_OID = "1.2.840.113549.1.12.10.1.2";
	public static final String CERTBAG_OID = "1.2.840.113549.1.12.10.1.3";
	public static final String CRLBAG_OID = "1.2.840.113549.1.12.10.1.4";

	public SafeBag(Sequence asn1object) throws PkiException {
		if (!type.match(asn1object))
			throw new PkiException("not SafeBag");
		seq = asn1object;
	}

	/**
	 * Private, so a new bag can only be built with one of the three bag type OIDs and a value made
	 * to match it.
	 */
	private SafeBag(String bagId, ASN1Object bagValue, Attributes bagAttributes) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(bagId));
		// The value is always wrapped under tag number 0, and getBagValue strips that wrapper
		// again.
		seq.add(new TaggedValue(128, 0, false, bagValue));
		if (bagAttributes != null)
			seq.add(bagAttributes.getASN1Object());
	}

	public static SafeBag NewCert(X509Certificate cert, Attributes attrs) throws PkiException {
		// The certificate is first placed in a CertBag, so the bag value is that CertBag's ASN.1
		// object and not the raw certificate.
		return new SafeBag(CERTBAG_OID, CertBag.NewX509Certificate(cert).getASN1Object(), attrs);
	}

	public static SafeBag NewCRL(X509CRL crl, Attributes attrs) throws PkiException {
		return new SafeBag(CRLBAG_OID, CRLBag.NewX509CRL(crl).getASN1Object(), attrs);
	}

	public static SafeBag NewPKCS8ShroudedKey(EncryptedPrivateKeyInfo key, Attributes attrs) throws PkiException {
		// The encrypted key goes in as it is, with no extra wrapper.
		return new SafeBag(PKCS8SHROUDEDKEYBAG_OID, key.getASN1Object(), attrs);
	}

	public String getBagId() throws PkiException {
		return ((ObjectIdentifier) seq.get("bagId")).getString();
	}

	/**
	 * @return [0]内的值，调用者按bagId将其转换为具体类型
	 */
	public ASN1Object getBagValue() throws PkiException {
		return ((TaggedValue) seq.get("bagValue")).getInnerValue();
	}

	/**
	 * @return 属性集，没有时返回null
	 */
	public Attributes getBagAttributes() throws PkiException {
		// bagAttributes is optional, so a missing entry yields null rather than an empty
		// Attributes.
		ASN1Object attrs = seq.get("bagAttributes");
		if (attrs == null)
			return null;
		return new Attributes((SetOf) attrs);
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
