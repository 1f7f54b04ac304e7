/*
 * Holds a list of policy information entries as a SequenceOf of the "CertificatePolicies" type.
 * The list is created empty, wrapped around a matching SequenceOf, or decoded from DER. add stores
 * each PolicyInformation as its ASN.1 object, and get builds a new PolicyInformation around the
 * stored Sequence on each call.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**证书策略信息*/
public final class CertificatePolicies {
	private static final SequenceOfType type;
	private SequenceOf seqOf;
	static
	{
		type = (SequenceOfType)ASN1TypeManager.getInstance().get("CertificatePolicies");
	}
	
	/**生成一个空的证书策略信息*/
	public CertificatePolicies()
	{
		seqOf = new SequenceOf(type);
	}
	
	/**使用SequenceOf一个对象初始化证书策略信息
	 * @param seqOf SequenceOf对象
	 * @throws PkiException
	 */
	public CertificatePolicies(SequenceOf seqOf) throws PkiException
	{
		// A SequenceOf of another type is rejected before anything is stored; a matching one is
		// kept by reference, not copied.
		if(type.match(seqOf) == false) {
			throw new PkiException("not CertificatePolicies");
		}
		this.seqOf = seqOf;
	}
	private CertificatePolicies(byte[] encode) throws PkiException
	{
		seqOf = (SequenceOf)ASN1Object.decode(encode, type);
	}
	
	/**生成证书策略信息对象
	 * @param encode 二进制编码
	 * @return 证书策略信息
	 * @throws PkiException
	 */
	public static CertificatePolicies decode(byte[] encode) throws PkiException
	{
		return new CertificatePolicies(encode);
	}
	
	/**往证书策略信息中添加一个策略信息
	 * @param polinfo 策略信息
	 * @throws PkiException
	 */
	public void add(PolicyInformation polinfo) throws PkiException
	{
		seqOf.add(polinfo.getASN1Object());
	}
	
	/**获取策略信息条目的个数*/
	public int size()
	{
		return seqOf.size();
	}
	
	/**获取指定索引的策略信息，索引从0开始
	 * @param index 索引，从0起始
	 * @return 策略信息
	 * @throws PkiException
	 */
	public PolicyInformation get(int index) throws PkiException
	{
		ASN1Object obj = seqOf.get(index);
		// A null element gives null instead of a PolicyInformation.
		if (obj == null){
			return null;
		} else {
			return new PolicyInformation((Sequence)obj);
		}
	}
	
	public ASN1Object getASN1Object() throws PkiException
	{
		// An empty policy list is refused as an encodable value, so at least one add is needed
		// before this object can be encoded.
		if (size() == 0){
			throw new PkiException("not CertificatePolicies");
		} else {
			return seqOf;
		}
	}

	/**获取CertificatePolicies的类型*/
	public static SequenceOfType getASN1Type(){
		return type;
	}
}
