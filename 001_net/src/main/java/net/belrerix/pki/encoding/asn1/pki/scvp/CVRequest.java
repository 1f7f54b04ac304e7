/*
 * Represents the SCVP CVRequest SEQUENCE by keeping its ASN.1 value in an ASN1Data labelled
 * "CVRequest", whose getValue resolves field names and dotted paths. Objects come from a parsed
 * Sequence checked against the registered type, from decode on DER bytes, or from the
 * field-by-field constructor that CVRequestBuilder calls. Every getter reads that one stored value
 * on demand and wraps the result in the matching PKI class.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

/**
  * <pre>
 CVRequest ::= SEQUENCE {
	cvRequestVersion		Integer (1),
	query             		Query,
	requestorRef            [0] EXPLICIT GeneralNames OPTIONAL,
	requestNonce            [1] EXPLICIT OCTET STRING OPTIONAL,
	requestorName           [2] GeneralName OPTIONAL,
	responderName           [3] GeneralName OPTIONAL, --SCVP Server name
	requestExtensions		[4] EXPLICIT Extensions OPTIONAL,
	signatureAlg            [5] EXPLICIT AlgorithmIdentifier OPTIONAL,
	hashAlg         		[6] EXPLICIT OBJECT IDENTIFIER OPTIONAL,
	requestorText			[7] EXPLICIT UTF8String (SIZE (1..256)) OPTIONAL }
   </pre>
 */
public final class CVRequest {
	/**
	 * Resolved by name from the shared type registry at class load; it is used for matching,
	 * decoding and building new sequences.
	 */
	private final static SequenceType type =
		(SequenceType)ASN1TypeManager.getInstance().get("CVRequest");
	private ASN1Data data;

	public final static String OID = "1.2.840.113549.1.9.16.1.10";

    public CVRequest(Sequence seq) throws PkiException {
        if (!type.match(seq))
            throw new PkiException("bad CVRequest");
        this.data = new ASN1Data("CVRequest", seq);
    }

    public CVRequest(int cvRequestVersion,
		     Query query,
		     GeneralNames requestorRef,
		     byte[] requestNonce,
		     GeneralName requestorName,
		     GeneralName responderName,
		     Extensions requestExtensions,
		     AlgorithmIdentifier signatureAlg,
		     String hashAlg,
		     String requestorText)
	throws PkiException
    {
	// query is the only field rejected when null; the version is written as given, with no range
	// check.
	if (query == null)
	    throw new PkiException("query is NULL");
	// Fields are appended in schema order because a SEQUENCE is positional, so the optional tagged
	// fields follow query in tag order 0 to 7.
	Sequence seq = new Sequence(type);
	seq.add(new net.belrerix.pki.encoding.asn1.Integer(cvRequestVersion));
	seq.add(query.getASN1Object());
	// Each optional field is written only when non-null. The tag number equals the schema's [n].
	// The boolean is true for the EXPLICIT fields and false for requestorName and responderName,
	// which the schema leaves without EXPLICIT.
	if (requestorRef != null)
	    seq.add(new TaggedValue(128, 0, true, requestorRef.getASN1Object()));
	if (requestNonce != null)
	    seq.add(new TaggedValue(128, 1, true, new OctetString(requestNonce)));
	if (requestorName != null)
	    seq.add(new TaggedValue(128, 2, false, requestorName.getASN1Object()));
	if (responderName != null)
	    seq.add(new TaggedValue(128, 3, false, responderName.getASN1Object()));
	if (requestExtensions != null)
	    seq.add(new TaggedValue(128, 4, true, requestExtensions.getASN1Object()));
	if (signatureAlg != null)
	    seq.add(new TaggedValue(128, 5, true, signatureAlg.getASN1Object()));
	if (hashAlg != null)
	    seq.add(new TaggedValue(128, 6, true, new ObjectIdentifier(hashAlg)));
	if (requestorText != null)
	    seq.add(new TaggedValue(128, 7, true, new UTF8String(requestorText)));
	this.data = new ASN1Data("CVRequest", seq);
    }

    /**
     * Private, so decode is the public route from raw bytes; validity rests on decoding against
     * the CVRequest type rather than on a separate match call.
     */
    private CVRequest(byte[] data) throws PkiException {
        Sequence seq = (Sequence) ASN1Object.decode(data, type);
        this.data =  new ASN1Data("CVRequest", seq);
    }

    public static CVRequest decode(byte[] data) throws PkiException {
        return new CVRequest(data);
    }

    public int getCvRequestVersion() throws PkiException {
    	ASN1Object obj = data.getValue("cvRequestVersion");
    	return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();     	
    }

    public Query getQuery() throws PkiException {
    	ASN1Object obj = data.getValue("query");
        return new Query((Sequence)obj);        
    }
    
    public GeneralNames getRequestorRef() throws PkiException {
    	// For a tagged optional field the ".value" path reaches the content inside the tag, and it
    	// is null when the field is absent; each getter then returns null.
    	ASN1Object obj = data.getValue("requestorRef.value");
    	return obj == null ? null : new GeneralNames((SequenceOf)obj);        
    }

    public byte[] getRequestNonce() throws PkiException {
    	ASN1Object obj = data.getValue("requestNonce.value");
    	return obj == null ? null : ((OctetString)obj).getValue();        
    }
    
    public GeneralName getRequestorName() throws PkiException {
    	// The inner value here is itself a TaggedValue, the alternative chosen inside GeneralName,
    	// so it is passed on as one.
    	ASN1Object obj = data.getValue("requestorName.value");
    	return obj == null ? null : new GeneralName((TaggedValue)obj);        
    }
    
    public GeneralName getResponderName() throws PkiException {
    	ASN1Object obj = data.getValue("responderName.value");
    	return obj == null ? null : new GeneralName((TaggedValue)obj);        
    }
    
    public Extensions getRequestExtensions() throws PkiException {
    	ASN1Object obj = data.getValue("requestExtensions.value");
    	return obj == null ? null : new Extensions((SequenceOf)obj);        
    }
    
    public AlgorithmIdentifier getSignatureAlg() throws PkiException {
    	ASN1Object obj = data.getValue("signatureAlg.value");
    	return obj == null ? null : new AlgorithmIdentifier((Sequence)obj);        
    }
    
    /**
     * Gives the identifier in the same string form the constructor accepts for hashAlg.
     */
    public String gethashAlg() throws PkiException {
    	ASN1Object obj = data.getValue("hashAlg.value");
    	return obj == null ? null : ((ObjectIdentifier)obj).getString();        
    }

    public String getRequestorText() throws PkiException {
    	ASN1Object obj = data.getValue("requestorText.value");
    	return obj == null ? null : ((UTF8String)obj).getString();        
    }    
    
    /**
     * Returns the stored top-level value, the same object the getters read from.
     */
    public ASN1Object getASN1Object() throws PkiException {
    	return data.getValue();
    }

    public static SequenceType getASN1Type() {
    	return type;
    }
}
