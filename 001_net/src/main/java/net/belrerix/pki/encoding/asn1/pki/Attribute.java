/*
 * Wraps an ASN.1 attribute, a SEQUENCE of an object identifier and a SET OF values, in one
 * Sequence built from the registered "Attribute" type. Constructors build that sequence from an
 * OID string plus one value, raw encoded bytes, a list or a ready SetOf. The Sequence constructor
 * instead adopts an existing sequence after checking that it matches the type, and decode parses
 * bytes against the same type. The getters read component 0 as the OID string and component 1 as
 * the value set, so every construction path must leave the sequence in that two-component order.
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
 * <p>
 * SEQUENCE {
 *     	type		ATTRIBUTE.&id({SupportedAttributes}),
 *     value		SET SIZE(0..MAX) OF ATTRIBUTE.&Type({SupportedAttributes}{@type})
 * }
 * </p>
 * 
 */
public final class Attribute 
{
	/**
	 * The shared "Attribute" sequence type, looked up once from ASN1TypeManager when the class
	 * loads; construction, matching and decoding all use it.
	 */
	private static final SequenceType type;
	
	static {
		type = (SequenceType)ASN1TypeManager.getInstance().get("Attribute");
	}
	
	/**
	 * The whole attribute; index 0 holds the ObjectIdentifier and index 1 the SetOf of values.
	 */
	private Sequence attr;
	
	/**
	 * Dotted OID strings that callers can pass as the oid argument of a constructor or compare
	 * with getType(); this class itself never reads them.
	 */
	public static final String CONTENT_TYPE = "1.2.840.113549.1.9.3";
	public static final String MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
	public static final String SIGNING_TIME = "1.2.840.113549.1.9.5";
	public static final String COUNTERSIGNATURE = "1.2.840.113549.1.9.6";
	
	public static final String SIGNING_CERTIFICATE = "1.2.840.113549.1.9.16.2.12";
	public static final String SIGNING_CERTIFICATE_V2 = "1.2.840.113549.1.9.16.2.47";
	public static final String SMIME_CAPABILITIES = "1.2.840.113549.1.9.15";
	public static final String SMIME_ENCRYPTION_KEY_PREFERENCE = "1.2.840.113549.1.9.16.2.11";
	
	public static final String CONTENT_TIMESTAMP = "1.2.840.113549.1.9.16.2.20";
	public static final String SIGNATURE_TIMESTAMP = "1.2.840.113549.1.9.16.2.14";
	public static final String OTHER_SIGNING_CERTIFICATE = "1.2.840.113549.1.9.16.2.19";
	public static final String SIGNATURE_POLICY_IDENTIFIER = "1.2.840.113549.1.9.16.2.15";
	
	public static final String COMMITMENT_TYPE_IDENTIFIER = "1.2.840.113549.1.9.16.2.16";
	public static final String CONTENT_REFERENCE = "1.2.840.113549.1.9.16.2.10";
	public static final String CONTENT_IDENTIFIER = "1.2.840.113549.1.9.16.2.7";
	public static final String CONTENT_HINTS = "1.2.840.113549.1.9.16.2.4";
	
	public static final String SIGNER_LOCATION = "1.2.840.113549.1.9.16.2.17";
	public static final String SIGNER_ATTRIBUTE = "1.2.840.113549.1.9.16.2.18";
	
	public static final String MIME_TYPE = "0.4.0.1733.2.1";

	public static final String COMPLETE_CERTIFICATE_REFS = "1.2.840.113549.1.9.16.2.21";
	public static final String COMPLETE_REVOCATION_REFS = "1.2.840.113549.1.9.16.2.22";
	public static final String ATTRIBUTE_CERTIFICATE_REFS = "1.2.840.113549.1.9.16.2.44";
	public static final String ATTRIBUTE_REVOCATION_REFS = "1.2.840.113549.1.9.16.2.45";
	public static final String CERTIFICATE_VALUES = "1.2.840.113549.1.9.16.2.23";
	public static final String REVOCATION_VALUES = "1.2.840.113549.1.9.16.2.24";
	public static final String ESC_TIMESTAMP = "1.2.840.113549.1.9.16.2.25";
	public static final String CERT_CRL_TIMESTAMP = "1.2.840.113549.1.9.16.2.26";
	public static final String ARCHIVE_TIMESTAMP_V2 = "1.2.840.113549.1.9.16.2.48";
	public static final String ARCHIVE_TIMESTAMP_V3 = "0.4.0.1733.2.4";
	public static final String LONG_TERM_VALIDATION = "0.4.0.1733.2.2";
	public static final String ATS_HASH_INDEX = "0.4.0.1733.2.5";
	public static final String ATS_HASH_INDEX_V3 = "0.4.0.19122.1.5";
	
