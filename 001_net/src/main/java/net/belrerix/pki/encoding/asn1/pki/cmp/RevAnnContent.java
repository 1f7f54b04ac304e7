package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Extensions;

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
		if(!type.match(seq)) {
			throw new PkiException("bad RevAnnContent");
		}
		this.seq = seq;
	}

	public RevAnnContent(int status, CertId certId, Date willBeRevokedAt, Date badSinceDate, Extensions crlDetails)
			throws PkiException {
		if(certId == null || willBeRevokedAt == null || badSinceDate == null) {
			throw new PkiException("certId, willBeRevokedAt or badSinceDate is NULL");
		}
		seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(status));
		seq.add(certId.getASN1Object());
		seq.add(new GeneralizedTime(willBeRevokedAt));
		seq.add(new GeneralizedTime(badSinceDate));
		if(crlDetails != null) {
			seq.add(crlDetails.getASN1Object());
		}
	}

	public static RevAnnContent decode(byte[] data) throws PkiException {
		return new RevAnnContent((Sequence)ASN1Object.decode(data, type));
	}

	public int getStatus() throws PkiException {
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getIntegerValue();
	}

	public CertId getCertId() throws PkiException {
		return new CertId((Sequence)seq.get(1));
	}

	public Date getWillBeRevokedAt() throws PkiException {
		return ((GeneralizedTime)seq.get(2)).getTime();
	}

	public Date getBadSinceDate() throws PkiException {
		return ((GeneralizedTime)seq.get(3)).getTime();
	}

	/**
	 * Returns null when crlDetails is absent.
	 */
	public Extensions getCrlDetails() throws PkiException {
		if(seq.size() < 5) {
			return null;
		}
		return new Extensions((SequenceOf)seq.get(4));
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
