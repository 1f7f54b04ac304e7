package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;

/**
 * Base class for ASN.1 SEQUENCE class.
 * 
 * We provide 3 constructors,one for type of SequenceType,InstanceOfType or
 * SequenceWithAnyDefinedByType.
 */
public final class Sequence extends ASN1Object {
	/**
	 * One of SequenceType, InstanceOfType or SequenceWithAnyDefinedByType; only SequenceType gives
	 * per-item checking.
	 */
	private ASN1Type type;

	private ArrayList<ASN1Object> list = new ArrayList<ASN1Object>();
	/**
	 * Index of the next SequenceType item that add() will try to fill; list positions match item
	 * positions only while add() is used.
	 */
	private int pos = 0;
	/**
	 * True for decoded values, so items equal to their default are still counted in the length as
	 * they were received.
	 */
	private boolean isDecode = false;

	/**
	 * Create a new instance of SEQUENCE with a associated ASN.1 type.
	 * 
	 * @param type
	 *            The value type of this value.
	 */
	public Sequence(SequenceType type) {
		this.type = type;
	}

	public Sequence(InstanceOfType type) {
		this.type = type;
	}

	public Sequence(SequenceWithAnyDefinedByType type) {
		this.type = type;
	}

	Sequence(SequenceType type, boolean isDecode) {
		this.type = type;
		this.isDecode = isDecode;
	}

	boolean isDecode() {
		return isDecode;
	}

	/**
	 * add a new Object into Sequence object.
	 * <p>
	 * For a SequenceType, OPTIONAL or DEFAULT items that do not match the
	 * value are skipped and filled with null; a mismatch with a mandatory item
	 * is an error.
	 * 
	 * @param value
	 *            the object to be added
	 * @exception ASN1Exception
	 *                bad <code>value</code>
	 */
	public void add(ASN1Object value) throws ASN1Exception {
		if (type instanceof SequenceType) {
			SequenceType seqType = (SequenceType) type;
			int count = seqType.size();
			if (pos >= count) {
				throw new ASN1Exception("too much item");
			}

			// Skipped OPTIONAL or DEFAULT items get a null placeholder so that later list indexes
			// still match item indexes in the type.
			for (; pos < count; pos++) {
				SequenceItem item = seqType.get(pos);
				if (item.type.match(value)) {
					break;
				}
				if (item.isOptional) {
					list.add(null);
					continue;
				}
				if (item.defaultValue != null) {
					list.add(null);
					continue;
				}
				// A mandatory item cannot be skipped, so a value that fits only a later item is
				// rejected; pos has already moved past any skipped items.
				throw new ASN1Exception("bad item,mismatch");
			}
			// Reached when every remaining item was optional or defaulted and none matched.
			if (pos == count)
				throw new ASN1Exception("bad item,mismatch");
			pos++;
		}
		list.add(value);
	}

	/**
	 * Set a value to Sequence objects.
	 * <p>
	 * Only be useful when the type is SequenceType.
	 * 
	 * @param name
	 *            the name if from A Value of the type.
	 * @param value
	 *            The new value for the id
	 * @exception ASN1Exception
	 *                bad name or the value of the item.(error type)
	 */
	public void set(String name, ASN1Object value) throws ASN1Exception {
		if (!(type instanceof SequenceType))
			throw new ASN1Exception("not SequenceType");

		SequenceType seqType = (SequenceType) type;
		SequenceItem item = seqType.get(name);
		if (item == null)
			throw new ASN1Exception("not such item,name is " + name);

		if (!item.type.match(value))
			throw new ASN1Exception("vaule mismatch");

		int newPos = seqType.getPos(name);
		// set() may jump past unfilled positions; they are padded with nulls. pos is not updated,
		// so mixing set() with later add() calls can misalign them.
		if (newPos >= list.size()) {
			for (int i = list.size(); i <= newPos; i++)
				list.add(null);
		}
		list.set(newPos, value);
	}

	 /**
     * Get size of the Sequence.
     */
	public int size() {
		// Absent optional items are not counted but absent defaulted items are, e.g.
		// [null(default), x, null(optional)] has size 2.
		if (type instanceof SequenceType) {
			SequenceType seqType = (SequenceType) type;
			int ret = 0;
			for (int i = 0; i < list.size(); i++) {
				ASN1Object value = list.get(i);
				if (value == null) {
					SequenceItem item = seqType.get(i);
					if (item.defaultValue != null)
						ret++;
				} else
					ret++;
			}
			return ret;
		}
		return list.size();
	}

	int size(boolean isDetail) {
		if (isDetail) {
			return list.size();
		} else
			return size();
	}

