package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * SMIMECapabilities扩展
 * <pre>
 * -- S/MIME Capabilities OID: 1.2.840.113549.1.9.15
 * SMIMECapabilities ::= SEQUENCE SIZE (1..MAX) OF SMIMECapability
 *
 * SMIMECapability ::= SEQUENCE {
 *    capabilityID OBJECT IDENTIFIER,
 *    parameters ANY DEFINED BY capabilityID OPTIONAL }
 * </pre>
 * 
 */
public final class SMIMECapabilitiesExtension extends ExtensionObject
{
	private SMIMECapabilities caps;
	
	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("SMIMECapabilities");
	
	private SMIMECapabilitiesExtension(byte[] extValue)throws PkiException
	{
		// The extension value is decoded as the same SMIMECapabilities SEQUENCE OF and then
		// checked again by the SMIMECapabilities constructor.
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(extValue,type);
		caps = new SMIMECapabilities(seqOf);
	}
	/**
     * 从字节数组(二进制编码)创建SMIMECapabilitiesExtension
     * @param extValue 编码
     * @return SMIMECapabilitiesExtension
     * @throws PkiException 错误
     */
	public static SMIMECapabilitiesExtension decode(byte[] extValue)throws PkiException
	{
		return new SMIMECapabilitiesExtension(extValue);
	}
	/**
	 * 构造
	 * @param caps SMIMECapabilities
	 */
	public SMIMECapabilitiesExtension(SMIMECapabilities caps)
	{
		this.caps = caps;
	}
	
	/**
	 * 返回SMIMECapabilities
	 * @return SMIMECapabilities
	 */
	public SMIMECapabilities getSMIMECapabilities()
	{
		return caps;
	}
	
	@Override
	public ASN1Object getASN1Object()throws PkiException
	{
		// Delegates to the wrapped caps, so an empty caps makes this throw.
		return caps.getASN1Object();
	}

	
    /**
     * 返回SMIMECapabilities扩展内容类型部分(SEQUENCE OF)的定义
     * @return SMIMECapabilities扩展内容类型部分(SEQUENCE OF)的定义
     */
	public static SequenceOfType getASN1Type()
	{
		return type;
	}
}
