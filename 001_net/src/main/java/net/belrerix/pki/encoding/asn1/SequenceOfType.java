package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for ASN.1 SequenceOf type.
 */
public final class SequenceOfType extends ASN1Type {

	private ASN1Type type;
	private int min = 0;
	/**
	 * With no bound given, the count is limited only by memory.
	 */
	private int max = java.lang.Integer.MAX_VALUE;

	public SequenceOfType(ASN1Type type) {
		// Only this constructor checks for null; the others store a null type that fails later,
		// when it is used.
		if (type == null)
			throw new NullPointerException("type must not null");
		this.type = type;
	}

	public SequenceOfType(ASN1Type type, int min, int max) {
		this.type = type;
		this.min = min;
		this.max = max;
	}

	public SequenceOfType(ASN1Type type, int min) {
		this.type = type;
		this.min = min;
	}

	public ASN1Type getItemType() {
		return type;
	}

	/**
	 * Get max item count for this sequenceOf type.
	 * <p>
	 * When encoding or decoding the item count of the sequenceOf must not be
	 * more than this count.
	 */
	public int getMaxItemCount() {
		return max;
	}

	/**
	 * Get min item count for this sequenceOf type.When encoding or decoding the
	 * item count of the sequenceOf must not be less than this count.
	 */
	public int getMinItemCount() {
		return min;
	}

	/**
	 * encode value to stream
	 */
	@Override
	protected void encodeContent(OutputStream stream, ASN1Object value)
			throws IOException, ASN1Exception {
		SequenceOf seqof = (SequenceOf) value;
		int size = seqof.size();

		for (int i = 0; i < size; i++) {
			ASN1Object item = seqof.get(i);
			ASN1Type type = item.getASN1Type();
			type.encode(stream, item);
		}
	}

	/**
	 * Judge whether the <code>value</code> is an instance of SequenceOf for
	 * this type.
	 */
	@Override
	public boolean match(ASN1Object value) {
		if (!(value instanceof SequenceOf))
			return false;
		SequenceOf seqof = (SequenceOf) value;
		int size = seqof.size();
		// Checks the count bounds and every item, so a value that passes add() can still fail here
		// if it has fewer than min items.
		if (size < min || size > max)
			return false;
		for (int i = 0; i < size; i++) {
			if (!this.type.match(seqof.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Judge whether the <code>tag</code> match for this type or not.(Universal
	 * tag 0x10 and is constructed)
	 */
	@Override
	protected boolean matchTag(int tagclass, boolean constructed, int tagnumber) {
		if (tagclass != 0 || !constructed || tagnumber != 0x10)
			return false;
		return true;
	}

	@Override
	protected boolean matchLengthForm(boolean lengthForm) {
		return true;
	}

	/**
	 * Decode content to SequenceOf.
	 */
	@Override
	protected ASN1Object decodeContent(boolean constructed, byte[] content)
			throws ASN1Exception {
		if (!constructed)
			throw new ASN1Exception("sequenceof  must be constructed");

		try {
			SequenceOf seqof = new SequenceOf(this);
			ByteArrayInputStream stream = new ByteArrayInputStream(content);
			// Each element decode uses up its full encoding; a truncated element ends as an
			// exception, not a partial item.
			while (stream.available() > 0) {
				ASN1Object.LongOutputParam readLength = new ASN1Object.LongOutputParam();
				ASN1Object obj = ASN1Object.decode(stream, this.type,
						readLength);
				// add() already enforces max, so the max check after the loop is only a second
				// check.
				seqof.add(obj);
			}
			if (seqof.size() < min)
				throw new ASN1Exception("too little item");
			if (seqof.size() > max)
				throw new ASN1Exception("too much item");
			return seqof;
		} catch (IOException e) {
			throw new ASN1Exception("read content fail");
		}
	}

	/**
	 * Decode indefinite length form content to SequenceOf.
	 */
	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,
			ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		// Each element may be an item or the end-of-contents marker; the choice lets one decode
		// call tell them apart.
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("type", this.type);
		choiceType.add("endofContents", EndofContentsType.getInstance());

		SequenceOf seqof = new SequenceOf(this);
		long count = 0;
		ASN1Object.LongOutputParam tmpParam = new ASN1Object.LongOutputParam();
		while (true) {
			ASN1Object obj = ASN1Object.decode(stream, choiceType, tmpParam);
			// The terminator's bytes are counted too, so readLength covers everything through
			// end-of-contents.
			count += tmpParam.value;
			if (obj instanceof EndofContents) {
				break;
			}
			seqof.add(obj);
		}

		if (seqof.size() < min)
			throw new ASN1Exception("too little item");
		if (seqof.size() > max)
			throw new ASN1Exception("too much item");
		readLength.value = count;
		return seqof;
	}

	@Override
	protected boolean matchConstructed(boolean constructed) {
		if (constructed)
			return true;
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SequenceOfType))
			return false;
		SequenceOfType seqofType = (SequenceOfType) obj;
		if (!this.type.equals(seqofType.type))
			return false;
		if (this.min != seqofType.min)
			return false;
		if (this.max != seqofType.max)
			return false;
		return true;
	}

	/**
	 * Judge whether the BER encoding byte stream for this object.
	 */
	@Override
	protected boolean matchContent(boolean constructed,
			boolean includeIndefiniteForm, InputStream stream, long length)
			throws IOException {
		if (!constructed)
			return false;

		int count = 0;
		// A child that reads past the declared length makes length negative, ends the loop and
		// fails the check below.
		while (length > 0) {
			ASN1Object.LongOutputParam readLength = new ASN1Object.LongOutputParam();
			if (!ASN1Object.match(includeIndefiniteForm, stream, this.type,
					readLength))
				return false;
			// E.g. length 10 with children of 4 and 6 bytes leaves 0 with count 2.
			length -= readLength.value;
			count++;
		}
		if (length != 0)
			return false;

		if (count < min)
			return false;
		if (count > max)
			return false;

		return true;
	}

	/**
	 * Judge whether the BER encoding byte stream array for this object.(in
	 * indefinite-length mode)
	 */
	@Override
	protected boolean matchIndefiniteFormContent(
			boolean includeIndefiniteForm, InputStream stream,
			ASN1Object.LongOutputParam readLength) throws IOException {
		ChoiceType choiceType = new ChoiceType();

		try {
			choiceType.add("type", this.type);
			choiceType.add("endofContents", EndofContentsType.getInstance());
		} catch (ASN1Exception e) {
			// A ChoiceType failure is reported as no match, since this method can throw only
			// IOException.
			return false;
		}

		int count = 0;
		long ret = 0;
		ASN1Object.LongOutputParam tempParam = new ASN1Object.LongOutputParam();
		while (true) {
			ASN1Type retType = ASN1Object.getMatchType(includeIndefiniteForm,
					stream, choiceType, tempParam);
			if (retType == null)
				return false;
			ret += tempParam.value;
			if (retType instanceof EndofContentsType) {
				break;
			}
			// The terminator is not counted as an item, so min and max apply to real elements
			// only.
			count++;
		}

		if (count < min)
			return false;
		if (count > max)
			return false;

		readLength.value = ret;
		return true;
	}
}
