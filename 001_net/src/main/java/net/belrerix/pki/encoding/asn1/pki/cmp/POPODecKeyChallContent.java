package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * 解密密钥拥有证明挑战载荷域
 * <pre>
 * POPODecKeyChallContent ::= SEQUENCE OF Challenge
 * Challenge ::= SEQUENCE {
 *     owf                 AlgorithmIdentifier  OPTIONAL,
 *     witness             OCTET STRING,
 *     challenge           OCTET STRING
 * }
 * </pre>
 */
public final class POPODecKeyChallContent {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("POPODecKeyChallContent");
	private SequenceOf seqOf;

	public POPODecKeyChallContent(SequenceOf seqOf) throws PkiException {
		if(!type.match(seqOf)) {
			throw new PkiException("not POPODecKeyChallContent");
		}
		this.seqOf = seqOf;
	}

	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}
}
