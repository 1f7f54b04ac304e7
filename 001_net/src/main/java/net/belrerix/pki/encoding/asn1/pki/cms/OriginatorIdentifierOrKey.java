package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * OriginatorIdentifierOrKey data structure as described by the following:
 * 
 * <pre>
 * 	OriginatorIdentifierOrKey ::= CHOICE {
 *			issuerAndSerialNumber IssuerAndSerialNumber,
 *			subjectKeyIdentifier [0] SubjectKeyIdentifier,
 *			originatorKey [1] OriginatorPublicKey }
 *
 *
 *	SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 * 
 * Creates a OriginatorIdentifierOrKey from an ASN1 object.
 */
public final class OriginatorIdentifierOrKey {
	
	/**
	 * Choice schema: an untagged IssuerAndSerialNumber, or a value tagged [0] or [1].
	 */
	private static final ChoiceType type;
	
    /** Identifies the <code>IssuerAndSerialNumber</code> type. */
    public static final int ISSUER_SN_TYPE = 1;
    
    /** Identifies the <code>SubjectKeyIdentifier</code> type. */
    public static final int SUBJECT_KEYID_TYPE = 2;
    
    /** Identifies the <code>PublicKey</code> type. */
    public static final int PUBLIC_KEY_TYPE = 3;
    
    static {
   	 	type = (ChoiceType) ASN1TypeManager.getInstance().get("OriginatorIdentifierOrKey");
   	}
    
	/**
	 * Either a Sequence for the untagged alternative or a TaggedValue for the other two. getType
	 * tells them apart by this class.
	 */
	private ASN1Object value; 
					   
	/**
	 * Constructs a OriginatorIdentifierOrKey from an ASN1Object.
	 *
	 * @param value the ASN1 object to be contained in the
	 *                            OriginatorIdentifierOrKey object
	 * @exception PkiException if <code>value</code> does not match this type	   
	 */
	public OriginatorIdentifierOrKey(ASN1Object value) throws PkiException {
		
		if (!type.match(value)){
			throw new PkiException ("not OriginatorIdentifierOrKey");
		}
		this.value = value;
	}
	

	private OriginatorIdentifierOrKey(byte[] encoding) throws PkiException{
		this.value = ASN1Object.decode(encoding, type);
	}


	/**
	 * Decodes the DER encoding of a OriginatorIdentifierOrKey and constructs a
	 * OriginatorIdentifierOrKey from the decoding result.
	 *
	 * @param encoding A DER encoding of a OriginatorIdentifierOrKey
	 * @return decoded OriginatorIdentifierOrKey
	 * @exception PkiException Unable to decode
	 */
	public static OriginatorIdentifierOrKey decode(byte[] encoding) throws PkiException{

		return new OriginatorIdentifierOrKey(encoding);
	}
	

	/**
	 * Creates a OriginatorIdentifierOrKey from a issuerAndSerialNumber or subjectKeyIdentifier
	 * of the given certificate.
	 *
	 * @param type The type ( ISSUER_SN_TYPE or
	 *   SUBJECT_KEYID_TYPE).
	 * @param cert the X509 certificate
	 * @exception PkiException call failed
	 */
	 public OriginatorIdentifierOrKey(int type, X509Certificate cert) throws PkiException {
		 
		// Inside this constructor, `type` is the int parameter and shadows the static schema
		// field. Only the two certificate-based alternatives are allowed here, so PUBLIC_KEY_TYPE
		// is rejected.
		if (type != ISSUER_SN_TYPE && type != SUBJECT_KEYID_TYPE) {
			throw new PkiException("bad type " + type);
		}
		if (type == ISSUER_SN_TYPE) {

			this.value = new IssuerAndSerialNumber(cert).getASN1Object();
		} else {
			Extensions exts = cert.getExtensions();
			if (exts == null)
				throw new PkiException("cert has not subject key identifier extension");
			// The subject key identifier extension. A certificate with no extensions and one
			// without this entry both throw the same error.
			Extension ext = exts.get("2.5.29.14");
			if (ext == null)
				throw new PkiException("cert has not subject key identifier extension");
			OctetStringExtension keyId = (OctetStringExtension)ext.getExtensionObject();
			// Only the extension's inner OCTET STRING is wrapped under tag [0]. This is the same
			// shape NewSubjectKeyIdentifier builds from raw bytes.
			this.value = new TaggedValue(128, 0, true,
					keyId.getASN1Object());
		}
	}

	 public static OriginatorIdentifierOrKey NewIssuerAndSerialNumber(IssuerAndSerialNumber value)
	   	throws PkiException {
		 return new OriginatorIdentifierOrKey(value.getASN1Object());
	    }

