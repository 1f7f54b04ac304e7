/*
 * Abstract base for ASN.1 values, plus the static BER reader that turns tag-length-value bytes
 * into those values. Encoding is handed to each value's ASN1Type. Decoding starts at
 * decode(InputStream,...), which reads the tag with decodeTag, checks it against the expected
 * type, and reads the length with decodeLength. It then resolves a ChoiceType to its matching item
 * and either wraps raw content in Unknown for AnyType or lets the type parse the content. The
 * match methods and getMatchType follow the same steps but only check the input, returning false
 * or null instead of throwing. Each reader reports how many bytes it consumed through a
 * LongOutputParam that it resets to zero on entry, so callers reuse one holder and add its value
 * after every call.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ASN1Object {
	/**
	 * Tag class values as they sit in the top two bits of the identifier byte, so they compare
	 * directly with data & 0xc0 in decodeTag and can be ORed straight into the tag byte by
	 * ASN1Type.encodeTag.
	 */
	public static final int Universal = 0;
	public static final int Application = 0x40;
	public static final int Context = 0x80;
	public static final int Private = 0xc0;
	
	/**
	 * Mutable out-parameter for a byte count; the readers below set it to the number of bytes they
	 * took from the stream.
	 */
	public static class LongOutputParam	{
		public long		value;
	}
	
	public abstract int getTagClass();
	public abstract boolean isConstructed();
	public abstract int getTagNumber();
	public abstract boolean isIndefiniteFormLength();
	public abstract long getContentLength();
	public abstract ASN1Type getASN1Type();
	
	public byte[] encode() throws ASN1Exception {
		 return getASN1Type().encode(this);
	}
	
	public void encode(OutputStream stream) throws IOException,ASN1Exception {
		getASN1Type().encode(stream, this);
	}

	/**
	 * Decodes one element that must fill exactly length bytes starting at offset; a declared
	 * content length running past the range ends the stream early and throws inside decode.
	 */
	public static ASN1Object decode(byte[] encode,int offset,int length,ASN1Type type) throws ASN1Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(encode,offset,length);
		LongOutputParam param = new LongOutputParam();
		ASN1Object obj;
		try {
			obj = decode(in, type,param);
		} catch (IOException e) {
			// Any IOException from the byte-array stream is rethrown as ASN1Exception, so callers
			// of the array form handle a single exception type.
			throw new ASN1Exception("ByteArrayInputStream fail");
		}
		// An element that ends before the range does leaves bytes over, so the consumed count
		// differs from length and the input is refused.
		if (param.value != length)	{
			throw new ASN1Exception("too much encode data");
		}
		return obj;
	}

	public static ASN1Object decode(byte[] encode,ASN1Type type) throws ASN1Exception {
		return decode(encode,0,encode.length,type);
	}
	
		
	/**
	 * Fields of the identifier octets as split by decodeTag; tagClass keeps the bit-position form
	 * of the class constants.
	 */
	public static class ASN1Tag {
		public int tagClass;
		public boolean isConstructed;
		public int tagNumber;
	}

	/**
	 * Splits the first identifier byte into bits 7-6 for class, bit 5 for constructed and bits 4-0
	 * for number. For example 0x30 gives Universal, constructed, number 16, and 0xA0 gives
	 * Context, constructed, number 0. readLength ends as 1 plus any extra tag bytes.
	 */
	public static ASN1Tag decodeTag(InputStream stream, LongOutputParam readLength) throws IOException, ASN1Exception {
		readLength.value = 0;
		int data = stream.read();
		if (data == -1) {
			throw new ASN1Exception("end of stream");
		}
		readLength.value++;
		int tagClass = data & 0xc0;
		boolean isConstructed = (data & 0x20) != 0;
		int tagNumber = data & 0x1f;
		LongOutputParam param = new LongOutputParam();
		// high-tag-number form: tag number follows in base-128 bytes
		if (tagNumber == 0x1f) {
			tagNumber = readLongTagNumber(stream, param);
			readLength.value += param.value;
		}
		ASN1Tag tagObj = new ASN1Tag();
		tagObj.isConstructed = isConstructed;
		tagObj.tagClass = tagClass;
		tagObj.tagNumber = tagNumber;
		return tagObj;
	}
	
	/**
	 * Returns the content length, or -1 for the indefinite-form byte 0x80. A first byte above 0x80
	 * carries in its low 7 bits the count of big-endian length bytes that follow, so 0x82 0x01
	 * 0x00 yields 256 and sets readLength to 3.
	 */
	public static long decodeLength(InputStream stream, LongOutputParam readLength) throws IOException, ASN1Exception {
		readLength.value = 0;
		int data = stream.read();
		if (data == -1) {
			throw new ASN1Exception("end of stream");
		}
		readLength.value++;
		long length = 0;
		if (data < 0x80) {
			length = data;
		}
		else if (data == 0x80) {
			// indefinite form
			length = -1;
		}
		else {
			length = readLongLength(stream, data & 0x7f);
			readLength.value += (data & 0x7f);
		}
		return length;
	}
	
	
	/**
	 * Decodes one element and sets readLength to all bytes it covers: tag, length and, for
	 * definite length, the declared content length, counted before the content is read. Checks run
	 * in order: tag against type, indefinite form only for constructed elements, length form
	 * against type. A ChoiceType is then replaced by the item whose tag matched, so the later
	 * branches see a concrete type.
	 */
	public static ASN1Object decode(InputStream stream, ASN1Type type, LongOutputParam readLength) throws IOException, ASN1Exception {
		readLength.value = 0;
		LongOutputParam param = new LongOutputParam();
		ASN1Tag tagObj = decodeTag(stream, param);
		readLength.value += param.value;
		int tagClass = tagObj.tagClass;
		boolean isConstructed = tagObj.isConstructed;
		int tagNumber = tagObj.tagNumber;
		if (!type.matchTag(tagClass, isConstructed, tagNumber)) {
			throw new ASN1Exception("tag mismatch");
		}
		long length = decodeLength(stream, param);
		readLength.value += param.value;
		boolean isIndefiniteFormLength = false;
		if (length == -1) {
			isIndefiniteFormLength = true;
			// BER permits the indefinite length form only on constructed encodings.
			if (!isConstructed) {
				throw new ASN1Exception("primative but indefinite form length");
			}
		}
		else {
			readLength.value += length;
		}
		if (!type.matchLengthForm(isIndefiniteFormLength)) {
			throw new ASN1Exception("length for mismatch");
		}
		if (type instanceof ChoiceType) {
			type = ((ChoiceType)type).getMatchItem(tagClass, isConstructed, tagNumber);
			if (type == null) {
				throw new ASN1Exception("get choice item fail");
			}
		}
		// AnyType does not parse content itself: a definite-length element is kept as an Unknown
		// holding the raw content bytes, and an indefinite one is collected by
		// AnyType.decodeIndefiniteForm, whose byte count is added here.
		if (type instanceof AnyType) {
			AnyType anyType = (AnyType)type;
			if (isIndefiniteFormLength) {
				ASN1Object obj = anyType.decodeIndefiniteForm(tagClass, tagNumber, stream, param);
				readLength.value += param.value;
				return obj;
			}
			else {
				byte[] content = readContent(stream, length);
				return new Unknown(tagClass, tagNumber, isConstructed, isIndefiniteFormLength, content);
			}
		}
		// In indefinite form the type reads its content from the stream itself and reports how
		// many bytes it took; in definite form the content is read out in full first, so
		// decodeContent sees exactly length bytes.
		if (isIndefiniteFormLength) {
			ASN1Object obj = type.decodeIndefiniteFormContent(stream, param);
			readLength.value += param.value;
			return obj;
		}
		else {
			byte[] content = readContent(stream, length);
			return type.decodeContent(isConstructed, content);
		}
	}
	
	/**
	 * Reads exactly length bytes or throws at end of stream. Buffers grow in chunks of at most
	 * 8192 bytes, so a large declared length does not allocate its full size before the data
	 * arrives. A zero length returns an empty array without reading.
	 */
	private static byte[] readContent(InputStream stream, long length) throws IOException, ASN1Exception {
		if (length < 0 || length > java.lang.Integer.MAX_VALUE) {
			throw new ASN1Exception("length too big");
		}
		int chunkSize = (int)Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] buf = new byte[chunkSize];
		long remaining = length;
		while (remaining > 0) {
			int readLen = stream.read(buf, 0, (int)Math.min(remaining, buf.length));
			if (readLen == -1) {
				throw new ASN1Exception("end of stream");
			}
			out.write(buf, 0, readLen);
			remaining -= readLen;
		}
		return out.toByteArray();
	}
	
	/**
	 * Reads and discards content. Returns false when the length is out of range or the stream ends
	 * early; an IOException still propagates.
	 */
	static boolean skipContent(InputStream stream, long length) throws IOException {
		try {
			readContent(stream, length);
		}
		catch(ASN1Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Collects base-128 digits, 7 bits per byte, until a byte with the high bit clear; 0x81 0x00
	 * gives 1, then 1<<7 = 128, over two bytes. The size check runs only when another byte
	 * follows, so a value up to 0xffffff can take one more 7-bit shift and still fit in an int.
	 */
	private static int readLongTagNumber(InputStream stream, LongOutputParam readLength) throws IOException, ASN1Exception {
		readLength.value = 0;
		int tagNumber = 0;
		do {
			int data;
			data = stream.read();
			if (data == -1) {
				throw new ASN1Exception("end of stream");
			}
			readLength.value++;
			tagNumber = tagNumber << 7;
			tagNumber |= (data & 0x7f);
			
			if ((data & 0x80) == 0) {
				break;
			}
			if (tagNumber > 0xffffff) {
				throw new ASN1Exception("tagNumber too big");
			}
			
		} while(true);
		return tagNumber;
	}
		
	/**
	 * Loops because InputStream.read may return fewer bytes than asked; throws if the stream ends
	 * before data is full.
	 */
	static void readFull(InputStream stream,byte[] data) throws IOException, ASN1Exception {
		int offset = 0;
		int length = data.length;
		while(length > 0) {
			int readLen = stream.read(data,offset,length);
			if (readLen == -1) {
				throw new ASN1Exception("end of stream");
			}
			offset += readLen;
			length -= readLen;
		}
	}		
	
	/**
	 * Parses len big-endian length bytes; more than one byte starting with zero is refused, and
	 * more than 8 is refused after they are read. The check before each shift keeps the result at
	 * most 0x7fffffff: bytes 0x01 0x00 0x00 0x00 give 0x01000000, but a fifth byte would follow a
	 * value above 0x7fffff and throw.
	 */
	private static long readLongLength(InputStream stream,int len) throws IOException, ASN1Exception {
		byte[] data = new byte[len];
		readFull(stream,data);
		if (len > 1 && data[0] == 0) {
			throw new ASN1Exception("extra leading zero");
		}
		if (len > 8) {
			throw new ASN1Exception("length too big");
		}
		long length = 0;
		for (int i = 0; i < len; i++) {
			if (length > 0x7fffff) {
				throw new ASN1Exception("length too big");
			}
			length <<= 8;
			length |= (data[i] & 0xff);
		}
		return length;
	}

	/**
	 * Returns this when the type already equals the target. Otherwise the value is re-encoded and
	 * the bytes are decoded under the target type, giving a new object or an exception if the
	 * encoding does not fit that type.
	 */
	public ASN1Object to(ASN1Type type) throws ASN1Exception {
		if (getASN1Type().equals(type)) {
			return this;
		}
		else {
			return decode(encode(),type);
		}
	}
	
	/**
	 * Checks one element against type without building objects, reporting format failures as false
	 * instead of exceptions; stream IOExceptions still propagate. With allowIndefiniteForm false,
	 * any indefinite length at this level is refused, and the flag is passed down to nested
	 * checks. readLength gets the covered bytes, as in decode.
	 */
	public static boolean match(boolean allowIndefiniteForm,InputStream stream, ASN1Type type, LongOutputParam readLength) throws IOException {
		readLength.value = 0;
		LongOutputParam param = new LongOutputParam();
		ASN1Tag tagObj;
		try {
			tagObj = decodeTag(stream, param);
		}
		catch(ASN1Exception e) {
			return false;
		}
		readLength.value += param.value;
		int tagClass = tagObj.tagClass;
		boolean isConstructed = tagObj.isConstructed;
		int tagNumber = tagObj.tagNumber;
		if (!type.matchTag(tagClass, isConstructed, tagNumber)) {
			return false;
		}
		long length;
		try {
			length = decodeLength(stream, param);
		}
		catch(ASN1Exception e) {
			return false;
		}
		readLength.value += param.value;
		boolean isIndefiniteFormLength = false;
		if (length == -1) {
			isIndefiniteFormLength = true;
			if (!isConstructed) {
				return false;
			}
		}
		else {
			readLength.value += length;
		}
		if (isIndefiniteFormLength && !allowIndefiniteForm) {
			return false;
		}
		if (!type.matchLengthForm(isIndefiniteFormLength)) {
			return false;
		}
		if (type instanceof ChoiceType) {
			type = ((ChoiceType)type).getMatchItem(tagClass, isConstructed, tagNumber);
			if (type == null) {
				return false;
			}
		}
		if (type instanceof AnyType) {
			AnyType anyType = (AnyType)type;
			if (isIndefiniteFormLength) {
				boolean match = anyType.matchIndefiniteForm(allowIndefiniteForm,stream, param);
				if (match) {
					readLength.value += param.value;
				}
				return match;
			}
			else {
				// Definite-length content under AnyType is accepted as long as its declared bytes
				// can be read.
				return skipContent(stream, length);
			}
		}
		if (isIndefiniteFormLength) {
			boolean match = type.matchIndefiniteFormContent(allowIndefiniteForm,stream, param);
			if (match) {
				readLength.value += param.value;
			}
			return match;
		}
		else {
			return type.matchContent(isConstructed,allowIndefiniteForm,stream, length);
		}
	}
	
	/**
	 * True only when one element exactly fills the given range, mirroring the array form of
	 * decode.
	 */
	public static boolean match(boolean allowIndefiniteForm, byte[] encode,int offset,int length,ASN1Type type) {
		ByteArrayInputStream in = new ByteArrayInputStream(encode,offset,length);
		LongOutputParam param = new LongOutputParam();
		try {
			if (!match(allowIndefiniteForm,in, type, param)) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		if (param.value != length)	{
			return false;
		}
		return true;
	}
	
	/**
	 * The overloads without the flag refuse indefinite-length encodings; those without a range use
	 * the whole array.
	 */
	public static boolean match(byte[] encode,int offset,int length,ASN1Type type) {
		return match(false,encode,offset,length,type);
	}

	public static boolean match(boolean allowIndefiniteForm, byte[] encode,ASN1Type type) {
		return match(allowIndefiniteForm,encode,0,encode.length,type);
	}
	
	public static boolean match(byte[] encode,ASN1Type type) {
		return match(false,encode,0,encode.length,type);
	}
	
	/**
	 * Same checks as match, but for a ChoiceType: returns the item type whose tag matched and
	 * whose content checks out, or null on any format failure. AnyType.matchIndefiniteForm calls
	 * it in a loop to find where nested content stops.
	 */
	static ASN1Type getMatchType(boolean allowIndefiniteForm,InputStream stream, ChoiceType type, LongOutputParam readLength) throws IOException {
		readLength.value = 0;
		LongOutputParam param = new LongOutputParam();
		ASN1Tag tagObj;
		try {
			tagObj = decodeTag(stream, param);
		}
		catch(ASN1Exception e) {
			return null;
		}
		readLength.value += param.value;
		int tagClass = tagObj.tagClass;
		boolean isConstructed = tagObj.isConstructed;
		int tagNumber = tagObj.tagNumber;
		if (!type.matchTag(tagClass, isConstructed, tagNumber)) {
			return null;
		}
		long length;
		try {
			length = decodeLength(stream, param);
		}
		catch(ASN1Exception e) {
			return null;
		}
		readLength.value += param.value;
		boolean isIndefiniteFormLength = false;
		if (length == -1) {
			isIndefiniteFormLength = true;
			if (!isConstructed) {
				return null;
			}
		}
		else {
			readLength.value += length;
		}
		if (isIndefiniteFormLength && !allowIndefiniteForm) {
			return null;
		}
		if (!type.matchLengthForm(isIndefiniteFormLength)) {
			return null;
		}
		// The choice is resolved only after the tag and length checks have passed.
		ASN1Type matchType = type.getMatchItem(tagClass, isConstructed, tagNumber);
		if (matchType == null)	{
			return null;
		}
		// AnyType items are checked just as match checks them, returning the item in place of
		// true.
		if (matchType instanceof AnyType) {
			AnyType anyType = (AnyType)matchType;
			if (isIndefiniteFormLength) {
				boolean match = anyType.matchIndefiniteForm(allowIndefiniteForm, stream, param);
				if (match) {
					readLength.value += param.value;
					return matchType;
				}
				else {
					return null;
				}
			}
			else if (skipContent(stream, length)) {
				return matchType;
			}
			else {
				return null;
			}
		}
		if (isIndefiniteFormLength) {
			boolean match = matchType.matchIndefiniteFormContent(allowIndefiniteForm, stream, param);
			if (match) {
				readLength.value += param.value;
				return matchType;
			}
			else {
				return null;
			}
		}
		else {
			boolean match = matchType.matchContent(isConstructed,allowIndefiniteForm, stream,length);
			if (match) {
				return matchType;
			}
			return null;
		}
	}
	
}
