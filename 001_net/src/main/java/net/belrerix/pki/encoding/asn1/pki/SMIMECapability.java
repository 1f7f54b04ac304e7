package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * SMIMECapability，对应于ASN.1类型SMIMECapability
 * <pre>
 * SMIMECapability ::= SEQUENCE {
 *    capabilityID OBJECT IDENTIFIER,
 *    parameters ANY DEFINED BY capabilityID OPTIONAL }
 * </pre>
 * 
 */
public final class SMIMECapability
{
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("SMIMECapability");
	private Sequence seq;
	/**
     * 构造
     * @param oid 能力对应的OID
     * @param param 参数,可以为null
     * @throws PkiException oid错误
     */
	public SMIMECapability(String oid, ASN1Object param) throws PkiException
	{
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(oid));
		// parameters is OPTIONAL, so a null param leaves a one-element SEQUENCE, which getParam
		// reports as null.
		if (param!=null)
			seq.add(param);
	}

	private SMIMECapability(byte[] data)throws PkiException
	{
	      seq =  (Sequence)ASN1Object.decode(data,type);
	}
	
	/**
     * 从字节数组(二进制编码)创建对象
     * @param data 数据
     * @return 创建的对象
     * @throws PkiException 解码错误
     */
	public static SMIMECapability decode(byte[] data)throws PkiException
	{
		return new SMIMECapability(data);
	}
	/**
     * 构造
     * @param capabilityID 能力对应的OID
     * @throws PkiException oid错误
     */
	@SuppressWarnings("unchecked") 
	public SMIMECapability(String capabilityID) throws PkiException
	{
		seq = new Sequence(type);
		// Equivalent to the two-argument constructor with a null param.
		seq.add(new ObjectIdentifier(capabilityID));
	}
	/**
     * 构造
     * @param seq Sequence
     * @throws PkiException SMIMECapability内容不符合要求
     */
	public SMIMECapability(Sequence seq) throws PkiException
	{
		if (!type.match(seq))
			throw new PkiException("not SMIMECapability");
		this.seq = seq;
	}
	/**
     * 返回capabilityID
     * @return capabilityID
     */
	public String getCapabilityID()
	{
		// Element 0 is always the capabilityID, since both building constructors add it first.
		return ((ObjectIdentifier)seq.get(0)).getString();
	}
	/**
     * 返回参数,若无则返回null
     * @return 参数
     */
	public ASN1Object getParam()
	{
		// A size of 1 means the OPTIONAL parameters field was absent.
		if (seq.size() == 1)
			return null;
		return seq.get(1);
	}
	/**
     * 返回Sequence
     * @return Sequence
     * @throws PkiException 错误
     */
	public Sequence getASN1Object() throws PkiException
	{
		return seq;
	}
	/**
     * 返回SMIMECapability类型
     * @return SMIMECapability类型
     */
	public static SequenceType getASN1Type()
	{
		return type;
	}
}
