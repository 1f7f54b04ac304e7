/*
 * Describes an ASN.1 SEQUENCE as an ordered list of named components, each mandatory, optional or
 * defaulted, and uses that list to encode, decode and check Sequence values. Decoding walks the
 * components with a position index. getPossibleType offers the type, or a choice of types, that
 * may appear at that position, getNextPos advances past the component the item matched, and
 * isLastItem confirms that only omittable components remain. The same walk serves definite-length
 * contents, indefinite-length contents closed by end-of-contents, and the match variants that only
 * check a stream. Components must be added before use, since their order fixes the expected item
 * order.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class SequenceType extends ASN1Type {

	/**
	 * Component definitions in declared order; names are unique, and a position here corresponds
	 * to the same position in a Sequence value.
	 */
	private ArrayList<SequenceItem> list = new ArrayList<SequenceItem>();

	/**
	 * Rejects a duplicate name and a default value the type does not accept; a component with a
	 * default is treated like an optional one when decoding and matching.
	 */
	private void add(String name,ASN1Type type, boolean isOptional,
			ASN1Object defaultValue) throws ASN1Exception {
		if (nameIsExist(name)) {
			throw new ASN1Exception("name " + name + " exist");
		}
		if (defaultValue != null) {
			if (!type.match(defaultValue)) {
				throw new ASN1Exception("defalut value mismatch type");
			}
		}
		if(type==null){
			throw new ASN1Exception("type must not null");
		}

		SequenceItem item = new SequenceItem(name,type, isOptional,
				defaultValue);
		list.add(item);
	}

	/**
	 * Linear scan by exact name, used to keep component names unique.
	 */
	private boolean nameIsExist(String name) {
		for (int i = 0; i < list.size(); ++i) {
			SequenceItem item = list.get(i);
			if (item.name.equals(name))
				return true;
		}
		return false;
	}

	public void add(String name,ASN1Type type) throws ASN1Exception {
		add(name,type, false, null);
	}

	public void add(String name,ASN1Type type, boolean isOptional)
			throws ASN1Exception {
		add(name,type, isOptional, null);
	}

	/**
	 * A defaulted component is not flagged optional, but its default still lets it be absent.
	 */
	public void add(String name,ASN1Type type, ASN1Object defaultValue)
			throws ASN1Exception {
		add(name,type, false, defaultValue);
	}

	public int size() {
		return list.size();
	}
	public SequenceItem get(int index){
		return list.get(index);
	}
	/**
	 * Returns null when no component has that name.
	 */
	public SequenceItem get(String name){
		for (int i = 0; i < list.size(); ++i) {
			SequenceItem item = list.get(i);
			if (item.name.equals(name))
				return item;
		}
		return null;
	}
	/**
	 * Index of the named component, or -1 when none has that name.
	 */
	int getPos(String name){
		for (int i = 0; i < list.size(); ++i) {
			SequenceItem item = list.get(i);
			if (item.name.equals(name))
				return i;
		}
		return -1;
	}
	/**
	 * Null both when the name is unknown and when the component has no default.
	 */
	ASN1Object getDefaultValue(String name){
		SequenceItem item=get(name);
		if(item!=null){
			if(item.defaultValue!=null){
				return item.defaultValue;
			}
		}
		return null;
	}
	@Override
	protected void encodeContent(OutputStream os, ASN1Object value)
			throws IOException,ASN1Exception{
		Sequence seq=(Sequence)value;
		int size=seq.size(true);
		// Walks the value's items by position alongside the component list, skipping absent (null)
		// items.
		for(int i=0;i<size;++i){
			ASN1Object seqItem=seq.get(i, true);
			SequenceItem item =list.get(i);
			// values equal to the default are omitted unless the sequence was decoded
			if(seqItem!=null){
				if ((seq.isDecode())|| (item.defaultValue == null) ||(!item.defaultValue.equals(seqItem))) {
					seqItem.getASN1Type().encode(os, seqItem);
				}
			}
		}
	}


	/**
	 * Accepts a Sequence whose present items each match the component at the same position, and
	 * whose absent items and trailing components are all optional or defaulted. Example:
	 * components (a mandatory, b optional) accept a one-item sequence holding an a value, but
	 * components (a, b both mandatory) reject it.
	 */
	@Override
	public boolean match(ASN1Object value) {
		if(!(value instanceof Sequence)) return false;
		Sequence seq=(Sequence)value;
		int size=seq.size(true);
		// More items than components can never match.
		if(size>list.size()) return false;
		int i;
		for(i=0;i<size;++i){
			ASN1Object seqItem=seq.get(i, true);
			SequenceItem item =list.get(i);
			if(seqItem!=null){
				if(!item.type.match(seqItem)) return false;
			}else{
				if(item.isOptional==false&&item.defaultValue==null){
					return false;
				}
			}
		}
		// Components past the value's last item must all be omittable.
		for(;i<list.size();++i){
			SequenceItem item =list.get(i);
			if(item.isOptional==false&&item.defaultValue==null){
				return false;
			}
		}
		return true;
	}
	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed,
			int tagNumber) {
		// Universal class 0, constructed, tag number 16 is the SEQUENCE tag.
		if((tagClass==0)&&isConstructed&&(tagNumber==16))
			return true;
		return false;
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		// Both definite and indefinite length forms are accepted.
		return true;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] contents)
			throws ASN1Exception {
		if(!isConstructed){
			throw new ASN1Exception("sequence  must be constructed");
		}
		try{
			// Items are read one by one until the contents are exhausted; pos holds the index of
			// the component after the last one matched.
			Sequence seq=new Sequence(this,true);
			ByteArrayInputStream is=new ByteArrayInputStream(contents);
			int pos=0;
			
			while(is.available()>0){
				ASN1Object.LongOutputParam readLength=new ASN1Object.LongOutputParam();
	
				// false because no end-of-contents marker can occur inside definite-length
				// contents.
				ASN1Type type=getPossibleType(pos,false);
				if(type==null){
					throw new ASN1Exception("too much item");
				}
				
				ASN1Object obj=ASN1Object.decode(is, type,readLength);
				seq.add(obj);
				// pos moves past any skipped optional components to the one the item matched; when
				// none matches it becomes -1, and the next getPossibleType returns null.
				pos=getNextPos(pos, obj);
			}
			// Contents ended early: fails when a mandatory component was never read.
			if(!isLastItem(pos)){
				throw new ASN1Exception("too little item");
			}
			return seq;
		}catch(IOException ex){
			throw new ASN1Exception("read content fail");
		}
	}

	/**
	 * Returns what may appear at component index: a plain type for a mandatory component, or a
	 * ChoiceType when several components or end-of-contents may come next. An out-of-range index
	 * gives null, except index equal to the size with includeEndofContents, which gives the
	 * end-of-contents type alone.
	 */
	private ASN1Type getPossibleType(int index,boolean includeEndofContents) throws ASN1Exception{
		if(index<0||index>=list.size()){
			if(includeEndofContents&&index==list.size()){
				return EndofContentsType.getInstance();
			}else{
				return null;
			}
		}
		ChoiceType choice=new ChoiceType();
		SequenceItem item=list.get(index);
		// The last component has nothing after it, so end-of-contents is the only extra
		// alternative.
		if(index==list.size()-1){
			if(includeEndofContents){
				choice.add("a", item.type);
				choice.add("b", EndofContentsType.getInstance());
				return choice;
			}else{
				return item.type;
			}
		}
		if(item.isOptional||item.defaultValue!=null){
			// any following item up to and including the next mandatory one may appear here
			choice.add("a",  item.type);
			// Example: components (a optional, b defaulted, c mandatory, d) at index 0 give a
			// choice of a, b and c, stopping at c.
			for(int i=index+1;i<list.size();++i){
				item=list.get(i);
				// Alternatives are named by component index so each name stays unique within the
				// choice.
				choice.add(new java.lang.Integer(i).toString(),  item.type);
				if(item.isOptional||item.defaultValue!=null){

				}else{
					break;
				}
			}
			if(includeEndofContents){
				choice.add( "b",EndofContentsType.getInstance());
			}
			return choice;
		}else{
			if(includeEndofContents){
				choice.add("a", item.type);
				choice.add("b", EndofContentsType.getInstance());
				return choice;
			}else{
				return item.type;
			}
		}
	}
	/**
	 * Finds the first component at or after index whose type accepts the decoded object and
	 * returns the index after it, or -1 when none does. With components (a optional, b), an item
	 * matching b at index 0 yields 2.
	 */
	private int getNextPos(int index,ASN1Object obj){
		for(int i=index;i<list.size();++i){
			SequenceItem item=list.get(i);
			if(item.type.match(obj)){
				return i+1;
			}
		}
		return -1;
	}
	/**
	 * Form used by the match variants, which learn only the matched type: it compares component
	 * types by identity, or asks a ChoiceType component whether it matches the type.
	 */
	private int getNextPos(int index,ASN1Type type){
		for(int i=index;i<list.size();++i){
			SequenceItem item=list.get(i);
			if(item.type==type){
				return i+1;
			}
			if(item.type instanceof ChoiceType){
				if(((ChoiceType)item.type).match(type)){
					return i+1;
				}
			}
		}
		return -1;
	}
	/**
	 * True when index is exactly the end, or when every component from index on is optional or
	 * defaulted; a negative or too-large index gives false.
	 */
	private boolean isLastItem(int index){
		if(index==list.size()) return true;
		if(index<0) return false;
		if(index>list.size()) return false;
		for(int i=index;i<list.size();++i){
			SequenceItem item=list.get(i);
			if(item.isOptional==false&&item.defaultValue==null){
				return false;
			}
		}
		return true;
	}
	/**
	 * Reads items until end-of-contents, which is offered as an alternative at every position, and
	 * adds each item's read length, the end marker included, into readLength.
	 */
	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream is,
			ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		long length=0;
		ASN1Object.LongOutputParam itemReadLength=new ASN1Object.LongOutputParam();
		Sequence seq=new Sequence(this,true);
		int pos=0;
		while(true){
			ASN1Type type=getPossibleType(pos,true);
			if(type==null){
				throw new ASN1Exception("too much item");
			}
			// Reset so that each item's length is counted on its own.
			itemReadLength.value=0;
			ASN1Object obj=ASN1Object.decode(is, type,itemReadLength);
			length+=itemReadLength.value;
			if(obj instanceof EndofContents){
				readLength.value=length;
				if(!isLastItem(pos)){
					throw new ASN1Exception("too little item");
				}
				return seq;
			}else{
				seq.add(obj);
				pos=getNextPos(pos, obj);
			}
		}
	}


	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		if(isConstructed){
			return true;
		}
		return false;
	}

	/**
	 * Equal when both lists have the same size and each pair of component definitions is equal in
	 * order.
	 */
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof SequenceType)) return false;
		SequenceType seqType=(SequenceType) obj;
		if(list.size()!=seqType.list.size()) return false;
		for(int i=0;i<list.size();++i){
			SequenceItem item1=list.get(i);
			SequenceItem item2=seqType.list.get(i);
			if(!item1.equals(item2)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks, without building a value, that contentsLength bytes of the stream form a valid
	 * sequence, using the same position walk as decoding. When a choice is offered, getMatchType
	 * reports which alternative was found, so the position can advance past it.
	 */
	@Override
	protected boolean matchContent(boolean isConstructed,
			boolean allowConstructed, InputStream is, long contentsLength)
			throws IOException {
		if(!isConstructed){
			return false;
		}
		
		int pos=0;
		long length=contentsLength;
		ASN1Type type = null;
		ASN1Object.LongOutputParam itemParam=new ASN1Object.LongOutputParam();
		
		while(length>0){
			itemParam.value=0;
			try {
				type = getPossibleType(pos, false);
			} catch (ASN1Exception e) {
				return false;
			}
			if(type==null){
				return false;
			}
			if (type instanceof ChoiceType) {
				type = ASN1Object.getMatchType(allowConstructed, is,
						(ChoiceType) type, itemParam);
				if (type == null) {
					return false;
				}
			} else {
				if (!ASN1Object.match(allowConstructed, is, type, itemParam)) {
					return false;
				}
			}
			length-=itemParam.value;
			pos = getNextPos(pos, type);
		}
		// Non-zero here means the items overran the stated contents length.
		if(length!=0){
			return false;
		}
		if(!isLastItem(pos)){
			return false;
		}
		return true;
	}

	/**
	 * Indefinite-form counterpart: walks until the end-of-contents type is matched, then reports
	 * the total bytes consumed.
	 */
	@Override
	protected boolean matchIndefiniteFormContent(boolean allowConstructed,
			InputStream is, ASN1Object.LongOutputParam readLength) throws IOException {
		long length=0;
		ASN1Object.LongOutputParam itemReadLength=new ASN1Object.LongOutputParam();
		int pos=0;
		ASN1Type type = null;
		while(true){
			try {
				type = getPossibleType(pos, true);
			} catch (ASN1Exception e) {
				return false;
			}
			if(type==null){
				return false;
			}
			itemReadLength.value=0;
			if (type instanceof ChoiceType) {
				type = ASN1Object.getMatchType(allowConstructed, is,
						(ChoiceType) type, itemReadLength);
				if (type == null) {
					return false;
				}
			} else {
				if (!ASN1Object.match(allowConstructed, is, type, itemReadLength)) {
					return false;
				}
			}

			length+=itemReadLength.value;
			if(type instanceof EndofContentsType){
				readLength.value=length;
				if(!isLastItem(pos)){
					return false;
				}
				return true;
			}else{
				pos=getNextPos(pos, type);
			}
		}	
	}

}
