/*
 * Wraps an ASN.1 SEQUENCE OF DirectoryString values under the registered type "PostalAddress". An
 * instance is built empty, from a matching SequenceOf, or by decoding bytes, and elements are
 * added and read as DirectoryString.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * 封装DirectoryStrings
 *
 */
public final class PostalAddress
{
	private static final SequenceOfType type = (SequenceOfType) 
		ASN1TypeManager.getInstance().get("PostalAddress");
	
	private SequenceOf seqOf;
	
	public PostalAddress()
	{
		seqOf = new SequenceOf(type);
	}
	
	public PostalAddress(SequenceOf seqOf) throws PkiException
	{
		if(!type.match(seqOf))
		{
			throw new PkiException("not PostalAddress");
		}
		
		this.seqOf = seqOf;
	}
	
	private PostalAddress(byte[] data) throws PkiException
	{
		// The decoded object is cast to SequenceOf; decode reaches this constructor.
		seqOf = (SequenceOf)ASN1Object.decode(data, type);
	}
	
	public static PostalAddress decode(byte[] data) throws PkiException
	{
		return new PostalAddress(data);
	}
	
	public void add(DirectoryString str) throws PkiException
	{
		seqOf.add(str.getASN1Object());
	}
	
	public int size()
	{
		return seqOf.size();
	}
	
	/**
	 * 没有则返回null
	 */
	public DirectoryString get(int index) throws PkiException
	{
		ASN1Object obj = seqOf.get(index);
		if(obj == null)
		{
			return null;
		}
		return new DirectoryString(obj);
	}
	
	public ASN1Object getASN1Object() throws PkiException
	{
		int count = size();
		// Only 1 to 6 entries are accepted for encoding: an empty address or one with 7 entries
		// throws.
		if(count < 1 || count > 6)
		{
			throw new PkiException("not DirectoryString");
		}
		return seqOf;
	}
	
	public static SequenceOfType getASN1Type()
	{
		return type;
	}
}
