package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * Adobe签名属性 adbe-revocationInfoArchival (1.2.840.113583.1.1.8)
 * <pre>
 * RevocationInfoArchival ::= SEQUENCE {
 *     crl [0] EXPLICIT SEQUENCE of CRLs OPTIONAL,
 *     ocsp [1] EXPLICIT SEQUENCE of OCSPResponse OPTIONAL,
 *     otherRevInfo [2] EXPLICIT SEQUENCE of OtherRevInfo OPTIONAL }
 * </pre>
 */
public final class AdbeRevocationInfoArchival {
	/**
	 * The registered type doubles as the public schema for this attribute value; getASN1Type hands
	 * it out.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("AdbeRevocationInfoArchival");
	private Sequence seq;

	/**
	 * Keeps the caller's sequence once it matches.
	 */
	public AdbeRevocationInfoArchival(Sequence seq) throws PkiException {
		if(!type.match(seq)){
			throw new PkiException("not AdbeRevocationInfoArchival");
		}
		this.seq = seq;
	}

	public Sequence getASN1Object() {
		return seq;
	}

	/**
	 * Lets callers match or decode values against the same registered type this class checks with.
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
}
