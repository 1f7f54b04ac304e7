package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * PKIMessages ::= SEQUENCE SIZE (1..MAX) OF PKIMessage. Each PKIMessage is held as its Sequence
 * {header, body, protection [0] OPTIONAL, extraCerts [1] OPTIONAL}.
 */
public final class PKIMessages {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("PKIMessages");
	private SequenceOf seqOf;

	public PKIMessages(SequenceOf seqOf) throws PkiException {
		if(!type.match(seqOf)) {
			throw new PkiException("not PKIMessages");
		}
		this.seqOf = seqOf;
	}

	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}
}
