/*
 * Wraps an already decoded RevAnnContent sequence once it has passed the type registered under
 * that name, and hands that same sequence back on request; it builds nothing and reads no fields.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 撤销公告载荷域
 * <pre>
 * RevAnnContent ::= SEQUENCE {
 *     status              PKIStatus,
 *     certId              CertId,
 *     willBeRevokedAt     GeneralizedTime,
 *     badSinceDate        GeneralizedTime,
 *     crlDetails          Extensions  OPTIONAL
 * }
 * </pre>
 */
public final class RevAnnContent {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("RevAnnContent");
	private Sequence seq;

	public RevAnnContent(Sequence seq) throws PkiException {
		// A sequence whose shape does not fit the registered schema is rejected here, so every
		// instance holds a checked sequence.
		if(!type.match(seq)) {
			throw new PkiException("bad RevAnnContent");
		}
		this.seq = seq;
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}
}