	public static final String ADBE_REVOCATIONINFO_ARCHIVAL = "1.2.840.113583.1.1.8";

	public static final String RANDOM_NONCE = "1.2.840.113549.1.9.25.3";
	public static final String SEQUENCE_NUMBER = "1.2.840.113549.1.9.25.4";
	
	public static final String CHALLENGE_PASSWORD = "1.2.840.113549.1.9.7";
	public static final String EXTENSION_REQUEST = "1.2.840.113549.1.9.14";
	
	public static final String SERVICE_AUTH_INFO = "1.3.6.1.5.5.7.10.1";
	public static final String ACCESS_IDENTITY = "1.3.6.1.5.5.7.10.2";
	public static final String CHARGING_IDENTITY = "1.3.6.1.5.5.7.10.3";
	public static final String GROUP = "1.3.6.1.5.5.7.10.4";
	public static final String ROLE = "2.5.4.72";
	public static final String CLEARANCE = "2.5.4.55";
	public static final String RFC3281_CLEARANCE = "2.5.1.5.55";
	public static final String ENC_ATTRS = "1.3.6.1.5.5.7.10.6";
	
	public static final String FRIENDLY_NAME = "1.2.840.113549.1.9.20";
	public static final String LOCAL_KEY_ID = "1.2.840.113549.1.9.21";
	
	public static final String CMS_ALGORITHM_PROTECTION = "1.2.840.113549.1.9.52";
	
	
	/**
	 * 
	 * @param oid
	 * @param value
	 * @throws PkiException
	 */
	public Attribute(String oid,ASN1Object value) throws PkiException {
		// The OID is added before the set because the getters read the type at index 0 and the
		// values at index 1.
		attr = new Sequence(type);
		
		attr.add(new ObjectIdentifier(oid));
		
		//--- setOf
		SetOf setOf = new SetOf(new SetOfType(AnyType.getInstance()));
		// Only one value is stored, so getValueCount() on an attribute built this way returns 1.
		setOf.add(value);
		attr.add(setOf);
	}
	
	public Attribute(String oid,byte[] content) throws PkiException {
		attr = new Sequence(type);
		
		attr.add(new ObjectIdentifier(oid));
		
		//--- setOf
		SetOf setOf = new SetOf(new SetOfType(AnyType.getInstance()));
		// The bytes are parsed as an ANY value, so content must already be a complete ASN.1
		// encoding; a parse failure throws PkiException before the value set is added to the
		// sequence.
		ASN1Object obj = ASN1Object.decode(content, AnyType.getInstance());
		setOf.add(obj);
		attr.add(setOf);
	}
	
	public Attribute(String oid,List<ASN1Object> list) throws PkiException {
		attr = new Sequence(type);
		
		attr.add(new ObjectIdentifier(oid));
		
		//--- setOf
		SetOf setOf = new SetOf(new SetOfType(AnyType.getInstance()));
		// Values are added in list order; an empty list gives an empty set, which the SIZE(0..MAX)
		// definition allows.
		for(ASN1Object obj : list) {
			setOf.add(obj);
		}		
		attr.add(setOf);
	}
	
	public Attribute(String oid,SetOf setof) throws PkiException {
		attr = new Sequence(type);		
		attr.add(new ObjectIdentifier(oid));		
		// The caller's SetOf becomes component 1 directly; unlike the Sequence constructor,
		// nothing here matches it against the Attribute type.
		attr.add(setof);
	}
	
	public Attribute(Sequence sequence) throws PkiException {
		// Rejects any sequence that does not match the Attribute type, so the casts in the getters
		// hold for adopted sequences.
		if(!type.match(sequence)){
			throw new PkiException("not Attribute");
		}
		
		attr = sequence;
	}
	
	
	private Attribute(byte[] encode) throws PkiException{
		// Decoding against the type yields a Sequence whose components the getters can cast;
		// malformed input throws PkiException from decode.
		attr = (Sequence)ASN1Object.decode(encode, type);
	}
	
	public static Attribute decode(byte[] encode) throws PkiException {
		return new Attribute(encode);
	}
	
	public String getType() {
		return ((ObjectIdentifier)attr.get(0)).getString();
	}
	
	public SetOf getValue() {
		return (SetOf)attr.get(1);
	}
	
	public int getValueCount() {
		return ((SetOf)attr.get(1)).size();
	}
	
	/**
	 * Index i counts within the value set; an index outside 0..getValueCount()-1 is passed on to
	 * SetOf.get unchecked.
	 */
	public ASN1Object getValue(int i) {
		return ((SetOf)attr.get(1)).get(i);
	}
	
	public Sequence getASN1Object() throws PkiException {		
		return  this.attr;
	}
	
	/**
	 * Exposes the shared type so other code can match or decode attribute sequences against it.
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
	
}
