package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.tsp.PKIStatusInfo;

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

	/**
	 * @param certHash 证书的哈希值
	 * @param certReqId 证书申请ID
	 * @param statusInfo 状态,可为null
	 */
	public CertStatus(byte[] certHash, BigInteger certReqId, PKIStatusInfo statusInfo) throws PkiException {
		if(certHash == null) {
			throw new PkiException("certHash is NULL");
		}
		if(certReqId == null) {
			throw new PkiException("certReqId is NULL");
		}
		seq = new Sequence(type);
		seq.add(new OctetString(certHash));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(certReqId));
		if(statusInfo != null) {
			seq.add(statusInfo.getASN1Object());
		}
	}

	public static CertStatus decode(byte[] data) throws PkiException {
		return new CertStatus((Sequence)ASN1Object.decode(data, type));
	}

	public byte[] getCertHash() throws PkiException {
		return ((OctetString)seq.get(0)).getValue();
	}

	public BigInteger getCertReqId() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getValue();
	}

	/**
	 * Returns null when the optional statusInfo is absent.
	 */
	public PKIStatusInfo getStatusInfo() throws PkiException {
		if(seq.size() < 3) {
			return null;
		}
		return new PKIStatusInfo((Sequence)seq.get(2));
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
