/*
 * Base for ASN.1 type descriptors that write values in BER tag-length-value form and tell
 * ASN1Object's readers whether input bytes fit. encode checks the value with match and writes the
 * tag. It then writes either the definite length followed by content, or the indefinite marker,
 * the content and two zero bytes. Subclasses supply content encoding, the tag and length-form
 * checks used by ASN1Object.decode and match, and content parsing for both length forms.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ASN1Type {
	/**
	 * Constructed flag in the identifier byte, ORed onto the class and number.
	 */
	private static final int ConstructedBit = 0x20;

	/**
	 * The tag comes from the value, not from this type. The length written is
	 * value.getContentLength(), so it must equal what encodeContent writes, or readers will split
	 * the bytes at the wrong place.
	 */
	public void encode(OutputStream stream,ASN1Object value) throws IOException,ASN1Exception {
		if (!match(value)) {
			throw new ASN1Exception("value mismatch");
		}
		encodeTag(stream,value.getTagClass(),value.isConstructed(),value.getTagNumber());
		if (value.isIndefiniteFormLength()) {
			encodeIndefiniteFormLength(stream);
			encodeContent(stream, value);
			encodeEndOfContents(stream);
		}
		else {
			encodeLength(stream, value.getContentLength());
			encodeContent(stream,value);
		}
	}
	public byte[] encode(ASN1Object value) throws ASN1Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encode(out, value);
		}
		catch(IOException e) {
			throw new ASN1Exception("ByteArrayOutputStream IOException");
		}
		return out.toByteArray();
	}
	
	
	/**
	 * Content bytes alone, with no tag or length in front.
	 */
	public byte[] encodeContent(ASN1Object value) throws ASN1Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			encodeContent(out, value);
		}
		catch (IOException e) {
			throw new ASN1Exception("ByteArrayOutputStream IOException");
		}
		return out.toByteArray();
	}
	
	public abstract boolean match(ASN1Object value);
	protected abstract void encodeContent(OutputStream stream,ASN1Object value) throws IOException,ASN1Exception;
	protected abstract boolean matchTag(int tagClass,boolean isConstConstructed,int tagNumber);
	protected abstract boolean matchLengthForm(boolean isIndefiniteFormLength);
	protected abstract boolean matchConstructed(boolean isConstructed);
	protected abstract boolean matchContent(boolean isConstructed,boolean allowConstructed, InputStream stream, long length) throws IOException;
	protected abstract boolean matchIndefiniteFormContent(boolean allowConstructed, InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException;
	protected abstract ASN1Object decodeContent(boolean isConstConstructed,byte[] content) throws ASN1Exception;
	protected abstract ASN1Object decodeIndefiniteFormContent(InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException,ASN1Exception;
	
	/**
	 * Numbers below 31 fit in one byte with the class and flag. Larger ones use 31 as a marker,
	 * then base-128 digits written from the end backwards, with the continuation bit on all but
	 * the last. 200 becomes class|0x1f, 0x81, 0x48, since 1*128+72 = 200.
	 */
	private void encodeTag(OutputStream stream,int tagClass,boolean isConstConstructed,int number) throws IOException,ASN1Exception {
		if (number < 0) {
			throw new ASN1Exception("Tag Number is negative,the value is " + number);
		}
		int length = getEncodeTagLength(number);
		byte[] data = new byte[length];
		if (number >= 31) {
			data[0] = (byte)(tagClass | 31);
			if (isConstConstructed) {
				data[0] |= ConstructedBit;
			}
			// base-128 digits, most significant first; all but the last carry the continuation bit
			int value = number;
			int pos = 1;
			int tagLen = data.length;
			while (value != 0) {
				data[tagLen - pos] = (byte)((value & 0x7f));
				if (pos != 1) {
					data[tagLen - pos] |= 0x80;
				}
				value = value >>> 7;
				pos++;
			}
		}
		else {
			data[0] = (byte)(tagClass | number);
			if (isConstConstructed) {
				data[0] |= ConstructedBit;
			}
		}
		stream.write(data);
	}
	/**
	 * Short form below 0x80; otherwise a count byte 0x80|n followed by n big-endian bytes filled
	 * from the end. 300 becomes 0x82 0x01 0x2c.
	 */
	private void encodeLength(OutputStream stream,long length) throws IOException,ASN1Exception {
		if (length < 0) {
			throw new ASN1Exception("Length is negative,the value is " + length);
		}
		int lengthLength = getEncodeLengthLength(length);
		byte[] data = new byte[lengthLength];
		if (length >= 0x80) {
			long value = length;
			data[0] = (byte)(0x80 |  (lengthLength - 1));
			int pos = 1;
			while (value != 0) {
				data[lengthLength - pos] = (byte)((value & 0xff));
				value = value >>> 8;
				pos++;
			}
		}
		else {
			data[0] = (byte)length;
		}
		stream.write(data);
	}	
	
	private void encodeIndefiniteFormLength(OutputStream stream) throws IOException {
		stream.write(0x80);
	}
	/**
	 * Two zero bytes form the end-of-contents element that closes an indefinite-length encoding.
	 */
	private void encodeEndOfContents(OutputStream stream) throws IOException {
		byte[] data = new byte[2];
		data[0] = 0;
		data[1] = 0;
		stream.write(data);
	}

	/**
	 * One byte for numbers below 31, otherwise one leading byte plus one per 7-bit group, so 200
	 * needs 3.
	 */
	private int getEncodeTagLength(int number) {
		if (number < 31) {
			return 1;
		}
		int length = 1;
		int value = number;
		while(value != 0) {
			length++;
			value = value >>> 7;
		}
		return length;
	}
	
	/**
	 * One byte below 0x80, otherwise a count byte plus one per significant byte, so 300 needs 3.
	 */
	private int getEncodeLengthLength(long length) {
		if (length < 0x80) {
			return 1;
		}
		int retLength = 0;
		long value = length;
		while (value != 0) {
			retLength++;
			value = value >>> 8;
		}
		return retLength + 1;
	}

	/**
	 * Total bytes encode writes for a definite-length value; -1 for indefinite form.
	 */
	long getEncodeLength(ASN1Object value) {
		long totalLength = getEncodeTagLength(value.getTagNumber());
		if (value.isIndefiniteFormLength()) {
			return -1;
		}
		else {
			long length = value.getContentLength();
			totalLength += getEncodeLengthLength(length);
			totalLength += length;
			return totalLength;
		}
	}
	
}
