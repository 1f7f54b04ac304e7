/*
 * Describes one named slot of a SequenceType: its value type, whether it is OPTIONAL, and its
 * DEFAULT value. Sequence.add checks values against the slot type and fills skipped OPTIONAL or
 * DEFAULT slots with null.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * class for SequenceType object item. Save object name and its type and its
 * default and so on.
 **/
class SequenceItem {
	String name;
	ASN1Type type;
	boolean isOptional;
	/**
	 * When non-null, a null slot still counts in Sequence.size, and Sequence.get returns this
	 * value for it.
	 */
	ASN1Object defaultValue;

	SequenceItem(String name, ASN1Type type, boolean isOptional,
			ASN1Object defaultValue) {
		this.name = name;
		this.type = type;
		this.isOptional = isOptional;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public ASN1Type getType() {
		return type;
	}

	public boolean isOptionalItem() {
		return isOptional;
	}

	public ASN1Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SequenceItem))
			return false;
		SequenceItem item = (SequenceItem) obj;

		if (!this.name.equals(item.name))
			return false;

		if (!this.type.equals(item.type))
			return false;

		if (this.isOptional != item.isOptional)
			return false;

		// Defaults match when both are null; otherwise the non-null side's equals decides.
		if (this.defaultValue == null && item.defaultValue == null)
			return true;
		if (this.defaultValue != null)
			return this.defaultValue.equals(item.defaultValue);
		else
			return item.defaultValue.equals(this.defaultValue);
	}
}
