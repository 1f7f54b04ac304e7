/*
 * Gathers the fields of an SCVP CertReply through chained setters and adders, then build() checks
 * the required fields and the extension OIDs and hands everything to the Date-based CertReply
 * constructor. Instances come only from getInstance, since the constructor is private. State lives
 * in mutable fields until build. The check and want-back lists are turned into ReplyChecks and
 * ReplyWantBacks only at build time. Nothing is reset by build, so a later build call sees every
 * earlier setting.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;

/**
 * The CertReply builder!
 *
 */
public final class CertReplyBuilder
{
	private CertReference cert;
	/**
	 * -1 means "not set"; setReplyStatus refuses negatives, so checkCompleteness can treat any
	 * value below zero as missing.
	 */
	private int replyStatus=-1;
	private Date replyValTime;
	/**
	 * Both lists may stay empty; build then passes empty ReplyChecks and ReplyWantBacks, which
	 * CertReply accepts because they are non-null.
	 */
	private ArrayList<ReplyCheck> replyChecks=new ArrayList<ReplyCheck>();
	private ArrayList<ReplyWantBack> replyWantBacks=new ArrayList<ReplyWantBack>();
	/**
	 * Stays null until the first addvalidationError, so CertReply leaves out the tagged [0] field
	 * instead of receiving an empty list, which its constructor rejects.
	 */
	private ArrayList<String> validationErrors;
	private Date nextUpdate;
	/**
	 * Created lazily in the same way; null makes CertReply leave out the tagged [2] extensions
	 * field.
	 */
	private Extensions certReplyExtensions;
	
	private CertReplyBuilder()
	{
	}
	
	public static CertReplyBuilder getInstance()
	{
		return new CertReplyBuilder();
	}
	
	/**
	 * Sets the cert for reply.
	 * @param cert
	 * @throws PkiException
	 */
	public CertReplyBuilder setCert(CertReference cert) throws PkiException
	{
		if(cert==null)throw new PkiException("cert is null");
		this.cert=cert;
		return this;
	}
	
	public CertReplyBuilder setCert(PKCReference pkc) throws PkiException
	{
		// Every setCert overload ends up in setCert(CertReference), so a later call replaces the
		// cert set by an earlier one.
		return setCert(CertReference.NewPkc(pkc));
	}
	
	public CertReplyBuilder setCert(X509Certificate cert) throws PkiException
	{
		return setCert(CertReference.NewPkc(cert));
	}
	
	public CertReplyBuilder setCert(AlgorithmIdentifier hashAlgorithm,X509Certificate cert,Hashable hasher) throws PkiException
	{
		return setCert(CertReference.NewPkc(hashAlgorithm, cert, hasher));
	}

	public CertReplyBuilder setCert(ACReference ac) throws PkiException
	{
		return setCert(CertReference.NewAC(ac));
	}
	
	public CertReplyBuilder setCert(AttributeCertificate attrCert) throws PkiException
	{
		return setCert(CertReference.NewAC(attrCert));
	}
	
	public CertReplyBuilder setCert(AlgorithmIdentifier hashAlgorithm,AttributeCertificate cert,Hashable hasher) throws PkiException
	{
		return setCert(CertReference.NewAC(hashAlgorithm, cert, hasher));
	}
	
	public CertReplyBuilder setReplyStatus(int replyStatus) throws PkiException
	{
		if(replyStatus<0)throw new PkiException("replyStatus is negative");
		this.replyStatus=replyStatus;
		return this;
	}
	
	public CertReplyBuilder setReplyValTime(Date replyValTime) throws PkiException
	{
		if(replyValTime==null)throw new PkiException("replyValTime is null");
		this.replyValTime=replyValTime;
		return this;
	}
	
	public CertReplyBuilder addReplyCheck(ReplyCheck replyCheck) throws PkiException
	{
		replyChecks.add(replyCheck);
		return this;
	}
	
	public CertReplyBuilder addReplyCheck(String check,int status) throws PkiException
	{
		return addReplyCheck(new ReplyCheck(check, status));
	}
	
	public CertReplyBuilder addReplyWantBack(ReplyWantBack replyWantBack) throws PkiException
	{
		replyWantBacks.add(replyWantBack);
		return this;
	}
	
	public CertReplyBuilder addReplyWantBack(String wb, byte[] value) throws PkiException
	{
		return addReplyWantBack(new ReplyWantBack(wb, value));
	}
	
	public CertReplyBuilder addvalidationError(String validationError) throws PkiException
	{
		// validates the OID syntax
		new ObjectIdentifier(validationError);
		if(validationErrors==null)
			validationErrors=new ArrayList<String>();
		// Duplicate OIDs are kept; each added string becomes one entry of the validationErrors
		// sequence, in the order it was added.
		validationErrors.add(validationError);
		return this;
	}
	
	public CertReplyBuilder setNextUpdate(Date nextUpdate) throws PkiException
	{
		// Passing null clears an earlier value, and CertReply then leaves out the tagged [1]
		// nextUpdate field.
		this.nextUpdate=nextUpdate;
		return this;
	}
	
	public CertReplyBuilder addCertReplyExtension(Extension ext) throws PkiException
	{
		if(ext==null)throw new PkiException("ext is null");
		if(certReplyExtensions==null)
			certReplyExtensions=new Extensions();
		certReplyExtensions.add(ext);
		return this;
	}
	
	/**
	 * Requires cert, a non-negative replyStatus and replyValTime, then rejects repeated extension
	 * OIDs.
	 */
	private void checkCompleteness() throws PkiException
	{
		if(cert==null)throw new PkiException("no cert");
		if(replyStatus<0)throw new PkiException("no replyStatus");
		if(replyValTime==null)throw new PkiException("no replyValTime");
		if(certReplyExtensions!=null)
		{
			int size=certReplyExtensions.size();
			Extension ext1;
			String oid;
			if(size==0)return;
			// Compares each extension with every other one; for OIDs A, B, A the pass with i=0
			// matches j=2 and throws with A appended to the message.
			for(int i=0;i<size;++i)
			{
				ext1=certReplyExtensions.get(i);
				oid=ext1.getOid();
				for(int j=0;j<size;++j)
				{
					if(i==j)continue;
					if(oid.equals(certReplyExtensions.get(j).getOid()))
					{
						throw new PkiException("has duplicate extension"+oid);
					}
				}
			}
		}
	}
	
	private ReplyChecks toReplyChecks() throws PkiException
	{
		ReplyChecks checks=new ReplyChecks();
		for(ReplyCheck check : replyChecks)
			checks.add(check);
		return checks;
	}
	
	private ReplyWantBacks toReplyWantBacks() throws PkiException
	{
		ReplyWantBacks wantBacks=new ReplyWantBacks();
		for(ReplyWantBack wantBack : replyWantBacks)
			wantBacks.add(wantBack);
		return wantBacks;
	}
	
	/**
	 * checks the completeness and builds the CertReply.
	 * @throws PkiException
	 */
	public CertReply build() throws PkiException
	{
		// Runs before the conversions, so a missing field fails with its own message before
		// CertReply's null checks are reached.
		checkCompleteness();
		// The Date overload of the CertReply constructor turns replyValTime and nextUpdate into
		// GeneralizedTime values.
		return new CertReply(cert, replyStatus, replyValTime, toReplyChecks(), toReplyWantBacks(), validationErrors, nextUpdate, certReplyExtensions);
	}
	
}
