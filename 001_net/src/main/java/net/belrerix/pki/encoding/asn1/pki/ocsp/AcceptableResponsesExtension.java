/*
 * Holds the value of an OCSP acceptable-responses extension, a SEQUENCE OF object identifiers. One
 * path decodes extension-value bytes against the registered type. The other starts from an empty
 * list that add fills with dotted OID strings. size and get read the entries back as strings.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.ExtensionObject;

public final class AcceptableResponsesExtension extends ExtensionObject
{

	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.getInstance().get("OCSPAcceptableResponses");
	private SequenceOf seqOf;
	
	private AcceptableResponsesExtension(byte[] extValue)throws PkiException
	{
		// The decoded object is cast to SequenceOf because the registered type is a sequence-of
		// schema.
		seqOf = (SequenceOf)ASN1Object.decode(extValue,type);
	}
	
	public static AcceptableResponsesExtension decode( byte[] extValue)throws PkiException
	{
		return new AcceptableResponsesExtension(extValue);
	}
	
	
	
	public AcceptableResponsesExtension()
	{
		seqOf = new SequenceOf(type);
	}
	/**
	 * Conversion of the string into an ObjectIdentifier can raise PkiException, and in that case
	 * nothing is added.
	 */
	public void add(String oid)throws PkiException	{seqOf.add(new ObjectIdentifier(oid));}
	
	public int size(){return seqOf.size();}
	
	public String get(int i)
	{
		ASN1Object obj = seqOf.get(i);
		if(obj==null)
			return null;
		// Each entry is returned as its dotted OID string, or null if the underlying list returns
		// no element.
		return ((ObjectIdentifier)obj).getString();
	}
	
	@Override
	public ASN1Object getASN1Object()throws PkiException{return seqOf;}
	
	public static SequenceOfType getASN1Type(){return type;}
}
