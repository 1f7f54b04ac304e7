/*
 * Requests a time-stamp over HTTP for a hash of caller data and checks the reply before returning
 * its time. Callers set the hash algorithm, then the data or a ready hash value, and optionally a
 * policy, the certificate flag and the certificate used for verification, before calling
 * getTimeStamp. getTimeStamp builds a request with a fresh nonce, posts it, checks content type,
 * status and signature, then compares the imprint, nonce and policy with what was sent. The token
 * accessors and addUnsignedAttrs need a successful getTimeStamp first, since only that stores the
 * response.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;

public final class HttpGetTimeStamp {
	/**
	 * Defaults are the JCE and simple HTTP implementations; each can be replaced through its
	 * setter, and checkReqData rejects a null one before any request is sent.
	 */
	private IHttp http = new SimpleHttp();
	private Hashable hasher = new JCEHasher();
	private Verifible verifier = new JCEVerifier();
	private AlgorithmIdentifier hashAlgorithm = null;
	private byte[] hashValue = null;
	private String reqPolicy = null;
	private SecureRandomGenerator randGenerator = JCESecureRandomGenerator.getInstance();
	/**
	 * Default nonce size handed to the request builder; setNonceLength accepts only positive
	 * values.
	 */
	private int nonceLength = 32;
	private TSTInfo tsInfo = null;
	/**
	 * Nonce of the last sent request, kept so checkNonce can compare it with the one echoed in the
	 * reply.
	 */
	private byte[] nonce;
	/**
	 * Certificate passed to signature verification; after a successful getTimeStamp it is replaced
	 * by the response's first signer certificate, which the next call then uses.
	 */
	private X509Certificate cert = null;
	private boolean certReq = true;
	private TimeStampResp resp = null;

	public void setHttpImplement(IHttp http) {
        this.http=http;
    }

	public void setHashImplement(Hashable hasher) {
		this.hasher = hasher;
	}

	public void setVerifyImplement(Verifible verifier) {
		this.verifier = verifier;
	}

	public void setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
		this.randGenerator = randGenerator;
	}

	public void setNonceLength(int length) throws PkiException {
		if (length <= 0)
			throw new PkiException("bad nonce length:" + length);
		this.nonceLength = length;
	}

	public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
		// Clears any earlier hash so a value computed under the old algorithm is not sent with the
		// new one; set the algorithm before setData or setHashValue.
		this.hashValue = null;
	}

	public void setData(byte[] data, int offset, int length) throws PkiException {
		if (hasher == null)
			throw new PkiException("no hasher");
		if (hashAlgorithm == null)
			throw new PkiException("no hash algorithm");
		// Only the digest is kept; the data itself is not stored.
		hashValue = hasher.hash(hashAlgorithm, data, offset, length);
	}

	public void setData(byte[] data) throws PkiException {
		setData(data, 0, data.length);
	}

	public void setHashValue(byte[] hashValue) {
		this.hashValue = hashValue;
	}

	public void setReqPolicy(String reqPolicy) throws PkiException {
		// Built only so a malformed policy OID fails here rather than when the request is made.
		new ObjectIdentifier(reqPolicy);
		this.reqPolicy = reqPolicy;
	}

	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}

	public void setTimeStampCert(X509Certificate cert) throws PkiException {
		this.cert = cert;
	}

	public Date getTimeStamp(String url) throws PkiException {
		try {
			checkReqData();

			TimeStampReq req = createTimeStampReq();
			// Saved before posting so the reply can be checked against the nonce actually sent.
			nonce = req.getNonce().toByteArray();
			byte[] reqEncode = req.derEncode();

			byte[] respData = http.postData(url, "application/timestamp-query", reqEncode, 0, reqEncode.length);

			String respContentType = http.getRespContentType();
			// A reply with any other content type, or none, is rejected before parsing.
			if (!"application/timestamp-reply".equals(respContentType))
				throw new PkiException("bad resp content-type:" + respContentType);

			TimeStampResp resp = new TimeStampResp(respData);

			int status = resp.getStatus().getStatus();

			// Only status values 0 and 1 go on; any other value throws before the token is read.
			if (status != 0 && status != 1)
				throw new PkiException("bad timestamp status:" + status);

			SignedData signedDataObj = resp.getTimeStampTokenObject();
			if (!TimeStampResp.verifyTimeStamp(signedDataObj, verifier, hasher, cert))
				throw new PkiException("verify timestamp signature fail");

			// The fields are updated only after every check passes, so a failed call leaves the
			// previous successful results in place.
			X509Certificate signCert = signedDataObj.getSignCert(0);
			TSTInfo tsInfo = resp.getTstInfo();
			checkTSTInfo(tsInfo);
			this.resp=resp;
			this.cert = signCert;
			this.tsInfo = tsInfo;

			return tsInfo.getTime();
		} catch (IOException e) {
			// Transport failures surface as PkiException with the IOException as the cause.
			throw new PkiException("io error", e);
		}
	}

	public X509Certificate getTimeStampCert() throws PkiException {
		return cert;
	}

	public TSTInfo getTSTInfo() throws PkiException {
		return tsInfo;
	}

	public byte[] getTimeStampToken() throws PkiException {
		if (resp == null)
			throw new PkiException("no timestamp resp,try getTimeStamp first");
		else
			return resp.getTimeStampToken();
	}

	public ASN1Object getTimeStampTokenASN1Object() throws PkiException {
		if (resp == null)
			throw new PkiException("no timestamp resp,try getTimeStamp first");
		else
			return resp.getTimeStampTokenASN1Object();
	}

	private void checkReqData() throws PkiException {
		if (hasher == null)
			throw new PkiException("no hasher");
		if (http == null)
			throw new PkiException("no http implement");
		if (verifier == null)
			throw new PkiException("no verifier");
		if (randGenerator == null)
			throw new PkiException("no rand generator");
		if (hashAlgorithm == null)
			throw new PkiException("no hash algorithm");
		if (hashValue == null)
			throw new PkiException("no hash value");

	}

	private TimeStampReq createTimeStampReq() throws PkiException {
		TimeStampReqBuilder builder = new TimeStampReqBuilder();
		builder.setCertReq(true);
		builder.setMessageImprint(new MessageImprint(hashAlgorithm, hashValue));
		if (reqPolicy != null)
			builder.setReqPolicy(reqPolicy);
		builder.setCertReq(certReq);
		// The nonce comes from the configured generator at the configured length.
		builder.setNonce(randGenerator, nonceLength);
		return builder.build();
	}

	private void checkTSTInfo(TSTInfo tstInfo) throws PkiException {
		checkMessageImprint(tstInfo.getMessageImprint());
		checkNonce(tstInfo.getNonce());
		checkPolicy(tstInfo.getPolicy());
	}

	private void checkMessageImprint(MessageImprint messageImprint) throws PkiException {
		// Throws the dedicated subclass, so callers can catch an imprint mismatch apart from other
		// failures.
		if (!messageImprint.match(hashAlgorithm, hashValue))
			throw new MessageImprintMisMatchException("messageImprint mismatch");
	}

	private void checkNonce(byte[] nonce) throws PkiException {
		// A reply without a nonce gives null here, which fails against the stored request nonce.
		if (!Arrays.equals(nonce, this.nonce))
			throw new PkiException("nonce mismatch");
	}

	private void checkPolicy(String policy) throws PkiException {
		// The policy is checked only when one was requested; otherwise any policy in the reply is
		// accepted.
		if (reqPolicy != null && !reqPolicy.equals(policy))
			throw new PkiException("policy mismatch");
	}

	/**
	 * 添加非签名属性
	 */
	public void addUnsignedAttrs(Attribute attr) throws PkiException {
		// Requires the response stored by an earlier successful getTimeStamp.
		if (resp == null)
			throw new PkiException("no timestamp response");
		resp.addUnsignedAttrs(attr);
	}

}
