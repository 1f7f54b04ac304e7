/*
 * Encodes and decodes VideotexString values under tag [UNIVERSAL 21] through one shared singleton.
 * Encoding writes the value's stored bytes as content. Decoding wraps primitive content directly,
 * while OctetStringType helpers first join constructed and indefinite-length content into one byte
 * array. Content matching is also handed to OctetStringType, so the bytes are never checked
 * against any character set.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * <pre>
 * 内容八位组可以采用短形式、长形式或不定长形式之一。
 * 标识: [UNIVERSAL 21]
 * </pre>
 */
public final class VideotexStringType extends ASN1Type {
	private static final VideotexStringType value = new VideotexStringType();

	private VideotexStringType() {
	}

	public static VideotexStringType getInstance() {
		return value;
	}

	protected void encodeContent(java.io.OutputStream out, ASN1Object obj) throws java.io.IOException, ASN1Exception {
		VideotexString v = (VideotexString) obj;
		out.write(v.getValue());
	}

	public boolean match(ASN1Object obj) {
		return obj instanceof VideotexString;
	}

	/**
	 * Only class 0 (universal) with number 21 matches. The constructed flag is ignored here, and
	 * matchConstructed accepts both forms.
	 */
	protected boolean matchTag(int tagClass, boolean constructed, int tagNumber) {
		return tagClass == 0 && tagNumber == 21;
	}

	protected boolean matchLengthForm(boolean indefiniteFormLength) {
		return true;
	}

	protected ASN1Object decodeContent(boolean constructed, byte[] content) throws ASN1Exception {
		if (!constructed) {
			return new VideotexString(content);
		}

		// Constructed content holds nested segments, and OctetStringType joins their bytes before
		// they are wrapped.
		return new VideotexString(OctetStringType.decodeConstructedContent(content));
	}

	protected ASN1Object decodeIndefiniteFormContent(java.io.InputStream in, ASN1Object.LongOutputParam readsize) throws java.io.IOException, ASN1Exception {
		return new VideotexString(OctetStringType.decodeIndefiniteLengthFormContent(in, readsize));
	}

	protected boolean matchConstructed(boolean constructed) {
		return true;
	}

	/**
	 * All instances count as equal, in line with the single instance kept in value.
	 */
	public boolean equals(Object obj) {
		return obj instanceof VideotexStringType;
	}

	protected boolean matchContent(boolean constructed, boolean allowConstructed, java.io.InputStream in, long len) throws java.io.IOException {
		return OctetStringType.internalMatchContent(constructed, allowConstructed, in, len, new ASN1Object.LongOutputParam());
	}

	protected boolean matchIndefiniteFormContent(boolean allowConstructed, java.io.InputStream in, ASN1Object.LongOutputParam readsize) throws java.io.IOException {
		return OctetStringType.internalMatchIndefiniteFormContent(allowConstructed, in, readsize, new ASN1Object.LongOutputParam());
	}
}
