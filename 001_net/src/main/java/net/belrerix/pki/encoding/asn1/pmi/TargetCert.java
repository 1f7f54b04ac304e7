/*
 * Identifies a certificate by an issuer-and-serial reference, optionally with a name and a digest,
 * and keeps the Sequence that encodes them. The object constructor appends the optional members
 * only when they are non-null, always in the same order. The Sequence constructor checks the type
 * and reads the members by name, leaving absent ones null. Target uses the Sequence constructor
 * for its certificate branch.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;

public final class TargetCert {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("TargetCert");

	private IssuerSerial targetCertificate;
	private GeneralName targetName;
	private ObjectDigestInfo certDigestInfo;
	private Sequence value;

	/**
	 * targetCertificate must be non-null, because its encoding is always added first; the other
	 * two may be null.
	 */
	public TargetCert(IssuerSerial targetCertificate, GeneralName targetName,
			ObjectDigestInfo certDigestInfo) throws PkiException {
		this.targetCertificate = targetCertificate;
		this.targetName = targetName;
		this.certDigestInfo = certDigestInfo;

		this.value = new Sequence(type);
		this.value.add(targetCertificate.getASN1Object());
		if (targetName != null)
			this.value.add(targetName.getASN1Object());
		if (certDigestInfo != null)
			this.value.add(certDigestInfo.getASN1Object());
	}

	public TargetCert(Sequence value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not TargetCert");

		this.value = value;
		this.targetCertificate = new IssuerSerial((Sequence) value
				.get("targetCertificate"));
		// Optional members come back null from the lookup, so each is parsed only when present;
		// targetName is read as a TaggedValue and certDigestInfo as a Sequence.
		TaggedValue targetNameObj = (TaggedValue) value.get("targetName");
		if (targetNameObj != null)
			this.targetName = new GeneralName(targetNameObj);
		Sequence certDigestInfoObj = (Sequence) value.get("certDigestInfo");
		if (certDigestInfoObj != null)
			this.certDigestInfo = new ObjectDigestInfo(certDigestInfoObj);
	}

	public static TargetCert decode(byte[] data) throws PkiException {
		ASN1Object obj = ASN1Object.decode(data, type);
		if (!type.match(obj))
			throw new PkiException("not TargetCert");
		return new TargetCert((Sequence) obj);
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	public IssuerSerial getTargetCertificate() {
		return this.targetCertificate;
	}

	public GeneralName getTargetName() {
		return this.targetName;
	}

	public ObjectDigestInfo getCertDigestInfo() {
		return this.certDigestInfo;
	}
}
