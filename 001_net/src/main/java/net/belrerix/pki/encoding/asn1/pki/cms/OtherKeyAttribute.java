package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceWithAnyDefinedByType;

/**
* OtherKeyAttribute data structure as described by the following:
* 
* <pre>
* OtherKeyAttribute ::= SEQUENCE {
*       keyAttrId OBJECT IDENTIFIER,
*       keyAttr ANY DEFINED BY keyAttrId OPTIONAL }
*</pre>
*/
public final class OtherKeyAttribute  {

	/**
	 * Schema in which the type of the second field depends on the identifier in the first.
	 */
	private static final SequenceWithAnyDefinedByType type;
	private Sequence seq;
	static {
		
		type = (SequenceWithAnyDefinedByType) ASN1TypeManager.getInstance().get("OtherKeyAttribute");
	}

	/**
	 * Constructs a OtherKeyAttribute from an ASN1 Sequence type object.
	 * 
	 * @param seq the ASN1 Sequence type object to be contained in the
	 *                   OtherKeyAttribute object.
	 * @exception PkiException if <code>seq</code> does not match this type	   
	 */
	public OtherKeyAttribute(Sequence seq) throws PkiException{
		
		if (!type.match(seq)){
			throw new PkiException("not OtherKeyAttribute");
		}

		this.seq = seq;
	}

	private OtherKeyAttribute(byte[] encoding) throws PkiException{
		this.seq = (Sequence)ASN1Object.decode(encoding, type);
	}

	
	/**
	 * Decodes the DER encoding of a OtherKeyAttribute and constructs a OtherKeyAttribute
	 * from the decoding result.
	 *
	 * @param encoding A DER encoding of a OtherKeyAttribute
	 * @return decoded OtherKeyAttribute
	 * @exception PkiException Unable to decode
	 */
	public static OtherKeyAttribute decode(byte[] encoding) throws PkiException{
		
		return new OtherKeyAttribute(encoding);
	}

	
	/**
	 * Creates a OtherKeyAttribute instance with keyAttrId and keyAttr.
	 * @param keyAttrId The object identifier
	 * @param keyAttr Optional key attribute
	 * @exception PkiException call failed
	 */
	public OtherKeyAttribute(String keyAttrId, ASN1Object keyAttr) throws PkiException{

		// keyAttrId goes first, because getKeyAttrId reads index 0.
		this.seq = new Sequence(type);
		this.seq.add(new ObjectIdentifier(keyAttrId));
		// A null keyAttr leaves the optional field out, so the sequence then holds only the
		// identifier.
		if(keyAttr != null)
			this.seq.add(keyAttr);
	}

	  /**
   * Gets the object identifier.
   * 
   * @return the object identifier
   */
	public String getKeyAttrId() {
		return ((ObjectIdentifier)seq.get(0)).getString();
	}


	 /**
   * Gets the optional type for the key attribute.
   * 
   * @return the optional type for the key attribute.
   */
	public ASN1Object getKeyAttr(){
		// keyAttr is optional. When it was left out, the sequence has no element at index 1.
		return seq.get(1);
	}
	
	/**
	 * Gets an ASN1Object of this OtherKeyAttribute.
	 * 
	 * @return An ASN1Object of this OtherKeyAttribute.
	 */
	public ASN1Object getASN1Object() {
		// Returns the live sequence, not a copy.
		return seq;
	}
		
	/**
	 * Return the ASN1Type of this OtherKeyAttribute.
     * <p>
	 * @return the ASN1Type of this OtherKeyAttribute.
	 */
	public static ASN1Type getASN1Type() {
		return type;
	}
}
