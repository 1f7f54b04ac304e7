/*
 * Checks a decoded SinglePubInfo sequence against its registered type and keeps the same sequence
 * for callers.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * SinglePubInfo ::= SEQUENCE { pubMethod INTEGER, pubLocation GeneralName OPTIONAL }
 */
public final class SinglePubInfo {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SinglePubInfo");
	private Sequence seq;

	public SinglePubInfo(Sequence seq) throws PkiException {
		// A mismatch throws, so no instance ever wraps an unchecked sequence.
		if(!type.match(seq)) {
			throw new PkiException("bad SinglePubInfo");
		}
		this.seq = seq;
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}
}
