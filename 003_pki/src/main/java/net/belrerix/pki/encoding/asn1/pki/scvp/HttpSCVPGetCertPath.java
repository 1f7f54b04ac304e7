/*
 * Runs an SCVP certificate validation query over HTTP and returns the certificate paths the server
 * sends back for one certificate. Chained setters store the queried certificate, response flags,
 * validation policy, nonce, hash algorithm and pluggable hash, verify and random implementations
 * in fields. getCertPath builds a CVRequest from them, wraps it in a ContentInfo and posts it,
 * then unwraps the reply, verifying the CMS signature when there is one. It then checks status,
 * nonce, requestor text and request reference before reading the want-backs. Revocation info and
 * the response validation policy from the last successful call stay in fields for the two getters.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.ExtKeyUsageExtension;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.EncapsulatedContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;

public class HttpSCVPGetCertPath 
{
	private SecureRandomGenerator randGenerator;
	private IHttp http;

	/**
	 * When true, the query asks for pkcDPD 1 and revocation-info want-backs are collected;
	 * otherwise pkcDPD is 0 and they are ignored.
	 */
	private boolean getRevInfo;
	
	/**
	 * Null means no nonce is sent; only setNonceLength fills it.
	 */
	private byte[] nonce;
	private X509Certificate cert;
	
	 //返回属性
	private ArrayList<RevocationInfo> revInfoList;
	
	/**
	 * These four flags go into the query's response flags; cachedResponse is the only one that
	 * defaults to true.
	 */
	private boolean fullRequestInResponse;
	private boolean responseValidationPolByRef;
	private boolean protectResponse;
	private boolean cachedResponse;
	/**
	 * Sent only when non-null, so the server applies its own default otherwise.
	 */
	private ValidationPolicy validationPolicy;  //valPol
	/**
	 * Null leaves the request's hash algorithm unset.
	 */
	private String hashAlgorithm;


	/**
	 * Used to match the returned certificate, to check the request reference and to verify the
	 * signed response.
	 */
	private Hashable hasher;
	/**
	 * Filled only after getCertPath passes every check.
	 */
	private ValidationPolicy respValidationPolicy;
	private Verifible verifier;
	/**
	 * Used to verify a signed response and to require that its signer is this exact certificate.
	 */
	private X509Certificate scvpServerCert;

	
	/**
	 * With these defaults no nonce, policy or hash algorithm is sent, and an unsigned response is
	 * accepted.
	 */
	public HttpSCVPGetCertPath()
	{
		this.randGenerator = JCESecureRandomGenerator.getInstance();
		this.http = new SimpleHttp();
		this.getRevInfo = false;
		this.fullRequestInResponse = false;
		this.responseValidationPolByRef = false;
		this.protectResponse = false;
		this.cachedResponse = true;
		this.hasher = new JCEHasher();
		this.verifier = new JCEVerifier();
	}
	
	public HttpSCVPGetCertPath setHashImplement(Hashable hasher)
	{
		this.hasher = hasher;
		return this;
	}
	
	public HttpSCVPGetCertPath setVerifyImplement(Verifible verifier)
	{
		this.verifier = verifier;
		return this;
	}
	
	
	public HttpSCVPGetCertPath setSecureRandomGenerator(SecureRandomGenerator randGenerator)
	{
		this.randGenerator = randGenerator;
		return this;
	}
	
	/**
	 * The nonce is drawn from the current generator when this is called, so
	 * setSecureRandomGenerator must come first to take effect. Each request replaces it with fresh
	 * bytes, from the generator set at that time, as soon as it is put into a request.
	 */
	public HttpSCVPGetCertPath setNonceLength(int nlen)
	throws PkiException
	{
		// Zero or negative lengths are rejected so that a set nonce always has at least one byte.
		if (nlen <= 0) {
			throw new PkiException("bad nonce length:"+nlen);
		}
		this.nonce = randGenerator.generate(nlen);
		return this;
	}

	
	public HttpSCVPGetCertPath setSCVPServerCert(X509Certificate scvpServerCert) throws PkiException
	{
		this.scvpServerCert = scvpServerCert;
		return this;
	}
	
	public HttpSCVPGetCertPath setCert(X509Certificate cert) throws PkiException
	{
		this.cert = cert;
		return this;
	}
	
	public HttpSCVPGetCertPath setGetRevInfo(boolean getRevInfo) throws PkiException
	{
		this.getRevInfo = getRevInfo;
		return this;
	}
	
	public HttpSCVPGetCertPath setFullRequestInResponse(boolean fullRequestInResponse) throws PkiException 
	{
		this.fullRequestInResponse = fullRequestInResponse;
		return this;
	}
	
	public HttpSCVPGetCertPath setProtectResponse(boolean protectResponse) throws PkiException 
	{
		this.protectResponse = protectResponse;
		return this;
	}
	
	public HttpSCVPGetCertPath setResponseValidationPolByRef(boolean responseValidationPolByRef) throws PkiException 
	{
		this.responseValidationPolByRef = responseValidationPolByRef;
		return this;
	}
	
	public HttpSCVPGetCertPath setCachedResponse(boolean cachedResponse) throws PkiException 
	{
		this.cachedResponse = cachedResponse;
		return this;
	}
	
	public HttpSCVPGetCertPath setValidationPolicy(ValidationPolicy validationPolicy) throws PkiException
	{
		this.validationPolicy = validationPolicy;
		return this;
	}
	
	public HttpSCVPGetCertPath setHashAlgorithm(String hashAlgorithm) throws PkiException
	{
		this.hashAlgorithm = hashAlgorithm;
		return this;
	}

	/**
	 * Any failed check throws a PkiException. On success it returns one array per best-cert-path
	 * want-back, each in the order of its CertBundle.
	 */
	public ArrayList<X509Certificate[]> getCertPath(String httpUrl) throws PkiException,IOException
	{
		CVRequest req = getSCVPReq();
		byte[] reqData = getSCVPReqEncode(req);
		CVResponse resp = getSCVPResp(httpUrl,reqData);
		
		ResponseStatus status = resp.getResponseStatus();
		int statusCode = status.getStatusCode();

		// 0 = okay, 1 = skipUnrecognizedItems
		if (statusCode != 0
				&& statusCode != 1) {

			// An unknown code prints as its number, e.g. 10 gives tooBusy and 99 gives 99.
			String errMsg = "response fail,return statusCode:"+getResponseStatusString(statusCode);
			
			String errorMessage = status.getErrorMessage();
			if(errorMessage!=null){
				errMsg+=" errorMessage:"+ errorMessage;
			}
			throw new PkiException(errMsg);
		}

		// These run only after the status is okay or skipUnrecognizedItems.
		checkNonce(req,resp);
		checkRequestorText(req,resp);
		checkRequestRef(req,resp);

		
		ReplyObjects replyObjects = resp.getReplyObjects();
		if (replyObjects == null) {
			throw new PkiException("no replyObjects");
		}

		int count = replyObjects.size();
		
		// A single certificate is queried, so anything other than one reply is refused.
		if (count != 1) {
			throw new PkiException("bad replyObject count:"+count);
		}
		
		CertReply certReply = replyObjects.get(0);
		
		// The reply must describe the certificate given to setCert, compared through the
		// configured hasher.
		if (!certReply.getCert().match(cert, hasher)) {
			throw new PkiException("no match cert");
		}
		
		int replyStatus = certReply.getReplyStatus();
		
		// 0 = success
		if (replyStatus != 0) {
			throw new PkiException("bad certReply replyStatus:"
					+ getReplyStatusString(replyStatus));
		}
		
		ReplyWantBacks replyWantBacks = certReply.getReplyWantBacks();
		
		count = replyWantBacks.size();
		
		// An empty want-back list is refused before the loop, so the loop always has an entry to
		// inspect.
		if (count == 0) {
			throw new PkiException("no replyWantBacks");
		}
				
		// Tracks whether at least one best-cert-path want-back arrived; revocation info alone is
		// not enough.
		boolean hasWantBack = false;

		ArrayList<X509Certificate[]> list = new ArrayList<X509Certificate[]>();
		// A local list that shadows the field; it replaces the field only at the end, so a failed
		// call keeps the previous list.
		ArrayList<RevocationInfo> revInfoList = new ArrayList<RevocationInfo>();
		for (int i = 0; i < count; i++) {
			ReplyWantBack replyWantBack = replyWantBacks.get(i);
			String wb = replyWantBack.getWb();
			byte[] wbValue = replyWantBack.getValue();
			
			// id-swb-pkc-best-cert-path
			if (wb.equals("1.3.6.1.5.5.7.18.1"))
			{
				hasWantBack = true;
				CertBundle certBundle = CertBundle.decode(wbValue);
				if (certBundle.size() == 0) {
					throw new PkiException("id-swb-pkc-best-cert-path:cert path is empty");
				}
				// Several best-cert-path want-backs each add their own array, in reply order.
				list.add(certBundle2CertPath(certBundle));

			} else if (getRevInfo) {
				// id-swb-pkc-revocation-info
				if (wb.equals("1.3.6.1.5.5.7.18.2")) 
				{
					RevInfoWantBack revInfoWantBack = RevInfoWantBack.decode(wbValue);
					RevocationInfos revocationInfos = revInfoWantBack.getRevocationInfo();
					
					if (revocationInfos.size() == 0) {
						throw new PkiException("id-swb-pkc-revocation-info:revocationInfos is empty");
					}
					addRevocationInfo(revInfoList, revocationInfos);
				}
			}
		}

		if (!hasWantBack) {
			throw new PkiException("no replyWantBacks match");
		}
		// Stored only after the loop succeeds, so getRevInfo and getValidationPolicy reflect the
		// last successful call.
		this.revInfoList = revInfoList;
		this.respValidationPolicy = resp.getRespValidationPolicy();

		return list;
	}

	/**
	 * Returns null until getCertPath first succeeds, and an empty list when getRevInfo was false.
	 */
	public ArrayList<RevocationInfo> getRevInfo() throws PkiException {
		return revInfoList;
	}

	private void addRevocationInfo(ArrayList<RevocationInfo> revInfoList,RevocationInfos revocationInfos) throws PkiException {
		int count = revocationInfos.size();
		for (int i = 0; i < count; i++) {
			revInfoList.add(revocationInfos.get(i));
		}

	}

	/**
	 * Copies the bundle into an array in the same order, so index 0 is the bundle's first
	 * certificate.
	 */
	static X509Certificate[] certBundle2CertPath(CertBundle certBundle) throws PkiException {
		int count = certBundle.size();
		X509Certificate[] certs = new X509Certificate[count];
		for (int i = 0; i < count; i++) {
			certs[i] = certBundle.get(i);
		}
		return certs;
	}
	
	/**
	 * Each call builds a fresh query and request from the current field values.
	 */
	private CVRequest getSCVPReq() throws PkiException {

		QueryBuilder queryBuilder = QueryBuilder.getInstance();
		
		if (this.getRevInfo) {
			queryBuilder.setPkcDPD(1);
		} else {
			queryBuilder.setPkcDPD(0);
		}
		if (this.validationPolicy != null) {
			queryBuilder.setValidationPolicy(validationPolicy);
		}
		
		queryBuilder.addQueriedCert(this.cert);
		
		// With the constructor defaults responseValidationPolByRef is false, so the flags are
		// sent. They are left out only when fullRequestInResponse is false and the other three
		// flags are all true.
		if(this.fullRequestInResponse
		 ||!this.responseValidationPolByRef
		 ||!this.protectResponse
		 ||!this.cachedResponse
		 ){
			queryBuilder.setResponseFlags
			(this.fullRequestInResponse
			 ,this.responseValidationPolByRef
			 ,this.protectResponse
			 ,this.cachedResponse
			 );
		}
		
		Query query = queryBuilder.build();
		
		CVRequestBuilder cvRequestBuilder = CVRequestBuilder.getInstance().setQuery(query);
		// The nonce placed in the request is the one checkNonce compares later, because the
		// request object keeps it.
		if(nonce!=null){
			cvRequestBuilder.setRequestNonce(nonce);
			nonce = randGenerator.generate(nonce.length);
		}
		if(hashAlgorithm!=null){
			cvRequestBuilder.setHashAlg(hashAlgorithm);
		}
		CVRequest req = cvRequestBuilder.build();
		
		return req;
	}

	/**
	 * Wraps the request in a ContentInfo tagged as a certValRequest and DER-encodes the whole
	 * structure for the HTTP body.
	 */
	private byte[] getSCVPReqEncode(CVRequest req) throws PkiException {
		// id-ct-scvp-certValRequest
		ContentInfo contentInfo = new ContentInfo("1.2.840.113549.1.9.16.1.10", req.getASN1Object());
		return contentInfo.getASN1Object().encode();
	}

	/**
	 * The full request array is posted. The response content type must equal the expected string
	 * exactly, so any parameters appended to it are rejected.
	 */
	private byte[] getHttpResp(String httpUrl, byte[] req) throws PkiException,IOException {
		byte[] respData = http.postData(
				httpUrl, "application/scvp-cv-request", req, 0,
				req.length);
		if (!"application/scvp-cv-response".equals(http.getRespContentType()))
		{
			throw new PkiException("bad resp content type:"+http.getRespContentType());
		}
		return respData;
	}

	/**
	 * A CMS SignedData reply, either the PKCS#7 or the SM2 type, is verified and unwrapped. Any
	 * other reply must be a bare CVResponse and is refused when protectResponse is set.
	 */
	private CVResponse getSCVPResp(String httpUrl, byte[] req)
			throws PkiException, IOException {

		byte[] respData = getHttpResp(httpUrl, req);
		ContentInfo contentInfo = ContentInfo.decode(respData);

		// signedData (PKCS#7) or SM2 signedData
		if (contentInfo.getContentType().equals("1.2.840.113549.1.7.2")
				||contentInfo.getContentType().equals("1.2.156.10197.6.1.4.2.2")){
			// The raw bytes are parsed again as SignedData so the signer infos and certificate can
			// be read.
			SignedData signedObj = new SignedData(respData);
			if(signedObj.isDetached())
			{
				throw new PkiException("detached signeddata");
			}
			// Exactly one signer is allowed because only signer 0 is verified and checked below.
			if (signedObj.getSignerInfoCount() != 1) {
				throw new PkiException("to much signerinfo");
			}
			// A signed response is tied to the responder only through the configured server
			// certificate; without one it is refused when protectResponse was requested.
			if (scvpServerCert == null && this.protectResponse) {
				throw new PkiException("no scvpServerCert,please setSCVPServerCert first");
			}
			// Verifies signer 0 with the configured verifier and hasher against the configured
			// server certificate.
			if (!signedObj.verify(0,this.verifier,this.hasher,scvpServerCert)) {
				throw new PkiException("verify signeddata fail");
			}
			X509Certificate signCert = signedObj.getSignCert(0);
			// When a server certificate is configured, the signer's certificate must equal it;
			// otherwise only the usage check below applies.
			if (scvpServerCert != null && !signCert.equals(scvpServerCert)) {
				throw new PkiException("sign cert is not scvpServerCert");
			}
			// Key usage and extended key usage must permit the certificate to sign SCVP responses.
			if(!isScvpCert(signCert)){
				throw new PkiException("not scvp cert");
			}
			EncapsulatedContentInfo eContetInfo = signedObj.getEncapContentInfo();
			
			// id-ct-scvp-certValResponse
			if(!eContetInfo.getContentType().equals("1.2.840.113549.1.9.16.1.11")){
				throw new PkiException("tbs not CVResponse");
			}
			return CVResponse.decode(eContetInfo.getTbs());
		
		} else {
			
			// An unsigned reply is refused when protectResponse was requested, since nothing ties
			// it to the responder.
			if (this.protectResponse) {
				throw new PkiException("response not protected");
			}
			// id-ct-scvp-certValResponse
			if (!contentInfo.getContentType().equals("1.2.840.113549.1.9.16.1.11")) {
				throw new PkiException("not CVResponse");
			}
			ASN1Object obj = contentInfo.getContent();
			if (obj == null) {
				throw new PkiException("no CVResponse");
			}
			// The inline content is converted to the CVResponse ASN.1 type before wrapping; a
			// different structure fails in that conversion.
			return new CVResponse((Sequence) obj.to(CVResponse.getASN1Type()));
		}
	}
	
	/**
	 * Each extension check applies only when that extension is present, so a certificate with no
	 * extensions passes.
	 */
	private boolean isScvpCert(X509Certificate cert)
	throws PkiException
	{
		Extensions exts = cert.getExtensions();
		if(exts==null)
		{
			return true; //ignore
		}
		
		// keyUsage
		Extension ext = exts.get("2.5.29.15");
		
		if(ext!=null){
			// A keyUsage with neither of the first two bits set means the key may not sign, e.g.
			// keyEncipherment alone fails.
			NamedBitStringExtension bits = (NamedBitStringExtension )ext.getExtensionObject();
			if(!bits.isSet(0)
            && !bits.isSet(1)){
				//KeyUsage_DigitalSignature and KeyUsage_NonRepudiation both not set 
				return false;
			}
		}
		
		// extKeyUsage
		ext = exts.get("2.5.29.37");
		if(ext!=null){
			ExtKeyUsageExtension extKeyUsage = (ExtKeyUsageExtension)ext.getExtensionObject();
			boolean found = false;
			// One acceptable purpose is enough; other purposes in the list are ignored.
			for (int i = 0; i < extKeyUsage.size(); i++) {
				// anyExtendedKeyUsage or id-kp-scvpResponder
				if (extKeyUsage.get(i).equals("2.5.29.37.0") ||
					extKeyUsage.get(i).equals("1.3.6.1.5.5.7.3.15")) {
					found = true;
					break;
				}
			}
			if(!found){
				//extKeyUsage set ,but neither anyExtendedKeyUsage nor id-kp-scvpResponder found
				return false;
			}
		}
		
		return true;
		
	}
	
	/**
	 * Codes not listed fall through to their decimal text, so error messages always carry some
	 * value.
	 */
	static String getResponseStatusString(int code)
	{
		switch(code)
		{
			case 0:return "okay";
			case 1:return "skipUnrecognizedItems";
			case 10:return "tooBusy";
			case 11:return "invalidRequest";
			case 12:return "internalError";
			
			case 20:return "badStructure";
			case 21:return "unsupportedVersion";
			case 22:return "abortUnrecognizedItems";
			case 23:return "unrecognizedSigKey";
			case 24:return "badSignatureOrMAC";
			case 25:return "unableToDecode";
			case 26:return "notAuthorized";
			case 27:return "unsupportedChecks";
			case 28:return "unsupportedWantBacks";
			case 29:return "unsupportedSignatureOrMAC";
			case 30:return "invalidSignatureOrMAC";
			case 31:return "protectedResponseUnsupported";
			case 32:return "unrecognizedResponderName";
			case 40:return "relayingLoop";
			case 50:return "unrecognizedValPol";
			case 51:return "unrecognizedValAlg";
			case 52:return "fullRequestInResponseUnsupported";
			case 53:return "fullPolResponseUnsupported";
			case 54:return "inhibitPolicyMappingUnsupported";
			case 55:return "requireExplicitPolicyUnsupported";
			case 56:return "inhibitAnyPolicyUnsupported";
			case 57:return "validationTimeUnsupported";
			case 63:return "unrecognizedCritQueryExt";
			case 64:return "unrecognizedCritRequestExt";
		}
		return code+"";
	}

	/**
	 * Both nonces must be absent, or both present with equal bytes; any one-sided case throws.
	 */
	private void checkNonce(CVRequest req,CVResponse resp)
	throws PkiException
	{
		byte[] reqNonce = req.getRequestNonce();
		byte[] respNonce = resp.getRespNonce();
		
		if (reqNonce != null) {
			if (respNonce == null) {
				throw new PkiException("request has nonce,but response has not");
			}
			if (!Arrays.equals(reqNonce, respNonce)) {
				throw new PkiException("nonce mismatch");
			}
		} else if (respNonce != null) {
			throw new PkiException("request has not nonce,but response has"); 
		}
	}
	
	
	/**
	 * A response may omit the requestor text even when the request had one, but it may not add
	 * text the request lacked or change it.
	 */
	private void checkRequestorText(CVRequest req,CVResponse resp)
	throws PkiException
	{
		String text1 = req.getRequestorText();
		String text2 = resp.getRequestorText();

		if (text1 != null) {
			if (text2 != null && !text1.equals(text2)) {
				throw new PkiException("requestorText mismatch");
			}
		} else if (text2 != null) {
			throw new PkiException("request has not requestorText,but response has"); 
		}
	}
	
	/**
	 * The reference is optional. When present it must match this request, checked through the
	 * configured hasher.
	 */
	private void checkRequestRef(CVRequest req,CVResponse resp)
	throws PkiException
	{
		RequestReference ref = resp.getRequestRef();
				
		if(ref==null)
		{
			return;
		}
		
		if(!ref.match(req,this.hasher)){
			throw new PkiException("RequestRef mismatch");
		}
	}
	
	
	static String getReplyStatusString(int code)
	{
		switch (code) {
		case 0:
			return "success";
		case 1:
			return "malformedPKC";
		case 2:
			return "malformedAC";
		case 3:
			return "unavailableValidationTime";
		case 4:
			return "referenceCertHashFail";
		case 5:
			return "certPathConstructFail";
		case 6:
			return "certPathNotValid";
		case 7:
			return "certPathNotValidNow";
		case 8:
			return "wantBackUnsatisfied";
		
		}
		return code+"";
	}

	/**
	 * 获取最近一次响应中的验证策略
	 */
	public ValidationPolicy getValidationPolicy() {
		// Null until getCertPath first succeeds; a failed call leaves the earlier value in place.
		return this.respValidationPolicy;
	}
}
