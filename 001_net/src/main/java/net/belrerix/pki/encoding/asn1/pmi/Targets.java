/*
 * Holds an ordered list of Target choices as a SequenceOf, either built empty and filled with add,
 * or taken from a checked or decoded SequenceOf. Elements are kept only in encoded form, and get
 * rebuilds a Target from its TaggedValue on each call.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class Targets {
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager
			.getInstance().get("Targets");
	private SequenceOf value;

	public Targets() {
		this.value = new SequenceOf(type);
	}

	public Targets(SequenceOf value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not Targets");
		this.value = value;
	}

	/**
	 * Appends the target's encoding and returns this so calls can be chained.
	 */
	public Targets add(Target target) throws PkiException {
		this.value.add(target.getASN1Object());
		return this;
	}

	public static Targets decode(byte[] data) throws PkiException {
		ASN1Object obj = ASN1Object.decode(data, type);
		if (!type.match(obj))
			throw new PkiException("not Targets");
		return new Targets((SequenceOf) obj);
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}

	public ASN1Object getASN1Object() throws PkiException {
		return this.value;
	}

	public int size() {
		return this.value.size();
	}

	/**
	 * Each element must be a TaggedValue that matches the Target choice, or the Target constructor
	 * throws.
	 */
	public Target get(int index) throws PkiException {
		return new Target((TaggedValue) value.get(index));
	}
}
