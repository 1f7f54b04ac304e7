/*
 * Models an ASN.1 CHOICE as an ordered list of named alternative types with unique names. It is
 * never encoded itself: encode forwards the value to the first alternative whose match accepts it.
 * The tag, length-form and constructed checks answer true if any alternative does. During
 * decoding, getMatchItem picks the concrete alternative for a header and descends into nested
 * CHOICEs, so the content decode methods here throw and the content match methods return false.
 * List order decides which alternative wins when several accept the same value or tag.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class ChoiceType extends ASN1Type {
	
	private ArrayList<ChoiceItem> list;
	
	public ChoiceType() {
		list=new ArrayList<ChoiceItem>();
	}
	
	/**
	 * Names must be unique because get returns the first item with a given name; a duplicate
	 * throws and leaves the list unchanged.
	 */
	public void add(String name,ASN1Type type) throws ASN1Exception {
		if(nameIsExist(name)==true) {
			throw new ASN1Exception("name "+name+" exist");
		}
		ChoiceItem item=new ChoiceItem(name,type);
		list.add(item);
	}
	
	private boolean nameIsExist(String name) {
		int i;
		for(i=0;i<list.size();i++) {
			ChoiceItem item=list.get(i);
			if(item.name.equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	ChoiceItem get(String name) {
		int i;
		for(i=0;i<list.size();i++) {
			ChoiceItem item=list.get(i);
			if(item.name.equals(name)) {
				return item;
			}
		}
		return null;
	}
	
	protected void encodeContent(OutputStream stream, ASN1Object value)throws IOException, ASN1Exception {
		/** 由于CHOICE是不会被编码的只存在于解析过程中,所有这个方法不会被调用到 */
		throw new ASN1Exception("choice's encodeContent does not implement");
	}
	
	public boolean match(ASN1Object value) {
		/** 由于CHOICE下面可以再挂接CHOICE,可能导致递归,不能准确 */
		int i;
		for(i=0;i<list.size();i++) {
			ChoiceItem item=list.get(i);
			if(item.type.match(value)==true) {
				return true;
			}
		}
		return false;
	}
	
	/** 检测type是否在CHOICE中 */
	boolean match(ASN1Type type) {
		int i;
		for(i=0;i<list.size();i++) {
			ChoiceItem item=list.get(i);
			Class<?> clazz1=item.type.getClass();
			Class<?> clazz2=type.getClass();
			/** 嵌套递归,外层ASN1Type类型是内层ASN1Type类型的父类则匹配,如CHOICE类型中,有两种INTEGER并存,get出来的会是第一种INTEGER */
			if(clazz1.isAssignableFrom(clazz2)) {
				return true;
			}
			if(item.type instanceof ChoiceType) {
				// A match in the nested CHOICE is returned; otherwise the items after it are
				// examined.
				if(((ChoiceType)item.type).match(type)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/** 重载ASN1Type的encode,在CHOICE节点直接选择合适的子节点进行编码,不再进行编码保护和调用encodeContent() */
	public void encode(OutputStream stream, ASN1Object value)throws IOException, ASN1Exception {
		int i;
		for(i=0;i<list.size();i++) {
			ChoiceItem item=list.get(i);
			if(item.type.match(value)==true) {
				item.type.encode(stream, value);
				break;
			}
		}
		// The loop breaks on the first accepting alternative, so i reaches list.size() only when
		// none matched; an empty CHOICE therefore always throws.
		if(i==list.size()) {
			throw new ASN1Exception("value mismatch");
		}
	}
	
	/** 获得指定TCL在CHOICE中匹配的元素,如果没有匹配则返回null */
	ASN1Type getMatchItem(int tagClass,boolean isConstConstructed,int tagNumber) {
		int i;
		for(i=0;i<list.size();i++) {
			ChoiceItem item=list.get(i);
			if(item.type.matchTag(tagClass, isConstConstructed, tagNumber)==true) {
				// When the matched item is itself a CHOICE the lookup recurses, so the caller
				// receives a concrete type rather than a CHOICE. For example, a nested CHOICE
				// holding BitStringType returns BitStringType for tag class 0, number 3.
				if(item.type instanceof ChoiceType) {
					return ((ChoiceType)item.type).getMatchItem(tagClass, isConstConstructed, tagNumber);
				} else {
					return item.type;
				}
			}
		}
		return null;
	}
	
	protected boolean matchTag(int tagClass,boolean isConstConstructed,int tagNumber) {
		int i;
		for(i=0;i<list.size();i++) {
			ChoiceItem item=list.get(i);
			if(item.type.matchTag(tagClass, isConstConstructed, tagNumber)==true) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean matchLengthForm(boolean isIndefiniteForm) {
		int i;
		for(i=0;i<list.size();i++) {
			ChoiceItem item=list.get(i);
			if(item.type.matchLengthForm(isIndefiniteForm)==true) {
				return true;
			}
		}
		return false;
	}
	
	protected ASN1Object decodeContent(boolean isConstConstructed,byte[] value) throws ASN1Exception {
		throw new ASN1Exception("choice unsupport decode content");
	}
	
	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception{
		throw new ASN1Exception("choice's encodeContent does not implement");
	}
	
	protected boolean matchConstructed(boolean isConstructed){
		int i;
		for(i=0;i<list.size();i++) {
			ChoiceItem item=list.get(i);
			if(item.type.matchConstructed(isConstructed)==true) {
				return true;
			}
		}
		return false;
	}
	
	public boolean equals(Object obj){
		if(!(obj instanceof ChoiceType)) {
			return false;
		}
		ChoiceType choiceType=(ChoiceType)obj;
		if(this.list.size()!=choiceType.list.size()) {
			return false;
		}
		
		int i;
		// Equality is order-sensitive: the same alternatives listed in a different order compare
		// unequal.
		for(i=0;i<list.size();i++) {
			ChoiceItem item1=list.get(i);
			ChoiceItem item2=choiceType.list.get(i);
			if(!item1.name.equals(item2.name)) {
				return false;
			}
			if(!item1.type.equals(item2.type)) {
				return false;
			}
		}
		return true;
	}
	
	/* 由于CHOICE内元素的TCL是不重复的,子元素处理方法不同,用匹配TCL方式总可以找到对应的元素用对应的分析方式进行分析. */
	protected boolean matchContent(boolean isConstConstructed, boolean allowConstructed, InputStream stream, long length) throws IOException {
		return false;
	}

	protected boolean matchIndefiniteFormContent(boolean allowConstructed,InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException {
		return false;
	}

}
