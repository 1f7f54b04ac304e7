package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceWithAnyDefinedByType;

/**
 * OtherRecipientInfo data structure as described by the following:
 * 
 * <pre>
 *   OtherRecipientInfo ::= SEQUENCE {
 *       oriType OBJECT IDENTIFIER,
 *       oriValue ANY DEFINED BY oriType }
 * </pre>
 *
 */

public final class OtherRecipientInfo  {

	/**
	 * Schema in which the type of oriValue is chosen by oriType.
	 */
	private static final SequenceWithAnyDefinedByType type;
	private Sequence seq;
	static {
		
		type = (SequenceWithAnyDefinedByType) ASN1TypeManager.getInstance().get("OtherRecipientInfo");
	}
	
	/**
	 * Consturcts a OtherRecipientInfo from an ASN1 object.
	 * @param seq the ASN1 object to be contained in the
	 *                   OtherRecipientInfo object.
	 * @exception PkiException if <code>seq</code> does not match type	   
	 */
	public OtherRecipientInfo(Sequence seq) throws PkiException{
		
		// Checking against the schema before storing keeps the cast in getOriType valid for
		// wrapped input.
		if (!type.match(seq)){
			throw new PkiException("not OtherRecipientInfo");
		}
		this.seq = seq;
	}
	
	private OtherRecipientInfo(byte[] encoding) throws PkiException{
		this.seq = (Sequence)ASN1Object.decode(encoding, type);
	}

	
	/**
	 * Decodes the DER encoding of a OtherRecipientInfo and constructs a OtherRecipientInfo
	 * from the decoding result.
	 *
	 * @param encoding A DER encoding of a OtherRecipientInfo
	 * @return decoded OtherRecipientInfo
	 * @exception PkiException Unable to decode
	 */
	public static OtherRecipientInfo decode(byte[] encoding) throws PkiException{

		return new OtherRecipientInfo(encoding);
	}
	
	/**
	 * Creates a OtherRecipientInfo instance with the given objcet identifier and
	 * ANY type value which must match the object identifier.
	 *
	 * @param oriType The object identifier
	 * @param oriValue The ANY value that must match
	 *                              <code>oriType</code> 
	 * @exception PkiException call failed
	 */
	public OtherRecipientInfo(String oriType, ASN1Object oriValue) throws PkiException {

		// Field order is fixed: oriType at index 0 and oriValue at index 1, matching how the
		// getters read them.
		this.seq = new Sequence(type);
		seq.add(new ObjectIdentifier(oriType));	
		seq.add(oriValue);
	}
	
	/**
	 * Gets the object identifier.
	 *<p>
	 * @return the object identifier
	 */
	public String getOriType() {
		return ((ObjectIdentifier)seq.get(0)).getString();
	}

	
    /**
	 * Gets the value defined by the oriType.
	 *<p>
	 * @return the value defined by the oriType.
	 */
	public ASN1Object getOriValue(){
		
		return seq.get(1);
	}

	
	/**
	 * Return the ASN Object of this OtherRecipientInfo.
	 *
	 * @return the ASN Object of this OtherRecipientInfo.
	 */
	public ASN1Object getASN1Object() throws PkiException{
		
		// Returns the live sequence, not a copy.
		return seq;

	}
	
	
	public static SequenceWithAnyDefinedByType getASN1Type() {
		return type;
	}

}
