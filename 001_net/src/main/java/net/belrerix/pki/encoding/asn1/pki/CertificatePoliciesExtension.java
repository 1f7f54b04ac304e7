/*
 * Adapts CertificatePolicies to ExtensionObject. It decodes the extension value from DER with the
 * same "CertificatePolicies" type and hands encoding to the wrapped policies object.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**证书策略扩展*/
public final class CertificatePoliciesExtension  extends ExtensionObject{
	private CertificatePolicies policies;
	private static final SequenceOfType type;
	static
	{
		type = (SequenceOfType)ASN1TypeManager.getInstance().get("CertificatePolicies");
	}
	
	private CertificatePoliciesExtension(byte []encode) throws PkiException
	{
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(encode, type);
		// Going through the public constructor applies its type match to the decoded value as
		// well.
		policies = new CertificatePolicies(seqOf);
	}
	
	/**生成证书策略扩展对象
	 * @param encode 二进制编码
	 * @return 证书策略扩展对象
	 * @throws PkiException
	 */
	public static CertificatePoliciesExtension decode(byte []encode) throws PkiException
	{
		return new CertificatePoliciesExtension(encode);
	}
	
	/**
	 * Keeps a reference to the given policies, so later add calls on that object change what this
	 * extension encodes.
	 */
	public CertificatePoliciesExtension(CertificatePolicies certificatePolicies)
	{
		policies = certificatePolicies;
	}
	
	/**获取证书策略扩展中的证书策略项*/
	public CertificatePolicies getCertificatePolicies()
	{
		return policies;
	}
	
	public ASN1Object getASN1Object() throws PkiException
	{
		// Inherits the rule that an empty policy list is refused when encoding.
		return policies.getASN1Object();
	}

	/**获取CertificatePolicies的类型*/
	public static SequenceOfType getASN1Type(){
		return type;
	}
}
