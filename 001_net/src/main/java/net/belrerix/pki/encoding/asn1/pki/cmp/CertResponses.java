package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * The response field of CertRepMessage: SEQUENCE OF CertResponse.
 * <pre>
 * CertResponse ::= SEQUENCE {
 *     certReqId           INTEGER,
 *     status              PKIStatusInfo,
 *     certifiedKeyPair    CertifiedKeyPair    OPTIONAL,
 *     rspInfo             OCTET STRING        OPTIONAL
 * }
 * </pre>
 */
public final class CertResponses {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("CertRepMessage.response");
	private SequenceOf seqOf;

	public CertResponses(SequenceOf seqOf) throws PkiException {
		if(!type.match(seqOf)) {
			throw new PkiException("not CertResponses");
		}
		this.seqOf = seqOf;
	}

	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}
}
