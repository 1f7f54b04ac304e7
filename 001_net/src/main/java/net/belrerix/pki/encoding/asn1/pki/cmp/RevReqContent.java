package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Extensions;

/**
 * 撤销请求载荷域
 * <pre>
 * RevReqContent ::= SEQUENCE OF RevDetails
 * RevDetails ::= SEQUENCE {
 *     certDetails         CertTemplate,
 *     crlEntryDetails     Extensions       OPTIONAL
 * }
 * </pre>
 */
public final class RevReqContent {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("RevReqContent");
	private static final SequenceType revDetailsType = (SequenceType) ASN1TypeManager.getInstance().get("RevDetails");
	private SequenceOf seqOf;

	public RevReqContent(SequenceOf seqOf) throws PkiException {
		if(!type.match(seqOf)) {
			throw new PkiException("not RevReqContent");
		}
		this.seqOf = seqOf;
	}

	/**
	 * Starts with no RevDetails.
	 */
	public RevReqContent() {
		seqOf = new SequenceOf(type);
	}

	public static RevReqContent decode(byte[] data) throws PkiException {
		return new RevReqContent((SequenceOf)ASN1Object.decode(data, type));
	}

	/**
	 * 添加一个RevDetails
	 * @param certDetails 要撤销的证书
	 * @param crlEntryDetails CRL项扩展,可为null
	 */
	public void add(CertTemplate certDetails, Extensions crlEntryDetails) throws PkiException {
		if(certDetails == null) {
			throw new PkiException("certDetails is NULL");
		}
		Sequence seq = new Sequence(revDetailsType);
		seq.add(certDetails.getASN1Object());
		if(crlEntryDetails != null) {
			seq.add(crlEntryDetails.getASN1Object());
		}
		seqOf.add(seq);
	}

	public int size() {
		return seqOf.size();
	}

	public CertTemplate getCertDetails(int index) throws PkiException {
		return new CertTemplate((Sequence)((Sequence)seqOf.get(index)).get(0));
	}

	/**
	 * Returns null when the RevDetails has no crlEntryDetails.
	 */
	public Extensions getCrlEntryDetails(int index) throws PkiException {
		Sequence seq = (Sequence)seqOf.get(index);
		if(seq.size() < 2) {
			return null;
		}
		return new Extensions((SequenceOf)seq.get(1));
	}

	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
