/*
 * Holds a VisibleString both as a Java string and as one byte per character, and refuses any
 * character above 127. Both constructors go through init, which checks and narrows each character,
 * so str and value describe the same text. The tag, length and type getters report a primitive
 * [UNIVERSAL 26] with a definite length equal to the byte count.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

/**
 * <pre>
 * VisibleString ::= [UNIVERSAL 26] IMPLICIT OCTET STRING
 * 内容八位组的取值范围为[0..127]。
 * 标识: [UNIVERSAL 26]
 * </pre>
 */
public final class VisibleString extends ASN1Object {
	private String str;
	private byte[] value;
	private ASN1Type type;

	public VisibleString(String str) throws ASN1Exception {
		init(str, VisibleStringType.getInstance());
	}

	VisibleString(byte[] value) throws ASN1Exception {
		try {
			// Bytes are read as UTF-8 before the check, so 0x41 gives 'A' (65) and is kept, while
			// 0xC3 0xA9 gives 'é' (233) and init throws.
			this.str = new String(value, "UTF-8");
			init(str, VisibleStringType.getInstance());
		} catch (UnsupportedEncodingException e) {
			throw new ASN1Exception("bad VisibleString");
		}
	}

	private void init(String str, ASN1Type type) throws ASN1Exception {
		this.str = str;
		char[] c = str.toCharArray();
		this.value = new byte[c.length];
		for (int i = 0; i < c.length; i++) {
			if (!isVisibleChar(c[i])) {
				throw new ASN1Exception("bad VisibleString");
			}
			this.value[i] = (byte) c[i];
		}
		this.type = type;
	}

	private static boolean isVisibleChar(char v) {
		return v >= 0 && v <= 127;
	}

	public int getTagClass() {
		return 0;
	}

	public int getTagNumber() {
		return 26;
	}

	public boolean isConstructed() {
		return false;
	}

	public boolean isIndefiniteFormLength() {
		return false;
	}

	public long getContentLength() {
		return value.length;
	}

	public ASN1Type getASN1Type() {
		return type;
	}

	/**
	 * 获得原始值
	 */
	public byte[] getValue() {
		// The stored array itself is returned, so a caller that changes it changes this object.
		return this.value;
	}

	/**
	 * 获得字符串
	 * @throws ASN1Exception
	 */
	public String getString() throws ASN1Exception {
		if (str != null) {
			return str;
		}

		throw new ASN1Exception("bad VisibleString");
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof VisibleString)) {
			return false;
		}

		// Only the byte content is compared, and the type field plays no part.
		VisibleString v = (VisibleString) obj;
		int ulen = value.length;
		byte[] uval = v.getValue();
		if (ulen != uval.length) {
			return false;
		}

		for (int i = 0; i < ulen; i++) {
			if (uval[i] != value[i]) {
				return false;
			}
		}

		return true;
	}
}
