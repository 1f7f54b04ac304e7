/*
 * Wraps the UserNotice SEQUENCE, whose two fields are both optional. Instances come from a
 * sequence checked against the registered type, from decoded bytes, or from parts added in field
 * order. Getters look fields up by name and return null when a field is absent.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
  <pre>
UserNotice ::= SEQUENCE {
     noticeRef        NoticeReference OPTIONAL,
     explicitText     DisplayText OPTIONAL }
</pre>
 * 
 */
public final class UserNotice {
	private static final SequenceType type;
	private Sequence seq;

	public UserNotice(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not UserNotice");
		this.seq = seq;
	}

	private UserNotice(byte[] data) throws PkiException {
		seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static UserNotice decode(byte[] data) throws PkiException {
		return new UserNotice(data);
	}

	public UserNotice(NoticeReference noticeRef, DisplayText explicitText)
			throws PkiException {
		seq = new Sequence(type);
		// Only present parts are added, in field order, so passing both as null yields an empty
		// sequence.
		if (noticeRef != null) {
			seq.add(noticeRef.getASN1Object());
		}
		if (explicitText != null) {
			seq.add(explicitText.getASN1Object());
		}
	}

	public NoticeReference getNoticeRef() throws PkiException {
		// Lookup is by field name rather than by position because either field may be missing.
		ASN1Object obj = seq.get("noticeRef");
		if (obj == null)
			return null;
		return new NoticeReference((Sequence) obj);
	}

	public DisplayText getExplicitText() throws PkiException {
		ASN1Object obj = seq.get("explicitText");
		if (obj == null)
			return null;
		return new DisplayText(obj);
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get("UserNotice");
	}
}
