/*
 * Assembles and signs a BasicOCSPResponse. Setters store the responder ID, production time,
 * responses, optional extensions and optional certificates. sign then checks the three required
 * fields, builds and encodes the response data, and signs those exact bytes. It wraps the data,
 * the algorithm, the signature and any certificates into the outer sequence. Setters may be called
 * in any order before sign, which can be called repeatedly because it does not clear the stored
 * state.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class BasicOCSPResponseBuilder
{
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("BasicOCSPResponse");
	private static final SequenceType tbsType = (SequenceType)ASN1TypeManager.getInstance().get("OCSPResponseData");
	/**
	 * Only this class touches the field and it never changes it, so buildTbs always omits the
	 * version.
	 */
	private int version = BasicOCSPResponse.V1;
	private ResponderID responderID;
	private GeneralizedTime producedAt;
	private Responses responses;
	private Extensions exts;
	private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

	public void setResponderID(ResponderID responderID)throws PkiException
	{
		this.responderID = responderID;
	}
	/**
	 * usMs is passed straight to GeneralizedTime; the one-argument overload below passes false.
	 */
	public void setProducedAt(Date producedAt,boolean usMs)throws PkiException
	{
		this.producedAt = new GeneralizedTime(producedAt,usMs);
	}
	public void setProducedAt(Date producedAt)throws PkiException
	{
		this.producedAt = new GeneralizedTime(producedAt,false);
	}
	public void setResponses(Responses responses)throws PkiException
	{
		this.responses = responses;
	}
	
	public void setExtensions(Extensions exts)throws PkiException
	{
		this.exts = exts;
	}
	public void addCert(X509Certificate cert)
	{
		certs.add(cert);
	}	
	
	public BasicOCSPResponse sign(Signable signer,AlgorithmIdentifier signAlgo)throws PkiException
	{
		if(responderID==null)
			throw new PkiException("responderID is null");
		if(producedAt==null)
			throw new PkiException("producedAt is null");
		if(responses==null)
			throw new PkiException("responses is null");
		
		Sequence tbs = buildTbs();		
		byte[] tbsOcts = tbs.encode();
		// The Sequence that was encoded is the same object later added to req, so the signature
		// covers exactly the response data placed in the result.
		byte[] signature = signer.sign(signAlgo, tbsOcts, 0, tbsOcts.length);
		
		Sequence req = new Sequence(type);
		req.add(tbs);
		req.add(signAlgo.getASN1Object());
		// The signature goes into a BitString with 0 unused bits, the form
		// BasicOCSPResponse.getSignature insists on when reading.
		req.add(new BitString(0,signature));
		int count = certs.size();
		if(count>0)
		{
			// Each certificate is stored as its Certificate sequence, and the list goes under
			// context tag [0] only when at least one was added.
			SequenceType seqType = (SequenceType)ASN1TypeManager.getInstance().get("Certificate");
			SequenceOf certsSeq = new SequenceOf(new SequenceOfType(seqType));
			for(int i=0;i<count;i++)
			{
				certsSeq.add(certs.get(i).getCertObject());
			}
			req.add(new TaggedValue(128,0,false,certsSeq));
		}		
		// The BasicOCSPResponse constructor matches req against the schema again, so a malformed
		// assembly fails here rather than later.
		return new BasicOCSPResponse(req);
	}
	
	private Sequence buildTbs()throws PkiException
	{
		Sequence tbs = new Sequence(tbsType);
		// The version field is written only when it differs from V1, the default, so a default
		// response carries no version element.
		if(version!=BasicOCSPResponse.V1)
		{
			tbs.add(new TaggedValue(128,0,false,new net.belrerix.pki.encoding.asn1.Integer(version)));
		}
		tbs.add(responderID.getASN1Object());
		tbs.add(producedAt);
		tbs.add(responses.getASN1Object());
		// Extensions go under context tag [1] and are omitted when setExtensions was never called
		// or was given null.
		if(exts!=null)
			tbs.add(new TaggedValue(128,1,false,exts.getASN1Object()));

		return tbs;
	}
	
}
