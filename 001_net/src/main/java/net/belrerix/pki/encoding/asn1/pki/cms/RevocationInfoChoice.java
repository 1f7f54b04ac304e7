/*
 * Wraps one CMS RevocationInfoChoice value, which is either a CRL held as a plain Sequence or
 * another format held inside tag [1]. The constructors either check a given ASN1Object against the
 * choice schema or build the object themselves. getType tells the two forms apart by whether the
 * object is a Sequence, and the getters build new typed wrappers from it on each call.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;

public final class RevocationInfoChoice {

	/**
	 * Choice schema looked up once by name from the shared type manager; the public ASN1Object
	 * constructor and decode both check against it.
	 */
	private static final ChoiceType type;
	
	static {
		type=(ChoiceType)ASN1TypeManager.getInstance().get("RevocationInfoChoice");
		
	}
	
	private ASN1Object value;
	
	public static final int CRL_TYPE=1;
	public static final int OTHER_TYPE=2;
	
	/**
	 * Rejects any object the choice schema does not match, so the casts in the getters rest on
	 * this check.
	 */
	public RevocationInfoChoice(ASN1Object value) throws PkiException
	{
		if(!type.match(value))
			throw new PkiException("not RevocationInfoChoice");
		this.value=value;
	}
	
	private RevocationInfoChoice(byte[] data) throws PkiException
	{
		this.value=ASN1Object.decode(data, type);
	}
	
	/**从字节数据中还原*/
	public static RevocationInfoChoice decode(byte[] data) throws PkiException
	{
		return new RevocationInfoChoice(data);
	}
	
	public RevocationInfoChoice(OtherRevocationInfoFormat other) throws PkiException
	{
		// context-specific [1] tag
		value=new TaggedValue(128,1,true,other.getASN1Object());
	}
	
	public RevocationInfoChoice(X509CRL crl)
	{
		value=crl.getASN1Object();
	}
	
	public int getType()
	{
		// A CRL is stored untagged as a Sequence, so anything else counts as the tagged
		// other-format alternative.
		if(value instanceof Sequence)
			return CRL_TYPE;
		return OTHER_TYPE;
	}
	
	/**
	 * Returns null when the value is not a Sequence or when the X509CRL constructor throws on it.
	 */
	public X509CRL getCRL()
	{
		if(value instanceof Sequence)
			try
			{
				return new X509CRL((Sequence)value);
			}
			catch (PkiException e) 
			{
			}
		
		return null;
	}
	
	public OtherRevocationInfoFormat getOther() throws PkiException
	{
		if(getType()!=OTHER_TYPE)
			return null;
		// Unwraps tag [1] and reads its inner value as a Sequence for the other-format wrapper.
		return new OtherRevocationInfoFormat((Sequence)((TaggedValue)value).getInnerValue());
	}
	
	public ASN1Object getASN1Object()
	{
		return value;
	}
	
	public static ChoiceType getASN1Type()
	{
		return type;
	}
}
