/*
 * Singleton codec for VisibleString values under tag [UNIVERSAL 26]. Encoding writes the stored
 * bytes. Decoding builds a VisibleString from primitive content, or from bytes that
 * OctetStringType joins for constructed and indefinite-length content, and that constructor
 * rejects characters above 127. Matching checks for class 0 and number 26 and accepts either form
 * and either length type. Only short primitive content also has its characters checked.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * VisibleString值的编码
 *
 * <pre>
 * 标识: [UNIVERSAL 26]
 * </pre>
 */
public final class VisibleStringType extends ASN1Type {
	private static final VisibleStringType value = new VisibleStringType();

	private VisibleStringType() {
	}

	public static VisibleStringType getInstance() {
		return value;
	}

	protected void encodeContent(java.io.OutputStream out, ASN1Object obj) throws java.io.IOException, ASN1Exception {
		VisibleString v = (VisibleString) obj;
		out.write(v.getValue());
	}

	public boolean match(ASN1Object obj) {
		return obj instanceof VisibleString;
	}

	protected boolean matchTag(int tagClass, boolean constructed, int tagNumber) {
		return tagClass == 0 && tagNumber == 26;
	}

	protected boolean matchLengthForm(boolean indefiniteFormLength) {
		return true;
	}

	protected ASN1Object decodeContent(boolean constructed, byte[] content) throws ASN1Exception {
		if (!constructed) {
			return new VisibleString(content);
		}

		return new VisibleString(OctetStringType.decodeConstructedContent(content));
	}

	protected ASN1Object decodeIndefiniteFormContent(java.io.InputStream in, ASN1Object.LongOutputParam readsize) throws java.io.IOException, ASN1Exception {
		return new VisibleString(OctetStringType.decodeIndefiniteLengthFormContent(in, readsize));
	}

	protected boolean matchConstructed(boolean constructed) {
		return true;
	}

	public boolean equals(Object obj) {
		return obj instanceof VisibleStringType;
	}

	protected boolean matchContent(boolean constructed, boolean allowConstructed, java.io.InputStream in, long len) throws java.io.IOException {
		// Short primitive content (1 to 63 bytes) is read and test-decoded, so bytes outside the
		// visible range make the match fail. For example, 5 bytes of "hello" match, while a lone
		// 0x80 decodes as U+FFFD and is refused. Longer, empty or constructed content gets only
		// the generic octet-string check.
		if (!constructed && len > 0 && len < 64) {
			byte[] tmp = new byte[(int) len];
			try {
				ASN1Object.readFull(in, tmp);
				new VisibleString(tmp);
				return true;
			} catch (ASN1Exception e) {
				return false;
			}
		}

		return OctetStringType.internalMatchContent(constructed, allowConstructed, in, len, new ASN1Object.LongOutputParam());
	}

	protected boolean matchIndefiniteFormContent(boolean allowConstructed, java.io.InputStream in, ASN1Object.LongOutputParam readsize) throws java.io.IOException {
		// TODO VisibleString的不定长不支持边读边解析的匹配。
		// OctetString的可以部分实现，因为其没有限定范围。
		return OctetStringType.internalMatchIndefiniteFormContent(allowConstructed, in, readsize, new ASN1Object.LongOutputParam());
	}
}