	   /**
	    *Creat a OriginatorIdentifierOrKey with a subjKeyId.
	    * 
	    * @param value the subject key id
	    * @exception PkiException Unable to create choice
	    */
	 public static OriginatorIdentifierOrKey NewSubjectKeyIdentifier(byte[] value)
		throws PkiException {
		 return new OriginatorIdentifierOrKey(
		            new TaggedValue(128, 
		            		0, true, new OctetString(value)));
	    }

	  /**
	    * Creates a OriginatorIdentifierOrKey instance with originatorKey.
	    * 
	    * @param originatorKey OriginatorPublicKey
	    * @exception PkiException call failed
	    */
	 public static OriginatorIdentifierOrKey NewOriginatorPublicKey(SubjectPublicKeyInfo originatorKey)
	    	throws PkiException {
		 return new OriginatorIdentifierOrKey(new TaggedValue(128, 1,
	                true, originatorKey.getASN1Object()));
	    }

	/**
	 * Gets the choice type of this OriginatorIdentifierOrKey, the possible values are
	 * ISSUER_SN_TYPE, SUBJECT_KEYID_TYPE and PUBLIC_KEY_TYPE.
	 *
	 * @return the type of this OriginatorIdentifierOrKey
	 */
	public int getType(){
		// Only the IssuerAndSerialNumber alternative is untagged, so any Sequence is taken as that
		// alternative.
		if (value instanceof Sequence)
			return ISSUER_SN_TYPE;
		
		// -1 marks a value that fits none of the three alternatives.
		if (!(value instanceof TaggedValue))
			return -1;
		
		TaggedValue taggedValue = (TaggedValue)value;
		switch(taggedValue.getTagNumber()) {
		case 0:
			return SUBJECT_KEYID_TYPE;
		case 1:
			return PUBLIC_KEY_TYPE;
		default:
			return -1;
		}
	}

	
	public IssuerAndSerialNumber getIssuerAndSerialNumber() throws PkiException {
		
		
		if (value instanceof Sequence){
			return new IssuerAndSerialNumber((Sequence)value);
		}
		// Returns null for the tagged alternatives, so callers must check for it.
		return null;
	}

	
	public byte[] getSubjectKeyIdentifier() throws PkiException{
		// Returns null unless the [0] alternative is held.
		if (getType() != SUBJECT_KEYID_TYPE)
			return null;
		return ((OctetString)((TaggedValue)value).getInnerValue()).getValue();
	}

	

	public SubjectPublicKeyInfo getOriginatorKey() throws PkiException{
		// Returns null unless the [1] alternative is held.
		if (getType() != PUBLIC_KEY_TYPE)
			return null;
		
		TaggedValue taggedValue = (TaggedValue)value;
		return new SubjectPublicKeyInfo((Sequence)taggedValue.getInnerValue());
	}


	/**
	 * Returns the ASN1 Choice type object.
	 *<p>
	 * @return an ASN1 Choice type object that represents <code>OriginatorIdentifierOrKey</code>
	 */
	public ASN1Object getASN1Object(){
		
		// Returns the live value, not a copy.
		return value;
	}
	
	/**
	 * Checks whether the given certificate <code>cert</code> matches the OriginatorIdentifierOrKey
	 * instance.
     *<p>
	 * @param cert the X509 certificate
	 * @return <code>true</code> if the certificate matches this instance;
	 *   <code>false</code> otherwise.
	 */
	public boolean match(X509Certificate cert) {
		if (cert == null)
			return false;
		try {
			// This local `type` shadows the static schema field.
			int type = getType();
			if (type == ISSUER_SN_TYPE) {

				IssuerAndSerialNumber issuerAndSn = getIssuerAndSerialNumber();
				if (issuerAndSn == null)
				    return false;
				
			    return issuerAndSn.match(cert);

			} else if (type == SUBJECT_KEYID_TYPE) {
				Extensions exts = cert.getExtensions();
				if (exts == null) {
					return false;
				}
				Extension ext = exts.get("2.5.29.14");
				if (ext == null) {
					return false;
				}
				byte[] keyId1 = ((OctetStringExtension)ext.getExtensionObject()).getValue();
				/* get keyId from this identifier */
				byte[] keyId2 = getSubjectKeyIdentifier();
				// Compares array contents, so two distinct arrays holding equal bytes match.
				return Arrays.equals(keyId1, keyId2);
			} else {
				// An originatorKey alternative never matches a certificate.
				return false;
			}
		} catch (PkiException e) {
			// Decoding failures count as no match.
			return false;
		}
	}
	
	
	public static ChoiceType getASN1Type() {
		return type;
	}	
}
