package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

/**
 * ASN.1 PrintableString Class.
 **/
public final class PrintableString extends ASN1Object {
	private byte[] value;
	private String str;
	private ASN1Type type;

	public PrintableString(String str) throws ASN1Exception {
		init(str, PrintableStringType.getInstance());
	}

	private void init(String str, ASN1Type type) throws ASN1Exception {
		this.str = str;
		// Each char is narrowed to one byte; this is lossless only because isPrintableChar admits
		// nothing outside 7-bit ASCII, so a check must run before every cast.
		char[] chs = str.toCharArray();

		value = new byte[chs.length];
		for (int i = 0; i < chs.length; i++) {
			if (!isPrintableChar(chs[i])) {
				// A bad character anywhere rejects the whole string, e.g. "a*b" fails at index 1
				// and no object is built.
				throw new ASN1Exception("bad PrintableString");
			}
			value[i] = (byte) chs[i];
		}
		this.type = type;
	}

	/**
	 * Decoding never throws on bad content: str is left null so the raw bytes still round-trip,
	 * and the error surfaces only in getString().
	 */
	PrintableString(byte[] data) throws ASN1Exception {
		this.value = data;
		this.type = PrintableStringType.getInstance();
		try {
			this.str = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.str = null;
			return;
		}
		// UTF-8 decoding of non-ASCII bytes yields characters outside the allowed set, so any byte
		// over 0x7F also ends up with a null str.
		if (!isValid(this.str))
			this.str = null;
	}

	/**
	 * Allowed set: letters, digits, space and ' ( ) + , - . / : = ?; anything else, including '*',
	 * '@' and '&', is rejected.
	 */
	private static boolean isPrintableChar(char ch) {
		if (ch >= 'a' && ch <= 'z')
			return true;
		if (ch >= 'A' && ch <= 'Z')
			return true;
		if (ch >= '0' && ch <= '9')
			return true;
		if (ch == ' ' || ch == '\'' || ch == '(' || ch == ')' || ch == '+'
				|| ch == ',' || ch == '-' || ch == '.' || ch == '/' || ch == ':'
				|| ch == '=' || ch == '?')
			return true;
		return false;
	}

	/**
	 * Check whether the str is a valid printablestring or not.
	 * 
	 * @param str
	 *            the string to be checked
	 */
	public static boolean isValid(String str) {
		// An empty string is valid; a null string throws NullPointerException here.
		char[] chs = str.toCharArray();

		for (int i = 0; i < chs.length; i++) {
			if (!isPrintableChar(chs[i]))
				return false;
		}
		return true;
	}

	/**
	 * Get the class of the encoding DER of this object tag.(The class is
	 * 0)
	 */
	@Override
	public int getTagClass() {
		return 0;
	}

	/**
	 * Get the tag number of the encoding DER of this object. (The tag number is
	 * 0x13)
	 */
	@Override
	public int getTagNumber() {
		// 19 is 0x13, the universal tag that PrintableStringType.matchTag accepts.
		return 19;
	}

	/**
	 * Get whether the DER encoding of this object is constructed.(The return is
	 * false)
	 */
	@Override
	public boolean isConstructed() {
		return false;
	}

	/**
	 * Get whether the DER encoding of this object is a indefinite length form
	 * or not.(The return is false)
	 */
	@Override
	public boolean isIndefiniteFormLength() {
		return false;
	}

	/**
	 * Get the content length of the DER encoding of this object.
	 * <p>
	 * The content length equals the length of the content octets.
	 * 
	 */
	@Override
	public long getContentLength() {
		return this.value.length;
	}

	/**
	 * Get the ASN1Type for this object.
	 */
	@Override
	public ASN1Type getASN1Type() {
		return this.type;
	}

	/**
	 * Get the content octets of the DER encoding of the PrintableString.
	 */
	public byte[] getValue() {
		// Returns the internal array, so a caller that changes it changes the encoding.
		return value;
	}

	/**
	 * Get the String of the PrintableString object
	 * 
	 * @return The String of the PrintableString object.
	 * @exception ASN1Exception
	 *                bad PrintableString object
	 */
	public String getString() throws ASN1Exception {
		// Null means the content octets held a byte outside the PrintableString set.
		if (this.str == null)
			throw new ASN1Exception("bad PrintableString");
		return this.str;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PrintableString))
			return false;
		PrintableString str = (PrintableString) obj;

		// Equality compares content octets only, so two objects whose decoded str is null can
		// still be equal.
		int length = value.length;
		byte[] octstring = str.getValue();
		if (length != octstring.length)
			return false;

		for (int i = 0; i < length; i++) {
			if (octstring[i] != value[i]) {
				return false;
			}
		}
		return true;
	}
}
