/*
 * Wraps an ASN.1 Sequence only after it matches the IssuerSerial type fetched once from
 * ASN1TypeManager, and the field has no setter, so an instance always holds a matching value.
 * getASN1Object hands back that same Sequence.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * IssuerSerial结构（属性证书中使用，与cms.IssuerSerial不同，带可选的issuerUID）
 * 
 * <pre>
 * IssuerSerial ::= SEQUENCE {
 *      issuer         GeneralNames,
 *      serial         CertificateSerialNumber,
 *      issuerUID      UniqueIdentifier OPTIONAL
 * }
 * </pre>
 */
public final class IssuerSerial {
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("IssuerSerial");

	private Sequence value;

	/**
	 * A sequence the type rejects raises PkiException, and value is never set.
	 */
	public IssuerSerial(Sequence value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not IssuerSerial");
		this.value = value;
	}

	public ASN1Object getASN1Object() {
		return value;
	}
}
