/*
 * Wraps a CRL distribution points extension value as an ASN.1 SequenceOf of the
 * "CRLDistributionPoints" type. The value is either built empty and filled with add, or decoded
 * from DER. Each DistributionPoint is stored as its ASN.1 object, and get builds a new
 * DistributionPoint around the stored Sequence on every call.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**证书废除列表分发点及凭证颁发机构颁发的增量基准信息列表分发点*/
public final class CRLDistributionPointsExtension extends ExtensionObject{
	/**
	 * Looked up once from the shared type registry when the class loads, and used both for
	 * decoding and for new empty SequenceOf instances.
	 */
	private static final SequenceOfType type;
	private SequenceOf seqOf;
	static{
		type = (SequenceOfType)ASN1TypeManager.getInstance().get("CRLDistributionPoints");
	}
	
	private CRLDistributionPointsExtension(byte []encode) throws PkiException{
		seqOf = (SequenceOf)ASN1Object.decode(encode,type);
	}

	/**生成CRL分发点扩展对象
	 * @param encode 二进制编码
	 * @return 扩展对象
	 * @throws PkiException
	 */
	public static CRLDistributionPointsExtension decode(byte []encode) throws PkiException{
		return new CRLDistributionPointsExtension(encode);
	}
	
	/**生成空的CRL分发点扩展*/
	public CRLDistributionPointsExtension(){
		seqOf = new SequenceOf(type);
	}
	
	/**往CRL分发点中添加一个分发点
	 * @param dp CRL分发点
	 * @throws PkiException
	 */
	public void add(DistributionPoint dp) throws PkiException{
		seqOf.add(dp.getASN1Object());
	}
	
	/**获取CRL分发点中分发点的个数*/
	public int size(){
		return seqOf.size();
	}
	
	/**获取指定索引的分发点，索引从0开始
	 * @param index 索引，从0起始
	 * @return 分发点对象
	 * @throws PkiException
	 */
	public DistributionPoint get(int index) throws PkiException{
		// A null element yields null rather than a DistributionPoint; what an out-of-range index
		// does is decided by SequenceOf.get.
		ASN1Object obj = seqOf.get(index);
		if (obj == null){
			return null;
		}
		return new DistributionPoint((Sequence)obj);
	}
	
	public ASN1Object getASN1Object() throws PkiException{
		// An empty list is refused as an extension value, so at least one distribution point must
		// be added before encoding.
		if (size() == 0){
			throw new PkiException("not CRLDistributionPointsExtension");
		} else {
			return seqOf;
		}
	}

	/**获取CRLDistributionPoints的类型*/
	public static SequenceOfType getASN1Type(){
		return type;
	}
}
