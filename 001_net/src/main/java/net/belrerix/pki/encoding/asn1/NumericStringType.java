/*
 * Describes the universal NumericString type (tag class 0, tag 18) as one shared instance used by
 * the ASN.1 codec. It writes a NumericString's raw bytes as content. On decoding it accepts
 * primitive, constructed and indefinite-length forms, and reuses OctetStringType's helpers to join
 * constructed segments into one byte array before wrapping them. Content matching checks
 * characters only for short primitive content and otherwise falls back to octet-string structure
 * checks.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <b>NumericStringType</b>
 *
 * Numeric String ASN.1 Type.
 *
 */
public final class NumericStringType extends ASN1Type {

	/**
	 * Single shared instance handed out by getInstance; the private constructor keeps it the only
	 * one, and equals treats every NumericStringType as equal.
	 */
	private final static NumericStringType value = new NumericStringType();

	private NumericStringType() {}

	public static NumericStringType getInstance() {
		return value;
	}

	protected final void encodeContent(OutputStream stream, ASN1Object value) 
			throws IOException, ASN1Exception {

		NumericString str = (NumericString) value;
		stream.write(str.getValue());
	}
		

    public final boolean match(ASN1Object value) {

		if(value instanceof NumericString) return true;
		return false;
    }

	protected final boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {

		if(tagClass != 0) return false;

		if(tagNumber != 18) return false;
		return true;
	}

	protected final boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	protected final ASN1Object decodeContent(boolean isConstructed, byte[] content) 
			throws ASN1Exception {
		
		if(!isConstructed)
		{
			return new NumericString(content);
		}

		// Constructed content is a run of nested OCTET STRING encodings whose values are
		// concatenated, so the NumericString sees one flat byte array.
		return new NumericString(OctetStringType.decodeConstructedContent(content));
	}

	protected final ASN1Object decodeIndefiniteFormContent(InputStream stream, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {

		return new NumericString(OctetStringType.decodeIndefiniteLengthFormContent(stream, readLength));
	}

	protected final boolean matchConstructed(boolean isConstructed) {

		return true;
	}

    public final boolean equals(Object obj) {
        if(obj instanceof NumericStringType) return true;
        else return false;
    }


	protected final boolean matchContent(boolean isConstructed, boolean allowConstructed, 
			                    InputStream stream, long length) 
								throws IOException {
		
		// only short primitive contents are checked for valid numeric characters
		if(isConstructed || length <= 0 || length >= 64) {
			return OctetStringType.internalMatchContent(isConstructed, allowConstructed, stream,
					                    length, new ASN1Object.LongOutputParam());
		}

		// Length here is between 1 and 63, so the int cast and the buffer stay small; an
		// ASN1Exception from the NumericString constructor is what turns invalid characters into a
		// false result.
		byte[] content = new byte[(int)length];
		try
		{
			ASN1Object.readFull(stream, content);
			new NumericString(content);
		}
		catch(ASN1Exception ex)
		{
			return false;
		}

		return true;
	}

	protected final boolean matchIndefiniteFormContent(boolean allowConstructed, 
			                                    InputStream stream, ASN1Object.LongOutputParam readLength)
												throws IOException {
	
		return OctetStringType.internalMatchIndefiniteFormContent(allowConstructed, 
					                    stream, readLength, new ASN1Object.LongOutputParam());
	}
}
