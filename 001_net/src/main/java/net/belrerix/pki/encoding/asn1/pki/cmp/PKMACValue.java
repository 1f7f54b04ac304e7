package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * PKMACValue ::= SEQUENCE { algId AlgorithmIdentifier, value BIT STRING }
 */
public final class PKMACValue {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("PKMACValue");
	private Sequence seq;

	public PKMACValue(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("bad PKMACValue");
		}
		this.seq = seq;
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}
}
