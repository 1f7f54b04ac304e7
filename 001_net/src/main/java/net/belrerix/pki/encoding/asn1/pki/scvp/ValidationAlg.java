/*
 * Wraps the ASN.1 ValidationAlg sequence: an algorithm identifier at position 0 and optional
 * parameters at position 1. An instance comes from a Sequence checked against the registered
 * "SCVPValidationAlg" type, from decoded bytes, or from an identifier string plus optional
 * parameters.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/*
ValidationAlg ::= SEQUENCE {
valAlgId OBJECT IDENTIFIER,
parameters ANY DEFINED BY valAlgId OPTIONAL }
 */
public final class ValidationAlg
{
	/**
	 * Looked up once when the class loads and shared by every instance, for matching, decoding and
	 * building.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPValidationAlg");
	private Sequence seq;
	
	public ValidationAlg(Sequence seq) throws PkiException
	{
		if (!type.match(seq))
		{
			throw new PkiException("not ValidationAlg");
		}
		
		this.seq = seq;
	}
	
	private ValidationAlg(byte[] encoding) throws PkiException
	{
		// Decodes against the shared type and casts the result to Sequence.
		this.seq = (Sequence) ASN1Object.decode(encoding, type);
	}
	
	public static ValidationAlg decode(byte[] encoding) throws PkiException
	{
		return new ValidationAlg(encoding);
	}
	
	public static final String BASIC_VAL_ALG = "1.3.6.1.5.5.7.19.3";
	
	public ValidationAlg(String valAlgId, ASN1Object parameters) throws PkiException
	{
		this.seq = new Sequence(type);
		
		this.seq.add(new ObjectIdentifier(valAlgId));
		
		// When parameters is null the sequence keeps a single element, which getParameters reads
		// back as null.
		if(parameters != null)
		{
			this.seq.add(parameters);
		}
	}
	
	public String getValAlgId()
	{
		return ((ObjectIdentifier) this.seq.get(0)).getString();
	}
	
	public ASN1Object getParameters()
	{
		// Size 1 means only valAlgId is present.
		if (this.seq.size() == 1)
			return null;
		
		return this.seq.get(1);
	}
	
	public ASN1Object getASN1Object() throws PkiException
	{
		return this.seq;
	}
	
	public static SequenceType getASN1Type()
	{
		return type;
	}
}
