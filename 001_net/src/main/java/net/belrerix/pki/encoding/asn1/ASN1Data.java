/*
 * Holds one value of an ASN.1 type looked up by name in the ASN1TypeManager singleton. The value
 * is either given whole or assembled from parts set by dotted path. Path setters store (path,
 * value) items in a list and drop any cached value. getValue and encode then rebuild the value
 * from that list through constructValue, which descends the type tree recursively and returns null
 * when the items do not form a valid value. Path reads go the other way, walking the built value
 * along the split path, and decode turns bytes into an instance whose value is already set.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;

public final class ASN1Data {
	private ASN1Type type;
	/**
	 * Cached whole value; null means it must be rebuilt from list before it is read or encoded.
	 */
	private ASN1Object value;
	private ASN1TypeManager manager;
	/**
	 * Items set by path, each path relative to the top type; setValue(String, ASN1Object) deletes
	 * before adding, so there is at most one item per exact path.
	 */
	private ArrayList<ASN1Item> list;
	private String typeName;

	/**
	 * Fails unless the type name is registered and the value matches that type.
	 */
	public ASN1Data(String type, ASN1Object value) throws ASN1Exception {
		manager = ASN1TypeManager.getInstance();
		list = new ArrayList<ASN1Item>();
		this.type = manager.get(type);
		if (this.type == null) {
			throw new ASN1Exception("no such type: " + type);
		}
		if( !this.type.match(value)) {
			throw new ASN1Exception("value mismatch");
		}
		this.value = value;
		this.typeName = type;
	}
	/**
	 * Starts with no value, so one must be set whole or by path before encode can succeed.
	 */
	public ASN1Data(String type) throws ASN1Exception {
		manager = ASN1TypeManager.getInstance();
		list = new ArrayList<ASN1Item>();
		this.type = manager.get(type);
		if (this.type == null) {
			throw new ASN1Exception("no such type: " + type);
		}
		this.typeName = type;
	}
	public String getType() {
		return typeName;
	}
	public ASN1Object getValue() {
		if(value != null)
			return value;
		// A null result means the items set so far do not build a valid value; the null is not
		// cached, so the next call tries again.
		value = constructValue(type, list);
		return value;
	}
	/**
	 * Replaces the whole value but leaves the path items in place, so a later path set discards
	 * this value and rebuilds from the items alone.
	 */
	public void setValue(ASN1Object value) throws ASN1Exception {
		if( !type.match(value)){
			throw new ASN1Exception("value mismatch");
		}
		this.value = value;
	}

	public byte[] encode() throws ASN1Exception{
		if(value == null) {
			value = constructValue(type, list);
			if( value == null) {
				throw new ASN1Exception("no value to encode");
			}
		}
		return value.encode();
	}

	public static ASN1Data decode(final byte[] encode, String type) throws ASN1Exception{
		ASN1Type asn1Type = ASN1TypeManager.getInstance().get(type);
		if( asn1Type == null) {
			throw new ASN1Exception("no such type: " + type);
		}
		ASN1Object obj = ASN1Object.decode(encode, asn1Type);
		if( obj == null) {
			throw new ASN1Exception("decode fail");
		}
		// The constructor checks the decoded object against the type once more.
		return new ASN1Data(type, obj);
	}

	public void setValue(String name, ASN1Object value) throws ASN1Exception {
		// Each path must be registered in the manager under the top type name plus the path, e.g.
		// type T and path a.b look up T.a.b.
		String itemName = typeName + "." + name;
		ASN1Type itemType = manager.get(itemName);
		if(itemType == null ) {
			throw new ASN1Exception("no such item " + name);
		}
		// A null value removes the item instead of storing it.
		if(value == null) {
			deleteItemList(name);
			this.value = null;
			return;
		}
		if(itemType.match(value) == false) {
			throw new ASN1Exception("value mismatch");
		}
		// Deleting first keeps one item per exact path, but a and a.b stay separate items.
		deleteItemList(name);
		addItemList(name, value);
		this.value = null;
	}

	private void addItemList(String name, ASN1Object value) throws ASN1Exception {
		list.add(new ASN1Item(name, value));
	}

	/**
	 * Scans from the end and removes only the first match it finds.
	 */
	private void deleteItemList(String name) {
		ASN1Item item;
		for (int i = list.size() - 1; i >= 0; i--) {
			item = list.get(i);
			if(item.name.equals(name)) {
				list.remove(i);
				return;
			}
		}
	}

	public ASN1Object getValue(String name) {

		if(this.value == null) {
			// If building fails here, no path can be read.
			value = constructValue(type, list);
			if(value == null) return null;
		}

		if(name.length() == 0) {
			return null;
		}

		// A trailing dot is refused here because split gives an empty last part for it rather than
		// null.
		if(name.charAt(name.length() - 1) == '.') {
			return null;
		}

		String[] item;
		item = split(name);
		if(item == null || item.length == 0) {
			return null;
		}
		return getValue(this.type, this.value, item, 0);
	}
	
	// splits a dotted path into its parts; returns null on consecutive dots
	private static String[] split(String data) {
		char[] chs;
		ArrayList<java.lang.Integer> list;
		int i;
		list = new ArrayList<java.lang.Integer>();
		chs = data.toCharArray();
		for(i = 0; i < chs.length; i++) {
			if(chs[i] == '.') {
				if( (i != chs.length-1) && (chs[i+1] == '.'))
					return null;
				list.add(new java.lang.Integer(i));
			}
		}
		String[] strs = new String[list.size()+1];
		if(list.size() == 0) {
			strs[0] = data;
			return strs;
		}
		int j;
		int spos = 0;
		for(j = 0; j < list.size(); j++) {
			int p = list.get(j).intValue();
			strs[j] = new String(chs, spos, p - spos);
			spos = p + 1;
		}
		strs[list.size()] = new String(chs, spos, chs.length - spos);
		return strs;
	}
	
	/**
	 * Consumes one path part per call, choosing the branch by the kind of type at this level, and
	 * returns the value reached at the last part, or null if any part does not fit. A CHOICE part
	 * names the alternative whose type matches the value, and the same value is passed down
	 * unwrapped. A tagged part must be value or 0 and unwraps the inner value.
	 */
	private ASN1Object getValue(ASN1Type type, ASN1Object value, String[] names, int pos) {
		ASN1Type t = null;
		
		if(pos == names.length) {
			return null;
		}
		
		String name = names[pos];
		
		if(type instanceof ChoiceType) {
			ChoiceType choiceType = (ChoiceType)type;
			ChoiceItem item = choiceType.get(name);
			if(item == null) {
				return null;
			}
			if(item.type.match(value) == false) {
				return null;
			}
			if(pos == (names.length - 1)) {
				return value;
			}
			return getValue(item.type, value, names, pos + 1);
		}

		if(type instanceof TaggedType) {
			if ((!name.equals("value")) && (!name.equals("0"))) {
				return null;
			}
			
			t = ((TaggedType)type).getInnerType();
			if ( value instanceof TaggedValue == false) {
				return null;
			}
			value = ((TaggedValue)value).getInnerValue();
			if(pos == (names.length - 1)) {
				return value;
			}
			return getValue(t, value, names, pos + 1);
		}
		
		// For SET OF and SEQUENCE OF the part must be a decimal index, e.g. items.2 reads the
		// third element; negative indexes and indexes at or past the maximum item count give null.
		if( (type instanceof SetOfType) || (type instanceof SequenceOfType) ) {
			int index = 0;
			try {
				index = java.lang.Integer.parseInt(name);
			}catch(NumberFormatException e) {
				return null;
			}

			if (index < 0) return null;
			
			if(type instanceof SetOfType) {
				SetOfType setOf = (SetOfType)type;
				// Indexes at or past the declared maximum item count are refused before touching
				// the value.
				if( setOf.getMaxItemCount() <= index) 
					return null;
				
				if(value instanceof SetOf == false)
					return null;
				SetOf setof = (SetOf)value;
				value = setof.get(index);
				if(value == null) return null;
				if(pos == (names.length - 1)) {
					return value;
				}
				return getValue(setOf.getItemType(), value, names, pos + 1);
			}
			SequenceOfType seqOf = (SequenceOfType)type;
			if( seqOf.getMaxItemCount() <= index) 
				return null;

			if(value instanceof SequenceOf == false)
				return null;
			SequenceOf seqof = (SequenceOf)value;
			value = seqof.get(index);
			if(value == null) return null;
			if(pos == (names.length - 1)) {
				return value;
			}
			return getValue(seqOf.getItemType(), value, names, pos + 1);
		}
		
		// A SEQUENCE part must be a declared component, and a declared but absent component gives
		// null.
		if(type instanceof SequenceType) {
			SequenceType seqType = (SequenceType)type;
			SequenceItem item = seqType.get(name);
			if(item == null) {
				return null;
			}
			if(value instanceof Sequence == false)
				return null;
			Sequence seq = (Sequence)value;
			value = seq.get(name);
			if(value == null) return null;
			if(pos == (names.length - 1)) {
				return value;
			}
			return getValue(item.type, value, names, pos + 1);
		}
		
		return null;
	}
	
	/**
	 * Builds a value of the given type from items whose paths are relative to it, recursing into
	 * sublists made by constructNewList. Any failure, including a caught ASN1Exception, yields
	 * null rather than an exception.
	 */
	private ASN1Object constructValue(ASN1Type type, ArrayList<ASN1Item> list ) {
		String name;
		int i;
		ChoiceItem choiceItem;
		ASN1Item valueItem;
		ArrayList<ASN1Item> newList = null;
		
		if(list == null) return null;
		
		// Only the first item counts for a CHOICE. A single-part path supplies the value directly
		// without checking the alternative name. A longer path picks the alternative by its first
		// part and builds it from the items under that part.
		if(type instanceof ChoiceType) {
			if(list.size() == 0) {
				return null;
			}
			ChoiceType choiceType = (ChoiceType)type;
			valueItem =  list.get(0);
			if(valueItem.itemSize() == 0) {
				return null;
			}
			if(valueItem.itemSize() == 1) {
				return valueItem.value;
			}
			
			choiceItem = choiceType.get(valueItem.stringItem.get(0));
			if(choiceItem == null) {
				return null;
			}
			newList = constructNewList(list, valueItem.stringItem.get(0));
			return constructValue(choiceItem.type, newList);
		}
		
		if(type instanceof TaggedType) {
			if(list.size() == 0) {
				return null;
			}
			TaggedType taggedType = (TaggedType)type;
			valueItem = list.get(0);
			if(valueItem.itemSize() == 0) {
				return null;
			}
			// A single-part item under a tagged type must be named 0 and is wrapped as the tagged
			// value.
			if(valueItem.itemSize() == 1) {
				name = valueItem.stringItem.get(0);
				if(!name.equals("0")) {
					return null;
				}
				try{
					return new TaggedValue(taggedType, valueItem.value);
				}catch(ASN1Exception e) {
					return null;
				}
			}
			newList = constructNewList(list, valueItem.stringItem.get(0));
			ASN1Object innerValue = constructValue(taggedType.getInnerType(), newList);
			if(innerValue == null) {
				return null;
			}
			try {
				return new TaggedValue(taggedType, innerValue);
			}catch(ASN1Exception e) {
				return null;
			}
		}
		
		if(type instanceof SetOfType || type instanceof SequenceOfType) {
			ASN1Type itemType = null;
			if(type instanceof SetOfType) {
				SetOfType setOfType = (SetOfType)type;
				itemType  = setOfType.getItemType();
			}else {
				SequenceOfType seqOfType = (SequenceOfType)type;
				itemType  = seqOfType.getItemType();
			}
			// The element count is the number of distinct first parts, and each of elements 0 to
			// count-1 must be found. E.g. paths 0.x, 0.y and 1 give count 2: element 0 is built
			// from x and y, and element 1 is taken as is. Paths 0 and 2 also give count 2, but 1
			// is missing, so the result is null.
			java.util.HashSet<String> firstParts = new java.util.HashSet<String>();
			for(i = 0; i < list.size(); i++) {
				if(list.get(i).stringItem.size() > 0) {
					firstParts.add(list.get(i).stringItem.get(0));
				}
			}
			int size = firstParts.size();
			ArrayList<ASN1Object> valueList = new ArrayList<ASN1Object>();
			for(i = 0; i < size; i++) {
				name = new java.lang.Integer(i).toString();
				valueItem = getASN1Item(list, name);
				if(valueItem == null) {
					return null;
				}
				// getASN1Item returns the first item with this index, so a single-part item listed
				// first is used whole and deeper items for the same index are ignored.
				if(valueItem.stringItem.size() == 1 ) {
					valueList.add(valueItem.value);
					continue;
				}
				newList = constructNewList(list, name);
				ASN1Object value = constructValue(itemType, newList);
				if(value == null) {
					return null;
				}
				valueList.add(value);
			}
			
			if(type instanceof SetOfType) {
				try {
					return new SetOf((SetOfType)type, valueList);
				}catch (ASN1Exception e) {
					return null;
				}
			}
			try {
				return new SequenceOf((SequenceOfType)type, valueList);
			}catch(ASN1Exception e) {
				return null;
			}
		}

		if(type instanceof  SequenceType ) {
			SequenceType seqType = (SequenceType)type;
			Sequence seq = new Sequence(seqType);
			int size = list.size();
			// Items are handled in list order. Multi-part items that share a first part rebuild
			// the same component once per item, e.g. a.b and a.c build a twice from both items.
			// When a whole a item and an a.b item both exist, whichever comes later in the list
			// wins.
			for(i = 0; i < size; i++) {
				valueItem = list.get(i);
				if(valueItem.itemSize() == 0) {
					return null;
				}
				if(valueItem.itemSize() == 1) {
					try {
						seq.set(valueItem.stringItem.get(0), valueItem.value);
					}catch (ASN1Exception e) {
						return null;
					}
					continue;
				}
				
				name = valueItem.stringItem.get(0);
				newList = constructNewList(list, name);
				
				SequenceItem item = seqType.get(name);
				if(item == null) {
					return null;
				}
				ASN1Object itemValue = constructValue(item.type, newList);
				if(itemValue == null) {
					return null;
				}
				try{
					seq.set(name, itemValue);
				}catch(ASN1Exception e) {
					return null;
				}
			}
			// The filled sequence must still match its type as a whole.
			if(!type.match(seq)) {
				return null;
			}
			return seq;
		}
		
		// Any other type is a leaf, and only a single-part first item supplies its value.
		if(list.size() == 0) {
			return null;
		}
		
		if(list.get(0).itemSize() != 1) {
			return null;
		}
		
		return list.get(0).value;
	}
	
	/**
	 * Matches on the first path part only.
	 */
	private ASN1Item getASN1Item(ArrayList<ASN1Item> list, String name) {
		int i;
		
		for(i = 0; i < list.size(); i++) {
			ASN1Item item = list.get(i);
			if(item.stringItem.size() <= 0)
				continue;
			if(item.stringItem.get(0).equals(name)) {
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Keeps items with at least two parts whose first part equals name and drops that part, e.g.
	 * name a turns a.b.c into b.c; single-part items and other names are left out.
	 */
	private ArrayList<ASN1Item> constructNewList(ArrayList<ASN1Item> list, String name) {
		ArrayList<ASN1Item> newList = new ArrayList<ASN1Item>();
		int i, j;
		for(i = 0; i < list.size(); i++) {
			ASN1Item item = list.get(i);
			if(item.stringItem.size() <= 1) {
				continue;
			}
			if(item.stringItem.get(0).equals(name) ) {
				ArrayList<String> stringList = new ArrayList<String>();
				for (j = 1; j < item.stringItem.size(); j++) {
					stringList.add(item.stringItem.get(j));
				}
				try{
					newList.add(new ASN1Item(stringList, item.value));
				}catch(ASN1Exception e) {
					return null;
				}
			}
		}
		return newList;
	}
	
	/**
	 * One path-value pair, kept both as the dotted name and as its split parts.
	 */
	class ASN1Item {
		ArrayList<String> stringItem;
		ASN1Object value;
		String name;
		
		ASN1Item(String name, ASN1Object value) throws ASN1Exception {
			stringItem = spliteString(name);
			this.value = value;
			this.name = name;
		}
		
		/**
		 * Rejoins the parts with dots to rebuild the name, and refuses an empty list.
		 */
		ASN1Item(ArrayList<String> stringItem, ASN1Object value) throws ASN1Exception  {
			int i;
			this.stringItem = stringItem;
			this.value = value;
			
			int size = stringItem.size();
			if(size == 0) {
				throw new ASN1Exception("no item");
			}
			
			this.name = "";
			for(i = 0; i < size - 1; i++) {
				this.name +=  stringItem.get(i) ;
				this.name += "." ;
			}
			this.name += stringItem.get(size-1);
		}
		
		int itemSize() {
			return stringItem.size();
		}
		
		/**
		 * Rejects a trailing dot and consecutive dots with ASN1Exception.
		 */
		private ArrayList<String> spliteString(String name) throws ASN1Exception{
			int i;
			String[] item;
			if(name.charAt(name.length() - 1) == '.') {
				throw new ASN1Exception("bad name");
			}
			item = split(name);
			if(item == null || item.length == 0) {
				throw new ASN1Exception("bad name");
			}
			
			ArrayList<String> list = new ArrayList<String>();
			for(i = 0; i < item.length; i++) {
				list.add(item[i]);
			}
			return list;
		}
	}
}
