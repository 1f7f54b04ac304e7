/*
 * Holds the revoked-certificate entries of a CRL as a list of CRLEntry objects. The list is filled
 * from a SequenceOf of the "CRLEntries" type, from DER bytes, or one add at a time. The list backs
 * size and get. getASN1Object returns the source SequenceOf when there was one, and otherwise
 * builds a new SequenceOf from the list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/** 废除证书列表单元*/
public final class CRLEntries{
	private static final SequenceOfType type;
	private ArrayList<CRLEntry> list;
	/**
	 * Set only by the two constructors that take a SequenceOf or DER bytes, and null for an
	 * instance created empty.
	 */
	private SequenceOf crlentries;//原来的
	static{
		type = (SequenceOfType)ASN1TypeManager.getInstance().get("CRLEntries");

	}
	
	public CRLEntries(SequenceOf crlentries) throws PkiException{
		list = new ArrayList<CRLEntry>();
		// The type check runs before any element is read, so a mismatched input adds nothing to
		// the list.
		if (type.match(crlentries) == false){
			throw new PkiException("not crl entries");
		}
		int count = crlentries.size();
		for (int i = 0; i < count; i++) {
			ASN1Object obj = crlentries.get(i);
			// Each element is cast to Sequence and passed through CRLEntry's own type check, so
			// one malformed entry aborts the whole construction.
			add(new CRLEntry((Sequence)obj));
		}
		this.crlentries = crlentries;
	}
	
	private CRLEntries(byte[] encode) throws PkiException{
		list = new ArrayList<CRLEntry>();
		crlentries = (SequenceOf)ASN1Object.decode(encode, type);
		int count = crlentries.size();
		for (int i = 0; i < count; i++) {
			ASN1Object obj = crlentries.get(i);
			add(new CRLEntry((Sequence) obj));
		}
	}
	
	/**生成废除证书列表单元对象
	 * @param encode 二进制编码
	 * @return 废除证书列表单元对象
	 * @throws PkiException
	 */
	public static CRLEntries decode(byte []encode) throws PkiException{
		return new CRLEntries(encode);
	}
	
	/**生成一个空的废除证书列表单元*/
	public CRLEntries()
	{
		list = new ArrayList<CRLEntry>();
	}
	
	/**往废除证书列表单元末尾添加一条证书废除条目
	 * @param entry 证书废除条目
	 */
	public void add(CRLEntry entry){
		list.add(entry);
	}
	
	/**获取废除证书条目的个数*/
	public int size(){
		return list.size();
	}
	
	/**获取指定索引的废除证书条目，索引从0开始
	 * @param index 索引，从0起始
	 * @return 废除证书条目
	 */
	public CRLEntry get(int index){
		return list.get(index);
	}
	
	/**
	 * 获得该废除证书列表单元的结构化表示，也就是一个SequenceOf类型
	 * @throws PkiException 
	 */
	public SequenceOf getASN1Object() throws PkiException
	{
		// Returns the source SequenceOf as held. An empty-constructed instance has none, so a
		// fresh SequenceOf is built from the list, in list order, on each call.
		if (crlentries != null) {
			return crlentries;
		} 
		SequenceOf result = new SequenceOf(type);
		int size = size();
		for (int i = 0; i < size; i++) {
			result.add(get(i).getASN1Object());
		}
		return result;
	}

	/**获取CRLEntries的类型*/
	public static SequenceOfType getASN1Type(){
		return type;
	}
}
