package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extensions;

/**
 * Wraps one SCVP CertReply as a "SCVPCertReply" ASN.1 sequence; every getter reads it back from
 * that sequence by field name.
 */
public final class CertReply
{
	private static final SequenceType type=(SequenceType)ASN1TypeManager.getInstance().get("SCVPCertReply");
	private ASN1Data data;
	/**
	 * Values of the replyStatus enumeration; the constructors store whatever int is given, so a
	 * value outside this range is not rejected here.
	 */
	public static final int SUCCESS=0, MALFORMED_PKC=1, MALFORMED_AC=2, UNAVAILABLE_VALIDATION_TIME=3, REFERENCE_CERT_HASH_FAIL=4, CERT_PATH_CONSTRUCT_FAIL=5, CERT_PATH_NOT_VALID=6, CERT_PATH_NOT_VALID_NOW=7,WANT_BACK_UNSATISFIED=8;
	// BasicValidationAlgorithmError
	public static final String
			BVAE_EXPIRED="1.3.6.1.5.5.7.19.3.1",
			BVAE_NOT_YET_VALID="1.3.6.1.5.5.7.19.3.2",
			BVAE_WRONG_TRUST_ANCHOR="1.3.6.1.5.5.7.19.3.3",
			BVAE_NO_VALID_CERT_PATH="1.3.6.1.5.5.7.19.3.4",
			BVAE_REVOKED="1.3.6.1.5.5.7.19.3.5",
			BVAE_INVALID_KEY_PURPOSE="1.3.6.1.5.5.7.19.3.9",
			BVAE_INVALID_KEYUSAGE="1.3.6.1.5.5.7.19.3.10",
			BVAE_INVALID_CERT_POLICY="1.3.6.1.5.5.7.19.3.11";
	// NameValidationAlgorithmError
	public static final String 
			NVAE_NAME_MISMATCH="1.3.6.1.5.5.7.19.2.1",
			NVAE_NO_NAME="1.3.6.1.5.5.7.19.2.2",
			NVAE_UNKNOWN_ALG="1.3.6.1.5.5.7.19.2.3",
			NVAE_BAD_NAME="1.3.6.1.5.5.7.19.2.4",
			NVAE_BAD_NAME_TYPE="1.3.6.1.5.5.7.19.2.5",
			NVAE_MIXED_NAMES="1.3.6.1.5.5.7.19.2.6";

	/**
	 * Accepts an already decoded sequence only if it matches the registered CertReply type, so
	 * later casts in the getters hold.
	 */
	public CertReply(Sequence seq) throws PkiException
	{
		if(type.match(seq)==false)
			throw new PkiException("bad CertReply");
		data=new ASN1Data("SCVPCertReply",seq);
	}
	
	/**
	 * 
	 * @param replyValTime SCVP responder’s best effort at determining the time when the evaluation took place. This is the time that applies to the cert field.
	 * @param replyChecks The values of checks, as requested in the ReplyRequest CheckRequest.
	 * @param replyWantBacks The values of specific wantBack expressions as requested in the ReplyRequest WantBackRequest.
	 * @param validationErrors the validation algorithm error codes; may be null, but not empty.
	 * @param nextUpdate The next time an estimation of the status of cert is available; may be null.
	 */
	public CertReply(CertReference cert,int replyStatus,GeneralizedTime replyValTime,ReplyChecks replyChecks,ReplyWantBacks replyWantBacks,List<String> validationErrors,GeneralizedTime nextUpdate,Extensions certReplyExtensions) throws PkiException
	{
		if(cert==null)throw new PkiException("cert is NULL");
		if(replyValTime==null)throw new PkiException("replyValTime is NULL");
		if(replyChecks==null)throw new PkiException("replyChecks is NULL");;
		if(replyWantBacks==null)throw new PkiException("replyWantBacks is NULL");;
		// An empty list is refused because the field is a SEQUENCE SIZE (1..MAX); null means leave
		// the field out.
		if(validationErrors!=null&&validationErrors.size()==0)throw new PkiException("validationErrors is empty");
		// Fields are added in the order the type declares them; the optional tagged fields follow
		// the mandatory five in tag order 0, 1, 2.
		Sequence seq=new Sequence(type);
		seq.add(cert.getASN1Object());
		seq.add(new Enumerated(replyStatus));
		seq.add(replyValTime);
		seq.add(replyChecks.getASN1Object());
		seq.add(replyWantBacks.getASN1Object());
		if(validationErrors!=null)
			seq.add(new TaggedValue(128, 0, true, buildOidList(validationErrors)));
		if(nextUpdate!=null)
			seq.add(new TaggedValue(128, 1, true, nextUpdate));
		if(certReplyExtensions!=null)
			seq.add(new TaggedValue(128, 2, true, certReplyExtensions.getASN1Object()));
		this.data=new ASN1Data("SCVPCertReply",seq);
	}
	
