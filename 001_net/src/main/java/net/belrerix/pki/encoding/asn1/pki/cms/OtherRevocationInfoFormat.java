package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceWithAnyDefinedByType;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;

/**
 * OtherRevocationInfoFormat data structure as described by the following:
 * 
 * <pre>
 *      OtherRevocationInfoFormat ::= SEQUENCE {
 *          otherRevInfoFormat OBJECT IDENTIFIER,
 *          otherRevInfo ANY DEFINED BY otherRevInfoFormat }
 * </pre>
 *
 */
public final class OtherRevocationInfoFormat {

	/**
	 * Schema in which the type of otherRevInfo is chosen by otherRevInfoFormat.
	 */
	private static final SequenceWithAnyDefinedByType type;
	private Sequence seq;
	static {
		
		type = (SequenceWithAnyDefinedByType) ASN1TypeManager.getInstance().get("OtherRevocationInfoFormat");
	}

	/**
	 * The identifier NewOCSPResponse writes into the format field.
	 */
	public static final String OCSP_RESPONSE = "1.3.6.1.5.5.7.16.2";
	/**
	 * Nothing in this class builds a value with this identifier.
	 */
	public static final String SCVP = "1.3.6.1.5.5.7.16.4";

	 /**
	  * Constructs a OtherRevocationInfoFormat from an ASN1 Sequence type object.
	  * 
	  * @param seq the ASN1 Sequence type object to be contained in the
	  *                   OtherRevocationInfoFormat object.
	  * @exception PkiException if <code>seq</code> does not match this type	   
	  */
	public OtherRevocationInfoFormat (Sequence seq) throws PkiException{
		
		// Validates before storing, so the cast in getOtherRevInfoFormat holds for wrapped input.
		if (!type.match(seq)){
			throw new PkiException("not OtherRevocationInfoFormat");
		}
		this.seq = seq;
	}
	
	private OtherRevocationInfoFormat(byte[] encoding) throws PkiException{
		this.seq = (Sequence)ASN1Object.decode(encoding, type);
	}

	
	/**
	 * Decodes the DER encoding of a OtherRevocationInfoFormat and constructs a OtherRevocationInfoFormat
	 * from the decoding result.
	 *
	 * @param encoding A DER encoding of a OtherRevocationInfoFormat
	 * @return decoded OtherRevocationInfoFormat
	 * @exception PkiException Unable to decode
	 */
	public static OtherRevocationInfoFormat decode(byte[] encoding) throws PkiException{
		
		return new OtherRevocationInfoFormat(encoding);
	}

	
	/**
	 * Creates a OtherRevocationInfoFormat instance with the object identifier
	 * 'otherRevInfoFormat' and the ANY value 'otherRevInfo' must match the
	 * object identifier.
	 * 
	 * @param otherRevInfoFormat The object identifier
	 * @param otherRevInfo The ANY value
	 * @exception PkiException call failed
	 */
	public OtherRevocationInfoFormat (String otherRevInfoFormat,
			                          ASN1Object otherRevInfo) throws PkiException{
		
		this.seq = new Sequence(type);
		// The identifier goes first and the value second, because the getters read indexes 0 and
		// 1.
		this.seq.add(new ObjectIdentifier(otherRevInfoFormat));
		this.seq.add(otherRevInfo);
	}

	
	/**
	   * Creates a OtherRevocationInfoFormat instance holding an OCSP response.
	   * 
	   * @param ocsp OCSPResponse instance
	   */
	public static OtherRevocationInfoFormat NewOCSPResponse(OCSPResponse ocsp) throws PkiException {
	// Places the response's ASN.1 object directly under the OCSP identifier.
	return new OtherRevocationInfoFormat(OCSP_RESPONSE, ocsp.getASN1Object());
	}

	
	/**
	 * Gets the object identifier.
	 *
	 * @return the object identifier
	 */
	public String getOtherRevInfoFormat() {
		return ((ObjectIdentifier)seq.get(0)).getString();
	}
	
	  /**
	   * Gets the revocation info value.
	   * 
	   * @return the revocation info value
	   */
	public ASN1Object getOtherRevInfo() {
		return seq.get(1);
	}

	
	/**
	 * Returns the ASN1Object representation of this OtherRevocationInfoFormat.
	 *<p>
	 * @return an ASN1Object creation
	 */
	public ASN1Object getASN1Object() throws PkiException{
		
		// Returns the live sequence, not a copy.
		return seq;
	}
	
	public static SequenceWithAnyDefinedByType getASN1Type() {
		return type;
	}
}
