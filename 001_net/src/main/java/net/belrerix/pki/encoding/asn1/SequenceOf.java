package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;

/**
 * Base class for ASN.1 SEQUENCE OF class.
 */
public final class SequenceOf extends ASN1Object {
	private ASN1Type type;

	private ArrayList<ASN1Object> list = new ArrayList<ASN1Object>();

	public SequenceOf(SequenceOfType type) {
		this.type = type;
	}

	/**
	 * Goes through add() so each item is checked against the type's maximum count and item type.
	 */
	SequenceOf(SequenceOfType type, ArrayList<ASN1Object> list)
			throws ASN1Exception {
		this.type = type;
		for (int i = 0; i < list.size(); i++) {
			add(list.get(i));
		}
	}

	   /**
     * Add a new object to SequenceOf object.
     * @param value the object to be added
     * @exception ASN1Exception if the <code>value</code> is errors type.
     */
	public void add(ASN1Object value) throws ASN1Exception {
		if (type instanceof SequenceOfType) {
			SequenceOfType seqof = (SequenceOfType) type;
			int size = list.size();
			// Only the maximum is checked per add; the minimum is checked by SequenceOfType when
			// decoding or matching.
			if (size >= seqof.getMaxItemCount())
				throw new ASN1Exception("too much item");
			if (!seqof.getItemType().match(value))
				throw new ASN1Exception("item type mismatch");
		}
		list.add(value);
	}

	/**
     * Get count of the SequenceOf object.
     */
	public int size() {
		return list.size();
	}

	/**
     * Delete the object in <code>pos</code> from the sequenceOf.
     */
	public void delete(int pos) throws ASN1Exception {
		if (pos < 0 || pos >= this.size())
			throw new ASN1Exception("out of range");
		// Later items shift down one place.
		list.remove(pos);
	}

	/**
     * Get the object of this sequence of.
     */
	public ASN1Object get(int pos) {
		// Throws IndexOutOfBoundsException for a bad pos, unlike delete().
		return list.get(pos);
	}

	/**
	 * Get a class of the tag for this SequenceOf object.(The class is 0)
	 */
	@Override
	public int getTagClass() {
		return 0;
	}

	/**
	 * Get a tag number of the tag for this SequenceOf object.(The tagnumber is
	 * 16)
	 */
	@Override
	public int getTagNumber() {
		return 16;
	}

	/**
	 * Return <code>true</code> if this object should be encoded in a
	 * constructed encoding form. (The return is true)
	 */
	@Override
	public boolean isConstructed() {
		return true;
	}

	/**
	 * Return <code>true</code> if the length octets of this object should be
	 * encoded in the indefinite-length form, which is used iff any of its
	 * elements make use of this form.
	 */
	@Override
	public boolean isIndefiniteFormLength() {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).isIndefiniteFormLength())
				return true;
		}
		return false;
	}

	/**
	 * Return the length of the concatenation of the objects DER encoding.
	 */
	@Override
	public long getContentLength() {
		long length = 0;
		ASN1Object obj;

		for (int i = 0; i < list.size(); i++) {
			obj = list.get(i);
			// A null item would throw here; add() does not reject null unless the item type's
			// match() does.
			length += obj.getASN1Type().getEncodeLength(obj);
		}
		return length;
	}

	/**
	 * Get the ASN.1 type which is associated to this SequenceOf object.
	 */
	@Override
	public ASN1Type getASN1Type() {
		return type;
	}

	/**
	 * Compare to sequenceOf objects.The tow sequenceOf objects equal if and
	 * only if contents is equal for every item.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SequenceOf))
			return false;
		SequenceOf seqof = (SequenceOf) obj;

		int count = seqof.size();
		if (count != this.size())
			return false;

		for (int i = 0; i < count; i++) {
			if (!seqof.get(i).equals(this.get(i)))
				return false;
		}
		return true;
	}
}
