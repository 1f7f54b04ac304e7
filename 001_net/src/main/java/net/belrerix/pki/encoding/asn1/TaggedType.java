/*
 * Describes an ASN.1 tagged type: a tag class and number around an inner type. With implicit
 * tagging, the tag replaces the inner tag and the content is the inner content. With explicit
 * tagging, the content is the complete inner element. Every encode, decode and match method
 * branches on isImplicit. Implicit cases call the inner type's content-level methods, and explicit
 * cases run a full ASN1Object decode or match over the content. Decoded results are TaggedValue
 * objects built from this type and the inner value.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN1 Tagged Type.
 * 
 */
public final class TaggedType extends ASN1Type {
	private boolean isImplicit;
	private int tagClass;
	private int tagNumber;
	private ASN1Type innerType;

	/**
	 * Creates TaggedType, which tagging tagClass, tagNumber, implicit, with
	 * inner type innerType
	 * 
	 * @param tagClass
	 *            the tagging tagClass
	 * @param tagNumber
	 *            the tagging tagNumber
	 * @param implicit
	 *            whether implicit tagging
	 * @param innerType
	 *            the tagged type
	 * @throws ASN1Exception
	 *             if tagged choice and implicit tagging
	 */
	public TaggedType(int tagClass, int tagNumber, boolean implicit,
			ASN1Type innerType) throws ASN1Exception {
		this.tagClass = tagClass;
		this.tagNumber = tagNumber;
		isImplicit = implicit;
		this.innerType = innerType;
		// A CHOICE has no tag of its own to replace, so implicit tagging of one is refused when
		// the type is built.
		if ((innerType instanceof ChoiceType) && implicit)
			throw new ASN1Exception("choice must not be implicit");
	}

	/**
	 * Gets the tagging tagClass.
	 * 
	 * @return the tagging tagClass.
	 */
	public int getTagClass() {
		return tagClass;
	}

	/**
	 * Gets the tagging tagNumber.
	 * 
	 * @return the tagging tagNumber.
	 */
	public int getTagNumber() {
		return tagNumber;
	}

	/**
	 * Determines whether this tagging is implicit.
	 * 
	 * @return true if the tagging is implicit.
	 */
	public boolean isImplicitType() {
		return isImplicit;
	}

	/**
	 * Gets the inner type.
	 * 
	 * @return the inner type.
	 */
	public ASN1Type getInnerType() {
		return innerType;
	}

	protected void encodeContent(OutputStream stream, ASN1Object value)
			throws IOException, ASN1Exception {
		TaggedValue taggedValue = (TaggedValue) value;
		ASN1Object innerValue = taggedValue.getInnerValue();
		// Implicit writes only the inner content, so the inner tag never appears. Explicit writes
		// the inner element whole, with its tag and length, as this element's content.
		if (taggedValue.isImplicitType())
			innerValue.getASN1Type().encodeContent(stream, innerValue);
		else
			innerValue.getASN1Type().encode(stream, innerValue);
	}

	public boolean match(ASN1Object value) {
		if (!(value instanceof TaggedValue))
			return false;
		TaggedValue tagValue = (TaggedValue) value;
		if (tagClass != tagValue.getTagClass())
			return false;
		if (tagNumber != tagValue.getTagNumber())
			return false;
		// Tag class, tag number and tagging mode must all agree before the inner value is checked
		// against the inner type.
		if (isImplicit != tagValue.isImplicitType())
			return false;
		return innerType.match(tagValue.getInnerValue());
	}

	protected boolean matchTag(int tagClass, boolean isConstructed,
			int tagNumber) {
		if (this.tagClass != tagClass)
			return false;
		if (this.tagNumber != tagNumber)
			return false;
		// An explicit tag always wraps a complete element, so its encoding must be constructed. An
		// implicit tag accepts whichever form the inner type allows.
		if (!isImplicit) {
			if (!isConstructed)
				return false;
			return true;
		} else {
			return innerType.matchConstructed(isConstructed);
		}
	}

