/*
 * Keeps a list of InfoTypeAndValue wrappers alongside a lazily built SequenceOf. When built from a
 * SequenceOf, directly or through decode, each element is wrapped into the list and the original
 * object is cached. When built empty, callers add items and getASN1Object assembles the SequenceOf
 * on its first call and caches it. Each later call returns that cached object unchanged.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * <p>此类实现一组InfoTypeAndValue数据结构，用于CMP协议（如用于GeneralXXXReq中）</p>
 * @see InfoTypeAndValue
 */
public final class InfoTypeAndValues {
	
	private ArrayList<InfoTypeAndValue> list;
	/**
	 * Built here around the registered element type instead of being fetched by name.
	 */
	private static final SequenceOfType type = new SequenceOfType(ASN1TypeManager.getInstance().get("InfoTypeAndValue"));
	private SequenceOf seqOf;
	
	/**
	 * @ignore
	 */
	public InfoTypeAndValues(SequenceOf obj) throws PkiException {
		// The whole SequenceOf is checked before any element is wrapped.
		if(!type.match(obj)) throw new PkiException("not InfoTypeAndValues");
		list = new ArrayList<InfoTypeAndValue>();
		int n = obj.size();
		for(int i = 0; i < n; i++) {
			ASN1Object o = obj.get(i);
			// Each element is cast to Sequence and checked again by the InfoTypeAndValue
			// constructor, so a bad element throws PkiException.
			InfoTypeAndValue infoTypeAndValue = new InfoTypeAndValue((Sequence)o);
			this.add(infoTypeAndValue);
		}
		// Caching the input lets getASN1Object return it without rebuilding.
		this.seqOf = obj;
	}
	
	public InfoTypeAndValues() {
		list = new ArrayList<InfoTypeAndValue>();
	}
	
	public static InfoTypeAndValues decode(byte[] data) throws PkiException {
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(data, type);
		return new InfoTypeAndValues(seqOf);
	}

	/**
	 * 添加infoTypeAndValue到当前的InfoTypeAndValues
	 * @param value a new InfoTypeAndValue
	 */
	public void add(InfoTypeAndValue value) {
		list.add(value);
	}
	
	/**
	 * 获取infoTypeAndValue的个数
	 * @return infoTypeAndValue个数
	 */
	public int size() {
		return list.size();
	}
	
	/**
	 * 获取某个InfoTypeAndValue
	 * @param index InfoTypeAndValue所在索引
	 * @return 指定索引的InfoTypeAndValue
	 */
	public InfoTypeAndValue get(int index) {
		return list.get(index);
	}

	public SequenceOf getASN1Object() throws PkiException {
		// Once set, the cache is returned even if items were added afterwards.
		if(seqOf != null) return seqOf;
		SequenceOf obj = new SequenceOf(type);
		int n = this.size();
		for(int i=0;i<n;i++) {
			InfoTypeAndValue infoTypeAndValue = this.get(i);
			// Elements keep list order, so index i here matches get(i).
			obj.add(infoTypeAndValue.getASN1Object());
		}
	    seqOf = obj;
	    return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}

}
