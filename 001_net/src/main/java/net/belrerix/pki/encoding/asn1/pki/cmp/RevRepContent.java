package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.tsp.PKIStatusInfo;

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

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("RevRepContent");
	private ASN1Data data;

	public RevRepContent(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("bad RevRepContent");
		}
		this.data = new ASN1Data("RevRepContent", seq);
	}

	/**
	 * @param status 每个撤销请求的状态,不能为空
	 * @param revCerts 被撤销的证书,可为null
	 * @param crls CRL列表,可为null
	 */
	public RevRepContent(List<PKIStatusInfo> status, List<CertId> revCerts, List<X509CRL> crls) throws PkiException {
		if(status == null || status.size() == 0) {
			throw new PkiException("status is empty");
		}
		Sequence seq = new Sequence(type);
		SequenceOf seqOf = new SequenceOf((SequenceOfType) ASN1TypeManager.getInstance().get("RevRepContent.status"));
		for(PKIStatusInfo info : status) {
			seqOf.add(info.getASN1Object());
		}
		seq.add(seqOf);
		if(revCerts != null && revCerts.size() > 0) {
			seqOf = new SequenceOf((SequenceOfType) ASN1TypeManager.getInstance().get("RevRepContent.revCerts.0"));
			for(CertId certId : revCerts) {
				seqOf.add(certId.getASN1Object());
			}
			seq.add(new TaggedValue(128, 0, false, seqOf));
		}
		if(crls != null && crls.size() > 0) {
			seqOf = new SequenceOf((SequenceOfType) ASN1TypeManager.getInstance().get("RevRepContent.crls.0"));
			for(X509CRL crl : crls) {
				seqOf.add(crl.getASN1Object());
			}
			seq.add(new TaggedValue(128, 1, false, seqOf));
		}
		this.data = new ASN1Data("RevRepContent", seq);
	}

	public static RevRepContent decode(byte[] data) throws PkiException {
		return new RevRepContent((Sequence)ASN1Object.decode(data, type));
	}

	public ArrayList<PKIStatusInfo> getStatus() throws PkiException {
		SequenceOf seqOf = (SequenceOf)data.getValue("status");
		ArrayList<PKIStatusInfo> list = new ArrayList<PKIStatusInfo>();
		for(int i = 0; i < seqOf.size(); i++) {
			list.add(new PKIStatusInfo((Sequence)seqOf.get(i)));
		}
		return list;
	}

	/**
	 * Returns null when revCerts is absent.
	 */
	public ArrayList<CertId> getRevCerts() throws PkiException {
		SequenceOf seqOf = (SequenceOf)data.getValue("revCerts.value");
		if(seqOf == null) {
			return null;
		}
		ArrayList<CertId> list = new ArrayList<CertId>();
		for(int i = 0; i < seqOf.size(); i++) {
			list.add(new CertId((Sequence)seqOf.get(i)));
		}
		return list;
	}

	/**
	 * Returns null when crls is absent.
	 */
	public ArrayList<X509CRL> getCrls() throws PkiException {
		SequenceOf seqOf = (SequenceOf)data.getValue("crls.value");
		if(seqOf == null) {
			return null;
		}
		ArrayList<X509CRL> list = new ArrayList<X509CRL>();
		for(int i = 0; i < seqOf.size(); i++) {
			list.add(new X509CRL((Sequence)seqOf.get(i)));
		}
		return list;
	}

	public Sequence getASN1Object() throws PkiException {
		return (Sequence)data.getValue();
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
