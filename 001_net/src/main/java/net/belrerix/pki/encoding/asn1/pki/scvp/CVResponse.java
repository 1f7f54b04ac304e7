/*
 * Represents the SCVP CVResponse SEQUENCE, storing its ASN.1 value in an ASN1Data labelled
 * "CVResponse" that resolves field names and dotted paths for the getters. A response is made from
 * a parsed Sequence checked against the registered type, from DER bytes through decode, or from
 * the field constructor. That constructor has a Date overload that converts the time and delegates
 * to it. The getters unwrap each stored field on demand into the matching PKI class and return
 * null for absent optional fields.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.math.BigInteger;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

/**
  * <pre>
 CVResponse ::= SEQUENCE {
	cvResponseVersion		Integer (1),
	serverConfigurationID	Integer,
	producedAt              GeneralizedTime,
	responseStatus          ResponseStatus,
	respValidationPolicy	[0] EXPLICIT ValidationPolicy OPTIONAL,
	requestRef              [1] RequestReference OPTIONAL,
	requestorRef            [2] EXPLICIT GeneralNames OPTIONAL,
	requestorName           [3] EXPLICIT GeneralNames OPTIONAL,
	replyObjects            [4] EXPLICIT ReplyObjects OPTIONAL,
	respNonce               [5] EXPLICIT OCTET STRING OPTIONAL,
	serverContextInfo       [6] EXPLICIT OCTET STRING OPTIONAL,
	cvResponseExtensions    [7] EXPLICIT Extensions OPTIONAL,
	requestorText			[8] EXPLICIT UTF8String (SIZE (1..256)) OPTIONAL }
   </pre>
 */
public final class CVResponse {
	/**
	 * Resolved by name from the shared type registry at class load; it is used for matching,
	 * decoding and building new sequences.
	 */
	private final static SequenceType type =
		(SequenceType)ASN1TypeManager.getInstance().get("CVResponse");
	private ASN1Data data;

	public final static String OID = "1.2.840.113549.1.9.16.1.11";
	
    public CVResponse(Sequence seq) throws PkiException {
        if (!type.match(seq))
            throw new PkiException("bad CVResponse");
        this.data = new ASN1Data("CVResponse", seq);
    }

