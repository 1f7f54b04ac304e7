package net.belrerix.pki.encoding.asn1;

/**
 * ASN1 Tagged object.
 * 
 */
public final class TaggedValue extends ASN1Object {
	private ASN1Type type;
	private int tagClass;
	private int tagNumber;
	private boolean isImplicit;
	private ASN1Object innerObject;

	/**
	 * Creates TaggedValue of type <tt>type</tt>, inner value innerValue.
	 * 
	 * @param type
	 *            the tagged type
	 * @param innerValue
	 *            the inner value
	 * @throws ASN1Exception
	 *             if <tt>type</tt> does not match <tt>innerValue</tt>.
	 */
	public TaggedValue(TaggedType type, ASN1Object innerValue)
			throws ASN1Exception {
		// The inner value is checked against the inner type, not against this tagged type.
		if (!type.getInnerType().match(innerValue))
			throw new ASN1Exception("ASN1 Type Mismatch");
		this.type = type;
		this.tagClass = type.getTagClass();
		this.tagNumber = type.getTagNumber();
		this.isImplicit = type.isImplicitType();
		this.innerObject = innerValue;
	}

	/**
	 * Creates TaggedValue tagging with tagClass tagNumber, implicit
	 * implicitType, and inner value innerValue of type innerType.
	 * 
	 * @param tagClass
	 *            the tagging class
	 * @param tagNumber
	 *            the tagging tag number
	 * @param implicitType
	 *            whether implicit tagging
	 * @param innerValue
	 *            the inner value
	 * @param innerType
	 *            the inner type to tagging
	 * @throws ASN1Exception
	 *             if <tt>innerType</tt> does not match <tt>innerValue</tt>
	 */
	public TaggedValue(int tagClass, int tagNumber, boolean implicitType,
			ASN1Object innerValue, ASN1Type innerType) throws ASN1Exception {
		// The value is checked against innerType, but the tagged type is built from innerType; the
		// value's own type is not consulted.
		if (!innerType.match(innerValue))
			throw new ASN1Exception("ASN1 Type Mismatch");
		init(tagClass, tagNumber, implicitType, innerValue, new TaggedType(
				tagClass, tagNumber, implicitType, innerType));
	}

	/**
	 * Creates TaggedValue tagging with tagClass tagNumber, implicit
	 * implicitType, and inner value innerValue. The inner type is taken from
	 * the inner value.
	 * 
	 * @param tagClass
	 *            the tagging class
	 * @param tagNumber
	 *            the tagging tag number
	 * @param implicitType
	 *            whether implicit tagging
	 * @param innerValue
	 *            the inner value
	 * @throws ASN1Exception
	 *             if implicit tagging with ChoiceType
	 */
	public TaggedValue(int tagClass, int tagNumber, boolean implicitType,
			ASN1Object innerValue) throws ASN1Exception {
		// Building the TaggedType here throws if implicit tagging is applied to a CHOICE.
		init(tagClass, tagNumber, implicitType, innerValue, new TaggedType(
				tagClass, tagNumber, implicitType, innerValue.getASN1Type()));
	}

	private void init(int tagClass, int tagNumber, boolean implicitType,
			ASN1Object innerValue, ASN1Type type) {
		this.tagClass = tagClass;
		this.tagNumber = tagNumber;
		this.isImplicit = implicitType;
		this.innerObject = innerValue;
		this.type = type;
	}

	public int getTagClass() {
		return tagClass;
	}

	public int getTagNumber() {
		return tagNumber;
	}

	public boolean isConstructed() {
		// Explicit tagging is always constructed; implicit takes on the inner value's form.
		if (isImplicit)
			return innerObject.isConstructed();
		return true;
	}

	public boolean isIndefiniteFormLength() {
		return innerObject.isIndefiniteFormLength();
	}

	/**
	 * Explicit content is the inner value's whole encoding (tag, length and content), not just its
	 * content length.
	 */
	public long getContentLength() {
		if (isImplicit)
			return innerObject.getContentLength();
		else
			return innerObject.getASN1Type().getEncodeLength(innerObject);
	}

	public ASN1Type getASN1Type() {
		return type;
	}

	/**
	 * Determines whether the value is tagging implicit tagging.
	 * 
	 * @return true if tagging implicit implicit tagging.
	 */
	public boolean isImplicitType() {
		return isImplicit;
	}

	/**
	 * Gets the inner value.
	 * 
	 * @return the inner value.
	 */
	public ASN1Object getInnerValue() {
		return this.innerObject;
	}

	/**
	 * The type object is not compared; tag class, number, implicitness and inner value decide
	 * equality.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof TaggedValue))
			return false;
		TaggedValue tag = (TaggedValue) obj;
		if (tag.getTagClass() != getTagClass())
			return false;
		if (tag.isImplicitType() != isImplicitType())
			return false;
		if (tag.getTagNumber() != getTagNumber())
			return false;
		return getInnerValue().equals(tag.getInnerValue());
	}
}
