/*
 * Singleton ASN.1 TeletexString type with universal tag 20, whose values are TeletexString objects
 * holding raw bytes. Primitive content is used as it is. The constructed and indefinite-length
 * forms, and both content-matching checks, are handed to OctetStringType helpers, so both the
 * primitive and the constructed layout are accepted.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN1 TeletexString Type.
 * 
 */
public final class TeletexStringType extends ASN1Type {
	/**
	 * This is the only instance, because the constructor is private and getInstance returns it.
	 * equals treats any TeletexStringType as equal.
	 */
	private static final TeletexStringType value = new TeletexStringType();

	private TeletexStringType() {
	}

	/**
	 * Gets the TeletexStringType instance.
	 * 
	 * @return the TeletexStringType.
	 */
	public static TeletexStringType getInstance() {
		return value;
	}

	protected void encodeContent(OutputStream stream, ASN1Object value)
			throws IOException, ASN1Exception {
		TeletexString str = (TeletexString) value;
		// The bytes are written unchanged, so the content length is the value's byte count.
		stream.write(str.getValue());
	}

	public boolean match(ASN1Object value) {
		return value instanceof TeletexString;
	}

	/**
	 * The constructed flag is ignored here because decodeContent handles both the primitive and
	 * the constructed form.
	 */
	protected boolean matchTag(int tagClass, boolean isConstructed,
			int tagNumber) {
		// universal class, TeletexString (20)
		if (tagClass == 0)
			if (tagNumber == 20) {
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
		// Primitive content is the string itself. Constructed content is passed to OctetStringType
		// to obtain the bytes.
		if (!isConstructed)
			return new TeletexString(content);
		return new TeletexString(OctetStringType
				.decodeConstructedContent(content));
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,
			ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		return new TeletexString(OctetStringType
				.decodeIndefiniteLengthFormContent(stream, readLength));
	}

	protected boolean matchConstructed(boolean isConstructed) {
		return true;
	}

	public boolean equals(Object obj) {
		return obj instanceof TeletexStringType;
	}

	protected boolean matchContent(boolean isConstructed,
			boolean allowConstructed, InputStream stream, long length)
			throws IOException {
		// A fresh output holder is passed, and the helper's extra length result is discarded.
		return OctetStringType.internalMatchContent(isConstructed,
				allowConstructed,
				stream, length, new ASN1Object.LongOutputParam());
	}

	protected boolean matchIndefiniteFormContent(boolean allowConstructed,
			InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException {
		return OctetStringType.internalMatchIndefiniteFormContent(
				allowConstructed, 
				stream, readLength, new ASN1Object.LongOutputParam());
	}
}
