/*
 * Models an ASN.1 Attribute, a SEQUENCE that holds an object identifier followed by a SET OF
 * values of any type, and keeps it as one Sequence built against a shared schema looked up by
 * name. Constructors either assemble that Sequence from an OID string plus one value, raw encoded
 * bytes, a list or a ready SetOf, or accept an existing Sequence after checking it against the
 * schema; decode parses encoded bytes. The accessors read position 0 as the ObjectIdentifier and
 * position 1 as the SetOf, so every construction path places the elements in that order. The
 * string constants are dotted OID values to pass as the type argument or to compare with getType.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.AnyType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

/**
 * 
 * Attribute ::= SEQUENCE {
 * type	OBJECT IDENTIFIER,
 * values	SET OF (ANY DEFINED BY type)
 * }
 */
public final class Attribute{

	/**
	 * Schema looked up once when the class loads and shared by every instance; each constructor
	 * builds its Sequence with it, and the Sequence-taking constructor and decode test their input
	 * against it.
	 */
	private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("Attribute");
	
	/**
	 * The only state: element 0 is the OID and element 1 is the value set. getASN1Object hands out
	 * this same reference, so changes made through it show up in this Attribute.
	 */
	private Sequence	attr;
	
	/**
	 * PKCS #9 RFC2985 RFC2986
	 */
	
	public static final String CONTENT_TYPE									="1.2.840.113549.1.9.3";
	public static final String MESSAGE_DIGEST								="1.2.840.113549.1.9.4";
	public static final String SIGNING_TIME									="1.2.840.113549.1.9.5";
	public static final String COUNTERSIGNATURE								="1.2.840.113549.1.9.6";
	public static final String SIGNING_CERTIFICATE							="1.2.840.113549.1.9.16.2.12";
	public static final String SIGNING_CERTIFICATE_V2						="1.2.840.113549.1.9.16.2.47";
	public static final String SMIME_CAPABILITIES							="1.2.840.113549.1.9.15";
	public static final String SMIME_ENCRYPTION_KEY_PREFERENCE				="1.2.840.113549.1.9.16.2.11";
	public static final String CONTENT_TIMESTAMP							="1.2.840.113549.1.9.16.2.20";
	public static final String SIGNATURE_TIMESTAMP							="1.2.840.113549.1.9.16.2.14";
	
	public static final String OTHER_SIGNING_CERTIFICATE					="1.2.840.113549.1.9.16.2.19";
	
	public static final String SIGNATURE_POLICY_IDENTIFIER					="1.2.840.113549.1.9.16.2.15";
	public static final String COMMITMENT_TYPE_IDENTIFIER					="1.2.840.113549.1.9.16.2.16";
	
	public static final String CONTENT_REFERENCE							="1.2.840.113549.1.9.16.2.10";
	public static final String CONTENT_IDENTIFIER							="1.2.840.113549.1.9.16.2.7";
	
	public static final String CONTENT_HINTS								="1.2.840.113549.1.9.16.2.4";
	public static final String SIGNER_LOCATION								="1.2.840.113549.1.9.16.2.17";
	
	public static final String SIGNER_ATTRIBUTE								="1.2.840.113549.1.9.16.2.18";
	public static final String MIME_TYPE									="0.4.0.1733.2.1";
	
	public static final String COMPLETE_CERTIFICATE_REFS					="1.2.840.113549.1.9.16.2.21";
	public static final String COMPLETE_REVOCATION_REFS						="1.2.840.113549.1.9.16.2.22";
	public static final String ATTRIBUTE_CERTIFICATE_REFS					="1.2.840.113549.1.9.16.2.44";
	public static final String ATTRIBUTE_REVOCATION_REFS					="1.2.840.113549.1.9.16.2.45";
	public static final String CERTIFICATE_VALUES							="1.2.840.113549.1.9.16.2.23";
	public static final String REVOCATION_VALUES							="1.2.840.113549.1.9.16.2.24";
	
	public static final String ESC_TIMESTAMP								="1.2.840.113549.1.9.16.2.25";
	public static final String CERT_CRL_TIMESTAMP							="1.2.840.113549.1.9.16.2.26";
	
	public static final String ARCHIVE_TIMESTAMP_V2							="1.2.840.113549.1.9.16.2.48";
	public static final String ARCHIVE_TIMESTAMP_V3							="0.4.0.1733.2.4";
	
	public static final String LONG_TERM_VALIDATION							="0.4.0.1733.2.2";
	public static final String ATS_HASH_INDEX								="0.4.0.1733.2.5";//draft ietf
	public static final String ATS_HASH_INDEX_V3							="0.4.0.19122.1.5";//etsi 319 122-1
	
	public static final String ADBE_REVOCATIONINFO_ARCHIVAL					="1.2.840.113583.1.1.8";
	