	/**
	 * Each string must parse as an OID, otherwise ObjectIdentifier throws and no reply is built.
	 */
	private SequenceOf buildOidList(List<String> oids) throws ASN1Exception
	{
		// The minimum size of 1 matches the rule that validationErrors is never empty when
		// present.
		SequenceOf seqOf=new SequenceOf(new SequenceOfType(ObjectIdentifierType.getInstance(),1));
		for(String oid : oids)
		{
			seqOf.add(new ObjectIdentifier(oid));
		}
		return seqOf;
	}
	
	/**
	 * Null dates become null so that the main constructor decides what may be absent: a null
	 * replyValTime is still rejected there.
	 */
	public CertReply(CertReference cert, int replyStatus, Date replyValTime, ReplyChecks replyChecks, ReplyWantBacks replyWantBacks, List<String> validationErrors, Date nextUpdate, Extensions certReplyExtensions) throws PkiException
	{
		this(cert,replyStatus,(replyValTime==null)?null:new GeneralizedTime(replyValTime),replyChecks,replyWantBacks,validationErrors,(nextUpdate==null)?null:new GeneralizedTime(nextUpdate),certReplyExtensions);
	}
	
	/**
	 * Decoding against the type validates the DER bytes, so no separate match check is needed.
	 */
	private CertReply(byte[] data) throws PkiException
	{
		Sequence seq=(Sequence)ASN1Object.decode(data, type);
		this.data=new ASN1Data("SCVPCertReply",seq);
	}

	public static CertReply decode(byte[] data) throws PkiException
	{
		return new CertReply(data);
	}
	
	/**
	 * The certificate being validated.
	 * @throws PkiException
	 */
	public CertReference getCert() throws PkiException
	{
		ASN1Object obj=data.getValue("cert");
		return new CertReference((TaggedValue)obj);
	}
	
	/**
	 * the replyStatus codes
	 * @throws PkiException
	 */
	public int getReplyStatus() throws PkiException
	{
		ASN1Object obj=data.getValue("replyStatus");
		return ((Enumerated)obj).getIntegerValue();
	}
	
	/**
	 * SCVP responder’s best effort at determining the time when the evaluation took place. This is the time that applies to the cert field.
	 * @throws PkiException
	 */
	public Date getReplyValTime() throws PkiException
	{
		ASN1Object obj=data.getValue("replyValTime");
		return ((GeneralizedTime)obj).getTime();
	}
	
	/**
	 * The values of checks, as requested in the ReplyRequest CheckRequest.
	 * @throws PkiException
	 */
	public ReplyChecks getReplyChecks() throws PkiException
	{
		ASN1Object obj=data.getValue("replyChecks");
		return new ReplyChecks((SequenceOf)obj);
	}
	
	/**
	 * The values of specific wantBack expressions as requested in the ReplyRequest WantBackRequest.
	 * @throws PkiException
	 */
	public ReplyWantBacks getReplyWantBacks() throws PkiException
	{
		ASN1Object obj=data.getValue("replyWantBacks");
		return new ReplyWantBacks((SequenceOf)obj);
	}
	
	/**
	 * the validation algorithm error codes, or null if absent.
	 * @throws PkiException
	 */
	public ArrayList<String> getValidationErrors() throws PkiException
	{
		// Returns null when the tagged field is absent, never an empty list.
		ASN1Object obj=data.getValue("validationErrors.value");
		if(obj==null)return null;
		SequenceOf seqOf=(SequenceOf)obj;
		ArrayList<String> list=new ArrayList<String>();
		for(int i=0, size=seqOf.size();i<size;++i)
		{
			obj=seqOf.get(i);
			list.add(((ObjectIdentifier)obj).getString());
		}
		return list;
	}
	
	/**
	 * The next time an estimation of the status of cert is available, or null if absent.
	 * @throws PkiException
	 */
	public Date getNextUpdate() throws PkiException
	{
		ASN1Object obj=data.getValue("nextUpdate.value");
		if(obj==null)return null;
		return ((GeneralizedTime)obj).getTime();
	}
	
	public Extensions getCertReplyExtensions() throws PkiException
	{
		// Null means the reply carries no extensions.
		ASN1Object obj=data.getValue("certReplyExtensions.value");
		if(obj==null)return null;
		return new Extensions((SequenceOf)obj);
	}
	
	public ASN1Object getASN1Object() throws PkiException
	{
		return data.getValue();
	}
	
	public static SequenceType getASN1Type()
	{
		return type;
	}
}
