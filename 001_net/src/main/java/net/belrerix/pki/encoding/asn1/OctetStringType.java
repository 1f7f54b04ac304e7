/*
 * Describes the universal OCTET STRING type (tag 4) and supplies static helpers that
 * NumericStringType also calls. Decoding accepts primitive content, constructed content made of
 * nested OCTET STRING encodings, and indefinite-length content ended by an end-of-contents marker,
 * and flattens the segments into one byte array. The matching path walks the stream without
 * building objects. internalMatchContent, match, internalMatchIndefiniteFormContent and
 * getMatchType call one another recursively, reporting bytes consumed through readLength and data
 * bytes through octLength.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <b>OctetStringType</b>
 *
 * Octet String ASN.1 Type.
 *
 */
public final class OctetStringType extends ASN1Type {

	private final static OctetStringType value = new OctetStringType();

	private OctetStringType() {}

	public static OctetStringType getInstance() {
		return value;
	}

	protected final void encodeContent(OutputStream stream, ASN1Object value) 
			throws IOException, ASN1Exception {

		OctetString octs = (OctetString) value;
		stream.write(octs.getValue());
	}
		

    public final boolean match(ASN1Object value) {

		if(value instanceof OctetString) return true;
		return false;
    }

	protected final boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {

		if(tagClass != 0) return false;

		if(tagNumber != 4) return false;
		return true;
	}

	protected final boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	protected final ASN1Object decodeContent(boolean isConstructed, byte[] content) 
			throws ASN1Exception {
		
		if(!isConstructed)
		{
			return new OctetString(content);
		}

		return new OctetString(decodeConstructedContent(content));
	}

