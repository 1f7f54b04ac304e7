package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * <pre>
 * CertifiedKeyPair ::= SEQUENCE {
 *     certOrEncCert       CertOrEncCert,
 *     privateKey      [0] EncryptedValue      OPTIONAL,
 *     publicationInfo [1] PKIPublicationInfo  OPTIONAL
 * }
 * </pre>
 */
public final class CertifiedKeyPair {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CertifiedKeyPair");
	private ASN1Data data;

	public CertifiedKeyPair(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("bad CertifiedKeyPair");
		}
		this.data = new ASN1Data("CertifiedKeyPair", seq);
	}

	public Sequence getASN1Object() throws PkiException {
		return (Sequence)data.getValue();
	}
}
