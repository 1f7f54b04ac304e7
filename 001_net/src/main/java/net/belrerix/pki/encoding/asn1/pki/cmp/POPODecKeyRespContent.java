package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * 解密密钥拥有证明应答载荷域: POPODecKeyRespContent ::= SEQUENCE OF INTEGER,
 * one decrypted challenge value per Challenge.
 */
public final class POPODecKeyRespContent {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("POPODecKeyRespContent");
	private SequenceOf seqOf;

	public POPODecKeyRespContent(SequenceOf seqOf) throws PkiException {
		if(!type.match(seqOf)) {
			throw new PkiException("not POPODecKeyRespContent");
		}
		this.seqOf = seqOf;
	}

	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}
}
