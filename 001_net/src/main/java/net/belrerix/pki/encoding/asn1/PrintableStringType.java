package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN.1 PrintableString Type.
 * <p>
 * Type name [universal tag]<br>
 * PrintableString [universal 19]
 */
public final class PrintableStringType extends ASN1Type {
	private PrintableStringType() {
	}

	private static final PrintableStringType value = new PrintableStringType();

	/**
	 * Get the single instance of the PrintableStringType.
	 */
	public static PrintableStringType getInstance() {
		return value;
	}

	@Override
	protected void encodeContent(OutputStream stream, ASN1Object value)
			throws IOException, ASN1Exception {
		// The cast fails with ClassCastException for anything match() would reject.
		PrintableString str = (PrintableString) value;
		stream.write(str.getValue());
	}

	/**
	 * Judge whether the <code>value</code> is an instance of PrintableString
	 * for this type.
	 * 
	 * @param value
	 *            the object to be checked
	 */
	@Override
	public boolean match(ASN1Object value) {
		return value instanceof PrintableString;
	}

	/**
	 * Judge whether the <code>tag</code> match for this type or not.(Universal
	 * tag 19)
	 */
	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
		// The constructed flag is ignored here so BER segmented encodings also match; DER output
		// from PrintableString is always primitive.
		if (tagClass != 0 || tagNumber != 0x13)
			return false;
		return true;
	}

	/**
	 * Judge whether the <code>lengthForm</code> match for this type or not.
	 * (always suit both)
	 */
	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	/**
	 * Decode content to ASN.1 Object
	 */
	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] content)
			throws ASN1Exception {
		if (!isConstructed)
			return new PrintableString(content);
		// A constructed encoding is a series of OCTET STRING-style segments, so the octet string
		// helper joins them before the character check.
		return new PrintableString(OctetStringType.decodeConstructedContent(content));
	}

	/**
	 * Decode content form indefinite length form to ASN.1 Object
	 */
	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,
			ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		// Indefinite length is only legal on constructed encodings, so the segments are read up to
		// end-of-contents and joined.
		return new PrintableString(
				OctetStringType.decodeIndefiniteLengthFormContent(stream, readLength));
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		return true;
	}

	/**
	 * Compare the type
	 */
	@Override
	public boolean equals(Object obj) {
		// The type is a singleton with no state, so any instance is equal.
		if (!(obj instanceof PrintableStringType))
			return false;
		return true;
	}

	/**
	 * Judge match for this type by BER encoding stream.
	 */
	@Override
	protected boolean matchContent(boolean isConstructed,
			boolean allowConstructed, InputStream stream, long length)
			throws IOException {
		// Content rules are the same as OCTET STRING; the character set is not checked during
		// matching.
		return OctetStringType.internalMatchContent(isConstructed,
				allowConstructed, stream, length, new ASN1Object.LongOutputParam());
	}

	/**
	 * Judge match for this type by BER encoding stream.(indefinite-length
	 * encoding)
	 */
	@Override
	protected boolean matchIndefiniteFormContent(boolean allowConstructed,
			InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException {
		return OctetStringType.internalMatchIndefiniteFormContent(
				allowConstructed, stream, readLength, new ASN1Object.LongOutputParam());
	}
}
