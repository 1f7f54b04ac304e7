package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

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

	/**
	 * @param certOrEncCert 证书或加密证书
	 * @param privateKey 加密的私钥,可为null
	 */
	public CertifiedKeyPair(CertOrEncCert certOrEncCert, EncryptedValue privateKey) throws PkiException {
		if(certOrEncCert == null) {
			throw new PkiException("certOrEncCert is NULL");
		}
		Sequence seq = new Sequence(type);
		seq.add(certOrEncCert.getASN1Object());
		if(privateKey != null) {
			seq.add(new TaggedValue(128, 0, false, privateKey.getASN1Object()));
		}
		this.data = new ASN1Data("CertifiedKeyPair", seq);
	}

	public static CertifiedKeyPair decode(byte[] data) throws PkiException {
		return new CertifiedKeyPair((Sequence)ASN1Object.decode(data, type));
	}

	public CertOrEncCert getCertOrEncCert() throws PkiException {
		return new CertOrEncCert((TaggedValue)((Sequence)data.getValue()).get(0));
	}

	/**
	 * Returns null when the optional privateKey is absent.
	 */
	public EncryptedValue getPrivateKey() throws PkiException {
		ASN1Object obj = data.getValue("privateKey.value");
		if(obj == null) {
			return null;
		}
		return new EncryptedValue((Sequence)obj);
	}

	public Sequence getASN1Object() throws PkiException {
		return (Sequence)data.getValue();
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