	public static final String RANDOM_NONCE									="1.2.840.113549.1.9.25.3";
	public static final String SEQUENCE_NUMBER								="1.2.840.113549.1.9.25.4";
	public static final String CHALLENGE_PASSWORD							="1.2.840.113549.1.9.7";
	public static final String EXTENSION_REQUEST							="1.2.840.113549.1.9.14";
	
	/**
	 * PKIX（RFC3039）
	 */
	public static final String SERVICE_AUTH_INFO							="1.3.6.1.5.5.7.10.1";
	public static final String ACCESS_IDENTITY								="1.3.6.1.5.5.7.10.2";
	public static final String CHARGING_IDENTITY							="1.3.6.1.5.5.7.10.3";
	public static final String GROUP										="1.3.6.1.5.5.7.10.4";
	
	/**
	 * X509 -- Directory Information Framework (RFC3281)
	 */
	public static final String ROLE											="2.5.4.72";
	public static final String CLEARANCE									="2.5.4.55";
	public static final String RFC3281_CLEARANCE							="2.5.1.5.55";
	
	/**
	 * CMS (RFC3274)
	 */
	public static final String ENC_ATTRS									="1.3.6.1.5.5.7.10.6";

	
	/**
	 * PKCS #12
	 */
	
	public static final String FRIENDLY_NAME								="1.2.840.113549.1.9.20";
	public static final String LOCAL_KEY_ID									="1.2.840.113549.1.9.21";
	
	/**
	 * PKCS #9 RFC8413
	 */
	public static final String CMS_ALGORITHM_PROTECTION						="1.2.840.113549.1.9.52";
	
	
	/**
	 * Wraps the single value in a SET OF ANY, so the set holds just this value.
	 */
	public Attribute(String type,ASN1Object value) throws PkiException{
		
		this.attr=new Sequence(Attribute.type);
		this.attr.add(new ObjectIdentifier(type));
		
		SetOf attrValue=new SetOf(new SetOfType(AnyType.getInstance()));
		attrValue.add(value);
		this.attr.add(attrValue);
		
	}
	
	/**
	 * The bytes must be one complete ASN.1 encoding, which is decoded as ANY and becomes the
	 * single set member. Any PkiException from decoding propagates and no Attribute is created.
	 */
	public Attribute(String type,byte[] value) throws PkiException{
		
		this.attr=new Sequence(Attribute.type);
		this.attr.add(new ObjectIdentifier(type));
		
		SetOf attrValue=new SetOf(new SetOfType(AnyType.getInstance()));
		ASN1Object obj=ASN1Object.decode(value,AnyType.getInstance());
		attrValue.add(obj);
		this.attr.add(attrValue);
		
	}
	
	/**
	 * Values are added in list order. An empty list gives an attribute with an empty value set,
	 * and a null list fails at the loop.
	 */
	public Attribute(String type,List<ASN1Object> values) throws PkiException{
		
		this.attr=new Sequence(Attribute.type);
		this.attr.add(new ObjectIdentifier(type));
		
		SetOf attrValue=new SetOf(new SetOfType(AnyType.getInstance()));
		for(ASN1Object obj:values){
			attrValue.add(obj);
		}
		this.attr.add(attrValue);
		
	}
	
	/**
	 * The given set is placed at position 1 directly, without being rebuilt over the ANY type.
	 */
	public Attribute(String type,SetOf value) throws PkiException{
		
		this.attr=new Sequence(Attribute.type);
		this.attr.add(new ObjectIdentifier(type));
		this.attr.add(value);
		
	}
	
	/**
	 * Accepts an already parsed Sequence only if the shared schema matches it, otherwise throws
	 * "not Attribute"; on success that same object is kept.
	 */
	public Attribute(Sequence attr) throws PkiException{
		if(!type.match(attr)){
			throw new PkiException("not Attribute");
		}
		this.attr=attr;
	}
	
	/**
	 * Parses the bytes directly against the shared schema; reached only through decode.
	 */
	private Attribute(byte[] data) throws PkiException{
		this.attr=(Sequence)ASN1Object.decode(data,type);
	}
	
	public static Attribute decode(byte[] data) throws PkiException{
		return new Attribute(data);
	}
	
	/**
	 * Returns the OID in dotted string form, comparable with the constants above.
	 */
	public String getType(){
		return ((ObjectIdentifier)this.attr.get(0)).getString();
	}
	
	public SetOf getValue(){
		return ((SetOf)this.attr.get(1));
	}
	
	/**
	 * Counts the members of the value set, for use as the bound of getValue(int).
	 */
	public int getValueCount(){
		return ((SetOf)this.attr.get(1)).size();
	}
	
	public ASN1Object getValue(int index){
		return ((SetOf)this.attr.get(1)).get(index);
	}
	
	/**
	 * Returns the backing Sequence itself, for embedding in a larger structure or for encoding.
	 */
	public Sequence getASN1Object() throws PkiException{
		return this.attr;
	}
	
	/**
	 * Exposes the shared schema so callers can match or decode Attribute structures inside their
	 * own types.
	 */
	public static SequenceType getASN1Type(){
		return Attribute.type;
	}
	
	
}
