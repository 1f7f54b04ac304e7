/*
 * Holds the items of an ASN.1 SET OF value in a list, checking each added item against the item
 * type and maximum count of its SetOfType. It reports universal tag 17, is always constructed, and
 * gives as its content length the sum of each item's encoded length. Equality compares full
 * encodings, and sort orders the items by encoding unless the set was flagged as sorted.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;
import java.util.Collections;

public final class SetOf extends ASN1Object {

	private ASN1Type type;
	/**
	 * True keeps the list order as built; see sort.
	 */
	private boolean isSorted = false;
	private ArrayList<ASN1Object> list = new ArrayList<ASN1Object>();

	public SetOf(SetOfType type) {
		if(type==null){
			throw new NullPointerException("type must not null");
		}
		this.type = type;
	}

	public SetOf(SetOfType type,boolean isSorted) {
		this.type = type;
		this.isSorted=isSorted;
	}
	/**
	 * Each item goes through add, so the type's count limit and item type are checked as the items
	 * are copied in.
	 */
	SetOf(SetOfType type,ArrayList<ASN1Object> list) throws ASN1Exception{
		this.type = type;
		for(int i=0;i<list.size();++i){
			ASN1Object obj=list.get(i);
			add(obj);
		}
	}
	public void add(ASN1Object value) throws ASN1Exception {
		if(type instanceof SetOfType){
			SetOfType setof=(SetOfType)type;
			int size=list.size();
			// Example: with a maximum of 3, the fourth add throws.
			if(size>=setof.getMaxItemCount()){
				throw new ASN1Exception("too much item");
			}
			if(!setof.getItemType().match(value)){
				throw new ASN1Exception("item type mismatch");
			}
		}
		list.add(value);
	}

	public int size() {
		return list.size();
	}

	public void delete(int index) throws ASN1Exception {
		if ((index >= 0) && (index < size())) {
			list.remove(index);
		} else {
			throw new ASN1Exception("out of range");
		}
	}

	public ASN1Object get(int index) {
		return list.get(index);
	}

	@Override
	public int getTagClass() {
		return 0;
	}

	@Override
	public int getTagNumber() {
		return 17;
	}

	@Override
	public boolean isConstructed() {
		return true;
	}

	/**
	 * The indefinite form is reported when any item uses it.
	 */
	@Override
	public boolean isIndefiniteFormLength() {
		for (int i = 0; i < list.size(); ++i) {
			if (list.get(i).isIndefiniteFormLength()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long getContentLength() {
		long length = 0;
		for (int i = 0; i < list.size(); ++i) {
			ASN1Object value = list.get(i);
			length += value.getASN1Type().getEncodeLength(value);
		}
		return length;
	}

	@Override
	public ASN1Type getASN1Type() {
		return type;
	}

	/**
	 * Sorts items by their encoding, as DER requires for SET OF, on every encode, so that items
	 * added or deleted since are placed too. A set made with isSorted true (decoded, or built to
	 * keep its order) is never sorted.
	 */
	void sort() {
		if (!isSorted) {
			if (size() > 1) {
				Collections.sort(list, new ASN1EncodeComparator());
			}
		}
	}
	/**
	 * Equal when both encodings match byte for byte; an encoding failure on either side counts as
	 * unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SetOf)) return false;
		SetOf setof=(SetOf)obj;
		
		byte[] encode1;
		byte[] encode2;
		try {
			encode1=setof.encode();
			encode2=this.encode();
		} catch (ASN1Exception e) {
			return false;
		}
		if(encode1.length!=encode2.length) return false;
		for(int i=0;i<encode1.length;++i){
			if(encode1[i]!=encode2[i]) return false;
		}
		
		return true;
	}

}
