/*
 * Wraps one PolicyQualifierInfo, a qualifier OID followed by a qualifier value, held as a
 * Sequence. Instances come from a schema-checked sequence, from DER bytes, from the general
 * constructor, or from two factories. CreateCPS pairs the CPS OID with an IA5String URI, and
 * CreateUserNotice pairs the user notice OID with a UserNotice encoding. The getters read the OID
 * at index 0 and the value at index 1.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class PolicyQualifierInfo {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("PolicyQualifierInfo");

	/**
	 * Qualifier ids that CreateCPS and CreateUserNotice place in front of their values.
	 */
	public static final String CPS_OID = "1.3.6.1.5.5.7.2.1";
	public static final String UNOTICE_OID = "1.3.6.1.5.5.7.2.2";

	private Sequence seq;

	public PolicyQualifierInfo(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not PolicyQualifierInfo");
		this.seq = seq;
	}

	private PolicyQualifierInfo(byte[] data) throws PkiException {
		seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static PolicyQualifierInfo decode(byte[] data) throws PkiException {
		return new PolicyQualifierInfo(data);
	}

	/**
	 * 
	 * @param policyQualifierId
	 * @param qualifier
	 *            qualifier MUST be a DER-encoded ASN.1 structure that is a
	 *            SEQUENCE, CHOICE, IA5String (ITU.T Rec.T.50 -1992?), or
	 *            DisplayText.
	 * @throws PkiException
	 */
	public PolicyQualifierInfo(String policyQualifierId, ASN1Object qualifier)
			throws PkiException {
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(policyQualifierId));
		// The qualifier is added as given, with no check of its form; the OID must come first to
		// fit the getters' positions.
		seq.add(qualifier);
	}

	public static PolicyQualifierInfo CreateCPS(String cpsUri)
			throws PkiException {
		return new PolicyQualifierInfo(CPS_OID, new IA5String(cpsUri));
	}

	public static PolicyQualifierInfo CreateUserNotice(UserNotice userNotice)
			throws PkiException {
		return new PolicyQualifierInfo(UNOTICE_OID, userNotice.getASN1Object());
	}

	public String getPolicyQualifierId() {
		return ((ObjectIdentifier) seq.get(0)).getString();
	}

	public ASN1Object getQualifier() {
		// Returned as the raw ASN.1 object; callers pick how to read it from getPolicyQualifierId.
		return seq.get(1);
	}

	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
