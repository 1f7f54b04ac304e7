/*
 * Wraps one PolicyInformation entry, a policy OID followed by optional qualifiers, held in a
 * single Sequence. It is built from a sequence checked against the schema, from DER bytes, or from
 * an OID string with or without PolicyQualifiers, and the getters read the elements by position.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class PolicyInformation {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("PolicyInformation");

	private Sequence seq;

	/**
	 * PolicyMapping compares both of its OIDs against this value and refuses a match.
	 */
	public final static String ANYPOLICY_OID = "2.5.29.32.0";

	public PolicyInformation(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not PolicyInformation");
		this.seq = seq;
	}

	private PolicyInformation(byte[] data) throws PkiException {
		seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static PolicyInformation decode(byte[] data) throws PkiException {
		return new PolicyInformation(data);
	}

	/**
	 * 
	 * @param policyIdentifier
	 * @param policyQualifiers
	 *            null 表示未设置
	 * @throws PkiException
	 */
	public PolicyInformation(String policyIdentifier,
			PolicyQualifiers policyQualifiers) throws PkiException {
		seq = new Sequence(type);
		// The OID must be added first, because getPolicyIdentifier reads index 0 and
		// getPolicyQualifiers reads index 1.
		seq.add(new ObjectIdentifier(policyIdentifier));
		if (policyQualifiers != null)
			seq.add(policyQualifiers.getASN1Object());
	}

	public PolicyInformation(String policyIdentifier) throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(policyIdentifier));
	}

	public String getPolicyIdentifier() {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	/**
	 * 
	 * @return null 表示未设置
	 * @throws PkiException
	 */
	public PolicyQualifiers getPolicyQualifiers() throws PkiException {
		// A null second element is treated as no qualifiers; otherwise a new PolicyQualifiers
		// wrapper is built on each call.
		ASN1Object obj = seq.get(1);
		if (obj == null)
			return null;

		return new PolicyQualifiers((SequenceOf) obj);
	}

	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
