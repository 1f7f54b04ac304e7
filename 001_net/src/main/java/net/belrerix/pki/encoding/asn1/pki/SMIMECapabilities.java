package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * SMIMECapabilities，对应于ASN.1类型SMIMECapabilities
 * <pre>
 * SMIMECapabilities ::= SEQUENCE SIZE (a,b) OF SMIMECapability
 * </pre>
 * 在PKCS#9中使用
 * 
 */
public final class SMIMECapabilities
{
	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("SMIMECapabilities");
	private SequenceOf seqOf;
	/**
     * 构造
     */
	public SMIMECapabilities()
	{
		// This starts empty, and getASN1Object refuses to encode it until at least one capability
		// has been added.
		seqOf = new SequenceOf(type);
	}
	/**
     * 构造
     * @param seqOf SequenceOf
     * @throws PkiException SMIMECapabilities内容不符合要求
     */
	public SMIMECapabilities(SequenceOf seqOf) throws PkiException
	{
		if (!type.match(seqOf))
			throw new PkiException("not SMIMECapabilities");
		this.seqOf = seqOf;
	}
	
	private SMIMECapabilities(byte[] data)throws PkiException
	{
		seqOf =  (SequenceOf)ASN1Object.decode(data,type);
	}
	/**
     * 从字节数组(二进制编码)创建对象
     * @param data 数据
     * @return 创建的对象
     * @throws PkiException 解码错误
     */
	public static SMIMECapabilities decode(byte[] data)throws PkiException
	{
		return new SMIMECapabilities(data);
	}
	/**
     * 添加一个SMIMECapability 
     * @param smcap SMIMECapability 
     * @throws PkiException 错误
     */
	@SuppressWarnings("unchecked") 
	public void add(SMIMECapability smcap) throws PkiException
	{
		seqOf.add(smcap.getASN1Object());
	}
	/**
     * 返回个数 
     * @return 个数 
     */
	public int size()
	{
		return seqOf.size();
	}
	/**
     * 返回某一个SMIMECapability 
     * @param index 索引
     * @return SMIMECapability 
     * @throws PkiException 错误
     */
	public SMIMECapability get(int index) throws PkiException
	{
		ASN1Object obj = seqOf.get(index);
		// A null element is passed through as null rather than wrapped.
		if (obj==null)
			return null;
		return new SMIMECapability((Sequence)obj);
	}
	/**
     * 返回ASN1Object 
     * @return ASN1Object 
     * @throws PkiException 错误
     */
	public ASN1Object getASN1Object() throws PkiException
	{
		// SIZE requires at least one element, so an empty list fails here rather than producing an
		// invalid encoding.
		if (size()==0)
			throw new PkiException("not SMIMECapabilities");
		return seqOf;
	}
	/**
     * 返回SMIMECapabilities类型 
     * @return SMIMECapabilities类型
     */
	public static SequenceOfType getASN1Type()
	{
		return type;
	}
}
