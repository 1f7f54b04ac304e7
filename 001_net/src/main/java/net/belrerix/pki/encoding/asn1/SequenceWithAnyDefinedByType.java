/*
 * Describes a SEQUENCE of a selector item, which is an object identifier, integer or enumerated
 * value, followed by a value whose type the selector picks from a table. The table is keyed by the
 * identifier's string or the number in decimal, and the entry named "other" serves as the
 * fallback. Encoding, decoding and the match checks all read the selector first, look up the value
 * type, and then handle the value. When isOptional is set, the value may be missing, which leaves
 * a one-item sequence.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class SequenceWithAnyDefinedByType extends ASN1Type {

	/**
	 * Type of the selector item; the constructors limit it to object identifier, integer or
	 * enumerated.
	 */
	private ASN1Type typeType;
	/**
	 * When true, the selected value may be absent.
	 */
	private boolean isOptional = false;

	public SequenceWithAnyDefinedByType(ASN1Type typeType) throws ASN1Exception {
		if (!(typeType instanceof ObjectIdentifierType)&&!(typeType instanceof IntegerType)
				&&!(typeType instanceof EnumeratedType))
			throw new ASN1Exception("bad typeType");
		this.typeType = typeType;
	}
	public SequenceWithAnyDefinedByType(ASN1Type typeType,boolean isOptional) throws ASN1Exception {
		if (!(typeType instanceof ObjectIdentifierType)&&!(typeType instanceof IntegerType)
				&&!(typeType instanceof EnumeratedType))
			throw new ASN1Exception("bad typeType");
		this.typeType = typeType;
		this.isOptional = isOptional;
	}
	/**
	 * Defaults to an object identifier selector with a mandatory value.
	 */
	public SequenceWithAnyDefinedByType() {
		this.typeType = ObjectIdentifierType.getInstance();
	}
	/**
	 * Table from selector string to value type; the key "other" is the fallback for selectors not
	 * listed.
	 */
	private Map<String, ASN1Type> map = new HashMap<String, ASN1Type>();

	/**
	 * A later add with the same key replaces the earlier entry.
	 */
	public void add(String type, ASN1Type valueType) {
		map.put(type, valueType);
	}

	public ASN1Type get(String type) {
		ASN1Type valueType = map.get(type);
		if (valueType == null) {
			valueType = map.get("other");
		}
		return valueType;
	}
	/**
	 * Keys by decimal form, so add(BigInteger.valueOf(5), t) and add("5", t) set the same entry.
	 */
	public void add(BigInteger type, ASN1Type valueType) {
		map.put(type.toString(10), valueType);
	}

	/**
	 * Numeric lookup always yields null for an object identifier selector, whose keys are
	 * identifier strings.
	 */
	public ASN1Type get(BigInteger type) {
		if(typeType instanceof ObjectIdentifierType){
			return null;
		}
		ASN1Type valueType = map.get(type.toString(10));
		if (valueType == null) {
			valueType = map.get("other");
		}
		return valueType;
	}
	/**
	 * Turns the selector object into its table key; obj must be of the kind typeType names, or the
	 * cast fails.
	 */
	private String getTypeString(ASN1Object obj) {
		if (typeType instanceof ObjectIdentifierType) {
			return ((ObjectIdentifier) obj).getString();
		} else if (typeType instanceof IntegerType) {
			return ((Integer) obj).getValue().toString(10);
		} else {
			return ((Enumerated) obj).getValue().toString(10);
		}
	}

	@Override
	protected void encodeContent(OutputStream os, ASN1Object value)
			throws IOException, ASN1Exception {
		// Writes the selector, then writes the value only when the sequence holds two items.
		Sequence seq = (Sequence) value;
		ASN1Object seqItem=seq.get(0);
		seqItem.getASN1Type().encode(os, seqItem);
		if (seq.size() == 2) {
			seqItem=seq.get(1);
			seqItem.getASN1Type().encode(os, seqItem);			
		}
	}

	@Override
	public boolean match(ASN1Object value) {
		if (!(value instanceof Sequence))
			return false;
		Sequence seq = (Sequence) value;
		int size = seq.size();
		// Size must be 2, or 1 when the value is optional.
		if (size != 2 && !(isOptional && size == 1)) return false;
		ASN1Object seqItem=seq.get(0);
		if (!typeType.match(seqItem))
				return false;
		String type=getTypeString(seqItem);
		// A selector with no table entry and no "other" entry never matches.
		ASN1Type valueType=get(type);
		if(valueType==null) return false;
		if(isOptional){
			if(seq.size()==1){
				return true;
			}
		}
		seqItem=seq.get(1);
		if(!valueType.match(seqItem)){
			return false;
		}
		return true;
	}

	@Override
	protected boolean matchTag(int tagClass, boolean isConstructed,
			int tagNumber) {
		if((tagClass==0)&&isConstructed&&(tagNumber==16))
			return true;
		return false;
	}

	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	@Override
	protected ASN1Object decodeContent(boolean isConstructed, byte[] contents)
			throws ASN1Exception {
		if(!isConstructed){
			throw new ASN1Exception("SequenceWithAnyDefinedByType  must be constructed");
		}
		long readLength=0;
		Sequence seq=new Sequence(this);
		try{
			ASN1Object.LongOutputParam itemReadLength=new ASN1Object.LongOutputParam();
			
			ByteArrayInputStream is=new ByteArrayInputStream(contents);
			
			itemReadLength.value=0;
			
			ASN1Object obj=ASN1Object.decode(is,typeType,itemReadLength);
			readLength+=itemReadLength.value;
			
			// No table entry and no "other" entry: decoding returns null instead of throwing.
			ASN1Type type=get(getTypeString(obj));
			if(type==null){
				return null;
			}
			
			seq.add(obj);
			
			// With an optional value, contents filled completely by the selector end the sequence
			// there.
			if(isOptional){
				if(readLength==contents.length){
					return seq;
				}
			}
			
			itemReadLength.value=0;
			obj=ASN1Object.decode(is, type,itemReadLength);
			readLength+=itemReadLength.value;
			seq.add(obj);
		}catch(IOException ex){
			throw new ASN1Exception("read content fail");
		}
		// Bytes left over after the value mean the contents hold more than the two items.
		if(readLength!=contents.length){
			throw new ASN1Exception("content too long");
		}
		
		return seq;
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream is,
			ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		long length=0;
		ASN1Object.LongOutputParam itemReadLength=new ASN1Object.LongOutputParam();
		Sequence seq=new Sequence(this);

		itemReadLength.value=0;
		ASN1Object obj=ASN1Object.decode(is, typeType,itemReadLength);
		length+=itemReadLength.value;
		
		ASN1Type type=get(getTypeString(obj));
		if(type==null){
			return null;
		}
		seq.add(obj);
		if(isOptional){
			// the value may be absent, in which case end-of-contents follows directly
			ChoiceType choice=new ChoiceType();
			choice.add("a", type);
			choice.add("b", EndofContentsType.getInstance());
			
			itemReadLength.value=0;
			obj=ASN1Object.decode(is,choice,itemReadLength);
			length+=itemReadLength.value;
			if(obj instanceof EndofContents){
				readLength.value=length;
				return seq;
			}else{
				seq.add(obj);
			}
		}else{
			itemReadLength.value=0;
			obj=ASN1Object.decode(is, type,itemReadLength);
			length+=itemReadLength.value;
			seq.add(obj);
		}
		// A mandatory or present value must be followed by end-of-contents, and its length is
		// counted into readLength too.
		itemReadLength.value=0;
		obj=ASN1Object.decode(is, EndofContentsType.getInstance(),itemReadLength);
		length+=itemReadLength.value;
		readLength.value=length;
		return seq;
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		if(isConstructed){
			return true;
		}
		return false;
	}

	/**
	 * Compares selector type, optionality and table size, then looks up each key through the
	 * other's get, so a key missing there is compared against its "other" entry.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SequenceWithAnyDefinedByType))
			return false;
		SequenceWithAnyDefinedByType type=(SequenceWithAnyDefinedByType)obj;
		if(!typeType.equals(type.typeType)) return false;
		if(isOptional!=type.isOptional) return false;
		if (map.size() != type.map.size())
			return false;

		Set<Map.Entry<String, ASN1Type>> set = map.entrySet();
		for (Iterator<Map.Entry<String, ASN1Type>> it = set.iterator(); it
				.hasNext();) {
			Map.Entry<String, ASN1Type> entry = it
					.next();

			ASN1Type valueType = type.get(entry.getKey());
			if (!(entry.getValue().equals(valueType))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Decodes the selector in full, because its value is needed to choose the value type, then
	 * only matches the value against the stream. The total consumed must equal contentsLength.
	 */
	@Override
	protected boolean matchContent(boolean isConstructed,
			boolean allowConstructed, InputStream is, long contentsLength)
			throws IOException {
		if(!isConstructed){
			return false;
		}
		long sumLength=0;
		ASN1Object.LongOutputParam itemParam=new ASN1Object.LongOutputParam();

		ASN1Object obj;
		itemParam.value=0;
		try {
			obj = ASN1Object.decode(is, typeType,itemParam);
		} catch (ASN1Exception e) {
			return false;
		}
		sumLength+=itemParam.value;
		ASN1Type type=get(getTypeString(obj));
		if(type==null){
			return false;
		}
		
		if (isOptional) {
			// Optional value absent: the selector alone filled the contents.
			if (contentsLength == sumLength) {
				return true;
			}
		}

		itemParam.value = 0;
		if(!ASN1Object.match(allowConstructed, is, type, itemParam)){
			return false;
		}
		sumLength+=itemParam.value;
		if(contentsLength!=sumLength){
			return false;
		}
		return true;
	}

	/**
	 * Indefinite-form check: after the selector, an optional value may give way directly to
	 * end-of-contents; otherwise the value must be followed by an end-of-contents item.
	 */
	@Override
	protected boolean matchIndefiniteFormContent(boolean allowConstructed,
			InputStream is, ASN1Object.LongOutputParam readLength) throws IOException {
		long length=0;
		ASN1Object.LongOutputParam itemParam=new ASN1Object.LongOutputParam();

		itemParam.value=0;
		ASN1Object obj;
		
		try {
			obj = ASN1Object.decode(is, typeType,itemParam);
		} catch (ASN1Exception e) {
			return false;
		}
		
		length+=itemParam.value;
		
		ASN1Type type=get(getTypeString(obj));
		if(type==null){
			return false;
		}
		
		if(isOptional){
			ChoiceType choice=new ChoiceType();
			try{
				choice.add("a", type);
				choice.add("b", EndofContentsType.getInstance());
			}catch(ASN1Exception ex){
				return false;
			}
			itemParam.value=0;
			type=ASN1Object.getMatchType(allowConstructed, is, choice, itemParam);
			if(type==null){
				return false;
			}
			length+=itemParam.value;
			if(type instanceof EndofContentsType){
				readLength.value=length;
				return true;
			}
		}else{
			itemParam.value=0;
			if(!ASN1Object.match(allowConstructed, is,type, itemParam)){
				return false;
			}
			length+=itemParam.value;
		}
		
		itemParam.value=0;
		try {
			obj = ASN1Object.decode(is, EndofContentsType.getInstance(),itemParam);
		} catch (ASN1Exception e) {
			return false;
		}
		
		length+=itemParam.value;
		readLength.value=length;
		
		return true;
	}

}
