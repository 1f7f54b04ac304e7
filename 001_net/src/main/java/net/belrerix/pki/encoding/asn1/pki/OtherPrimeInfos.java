/*
 * Holds an ordered list of RSA OtherPrimeInfo entries alongside a cached SequenceOf encoding of
 * them. Decoding and the SequenceOf constructor fill both; add invalidates the cache by nulling
 * it, and getASN1Object then rebuilds a sequence from the list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * 数组OtherPrimeInfo类型。
 * <p>ASN.1: SequenceOf&lt;OtherPrimeInfo&gt;</p>
 * 
 *
 */
public final class OtherPrimeInfos {
	/**
	 * Backs size and get, in the same order as the encoded sequence.
	 */
	private ArrayList<OtherPrimeInfo> list = new ArrayList<OtherPrimeInfo>();
	private static final SequenceOfType type=(SequenceOfType)ASN1TypeManager.getInstance().get("OtherPrimeInfos");
	/**
	 * Null whenever the list has changed since this was last set from input.
	 */
	private SequenceOf seqOf;
	
	/**
	 * 以一个SequenceOf对象来初始化本类对象。
	 * @param seqOf SequenceOf对象
	 * @throws PkiException 不能转换成本类对象。
	 */
	public OtherPrimeInfos(SequenceOf seqOf) throws PkiException {
		if(!type.match(seqOf))throw new PkiException("not OtherPrimeInfos");
		int size=seqOf.size();
		for(int i=0;i<size;++i){
			ASN1Object info=seqOf.get(i);
			// add nulls seqOf on every call, so the field is assigned only after the loop;
			// otherwise getASN1Object would rebuild it.
			add(new OtherPrimeInfo((Sequence)info));
		}
		
		this.seqOf=seqOf;
	}
	
	private OtherPrimeInfos(byte[] encoded) throws PkiException {
		this.seqOf=(SequenceOf)ASN1Object.decode(encoded, type);
		int size=seqOf.size();
		for(int i=0;i<size;++i){
			ASN1Object info=seqOf.get(i);
			// Appends straight to the list so the seqOf decoded above is kept.
			list.add(new OtherPrimeInfo((Sequence)info));
		}
	}
	
	/**
	 * 以编码好的ASN.1数据转换成本类对象。
	 * @param encoded 编码好的ASN.1数据
	 * @return 本类对象
	 * @throws PkiException 不能转换成本类对象。
	 */
	public static OtherPrimeInfos decode(byte[] encoded) throws PkiException {
		return new OtherPrimeInfos(encoded);
	}
	
	public OtherPrimeInfos() {
		
	}
	
	/**
	 * 添加单个OtherPrimeInfo数据。
	 * @param info OtherPrimeInfo对象
	 */
	public void add(OtherPrimeInfo info) {
		list.add(info);
		// Drops the stale encoding; for example, decoding two entries and then adding a third
		// makes the next getASN1Object return three.
		seqOf=null;
	}
	
	/**
	 * 返回OtherPrimeInfo的个数。
	 * @return OtherPrimeInfo的个数
	 */
	public int size() {
		return list.size();
	}
	
	/**
	 * 获取指定位置的OtherPrimeInfo对象。
	 * @param i 指定的位置
	 * @return 指定位置的OtherPrimeInfo对象
	 */
	public OtherPrimeInfo get(int i) {
		return list.get(i);
	}
	
	/**
	 * 获取本类表示的ASN.1数据
	 * @return 获取本类表示的ASN.1数据
	 * @throws PkiException ASN.1错误。
	 */
	public SequenceOf getASN1Object() throws PkiException {
		if(seqOf!=null)return seqOf;
		
		// The rebuilt value lives in a local that shadows the field, so the field stays null and
		// each later call rebuilds again; an empty list gives an empty SequenceOf.
		SequenceOf seqOf=new SequenceOf(type);
		int size=size();
		for(int i=0;i<size;++i){
			seqOf.add(get(i).getASN1Object());
		}
		
		return seqOf;
	}
	
	public static SequenceOfType getASN1Type() {
		return type;
	}
}
