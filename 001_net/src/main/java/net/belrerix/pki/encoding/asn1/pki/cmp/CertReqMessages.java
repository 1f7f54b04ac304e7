package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * 证书申请消息载荷域: SEQUENCE SIZE (1..MAX) OF CertReqMsg (RFC4211).
 * Each CertReqMsg is held as its Sequence {certReq, popo, regInfo}.
 */
public final class CertReqMessages {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("CertReqMessages");
	private SequenceOf seqOf;

	public CertReqMessages(SequenceOf seqOf) throws PkiException {
		if(!type.match(seqOf)) {
			throw new PkiException("not CertReqMessages");
		}
		this.seqOf = seqOf;
	}

	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}
}
