package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 证书确认状态(CMP CertStatus, registered as "CMPCertStatus")
 * <pre>
 * CertStatus ::= SEQUENCE {
 *     certHash    OCTET STRING,
 *     certReqId   INTEGER,
 *     statusInfo  PKIStatusInfo OPTIONAL
 * }
 * </pre>
 */
public final class CertStatus {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CMPCertStatus");
	private Sequence seq;

	public CertStatus(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("bad CertStatus");
		}
		this.seq = seq;
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}
}