	 /**
     * Get a object value from Sequence objects.
     * <p>
     * Missing items with a default value count as their default value;
     * missing items without one are skipped.
     * @param pos The position of this object in sequence.
     * @return the object, or null if there is none
     */
	public ASN1Object get(int pos) {
		if (type instanceof SequenceType) {
			SequenceType seqType = (SequenceType) type;
			int offset = 0;
			for (int i = 0; i < list.size(); i++) {
				ASN1Object value = list.get(i);
				if (value == null) {
					SequenceItem item = seqType.get(i);
					if (item.defaultValue != null) {
						// pos counts only present or defaulted items, in the same way size() does,
						// so get(i) for i < size() is never null for a SequenceType.
						if (offset == pos) {
							return seqType.get(i).defaultValue;
						} else
							offset++;
					}
				} else {
					if (offset == pos)
						return value;
					offset++;
				}
			}

			return null;
		}

		if (pos < 0 || pos >= list.size()) {
			return null;
		}
		return list.get(pos);
	}

	ASN1Object get(int pos, boolean isDetail) {
		if (isDetail) {
			// Raw list access: can return null placeholders and throws for an index out of range.
			return list.get(pos);
		} else
			return this.get(pos);
	}

	 /**
     * Get a object value from Sequence objects.
     * <p>
     * if value is null,and item has default value,return the default value. 
     * otherwise return null.
     * @param name the item name
     */
	public ASN1Object get(String name) {
		if (type instanceof SequenceType) {
			SequenceType seqType = (SequenceType) type;
			int pos = seqType.getPos(name);
			if (pos < 0 || pos >= list.size()) {
				return seqType.getDefaultValue(name);
			}
			ASN1Object value = list.get(pos);
			if (value != null) {
				return list.get(pos);
			}
			return seqType.getDefaultValue(name);
		} else if (type instanceof InstanceOfType) {
			// For InstanceOfType, item 0 is the type id and item 1 is the value wrapped in a tag;
			// the wrapper is removed.
			if (name.equals("id") || name.equals("type"))
				return get(0);
			if (name.equals("value")) {
				ASN1Object value = get(1);
				if (value instanceof TaggedValue)
					return ((TaggedValue) value).getInnerValue();
				else
					return null;
			}
		} else if (type instanceof SequenceWithAnyDefinedByType) {
			if (name.equals("type"))
				return get(0);
			if (name.equals("value")) {
				// The value after the type identifier may be absent, in which case there is no
				// second element.
				if (size() == 1)
					return null;
				else
					return get(1);
			}
		}
		return null;
	}

	/**
	 * Get a class of the tag for this Sequence object.(The class is 0)
	 */
	@Override
	public int getTagClass() {
		return 0;
	}

	/**
	 * Get a tag number of the tag for this Sequence object.(The tagnumber is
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
			ASN1Object value = list.get(i);
			if (value == null)
				continue;
			if (value.isIndefiniteFormLength())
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
		ASN1Object value;

		if (type instanceof SequenceType) {
			SequenceType seqType = (SequenceType) type;
			for (int i = 0; i < list.size(); i++) {
				value = list.get(i);
				if (value == null)
					continue;
				SequenceItem item = seqType.get(i);
				// DER leaves out a value equal to its default when encoding; decoded values keep
				// the length they arrived with.
				if (!isDecode && item.defaultValue != null
						&& item.defaultValue.equals(value))
					continue;
				length += value.getASN1Type().getEncodeLength(value);

			}
			return length;
		}

		for (int i = 0; i < list.size(); i++) {
			value = list.get(i);
			if (value == null)
				continue;
			length += value.getASN1Type().getEncodeLength(value);
		}
		return length;
	}

	/**
	 * Get the ASN.1 type which is associated to this Sequence object.
	 */
	@Override
	public ASN1Type getASN1Type() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Sequence))
			return false;
		Sequence seq = (Sequence) obj;

		int count = seq.size();
		if (count != this.size())
			return false;
		for (int i = 0; i < count; i++) {
			// Compares by logical view, so an explicit default value equals an omitted default.
			if (!seq.get(i).equals(this.get(i)))
				return false;
		}

		return true;
	}

	 /**
     * Set the value of this Sequence object. 
     */
	public void setValue(Sequence seq) throws ASN1Exception {
		// Rebuilds from the other sequence's logical view, so default values become explicit
		// entries checked against this type.
		list.clear();
		pos = 0;
		isDecode = false;
		int count = seq.size();
		for (int i = 0; i < count; i++) {
			this.add(seq.get(i));
		}
	}
}
