package net.belrerix.pki.encoding.asn1;

/**
 * The value of <code>TeletexStringType</code>.
 * 
 */
public final class TeletexString extends ASN1Object {
	private byte[] value;
	private ASN1Type type;

	/**
	 * Creates TeletexString.
	 * 
	 * @param value
	 *            the value
	 * @throws ASN1Exception
	 *             NA for this function.
	 */
	public TeletexString(byte[] value) throws ASN1Exception {
		// The array is stored as given, so changes to it by the caller change this value.
		init(value, TeletexStringType.getInstance());
	}

	private void init(byte[] value, ASN1Type type) throws ASN1Exception {
		this.value = value;
		this.type = type;
	}

	public int getTagClass() {
		// universal class
		return 0;
	}

	public int getTagNumber() {
		// universal tag of TeletexString
		return 20;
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
	 * Gets the value
	 * 
	 * @return the value
	 */
	public byte[] getValue() {
		return value;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TeletexString)) {
			return false;
		}
		TeletexString str = (TeletexString) obj;
		// Content is compared byte by byte; two strings are equal only with the same length and
		// the same bytes.
		int length = value.length;
		byte[] octstring = str.getValue();
		if (length != octstring.length)
			return false;
		for (int i = 0; i < length; i++) {
			if (octstring[i] != value[i])
				return false;
		}
		return true;
	}
}
