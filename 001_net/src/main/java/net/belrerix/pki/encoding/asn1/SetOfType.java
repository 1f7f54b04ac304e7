/*
 * Describes an ASN.1 SET OF: a universal, constructed tag-17 element whose items must all match
 * one inner type, with an item count between min and max (by default 0 and Integer.MAX_VALUE).
 * Values are SetOf objects. encodeContent calls sort() on the value and writes each item, while
 * match checks the count and then every item against the inner type. decodeContent reads a
 * definite-length content buffer one item at a time, and decodeIndefiniteFormContent reads from
 * the stream until an end-of-contents element, using a ChoiceType that accepts either the inner
 * type or that marker. matchContent and matchIndefiniteFormContent follow the same two paths, but
 * they only check the bytes and build no values.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The set of Type.
 * 
 */
public final class SetOfType extends ASN1Type {
	/**
	 * Type that every item must match: decoding reads each item with it, and match checks each
	 * item against it.
	 */
	private ASN1Type type;
	private int min = 0;
	private int max = java.lang.Integer.MAX_VALUE;

	/**
	 * Create the SetOfType object of type <tt>type</tt>
	 * 
	 * @param type
	 *            the inner type
	 */
	public SetOfType(ASN1Type type) {
		this.type = type;
	}

	/**
	 * Creates the SetOfType object of type <tt>type</tt>, min size is
	 * <tt>min</tt> and max size is <tt>max</tt>
	 * 
	 * @param type
	 *            the inner type
	 * @param min
	 *            the minimize size
	 * @param max
	 *            the maximize size
	 */
	public SetOfType(ASN1Type type, int min, int max) {
		this.type = type;
		this.min = min;
		// Nothing checks that min <= max; with min above max, every value fails match and every
		// decode throws.
		this.max = max;
	}

	/**
	 * Creates the SetOfType object of type <tt>type</tt>, min size is
	 * <tt>min</tt> and max size is unlimited.
	 * 
	 * @param type
	 *            the inner type
	 * @param min
	 *            the minimize size
	 */
	public SetOfType(ASN1Type type, int min) {
		this.type = type;
		this.min = min;
	}

	/**
	 * Gets the inner type.
	 * 
	 * @return the inner type
	 */
	public ASN1Type getItemType() {
		return type;
	}

	/**
	 * Gets the maximize size.
	 * 
	 * @return the maximize size.
	 */
	public int getMaxItemCount() {
		return max;
	}

	/**
	 * Gets the minimize size.
	 * 
	 * @return the minimize size.
	 */
	public int getMinItemCount() {
		return min;
	}

	protected void encodeContent(OutputStream stream, ASN1Object value)
			throws IOException, ASN1Exception {
		SetOf setof = (SetOf) value;
		// sort() is called on the value itself before any item is written, so items are written in
		// whatever order it leaves them.
		setof.sort();
		int size = setof.size();
		for (int i = 0; i < size; i++) {
			ASN1Object item = setof.get(i);

			// Each item is written with its own type's full encode (tag, length and content),
			// because the content of a SET OF is a run of complete elements.
			item.getASN1Type().encode(stream, item);
		}
	}

	public boolean match(ASN1Object value) {
		if (!(value instanceof SetOf))
			return false;
		SetOf setof = (SetOf) value;
		int size = setof.size();
		// Example: with min 1 and max 3, an empty set or a set of four items fails here before any
		// item is checked.
		if (size < min || size > max)
			return false;
		for (int i = 0; i < size; i++) {
			if (!type.match(setof.get(i)))
				return false;
		}
		return true;
	}

	protected boolean matchTag(int tagClass, boolean isConstructed,
			int tagNumber) {
		// universal class, constructed, SET OF (17)
		if (tagClass == 0)
			if (isConstructed)
				if (tagNumber == 17) {
					return true;
				}
		return false;
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	/**
	 * content must not be null
	 */
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content)
			throws ASN1Exception {
		if (!isConstructed)
			throw new ASN1Exception("setof  must be constructed");
		try {
			SetOf setof = new SetOf(this, true);
			ByteArrayInputStream stream = new ByteArrayInputStream(content);
			// Items are read until the buffer is used up. Empty content gives an empty set, which
			// fails below only if min is above zero.
			while (stream.available() > 0) {
				ASN1Object.LongOutputParam readLength = new ASN1Object.LongOutputParam();
				ASN1Object obj = ASN1Object.decode(stream, type, readLength);
				setof.add(obj);
			}
			if (setof.size() < min)
				throw new ASN1Exception("too little item");
			if (setof.size() > max)
				throw new ASN1Exception("too much item");
			return setof;
		} catch (IOException e) {
			throw new ASN1Exception("read content fail");
		}
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,
			ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		// The choice lets each read accept either an item of the inner type or the end-of-contents
		// marker that closes an indefinite-length body.
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("type", type);
		choiceType.add("endofContents", EndofContentsType.getInstance());

		SetOf setof = new SetOf(this, true);
		long length = 0;
		ASN1Object.LongOutputParam tempLength = new ASN1Object.LongOutputParam();
		while (true) {
			ASN1Object obj = ASN1Object.decode(stream, choiceType, tempLength);
			// The marker's own bytes are added too, so readLength covers the whole body including
			// the terminator.
			length += tempLength.value;

			if (obj instanceof EndofContents)
				break;

			setof.add(obj);
		}
		if (setof.size() < min)
			throw new ASN1Exception("too little item");
		if (setof.size() > max)
			throw new ASN1Exception("too much item");
		readLength.value = length;
		return setof;
	}

	protected boolean matchConstructed(boolean isConstructed) {
		if (isConstructed)
			return true;
		else
			return false;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof SetOfType)) {
			return false;
		}
		SetOfType setofType = (SetOfType) obj;
		if (!type.equals(setofType.type))
			return false;
		if (min != setofType.min)
			return false;
		if (max != setofType.max)
			return false;
		return true;
	}

	protected boolean matchContent(boolean isConstructed,
			boolean allowConstructed, InputStream stream, long length)
			throws IOException {
		if (!isConstructed)
			return false;
		int count = 0;
		while (length > 0) {
			ASN1Object.LongOutputParam readLength = new ASN1Object.LongOutputParam();
			if (!ASN1Object.match(isConstructed, stream, type, readLength))
				return false;
			count++;
			length = length - readLength.value;
		}
		// If the items used more bytes than length, length goes negative and the loop stops; this
		// check rejects that overrun.
		if (length != 0)
			return false;
		if (count < min)
			return false;
		if (count > max)
			return false;
		return true;
	}

	protected boolean matchIndefiniteFormContent(boolean allowConstructed,
			InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException {
		ChoiceType choiceType = new ChoiceType();
		try {
			choiceType.add("type", type);
			choiceType.add("endofContents", EndofContentsType.getInstance());
		} catch (ASN1Exception e) {
			return false;
		}

		long length = 0;
		ASN1Object.LongOutputParam tempLength = new ASN1Object.LongOutputParam();
		int count = 0;
		while (true) {
			ASN1Type matchType = ASN1Object.getMatchType(allowConstructed,
					stream, choiceType, tempLength);
			// A null result means the next element is neither an item nor the end-of-contents
			// marker.
			if (matchType == null)
				return false;
			length += tempLength.value;
			if (matchType instanceof EndofContentsType)
				break;
			count++;
		}
		if (count < min)
			return false;
		if (count > max)
			return false;
		readLength.value = length;
		return true;
	}
}
