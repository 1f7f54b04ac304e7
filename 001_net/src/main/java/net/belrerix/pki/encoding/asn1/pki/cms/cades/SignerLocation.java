/*
 * Wraps a CAdES SignerLocation ASN.1 sequence whose three optional fields carry context tags [0],
 * [1] and [2]. It can be built from parts, checked against an existing Sequence, or decoded from
 * bytes against the registered "SignerLocation" type. Each getter looks its field up by name,
 * returns null when the field is absent, and otherwise unwraps the tagged value into
 * DirectoryString or PostalAddress.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.DirectoryString;
import net.belrerix.pki.encoding.asn1.pki.PostalAddress;

public final class SignerLocation
{
	/**
	 * Schema fetched once from the shared type registry; match and decode both rely on it.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("SignerLocation");

	private Sequence seq;
	/**
	 * Construct from an ASN.1 SignerLocation sequence
	 * @param seq The SignerLocation sequence
	 * @throws PkiException If seq is not a SignerLocation
     **/
	public SignerLocation(Sequence seq)throws PkiException
	{
		// A Sequence whose structure does not fit the SignerLocation schema is rejected here, so
		// the getters can cast without further checks.
		if(!type.match(seq))
			throw new PkiException("not SignerLocation");
		this.seq = seq;
	}
	
	private SignerLocation(byte[] encode)throws PkiException
	{
		// Decoding against the schema is what lets the getters find fields by name later.
		seq = (Sequence)ASN1Object.decode(encode,type);
	}
	
	/**
	 * @param encode The SignerLocation encoded bytes
	 * @return SignerLocation
	 * @throws PkiException
	 */
	public static SignerLocation decode( byte[] encode)throws PkiException
	{
		return new SignerLocation(encode);
	}
	
	public SignerLocation(DirectoryString countryName,DirectoryString localityName
			,PostalAddress postalAdddress)throws PkiException
	{
		// Each null argument leaves its field out, and present fields are added in tag order 0, 1,
		// 2, so passing all nulls yields an empty sequence.
		seq = new Sequence(type);
		if(countryName!=null)
			seq.add(new TaggedValue(128,0,false,countryName.getASN1Object()));
		if(localityName!=null)
			seq.add(new TaggedValue(128,1,false,localityName.getASN1Object()));
		if(postalAdddress!=null)
			seq.add(new TaggedValue(128,2,false,postalAdddress.getASN1Object()));
	}

	public DirectoryString getCountryName()throws PkiException
	{
		ASN1Object obj = seq.get("countryName");
		if(obj==null)
			return null;
		// The stored TaggedValue is unwrapped so DirectoryString receives the inner string object
		// rather than the tag.
		return new DirectoryString(((TaggedValue)obj).getInnerValue());
	}
	
	public DirectoryString getLocalityName()throws PkiException
	{
		ASN1Object obj = seq.get("localityName");
		if(obj==null)
			return null;
		return new DirectoryString(((TaggedValue)obj).getInnerValue());
	}
	
	
	public PostalAddress getPostalAdddress()throws PkiException
	{
		// The lookup key is spelled "postalAdddress" and must match the field name registered for
		// the type.
		ASN1Object obj = seq.get("postalAdddress");
		if(obj==null)
			return null;
		return new PostalAddress((SequenceOf)((TaggedValue)obj).getInnerValue());
	}
	
	public ASN1Object getASN1Object(){return seq;}
	
	
	public static SequenceType getASN1Type(){return type;}
}
