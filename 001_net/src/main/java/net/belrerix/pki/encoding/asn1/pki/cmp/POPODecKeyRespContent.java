package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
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

	/**
	 * Starts with no value.
	 */
	public POPODecKeyRespContent() {
		seqOf = new SequenceOf(type);
	}

	public static POPODecKeyRespContent decode(byte[] data) throws PkiException {
		return new POPODecKeyRespContent((SequenceOf)ASN1Object.decode(data, type));
	}

	public void add(BigInteger value) throws PkiException {
		seqOf.add(new net.belrerix.pki.encoding.asn1.Integer(value));
	}

	public int size() {
		return seqOf.size();
	}

	public BigInteger get(int index) {
		return ((net.belrerix.pki.encoding.asn1.Integer)seqOf.get(index)).getValue();
	}

	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
