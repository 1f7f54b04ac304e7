package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * <pre>
 * GeneralSubtree ::= SEQUENCE {
 *      base                    GeneralName,
 *      minimum         [0]     BaseDistance DEFAULT 0,
 *      maximum         [1]     BaseDistance OPTIONAL }
 * </pre>
 */
public final class GeneralSubtree {
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("GeneralSubtree");

	private Sequence seq;

	public GeneralSubtree(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not GeneralSubtree");
		this.seq = seq;
	}

	public GeneralName getBase() throws PkiException {
		return new GeneralName((TaggedValue) seq.get("base"));
	}

	/**
	 * minimum缺省时为0
	 */
	public int getMinimum() throws PkiException {
		TaggedValue value = (TaggedValue) seq.get("minimum");
		return ((net.belrerix.pki.encoding.asn1.Integer) value.getInnerValue()).getIntegerValue();
	}

	/**
	 * @return maximum，没有时返回null
	 */
	public BigInteger getMaximumValue() throws PkiException {
		TaggedValue value = (TaggedValue) seq.get("maximum");
		if (value == null)
			return null;
		return ((net.belrerix.pki.encoding.asn1.Integer) value.getInnerValue()).getValue();
	}

	public ASN1Object getASN1Object() {
		return seq;
	}
}
