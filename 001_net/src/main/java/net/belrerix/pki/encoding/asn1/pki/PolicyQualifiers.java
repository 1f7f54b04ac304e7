/*
 * Wraps an ASN.1 SEQUENCE OF policy qualifier entries, checked against the type registered as
 * "PolicyInformation.policyQualifiers", and converts its elements to and from PolicyQualifierInfo.
 * An instance starts as an empty list, as an existing SequenceOf that must match the type, or as
 * decoded bytes.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * 封装PolicyQualifierInfoS
 *
 */
public final class PolicyQualifiers
{
	/**
	 * Looked up by name once, when the class loads, and shared by all instances for building,
	 * matching and decoding.
	 */
	private static final SequenceOfType type = (SequenceOfType) 
		ASN1TypeManager.getInstance().get("PolicyInformation.policyQualifiers");
	
	private SequenceOf seqOf;
	
	public PolicyQualifiers()
	{
		seqOf = new SequenceOf(type);
	}
	
	public PolicyQualifiers(SequenceOf seqOf) throws PkiException
	{
		if(!type.match(seqOf))
		{
			throw new PkiException("not PolicyQualifiers");
		}
		
		this.seqOf = seqOf;
	}
	
	private PolicyQualifiers(byte[] data) throws PkiException
	{
		seqOf = (SequenceOf)ASN1Object.decode(data, type);
	}
	
	public static PolicyQualifiers decode(byte[] data) throws PkiException
	{
		return new PolicyQualifiers(data);
	}
	
	public void add(PolicyQualifierInfo info) throws PkiException
	{
		seqOf.add(info.getASN1Object());
	}
	
	public int size()
	{
		return seqOf.size();
	}
	
	/**
	 * 没有则返回null
	 */
	public PolicyQualifierInfo get(int index) throws PkiException
	{
		ASN1Object obj = seqOf.get(index);
		if(obj == null)
		{
			return null;
		}
		// Each stored element is handed to PolicyQualifierInfo cast as a Sequence.
		return new PolicyQualifierInfo((Sequence)obj);
	}
	
	public ASN1Object getASN1Object() throws PkiException
	{
		// An empty list is refused, so at least one qualifier must be added before the object can
		// be encoded.
		if(size() == 0)
		{
			throw new PkiException("not PolicyQualifiers");
		}
		return seqOf;
	}
	
	public static SequenceOfType getASN1Type()
	{
		return type;
	}
}
