/*
 * Represents one issuer-to-subject policy pair as a sequence of two OIDs, built from two OID
 * strings, from a schema-checked sequence, or from DER bytes. Only the string constructor enforces
 * the pairing rules; the other two accept whatever matches the schema. The getters read the issuer
 * at index 0 and the subject at index 1.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class PolicyMapping {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("PolicyMapping");
	private Sequence seq;

	public PolicyMapping(String issuerDomainPolicy, String subjectDomainPolicy)
			throws PkiException {
		// A policy may not map to itself, and anyPolicy may appear on neither side; these checks
		// run only here, not on decoding.
		if (issuerDomainPolicy.equals(subjectDomainPolicy))
			throw new PkiException("issuerDomainPolicy==subjectDomainPolicy");
		if (issuerDomainPolicy
				.equals(PolicyInformation.ANYPOLICY_OID))
			throw new PkiException("issuerDomainPolicy is AnyPolicy");
		if (subjectDomainPolicy
				.equals(PolicyInformation.ANYPOLICY_OID))
			throw new PkiException("subjectDomainPolicy is AnyPolicy");

		seq = new Sequence(type);
		// The issuer is added first; swapping these two lines would swap what the two getters
		// return.
		seq.add(new ObjectIdentifier(issuerDomainPolicy));
		seq.add(new ObjectIdentifier(subjectDomainPolicy));
	}
	
	public PolicyMapping(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not PolicyMapping");
		this.seq = seq;
	}

	private PolicyMapping(byte[] data) throws PkiException {
		seq = (Sequence) ASN1Object.decode(data, type);		
	}

	public static PolicyMapping decode(byte[] data) throws PkiException {
		return new PolicyMapping(data);
	}

	public String getIssuerDomainPolicy() {
		return ((ObjectIdentifier)seq.get(0)).getString();
	}

	public String getSubjectDomainPolicy() {
		return ((ObjectIdentifier)seq.get(1)).getString();
	}
	
	public ASN1Object getASN1Object() {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