	protected boolean matchConstructed(boolean isConstructed) {
		if (!isImplicit)
			if (!isConstructed)
				return false;
			else
				return true;
		else
			return innerType.matchConstructed(isConstructed);
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		if (!isImplicit)
			return true;
		// primitive-only inner types never use the indefinite length form
		if ((innerType instanceof BooleanType) ||
				(innerType instanceof EnumeratedType) ||
				(innerType instanceof IntegerType) ||
				(innerType instanceof NullType) ||
				(innerType instanceof ObjectIdentifierType)) {
			if (isIndefiniteFormLength)
				return false;
			else
				return true;
		}
		// A nested implicit tag is checked the same way. A chain of implicit tags around an
		// INTEGER therefore still rejects the indefinite form, while an explicit inner tag accepts
		// either form.
		if (innerType instanceof TaggedType) {
			TaggedType taggedType = (TaggedType) innerType;
			return taggedType.matchLengthForm(isIndefiniteFormLength);
		}
		return true;
	}

	protected ASN1Object decodeContent(boolean isConstructed, byte[] content)
			throws ASN1Exception {
		if (isImplicit) {
			ASN1Object innerValue = innerType.decodeContent(isConstructed,
					content);
			if (innerValue == null)
				return null;
			return new TaggedValue(this, innerValue);
		} else {
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(content);
				ASN1Object.LongOutputParam readLength = new ASN1Object.LongOutputParam();
				ASN1Object obj = ASN1Object.decode(stream, innerType,
						readLength);
				// The inner element must fill the content exactly. For example, 5 content bytes
				// holding a 3-byte inner element leave 2 stray bytes, and this raises the error.
				if (readLength.value != content.length) 
					throw new ASN1Exception("length error");
				if (obj == null)
					return null;
				return new TaggedValue(this, obj);
			} catch (IOException e) {
				throw new ASN1Exception("read content fail");
			}
		}
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,
			ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		if (isImplicit)
			return new TaggedValue(this, innerType.decodeIndefiniteFormContent(
					stream, readLength));
		else {
			// Explicit indefinite form: one inner element followed by an end-of-contents element,
			// with both sizes added into readLength.
			long length = 0;
			ASN1Object.LongOutputParam tempLength = new ASN1Object.LongOutputParam();
			ASN1Object obj = ASN1Object.decode(stream, innerType, tempLength);
			length += tempLength.value;
			ASN1Object.decode(stream, EndofContentsType.getInstance(),
					tempLength);
			length += tempLength.value;
			readLength.value = length;
			return new TaggedValue(this, obj);
		}
	}

	protected boolean matchContent(boolean isConstructed,
			boolean allowConstructed, InputStream stream, long length)
			throws IOException {
		if (isImplicit)
			return innerType.matchContent(isConstructed, allowConstructed,
					stream, length);
		else {
			ASN1Object.LongOutputParam readLength = new ASN1Object.LongOutputParam();
			if (!ASN1Object.match(allowConstructed, stream, innerType, readLength))
				return false;
			// The single inner element must account for the whole definite length, so any trailing
			// bytes make the match fail.
			if (readLength.value != length)
				return false;
			return true;
		}
	}

	protected boolean matchIndefiniteFormContent(boolean allowConstructed,
			InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException {
		if (isImplicit)
			return innerType.matchIndefiniteFormContent(allowConstructed, stream, readLength);
		long length = 0;
		ASN1Object.LongOutputParam tempLength = new ASN1Object.LongOutputParam();
		if (!ASN1Object.match(allowConstructed, stream, innerType, tempLength))
			return false;
		length += tempLength.value;
		try {
			// A failure while reading the end-of-contents marker becomes a false result instead of
			// an exception.
			ASN1Object.decode(stream, EndofContentsType.getInstance(), tempLength);
		} catch (ASN1Exception e) {
			return false;
		}
		length += tempLength.value;
		readLength.value = length;
		return true;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TaggedType)) {
			return false;
		}
		TaggedType tagged = (TaggedType) obj;
		if (!innerType.equals(tagged.innerType))
			return false;
		if (tagNumber != tagged.tagNumber)
			return false;
		if (isImplicit != tagged.isImplicit)
			return false;
		if (tagClass != tagged.tagClass)
			return false;
		return true;
	}
	
}
