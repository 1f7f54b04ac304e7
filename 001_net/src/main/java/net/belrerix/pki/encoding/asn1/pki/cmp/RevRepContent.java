package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 撤销应答载荷域
 * <pre>
 * RevRepContent ::= SEQUENCE {
 *     status       SEQUENCE SIZE (1..MAX) OF PKIStatusInfo,
 *     revCerts [0] SEQUENCE SIZE (1..MAX) OF CertId OPTIONAL,
 *     crls     [1] SEQUENCE SIZE (1..MAX) OF CertificateList OPTIONAL
 * }
 * </pre>
 */
public final class RevRepContent {

	/**
	 * The type is looked up once per class load; the constructor matches every input against it.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("RevRepContent");
	private ASN1Data data;

	public RevRepContent(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("bad RevRepContent");
		}
		// Stores the sequence inside an ASN1Data labelled "RevRepContent"; getASN1Object casts
		// that value back to Sequence.
		this.data = new ASN1Data("RevRepContent", seq);
	}

	public Sequence getASN1Object() throws PkiException {
		return (Sequence)data.getValue();
	}
}