	/**
	 * Decodes nested encodings until the buffer is exhausted and concatenates their values,
	 * skipping any decoded object that is not an OctetString. An IOException from the in-memory
	 * stream is rethrown as ASN1Exception.
	 */
	static byte[] decodeConstructedContent(byte[] content) throws ASN1Exception {

		try
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(content);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (stream.available() > 0)
			{
				ASN1Object.LongOutputParam readLength = new ASN1Object.LongOutputParam();
				ASN1Object obj = ASN1Object.decode(stream, OctetStringType.getInstance(), readLength);
				if (obj instanceof OctetString)
				{
					out.write(((OctetString) obj).getValue());
				}
			}
			return out.toByteArray();
		}
		catch(IOException ex)
		{
			throw new ASN1Exception("read content fail");
		}
	}

	protected final ASN1Object decodeIndefiniteFormContent(InputStream stream, ASN1Object.LongOutputParam readLength)
			throws IOException, ASN1Exception {

		return new OctetString(decodeIndefiniteLengthFormContent(stream, readLength));
	}

    /**
     * Each pass decodes either an OCTET STRING segment or the end-of-contents marker, and the
     * marker stops the loop. readLength receives all bytes consumed, including the marker.
     */
    static byte[] decodeIndefiniteLengthFormContent(InputStream stream, ASN1Object.LongOutputParam readLength)
		    throws IOException, ASN1Exception {

		ChoiceType choiceType = new ChoiceType();
		choiceType.add("octetString", OctetStringType.getInstance());
		choiceType.add("endofContents", EndofContentsType.getInstance());

		long length = 0;
		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		while(true)
		{
			ASN1Object obj = ASN1Object.decode(stream, choiceType, param);

			length += param.value;
			if(obj instanceof OctetString)
			{
				out.write(((OctetString) obj).getValue());
			}
			else
			{
				break;
			}
		}

		readLength.value = length;

		return out.toByteArray();
	}

	protected final boolean matchConstructed(boolean isConstructed) {

		return true;
	}

    public final boolean equals(Object obj) {
        if(obj instanceof OctetStringType) return true;
        else return false;
    }


	protected final boolean matchContent(boolean isConstructed, boolean allowConstructed, 
			                    InputStream stream, long length) 
								throws IOException {
		
		return internalMatchContent(isConstructed, allowConstructed, stream,
								length, new ASN1Object.LongOutputParam());
	}

	static boolean internalMatchContent(boolean isConstructed, boolean allowConstructed, 
			                    InputStream stream, long length, ASN1Object.LongOutputParam octLength) 
								throws IOException {
		
		if(!isConstructed) {

			// Primitive content is skipped rather than read. skip may return 0 before the end, so
			// a single read tells a real end of stream (false) from a stall.
			long remaining = length;
			while(remaining > 0)
			{
				long skipped = stream.skip(remaining);
				if(skipped <= 0)
				{
					if(stream.read() == -1) return false;
					skipped = 1;
				}
				remaining -= skipped;
			}

			octLength.value = length;
			return true;
		}

		// Constructed content is accepted only when the caller allows it.
		if(!allowConstructed) return false;

		long octSumLen = 0;
		ASN1Object.LongOutputParam octItemLength = new ASN1Object.LongOutputParam();
		ASN1Object.LongOutputParam readLength;
		// Subtracts each segment's full encoded size. A declared length of 10 holding two
		// segments, each 04 03 plus three bytes, consumes 5 and 5 and reaches exactly 0 with
		// octLength 6. A segment running past the end drives length negative and is rejected
		// below.
		while(length > 0)
		{
			readLength = new ASN1Object.LongOutputParam();
			// isConstructed is true on this path, so nested segments may themselves use indefinite
			// length.
			if(!match(isConstructed, stream, readLength, octItemLength))
			{
				return false;
			}
			length -= readLength.value;
			octSumLen += octItemLength.value;
		}

		if(length != 0) return false;

		octLength.value = octSumLen;

		return true;
	}

	protected final boolean matchIndefiniteFormContent(boolean allowConstructed, 
			                                    InputStream stream, ASN1Object.LongOutputParam readLength)
												throws IOException {
	
		return internalMatchIndefiniteFormContent(allowConstructed, stream,		
								readLength, new ASN1Object.LongOutputParam());
	}

	/**
	 * Reads one nested header and checks that it is a universal OCTET STRING. readLength becomes
	 * the header plus the definite content length, or the header plus the consumed indefinite
	 * body. Any tag or length decoding failure becomes false rather than an exception.
	 */
	private static boolean match(boolean allowIndefiniteForm, InputStream stream, ASN1Object.LongOutputParam readLength, 
			                                    ASN1Object.LongOutputParam octLength) throws IOException {

		readLength.value = 0;
		
		int tagClass;
		boolean isConstructed;
		int tagNumber;
		ASN1Object.ASN1Tag tagObj;

		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();

		try
		{
			tagObj = ASN1Object.decodeTag(stream, param);
		}
		catch(ASN1Exception decodeEx)
		{
			return false;
		}

		readLength.value += param.value;

		tagClass = tagObj.tagClass;
		isConstructed = tagObj.isConstructed;
		tagNumber = tagObj.tagNumber;

		if(tagClass != 0) return false;

		if(tagNumber != 4) return false;

		long length;
		try
		{
			length = ASN1Object.decodeLength(stream, param);
		}
		catch(ASN1Exception decodeEx)
		{
			return false;
		}

		readLength.value += param.value;

		boolean isIndefiniteFormLength = false;
		if (length == -1)
		{
			isIndefiniteFormLength = true;
			// Indefinite length is only legal on a constructed encoding.
			if (!isConstructed)	return false;
		}
		else
		{
			readLength.value += length;
		}

		if(isIndefiniteFormLength && !allowIndefiniteForm) return false;

		if(isIndefiniteFormLength)
		{

			boolean match = internalMatchIndefiniteFormContent(allowIndefiniteForm, stream, 
					                                    param, octLength);
			if(match) readLength.value += param.value;

			return match;
		}

		// For definite content, readLength was already completed above; internalMatchContent only
		// has to consume and check the body.
		return  internalMatchContent(isConstructed, allowIndefiniteForm, stream,
			                            length, octLength);
	}

	/**
	 * Matches segments until the end-of-contents marker. readLength gets all bytes consumed,
	 * marker included, and octLength gets the sum of segment data. A null from getMatchType, such
	 * as for a wrong tag or an undecodable length, ends with false.
	 */
	static boolean internalMatchIndefiniteFormContent(boolean allowConstructed, InputStream stream, 
			                                    ASN1Object.LongOutputParam readLength, ASN1Object.LongOutputParam octLength) 
												throws IOException {

		long length = 0;
		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();

		long octSumLen = 0;
		ASN1Object.LongOutputParam octItemLength = new ASN1Object.LongOutputParam();

		ASN1Type type;
		while(true)
		{
			type = getMatchType(allowConstructed, stream, param, octItemLength);

			if(type == null) return false;

			length += param.value;

			octSumLen += octItemLength.value;

			if(type instanceof EndofContentsType) break;
		}

		readLength.value = length;

		octLength.value = octSumLen;

		return true;
	}

	/**
	 * Works like match but also accepts the end-of-contents marker. It returns EndofContentsType
	 * for the marker, OctetStringType for a valid segment and null for anything else.
	 */
	private static ASN1Type getMatchType(boolean allowIndefiniteForm, InputStream stream, 
			                                    ASN1Object.LongOutputParam readLength, ASN1Object.LongOutputParam octLength) 
												throws IOException {

		readLength.value = 0;

		int tagClass;
		boolean isConstructed;
		int tagNumber;
		ASN1Object.ASN1Tag tagObj;

		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();

		try
		{
			tagObj = ASN1Object.decodeTag(stream, param);
		}
		catch(ASN1Exception decodeEx)
		{
			return null;
		}

		readLength.value += param.value;

		tagClass = tagObj.tagClass;
		isConstructed = tagObj.isConstructed;
		tagNumber = tagObj.tagNumber;

		if(tagClass != 0) return null;

		long length;
		try
		{
			length = ASN1Object.decodeLength(stream, param);
		}
		catch(ASN1Exception decodeEx)
		{
			return null;
		}

		readLength.value += param.value;

		// end-of-contents marker
		if(tagNumber == 0) {

			// The marker must be primitive with zero length, so only the two bytes 00 00 qualify.
			if(isConstructed) return null;
			if(length != 0) return null;

			octLength.value = 0;

			return EndofContentsType.getInstance();
		}
		
		if(tagNumber != 4) return null;


		boolean isIndefiniteFormLength = false;
		if (length == -1)
		{
			isIndefiniteFormLength = true;
			if (!isConstructed)	return null;
		}
		else
		{
			// A definite segment's size counts toward readLength before its content is checked
			// below.
			readLength.value += length;
		}

		if(isIndefiniteFormLength && !allowIndefiniteForm) return null;

		if(isIndefiniteFormLength)
		{

			boolean match = internalMatchIndefiniteFormContent(allowIndefiniteForm, stream, 
					                                    param, octLength);
			if(match)
			{
				readLength.value += param.value;

				return OctetStringType.getInstance();
			}

			return null;
		}

		boolean match = internalMatchContent(isConstructed, allowIndefiniteForm, stream,
			                            length, octLength);
		if(match)
		{
			return OctetStringType.getInstance();
		}

		return null;
	}
	
}
