package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X500Name;

/**
 * 证书模板(RFC4211 CertTemplate),所有字段均可选。
 * subject is [5] explicit Name, publicKey is [6] implicit SubjectPublicKeyInfo.
 */
public final class CertTemplate {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CertTemplate");
	private ASN1Data data;

	public CertTemplate(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("bad CertTemplate");
		}
		this.data = new ASN1Data("CertTemplate", seq);
	}

	/**
	 * Returns null when the template has no subject.
	 */
	public X500Name getSubject() throws PkiException {
		ASN1Object obj = data.getValue("subject.value");
		if(obj == null) {
			return null;
		}
		return new X500Name((SequenceOf)obj);
	}

	/**
	 * Returns null when the template has no public key.
	 */
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws PkiException {
		ASN1Object obj = data.getValue("publicKey.value");
		if(obj == null) {
			return null;
		}
		return new SubjectPublicKeyInfo((Sequence)obj);
	}
}
