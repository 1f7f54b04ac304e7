/*
 * Wraps the ASN.1 ValidationPolRef sequence: a policy identifier at position 0 and optional
 * parameters at position 1. An instance comes from a Sequence checked against the registered
 * "SCVPValidationPolRef" type, from decoded bytes, or from an identifier string.
 * newDefaultValPolicy builds a one-element reference from DEFAULT_VAL_POLICY.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
<blockquote><pre>
ValidationPolRef ::= SEQUENCE {
valPolId OBJECT IDENTIFIER,
valPolParams ANY DEFINED BY valPolId OPTIONAL }
</pre></blockquote>
*/
public final class ValidationPolRef
{
	/**
	 * Looked up once at class load and shared by every instance.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPValidationPolRef");
	private Sequence seq;

	
	public ValidationPolRef(Sequence seq) throws PkiException
	{
		if(!type.match(seq))
		{
			throw new PkiException("not ValidationPolRef");
		}
		this.seq = seq;
	}

	private ValidationPolRef(byte[] encoding) throws PkiException
	{
		seq = (Sequence)ASN1Object.decode(encoding, type);
		
	}
	
	public static ValidationPolRef decode(byte[] encoding) throws PkiException
	{
		return new ValidationPolRef(encoding);
	}
	
	public static final String DEFAULT_VAL_POLICY = "1.3.6.1.5.5.7.19.1";
	
	public static ValidationPolRef newDefaultValPolicy() throws PkiException
	{
		// No parameters, so the result is a one-element sequence and getValPolParams returns null.
		return new ValidationPolRef(DEFAULT_VAL_POLICY, null);
	}

	public ValidationPolRef(String valPolId, ASN1Object valPolParams) throws PkiException
	{
		seq = new Sequence(type);
		seq.add(new ObjectIdentifier(valPolId));
		// Null parameters are left out rather than encoded, which keeps the sequence at size 1.
		if (valPolParams!=null)
		{
			seq.add(valPolParams);
		}
		
	}

	public String getValPolId()
	{
		return ((ObjectIdentifier)seq.get(0)).getString();
		
	}

	public ASN1Object getValPolParams()
	{
		// Size 1 means only valPolId was encoded.
		if (seq.size()==1)
		{
			return null;
		}
		return seq.get(1);
		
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
