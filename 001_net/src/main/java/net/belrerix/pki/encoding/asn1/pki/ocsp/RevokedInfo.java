/*
 * Holds the revocation time and optional reason of a revoked certificate as a one- or two-element
 * ASN.1 sequence. Element 0 is a GeneralizedTime, and element 1, when present, is an Enumerated
 * reason wrapped in a TaggedValue. Instances are built from parts, wrapped around a matching
 * Sequence, or decoded from DER.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class RevokedInfo {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("OCSPRevokedInfo");
	private Sequence seq;
	/**
	 * useLocalTime defaults to false.
	 */
	public RevokedInfo(Date revocationTime, int revocationReason) throws PkiException {
		this(revocationTime,false,revocationReason);
	}
	public RevokedInfo(Date revocationTime, boolean useLocalTime, int revocationReason) throws PkiException {
		seq = new Sequence(type);
		seq.add(new GeneralizedTime(revocationTime,useLocalTime));
		// A negative reason means there is no reason, and the sequence keeps only the time. For
		// example, a reason of -1 gives a one-element sequence, and hasRevocationReason then
		// reports false.
		if (revocationReason >= 0)
			seq.add(new TaggedValue(
				128, 0, false, new Enumerated(revocationReason)
			));
	}

	public RevokedInfo(Sequence seq) throws PkiException {
		if(!type.match(seq))
			throw new PkiException("not RevokedInfo");
		this.seq = seq;
	}
	
	public static RevokedInfo decode(byte[] der) throws PkiException {
		return new RevokedInfo(der);
	}
	private RevokedInfo(byte[] der) throws PkiException {
		seq = (Sequence)ASN1Object.decode(der, type);
	}
	public Date getRevocationTime() throws PkiException {
		return ((GeneralizedTime)seq.get(0)).getTime();
	}
	public boolean hasRevocationReason() throws PkiException {
		// Whether a reason is present is judged only by the element count.
		if(seq.size() == 2)
			return true;
		return false;
	}
	public int getRevocationReason() throws PkiException {
		// Returns -1 when no reason is stored, the same value the builder treats as absent, so
		// passing -1 round-trips.
		if(seq.size() != 2)
			return -1;
		return ((Enumerated)((TaggedValue)seq.get(1)).getInnerValue()).getIntegerValue();
	}
	public ASN1Object getASN1Object() {
		return seq;
	}
	public static SequenceType getASN1Type() {
		return type;
	}

}
