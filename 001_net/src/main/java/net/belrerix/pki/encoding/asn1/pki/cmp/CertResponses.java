package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.tsp.PKIStatusInfo;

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
	private static final SequenceType responseType = (SequenceType) ASN1TypeManager.getInstance().get("CertResponse");
	private SequenceOf seqOf;

	public CertResponses(SequenceOf seqOf) throws PkiException {
		if(!type.match(seqOf)) {
			throw new PkiException("not CertResponses");
		}
		this.seqOf = seqOf;
	}

	/**
	 * Starts with no CertResponse.
	 */
	public CertResponses() {
		seqOf = new SequenceOf(type);
	}

	public static CertResponses decode(byte[] data) throws PkiException {
		return new CertResponses((SequenceOf)ASN1Object.decode(data, type));
	}

	/**
	 * 添加一个CertResponse
	 * @param certReqId 证书申请ID
	 * @param status 状态
	 * @param certifiedKeyPair 证书及私钥,可为null
	 * @param rspInfo 附加信息,可为null
	 */
	public void add(BigInteger certReqId, PKIStatusInfo status, CertifiedKeyPair certifiedKeyPair, byte[] rspInfo)
			throws PkiException {
		if(certReqId == null || status == null) {
			throw new PkiException("certReqId or status is NULL");
		}
		Sequence seq = new Sequence(responseType);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(certReqId));
		seq.add(status.getASN1Object());
		if(certifiedKeyPair != null) {
			seq.add(certifiedKeyPair.getASN1Object());
		}
		if(rspInfo != null) {
			seq.add(new OctetString(rspInfo));
		}
		seqOf.add(seq);
	}

	public int size() {
		return seqOf.size();
	}

	public BigInteger getCertReqId(int index) throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)((Sequence)seqOf.get(index)).get(0)).getValue();
	}

	public PKIStatusInfo getStatus(int index) throws PkiException {
		return new PKIStatusInfo((Sequence)((Sequence)seqOf.get(index)).get(1));
	}

	/**
	 * Returns null when the CertResponse has no certifiedKeyPair.
	 */
	public CertifiedKeyPair getCertifiedKeyPair(int index) throws PkiException {
		Sequence seq = (Sequence)seqOf.get(index);
		if(seq.size() > 2 && seq.get(2) instanceof Sequence) {
			return new CertifiedKeyPair((Sequence)seq.get(2));
		}
		return null;
	}

	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
