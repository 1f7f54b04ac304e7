/*
 * Pairs an object identifier with an arbitrary ASN.1 value and keeps a Sequence of the two tagged
 * members for encoding. It is built either from an identifier string and a value, or by reading a
 * checked Sequence by position. RFC3281Clearance uses both directions: it adds getASN1Object
 * results to its set and parses each set element with the Sequence constructor.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class SecurityCategory {
	private static final SequenceType securityCategoryType = (SequenceType) ASN1TypeManager
			.getInstance().get("SecurityCategory");
	private static final TaggedType typeType = (TaggedType) ASN1TypeManager
			.getInstance().get("SecurityCategory.type");
	private static final TaggedType valueType = (TaggedType) ASN1TypeManager
			.getInstance().get("SecurityCategory.value");

	private ObjectIdentifier type;
	private ASN1Object value;
	private Sequence sequence;

	/**
	 * The value is taken as given and is always written as the second tagged member.
	 */
	public SecurityCategory(String type, ASN1Object value) throws PkiException {
		this.type = new ObjectIdentifier(type);
		this.value = value;

		this.sequence = new Sequence(securityCategoryType);
		this.sequence.add(new TaggedValue(typeType, this.type));
		this.sequence.add(new TaggedValue(valueType, this.value));
	}

	public SecurityCategory(Sequence sequence) throws PkiException {
		if (!securityCategoryType.match(sequence))
			throw new PkiException("not SecurityCategory");

		this.sequence = sequence;
		// Members are read by position: element 0 holds the identifier, and element 1, when the
		// sequence has one, holds the value.
		TaggedValue tObj = (TaggedValue) sequence.get(0);
		this.type = (ObjectIdentifier) tObj.getInnerValue();
		// A one-element sequence means the value member is absent, so getValue returns null.
		if (sequence.size() == 1)
			this.value = null;
		else {
			tObj = (TaggedValue) sequence.get(1);
			this.value = tObj.getInnerValue();
		}
	}

	public static SecurityCategory decode(byte[] data) throws PkiException {
		ASN1Object obj = ASN1Object.decode(data, securityCategoryType);
		if (!securityCategoryType.match(obj))
			throw new PkiException("not SecurityCategory");
		return new SecurityCategory((Sequence) obj);
	}

	public static SequenceType getASN1Type() {
		return securityCategoryType;
	}

	public Sequence getASN1Object() {
		return this.sequence;
	}

	public String getType() {
		return this.type.getString();
	}

	public ASN1Object getValue() {
		return this.value;
	}
}
