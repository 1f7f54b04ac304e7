/*
 * Collects the fields of an SCVP CVResponse through chained setters and turns them into a
 * CVResponse in build. The constructor is private, so getInstance is the only way to get a
 * builder. Each setter returns the same builder, so calls can be chained. build first runs
 * checkCompleteness. That check requires the version, server configuration ID, production time and
 * status, and it also requires a validation policy and reply objects for status codes 0 through 9.
 * It rejects repeated extension OIDs. Reply objects and extensions can be gathered one at a time
 * with addCertReply and addCvResponseExtensions.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.math.BigInteger;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class CVResponseBuilder {
	/**
	 * -1 marks the version as unset; the setter refuses negatives, so checkCompleteness can test
	 * for unset with < 0.
	 */
	private int cvResponseVersion = -1;
	/**
	 * Held as a non-negative BigInteger whichever overload set it, and turned into bytes only when
	 * read or built.
	 */
	private BigInteger serverConfigurationID;
	private Date producedAt;
	private ResponseStatus responseStatus;
	private ValidationPolicy respValidationPolicy;
	private RequestReference requestRef;
	private GeneralNames requestorRef;
	private GeneralNames requestorName;
	private ReplyObjects replyObjects;
	private byte[] respNonce;
	private byte[] serverContextInfo;
	private Extensions cvResponseExtensions;
	private String requestorText;
	
	private CVResponseBuilder(){
	}
	
	public static CVResponseBuilder getInstance(){
		return new CVResponseBuilder();
	}
	
	public CVResponseBuilder setCvResponseVersion(int cvResponseVersion) throws PkiException {
		if(cvResponseVersion<0){
			throw new PkiException("cvResponseVersion is negative");
		}
		this.cvResponseVersion = cvResponseVersion;
		return this;
	}

	public CVResponseBuilder setServerConfigurationID(byte[] serverConfigurationID) throws PkiException {
		if(serverConfigurationID==null){
			throw new PkiException("serverConfigurationID is null");
		}
		// Signum 1 reads the bytes as an unsigned big-endian magnitude, so {0x80} becomes 128
		// rather than -128; toByteArray later gives {0x00, 0x80}, because it adds a sign byte.
		this.serverConfigurationID = new BigInteger(1, serverConfigurationID);
		return this;
	}
	
	public CVResponseBuilder setServerConfigurationID(long serverConfigurationID) throws PkiException{
		if(serverConfigurationID<0){
			throw new PkiException("serverConfigurationID is negative");
		}
		this.serverConfigurationID = BigInteger.valueOf(serverConfigurationID);
		return this;
	}
	
	public CVResponseBuilder setServerConfigurationID(BigInteger serverConfigurationID) throws PkiException{
		// Zero is accepted; only a negative signum is refused, the same rule as the long overload.
		if(serverConfigurationID.signum()<0){
			throw new PkiException("serverConfigurationID is negative");
		}
		this.serverConfigurationID = serverConfigurationID;
		return this;
	}
	
	/**
	 * Returns the two's-complement bytes of the stored value, which may start with a zero byte
	 * that was not in the array given to the byte[] setter; returns null when nothing was set.
	 */
	public byte[] getServerConfigurationID(){
		if(this.serverConfigurationID==null){
			return null;
		}
		return this.serverConfigurationID.toByteArray();
	}
	
	public CVResponseBuilder setProducedAt(Date producedAt) throws PkiException {
		if(producedAt==null){
			throw new PkiException("producedAt is null");
		}
		this.producedAt = producedAt;
		return this;
	}

	public CVResponseBuilder setResponseStatus(ResponseStatus responseStatus) throws PkiException {
		if(responseStatus==null){
			throw new PkiException("responseStatus is null");
		}
		this.responseStatus = responseStatus;
		return this;
	}
	
	/**
	 * Wraps code and text in a ResponseStatus and goes through the null-checking overload.
	 */
	public CVResponseBuilder setResponseStatus(int statusCode, String statusString) throws PkiException {
		return this.setResponseStatus(new ResponseStatus(statusCode, statusString));
	}

	public CVResponseBuilder setRespValidationPolicy(ValidationPolicy respValidationPolicy) throws PkiException {
		this.respValidationPolicy = respValidationPolicy;
		return this;
	}

	public CVResponseBuilder setRequestRef(RequestReference requestRef) throws PkiException {
		this.requestRef = requestRef;
		return this;
	}

	/**
	 * Both overloads below derive a RequestReference from the request and store it through the
	 * plain setter, replacing any earlier reference.
	 */
	public CVResponseBuilder setRequestRef(CVRequest cvRequest) throws PkiException {
		return this.setRequestRef(RequestReference.NewFullRequest(cvRequest));
	}
	
	public CVResponseBuilder setRequestRef(AlgorithmIdentifier hashAlgorithm, CVRequest cvRequest, Hashable hashAlg) throws PkiException {
		return this.setRequestRef(RequestReference.NewRequestHash(hashAlgorithm, cvRequest, hashAlg));
	}
	
	public CVResponseBuilder setRequestorRef(GeneralNames requestorRef) throws PkiException {
		this.requestorRef = requestorRef;
		return this;
	}

	public CVResponseBuilder setRequestorName(GeneralNames requestorName) throws PkiException {
		this.requestorName = requestorName;
		return this;
	}
	
	/**
	 * Wraps the single name in a new GeneralNames, so it replaces any earlier requestor name
	 * instead of adding to it.
	 */
	public CVResponseBuilder setRequestorName(GeneralName requestorName) throws PkiException {
		GeneralNames gns = new GeneralNames();
		gns.add(requestorName);
		return this.setRequestorName(gns);
	}
	
	/**
	 * Uses the certificate's subject as a directory name.
	 */
	public CVResponseBuilder setRequestorName(X509Certificate requestorCert) throws PkiException {
		return this.setRequestorName(GeneralName.NewDirectoryName(requestorCert.getSubject()));
	}
	
	/**
	 * Replaces the whole reply list, including replies added earlier with addCertReply.
	 */
	public CVResponseBuilder setReplyObjects(ReplyObjects replyObjects) throws PkiException {
		this.replyObjects = replyObjects;
		return this;
	}
	
	/**
	 * The first call creates the ReplyObjects that holds this reply and later calls append to it,
	 * so replies keep the order of the calls.
	 */
	public CVResponseBuilder addCertReply(CertReply certReply) throws PkiException {
		if(this.replyObjects==null){//如果此时replyObjects为null，即第一次时，先创建对象。					
			this.replyObjects = new ReplyObjects(certReply);			
		} else {			 //不为null时	
			this.replyObjects.add(certReply);			
		}
		return this;
	}
	
	public CVResponseBuilder setRespNonce(byte[] respNonce) throws PkiException {
		this.respNonce = respNonce;
		return this;
	}

	public CVResponseBuilder setServerContextInfo(byte[] serverContextInfo) throws PkiException {
		this.serverContextInfo = serverContextInfo;
		return this;
	}

	/**
	 * The Extensions list is created on the first add; duplicates are accepted here and are
	 * rejected only when build checks completeness.
	 */
	public CVResponseBuilder addCvResponseExtensions(Extension ext) throws PkiException {
		if(ext==null){
			throw new PkiException("ext is null");
		}
		if(this.cvResponseExtensions==null){
			this.cvResponseExtensions = new Extensions();
		}
		this.cvResponseExtensions.add(ext);
		return this;
	}

	public CVResponseBuilder setRequestorText(String requestorText) throws PkiException {
		this.requestorText = requestorText;
		return this;
	}

	/**
	 * Throws for the first missing required field, checked in this order: version, configuration
	 * ID, producedAt, status.
	 */
	private void checkCompleteness() throws PkiException {
		if(cvResponseVersion<0){
			throw new PkiException("no cvResponseVersion");
		}
		if(serverConfigurationID==null){
			throw new PkiException("no serverConfigurationID");
		}
		if(producedAt==null){
			throw new PkiException("no producedAt");
		}
		if(responseStatus==null){
			throw new PkiException("no responseStatus");
		}
		int statusCode = responseStatus.getStatusCode();
		// Codes 0 through 9 need a validation policy and reply objects; for example, status 0
		// without reply objects fails, while status 10 passes without either.
		if(statusCode>=0 && statusCode<10){
			if(respValidationPolicy==null){
				throw new PkiException("no respValidationPolicy");
			}
			if(replyObjects==null){
				throw new PkiException("no replyObjects");
			}
		}

		// With no extensions, or an empty list, there is nothing to compare.
		if(cvResponseExtensions==null){
			return;
		}
		int count = cvResponseExtensions.size();
		if(count==0){
			return;
		}
		// Compares every ordered pair of distinct positions; with OIDs A, B, A the check fails at
		// i 0, j 2 and names A in the message.
		for(int i=0;i<count;i++){
			String oid = cvResponseExtensions.get(i).getOid();
			for(int j=0;j<count;j++){
				if(i==j){
					continue;
				}
				if(oid.equals(cvResponseExtensions.get(j).getOid())){
					throw new PkiException("has duplicate extension" + oid);
				}
			}
		}
		
	}

	/**
	 * Validation runs before construction, so an incomplete builder never yields a CVResponse and
	 * its exception reaches the caller.
	 */
	public CVResponse build() throws PkiException {
		checkCompleteness();
		// The configuration ID goes in as its BigInteger byte form; every other field is passed as
		// stored, nulls included.
		CVResponse cvr = new CVResponse(
				cvResponseVersion,
				serverConfigurationID.toByteArray(),
				producedAt,
				responseStatus,
				this.respValidationPolicy,
				this.requestRef,
				this.requestorRef,
				this.requestorName,
				this.replyObjects,
				this.respNonce,
				this.serverContextInfo,
				this.cvResponseExtensions,
				this.requestorText
				);
		return cvr;
	}
}
