/*
 * Singleton ASN1Type for BMPString that checks tag class 0 and number 30, writes the stored
 * UTF-16BE bytes as content, and decodes primitive, constructed and indefinite-length encodings.
 * The constructed and indefinite forms are first flattened to plain octets by OctetStringType
 * helpers. Those octets then go to the BMPString byte-array constructor, which rejects an odd
 * count. The match methods run the same OctetStringType walk without building objects and add the
 * even-length check.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BMPStringType extends ASN1Type {

	private BMPStringType() {
	}

	private static final BMPStringType value = new BMPStringType();

	public static BMPStringType getInstance() {
		return value;
	}

	protected void encodeContent(OutputStream stream, ASN1Object value)
			throws IOException, ASN1Exception {
		BMPString str = (BMPString) value;
		stream.write(str.getValue());

	}

	public boolean match(ASN1Object value) {
		if (value instanceof BMPString) {
			return true;
		}
		return false;
	}

	/**
	 * Constructed encodings are not refused here, because isConstConstructed is not checked;
	 * matchConstructed likewise returns true for both forms.
	 */
	protected boolean matchTag(int tagClass, boolean isConstConstructed,
			int tagNumber) {
		if (tagClass != 0) {
			return false;
		}
		if (tagNumber != 30) {
			return false;
		}
		return true;
	}

	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	protected ASN1Object decodeContent(boolean isConstConstructed, byte[] content)
			throws ASN1Exception {
		if (!isConstConstructed) {
			return new BMPString(content);
		}
		return new BMPString(OctetStringType.decodeConstructedContent(content));
	}

	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,
			ASN1Object.LongOutputParam readLength) throws IOException,
			ASN1Exception {
		return new BMPString(OctetStringType.decodeIndefiniteLengthFormContent(
				stream, readLength));
	}

	protected boolean matchConstructed(boolean isConstructed) {
		return true;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof BMPStringType)) {
			return false;
		}
		return true;
	}

	protected boolean matchContent(boolean isConstConstructed,
			boolean allowConstructed, InputStream stream, long length)
			throws IOException {
		// Only a primitive length is the octet count itself, so it can be checked before reading.
		// A constructed length includes nested headers, so evenness is checked afterwards on
		// octLength, the summed inner octets returned by the walk.
		if (!isConstConstructed) {
			if (length % 2 != 0) {
				return false;
			}
		}
		ASN1Object.LongOutputParam octLength = new ASN1Object.LongOutputParam();
		if (!OctetStringType.internalMatchContent(isConstConstructed,
				allowConstructed, stream, length, octLength)) {
			return false;
		}
		if (octLength.value % 2 != 0) {
			return false;
		}
		return true;
	}

	protected boolean matchIndefiniteFormContent(boolean allowConstructed,
			InputStream stream, ASN1Object.LongOutputParam readLength)
			throws IOException {
		ASN1Object.LongOutputParam octLength = new ASN1Object.LongOutputParam();
		if (!OctetStringType.internalMatchIndefiniteFormContent(
				allowConstructed, stream, readLength, octLength)) {
			return false;
		}
		if (octLength.value % 2 != 0) {
			return false;
		}
		return true;
	}

}
