/*
 * Holds the revocation-information want-back: a sequence of required revocation infos followed by
 * an optional bundle of extra certificates, registered as "SCVPRevInfoWantBack". The building
 * constructor enforces the required field and leaves out the optional one when it is null.
 * getExtraCerts detects that omission from the sequence having a single element.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class RevInfoWantBack {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPRevInfoWantBack");
	private Sequence seq;

	public RevInfoWantBack(Sequence seq) throws PkiException {
		if (!type.match(seq)) {
			throw new PkiException("not RevInfoWantBack");
		}

		this.seq = seq;
	}

	private RevInfoWantBack(byte[] data) throws PkiException {
		this.seq = (Sequence) ASN1Object.decode(data, type);
	}

	public static RevInfoWantBack decode(byte[] data) throws PkiException {
		return new RevInfoWantBack(data);
	}

	public RevInfoWantBack(RevocationInfos revInfo, CertBundle extraCerts) throws PkiException {
		// Fails early because getRevocationInfo reads position 0 and casts it to a SequenceOf.
		if (revInfo == null)
			throw new PkiException("no revocationInfo");

		this.seq = new Sequence(type);
		seq.add(revInfo.getASN1Object());

		// Adding nothing here, rather than a placeholder, keeps the size at 1, which is how
		// getExtraCerts recognises the absence.
		if (extraCerts != null) {
			seq.add(extraCerts.getASN1Object());
		}
	}

	public RevocationInfos getRevocationInfo() throws PkiException {
		return new RevocationInfos((SequenceOf) seq.get(0));
	}

	public CertBundle getExtraCerts() throws PkiException {
		// This works because the only optional field comes last; any element placed before it
		// would break this size test.
		if (seq.size() == 1) {// no extraCerts field
			return null;
		}

		return new CertBundle((SequenceOf) seq.get(1));
	}

	public ASN1Object getASN1Object() throws PkiException {
		return this.seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