    /**
     * serverConfigurationID, producedAt and responseStatus are required and checked before
     * anything is built; the version is written without a check.
     */
    public CVResponse(int cvResponseVersion,
		      byte[] serverConfigurationID,
		      GeneralizedTime producedAt,
		      ResponseStatus responseStatus,
		      ValidationPolicy respValidationPolicy,
		      RequestReference requestRef,
		      GeneralNames requestorRef,
		      GeneralNames requestorName,
		      ReplyObjects replyObjects,
		      byte[] respNonce,
		      byte[] serverContextInfo,
		      Extensions cvResponseExtensions,
		      String requestorText)
	throws PkiException
    {
	if (serverConfigurationID == null) 
	    throw new PkiException("serverConfigurationID is NULL");
	if (producedAt == null) 
	    throw new PkiException("producedAt is NULL");
	if (responseStatus == null)
	    throw new PkiException("responseStatus is NULL");
	
	Sequence seq = new Sequence(type);
	seq.add(new net.belrerix.pki.encoding.asn1.Integer(cvResponseVersion));
	// The bytes are read as a signed big-endian two's-complement number, so {0x01, 0x00} gives 256
	// and {0xFF} gives -1; an empty array makes BigInteger throw NumberFormatException.
	seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(serverConfigurationID)));
	seq.add(producedAt);
	seq.add(responseStatus.getASN1Object());
	// The optional fields follow in tag order 0 to 8 to keep the positional SEQUENCE layout. The
	// boolean is false only for requestRef, whose [1] tag has no EXPLICIT, and true for each
	// EXPLICIT field.
	if (respValidationPolicy != null)
	    seq.add(new TaggedValue(128, 0, true, respValidationPolicy.getASN1Object()));
	if (requestRef != null)
	    seq.add(new TaggedValue(128, 1, false, requestRef.getASN1Object()));
	if (requestorRef != null)
	    seq.add(new TaggedValue(128, 2, true, requestorRef.getASN1Object()));
	if (requestorName != null)
	    seq.add(new TaggedValue(128, 3, true, requestorName.getASN1Object()));
	if (replyObjects != null)
	    seq.add(new TaggedValue(128, 4, true, replyObjects.getASN1Object()));
	if (respNonce != null)
	    seq.add(new TaggedValue(128, 5, true, new OctetString(respNonce)));
	if (serverContextInfo != null)
	    seq.add(new TaggedValue(128, 6, true, new OctetString(serverContextInfo)));
	if (cvResponseExtensions != null)
	    seq.add(new TaggedValue(128, 7, true, cvResponseExtensions.getASN1Object()));
	if (requestorText != null)
	    seq.add(new TaggedValue(128, 8, true, new UTF8String(requestorText)));
	this.data = new ASN1Data("CVResponse", seq);
    }

    /**
     * A null Date is passed on as null, so the main constructor reports the missing producedAt.
     */
    public CVResponse(int cvResponseVersion,
		      byte[] serverConfigurationID,
		      java.util.Date producedAt,
		      ResponseStatus responseStatus,
		      ValidationPolicy respValidationPolicy,
		      RequestReference requestRef,
		      GeneralNames requestorRef,
		      GeneralNames requestorName,
		      ReplyObjects replyObjects,
		      byte[] respNonce,
		      byte[] serverContextInfo,
		      Extensions cvResponseExtensions,
		      String requestorText)
	throws PkiException
    {
	this(cvResponseVersion,
	     serverConfigurationID,
	     producedAt == null ? null : new GeneralizedTime(producedAt),
	     responseStatus,
	     respValidationPolicy,
	     requestRef,
	     requestorRef,
	     requestorName,
	     replyObjects,
	     respNonce,
	     serverContextInfo,
	     cvResponseExtensions,
	     requestorText);
    }

    /**
     * Private, so decode is the public route from DER bytes; validity rests on decoding against
     * the CVResponse type instead of on a separate match.
     */
    private CVResponse(byte[] data) throws PkiException {
        Sequence seq = (Sequence)ASN1Object.decode(data, type);
        this.data = new ASN1Data("CVResponse", seq);
    }

    public static CVResponse decode(byte[] data) throws PkiException {
        return new CVResponse(data);
    }

    public int getCvResponseVersion() throws PkiException {
    	ASN1Object obj = data.getValue("cvResponseVersion");
    	return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
    }

    public byte[] getServerConfigurationID() throws PkiException {
    	ASN1Object obj = data.getValue("serverConfigurationID");
    	// The bytes come from the stored INTEGER's content encoding, not from the array given to
    	// the constructor.
    	return ((net.belrerix.pki.encoding.asn1.Integer)obj).getContentEncode();
    }
    
    public Date getProducedAt() throws PkiException {
    	ASN1Object obj = data.getValue("producedAt");
    	// Converts the stored GeneralizedTime back to a java.util.Date.
    	return ((GeneralizedTime)obj).getTime();     	
    }
    
    public ResponseStatus getResponseStatus() throws PkiException {
     	ASN1Object obj = data.getValue("responseStatus");
    	// responseStatus is a required field of the type, so no null check is made before wrapping
    	// it.
    	return new ResponseStatus((Sequence)obj);
    }

    public ValidationPolicy getRespValidationPolicy() throws PkiException {
    	// The ".value" path yields the content inside the EXPLICIT [0] tag, or null when the field
    	// is absent.
    	ASN1Object obj = data.getValue("respValidationPolicy.value");
    	return obj == null ? null : new ValidationPolicy((Sequence)obj);
    }

    public RequestReference getRequestRef() throws PkiException {
     	ASN1Object obj = data.getValue("requestRef.value");
    	// The content under the [1] tag is cast to TaggedValue before wrapping, unlike the
    	// EXPLICIT fields, which are cast to Sequence or SequenceOf.
    	return obj == null ? null : new RequestReference((TaggedValue)obj);
    }
    
    public GeneralNames getRequestorRef() throws PkiException {
     	ASN1Object obj = data.getValue("requestorRef.value");
    	return obj == null ? null : new GeneralNames((SequenceOf)obj);
    }

    /**
     * Unlike CVRequest, where requestorName is a single GeneralName, the response carries a
     * GeneralNames sequence under an EXPLICIT [3] tag.
     */
    public GeneralNames getRequestorName() throws PkiException {
     	ASN1Object obj = data.getValue("requestorName.value");
    	return obj == null ? null : new GeneralNames((SequenceOf)obj);
    }

    public ReplyObjects getReplyObjects() throws PkiException {
     	ASN1Object obj = data.getValue("replyObjects.value");
    	return obj == null ? null : new ReplyObjects((SequenceOf)obj);
    }

    public byte[] getRespNonce() throws PkiException {
     	ASN1Object obj = data.getValue("respNonce.value");
    	return obj == null ? null : ((OctetString)obj).getValue();
    }
    
    public byte[] getServerContextInfo() throws PkiException {
     	ASN1Object obj = data.getValue("serverContextInfo.value");
    	return obj == null ? null : ((OctetString)obj).getValue();
    }
    
    public String getRequestorText() throws PkiException {
    	ASN1Object obj = data.getValue("requestorText.value");
    	return obj == null ? null : ((UTF8String)obj).getString();
    }

    /**
     * Returns the stored top-level Sequence that the getters read from.
     */
    public ASN1Object getASN1Object() throws PkiException {
    	return data.getValue();
    }

    public static SequenceType getASN1Type() {
    	return type;
    }
}
