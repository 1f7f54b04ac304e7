package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
* OriginatorInfo data structure as described by the following:
* <pre>
* OriginatorInfo ::= SEQUENCE {
*    certs [0] CertificateSet OPTIONAL,
*    crls  [1] RevocationInfoChoices OPTIONAL }
*
* </pre>
*/
public final class OriginatorInfo {

	private static final SequenceType type;
	/**
	 * Holds certs and crls only when they are given, each under its own tag, so field positions
	 * shift. The getters therefore look fields up by name.
	 */
	private Sequence info;
	static {
		
		type = (SequenceType) ASN1TypeManager.getInstance().get("OriginatorInfo");
	}

	/**
	 * Constructs a OriginatorInfo from an ASN1 Sequence type object.
	 * 
	 * @param info the ASN1 Sequence type object to be contained in the
	 *                   OriginatorInfo object.
	 * @exception PkiException if <code>info</code> does not match this type	   
	 */
	public OriginatorInfo(Sequence info) throws PkiException{
		
		if (!type.match(info)){
			throw new PkiException("not OriginatorInfo");
		}
		
		this.info = info;
	}
	
	
	private OriginatorInfo(byte[] encoding) throws PkiException{
		this.info = (Sequence)ASN1Object.decode(encoding, type);
	}

	
	/**
	 * Decodes the DER encoding of a OriginatorInfo and constructs a OriginatorInfo
	 * from the decoding result.
	 *
	 * @param encoding A DER encoding of a OriginatorInfo
	 * @return decoded OriginatorInfo
	 * @exception PkiException Unable to decode
	 */
	public static OriginatorInfo decode(byte[] encoding) throws PkiException{
		
		return new OriginatorInfo(encoding);
	}

	
	/**
	 * Creates a OriginatorInfo instance with the certificates and information about the originator.
	 *
	 * @param certs A CertificateSet container 
	 * @param crls A RevocationInfoChoices container 
	 * @exception PkiException call failed
	 */
	public OriginatorInfo(CertificateSet certs,
			RevocationInfoChoices crls) throws PkiException{

		info = new Sequence(type);
		// A null container omits its field. With both null the sequence is empty, which the schema
		// permits because both fields are optional.
		if(certs != null)
			info.add(new TaggedValue(128,
					0, true, certs.getASN1Object()));
		// crls is added after certs to keep the schema's field order.
		if(crls != null)
			info.add(new TaggedValue(128,
					1, true, crls.getASN1Object()));
	}

	
	   /**
  * Gets the Optional CertificateSet instance.
  * 
  * @return the Optional CertificateSet instance
  * @exception PkiException Unable to decode the optional param.
  */
	public CertificateSet getCerts() throws PkiException{
		
		// Looked up by field name, because when certs is missing, index 0 may hold crls.
		ASN1Object obj = info.get("certs");
		if (obj == null)
			return null;
		
		// The set lies inside the [0] tag.
		return new CertificateSet((SetOf)((TaggedValue)obj).getInnerValue());
		
	}

	
	 /**
 * Gets the Optional RevocationInfoChoices instance.
 * 
 * @return the Optional RevocationInfoChoices instance
 * @exception PkiException Unable to decode the optional param.
 */
	public RevocationInfoChoices getCrls() throws PkiException{
			
		ASN1Object obj = info.get("crls");
		if (obj == null)
			return null;
		
		// The set lies inside the [1] tag.
		return new RevocationInfoChoices((SetOf)((TaggedValue)obj).getInnerValue());
	}

	/**
	 * Returns the OriginatorInfo as an ASN Sequence instance.
	 *<p>
	 * @return an ASN1 Sequenc object that represents this OriginatorInfo
	 */
	public ASN1Object getASN1Object(){
			
		return info;
	}

	
	public static SequenceType getASN1Type() {
		return type;
	}

}
