/*
 * Builds an SCVP validation request for one certificate, posts it over HTTP and checks the signed
 * response before exposing the results. The setters fill shared fields in a fluent chain. A public
 * getStatus then runs getUnprotectedSCVPReq, wraps or signs the request, sends it through
 * getSCVPResp and passes the decoded response to the private getStatus. That method validates the
 * response and stores certReply, status and respValidationPolicy. getCertPath, getRevInfo and
 * getValidationPolicy only read that stored state, so they belong after a successful getStatus
 * call.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.EncapsulatedContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.Signer;

public class HttpSCVPVerifyCert {
	
	private SecureRandomGenerator randGenerator;
	
	private Hashable hasher;
	
	/**
	 * Stays null until setNonceLength runs. While null, requests carry no nonce and checkNonce
	 * rejects any response that has one.
	 */
	private byte[] nonce;
	
	/**
	 * Required before any getStatus call, because getSCVPResp accepts only signed responses and
	 * requires the signing certificate to equal this one.
	 */
	private X509Certificate scvpServerCert;
	
	/**
	 * The single certificate being queried. The returned CertReply must also match it, which is
	 * checked through match with the shared hasher.
	 */
	private X509Certificate cert;
	
	private Verifible verifier;
	
	/**
	 * Together with verifyRevoke, selects the value passed to setPkcDPV. It also decides whether
	 * getCertPath and getRevInfo may read want-backs.
	 */
	private boolean onlyGetStatus;
	
	private boolean verifyRevoke;
	
	private ValidationPolicy validationPolicy;
	
	private Date validationTime;
	
	private IHttp http;
	
	/**
	 * The four response flags default to false, true, true and true in the constructor. They are
	 * written into the query only when at least one differs from those defaults.
	 */
	private boolean fullRequestInResponse;
	
	private boolean responseValidationPolByRef;
	
	private boolean protectResponse;
	
	/**
	 * Also relaxes checkNonce: while true, a response without a nonce is accepted even if the
	 * request carried one.
	 */
	private boolean cachedResponse;
	
	private String hashAlgorithm;
	
	private AlgorithmIdentifier signAlgorithm;
	
	/**
	 * Reply status of the last CertReply that passed every check. getCertPath and getRevInfo
	 * require it to be 0.
	 */
	private int status;
	
	/**
	 * Written by the private getStatus only after all response checks pass. It is the source of
	 * the want-backs that getCertPath and getRevInfo read.
	 */
	private CertReply certReply;
	
	private ValidationPolicy respValidationPolicy;
	
	/**
	 * Defaults: revocation checking on, status-only query, JCE random generator, hasher and
	 * verifier, and SimpleHttp transport. No nonce, policy, validation time, hash or signature
	 * algorithm, or server certificate is set.
	 */
	public HttpSCVPVerifyCert() {
		randGenerator = JCESecureRandomGenerator.getInstance();
		http = new SimpleHttp();
		verifyRevoke = true;
		onlyGetStatus = true;
		hasher = new JCEHasher();
		fullRequestInResponse = false;
		responseValidationPolByRef = true;
		protectResponse = true;
		cachedResponse = true;
		verifier = new JCEVerifier();
	}
	
	public HttpSCVPVerifyCert setHashImplement(Hashable hasher) {
		this.hasher = hasher;
		return this;
	}
	
	public HttpSCVPVerifyCert setSecureRandomGenerator(SecureRandomGenerator randGenerator){
		this.randGenerator = randGenerator;
		return this;
	}
	
	/**
	 * The nonce is drawn here, and each request replaces it with fresh bytes as soon as it is put into a request.
	 * It must be called after setSecureRandomGenerator if a custom generator is wanted.
	 */
	public HttpSCVPVerifyCert setNonceLength(int length) throws PkiException{
		// A zero or negative length throws before anything is drawn, so any earlier nonce stays in
		// place.
		if(length<=0) throw new PkiException("bad nonce length:"+length);
		nonce = randGenerator.generate(length);
		return this;
	}
	
	public HttpSCVPVerifyCert setSCVPServerCert(X509Certificate scvpServerCert) throws PkiException{
		this.scvpServerCert = scvpServerCert;
		return this;
	}
	
	public HttpSCVPVerifyCert setCert(X509Certificate cert) throws PkiException{
		this.cert = cert;
		return this;
	}

	public HttpSCVPVerifyCert setOnlyGetStatus(boolean onlyGetStatus) throws PkiException {
		this.onlyGetStatus = onlyGetStatus;
		return this;
	}

	public HttpSCVPVerifyCert setVerifyRevoke(boolean verifyRevoke) throws PkiException {
		this.verifyRevoke = verifyRevoke;
		return this;
	}

	public HttpSCVPVerifyCert setValidationTime(Date validationTime) throws PkiException {
		this.validationTime = validationTime;
		return this;
	}
	

	public HttpSCVPVerifyCert setFullRequestInResponse(boolean fullRequestInResponse)
			throws PkiException {
		this.fullRequestInResponse = fullRequestInResponse;
		return this;
	}

	public HttpSCVPVerifyCert setResponseValidationPolByRef(
			boolean responseValidationPolByRef) throws PkiException {
		this.responseValidationPolByRef = responseValidationPolByRef;
		return this;
	}
	
	public HttpSCVPVerifyCert setCachedResponse(boolean cachedResponse)
			throws PkiException {
		this.cachedResponse = cachedResponse;
		return this;
	}
	
	public HttpSCVPVerifyCert setValidationPolicy(ValidationPolicy validationPolicy) throws PkiException{
		this.validationPolicy = validationPolicy;
		return this;
	}
	
	public HttpSCVPVerifyCert setHashAlgorithm(String hashAlgorithm) throws PkiException{
		this.hashAlgorithm = hashAlgorithm;
		return this;
	}
	
	/**
	 * This overload stores the identifier in signAlgorithm. getUnprotectedSCVPReq hands that field
	 * to setSignatureAlg, not setHashAlg.
	 */
	public HttpSCVPVerifyCert setHashAlgorithm(AlgorithmIdentifier signAlgorithm) throws PkiException{
		this.signAlgorithm = signAlgorithm;
		return this;
	}
	
	public HttpSCVPVerifyCert setVerifyImplement(Verifible verifier){
		this.verifier = verifier;
		return this;
	}
	
	/**
	 * Reads every configured field into a new Query and CVRequest. The same request object is
	 * later compared against the response, so the caller must keep it.
	 */
	private CVRequest getUnprotectedSCVPReq() throws PkiException{
		QueryBuilder queryBuilder = QueryBuilder.getInstance();
		// Maps the two flags to pkcDPV: revoke and status-only gives 3, revoke and full gives 4,
		// no revoke and status-only gives 2, no revoke and full gives 5.
		if(verifyRevoke) {
			if(onlyGetStatus) {
				queryBuilder.setPkcDPV(3);
			} else {
				queryBuilder.setPkcDPV(4);
			}
		} else {
			if(onlyGetStatus) {
				queryBuilder.setPkcDPV(2);
			} else {
				queryBuilder.setPkcDPV(5);
			}
		}
		if(validationPolicy!=null) {
			queryBuilder.setValidationPolicy(validationPolicy);
		}
		queryBuilder.addQueriedCert(cert);
		// All four flags are written together. For example, calling setCachedResponse(false) alone
		// sends false, true, true, false.
		if(fullRequestInResponse||!responseValidationPolByRef||!protectResponse||!cachedResponse){
			queryBuilder.setResponseFlags(fullRequestInResponse, responseValidationPolByRef, protectResponse, cachedResponse);
		}
		if(validationTime!=null) {
			queryBuilder.setValidationTime(validationTime);
		}
		Query query = queryBuilder.build();
		CVRequestBuilder reqBuilder = CVRequestBuilder.getInstance().setQuery(query);
		if(nonce!=null) {
			reqBuilder.setRequestNonce(nonce);
			nonce = randGenerator.generate(nonce.length);
		}
		if(hashAlgorithm!=null){
			reqBuilder.setHashAlg(hashAlgorithm);
		}
		if(signAlgorithm!=null){
			reqBuilder.setSignatureAlg(signAlgorithm);
		}
		CVRequest req = reqBuilder.build();
		return req;
	}
	
	private byte[] getSCVPReqEncode(CVRequest req) throws PkiException{
		// Labels the encoded request with the same content type that signReq gives its
		// encapsulated content.
		ContentInfo contentInfo = new ContentInfo("1.2.840.113549.1.9.16.1.10", req.getASN1Object());
        return contentInfo.getASN1Object().encode();
	}
	
	/**
	 * Posts the whole array (offset 0, full length). A response whose content type is not the SCVP
	 * response type is rejected before its body is parsed.
	 */
	private byte[] getHttpResp(String httpUrl,byte[] req) throws PkiException, IOException {
		byte[] resp = http.postData(httpUrl, "application/scvp-cv-request", req,0,req.length);
		if(!"application/scvp-cv-response".equals(http.getRespContentType())){
			throw new PkiException("bad resp content type:"+http.getRespContentType());
		}
		return resp;
	}
	
	/**
	 * Accepts only the content type that this code parses as SignedData. The type rejected as
	 * AuthenticatedData, and every other type, end in a PkiException.
	 */
	private CVResponse getSCVPResp(String httpUrl,byte[] req) throws PkiException, IOException {
		byte[] respData = getHttpResp(httpUrl, req);
		ContentInfo contentInfo = ContentInfo.decode(respData);
		if(contentInfo.getContentType().equals("1.2.840.113549.1.7.2")) {
			if(scvpServerCert==null){
				throw new PkiException("no scvpServerCert,please setSCVPServerCert first");
			}
			// The full response bytes are parsed a second time as SignedData, rather than reusing
			// the decoded contentInfo.
			SignedData signedObj = new SignedData(respData);
			if(signedObj.isDetached()){
				throw new PkiException("detached signeddata");
			}
			// Exactly one signer is required, so index 0 in the checks below always means that
			// signer.
			if(signedObj.getSignerInfoCount()!=1){
				throw new PkiException("to much signerinfo");
			}
			// The signature must verify first. The embedded signing certificate must then equal
			// scvpServerCert, so a valid signature made with another certificate still fails.
			if(!signedObj.verify(0, verifier, hasher, scvpServerCert) ) {
				throw new PkiException("verify signeddata fail");
			}
			if(!signedObj.getSignCert(0).equals(scvpServerCert)) {
				throw new PkiException("sign cert is not scvpServerCert");
			}
			// Either version of the signing-certificate attribute satisfies this check.
			if(!signedObj.hasSigningCertificateAttribute(0)&&!signedObj.hasSigningCertificateV2Attribute(0)){
				throw new PkiException("no SigningCertificateAttribute or SigningCertificateV2Attribute");
			}
			EncapsulatedContentInfo eContetInfo = signedObj.getEncapContentInfo();
			// The encapsulated content type is checked before the bytes are decoded as a
			// CVResponse.
			if(!eContetInfo.getContentType().equals("1.2.840.113549.1.9.16.1.11")){
				throw new PkiException("tbs not CVResponse");
			}
			return CVResponse.decode(eContetInfo.getTbs());
		} else if(contentInfo.getContentType().equals("1.2.840.113549.1.9.16.1.2")) {
			throw new PkiException("unsupport AuthenticatedData");
		} else {
			throw new PkiException("not protected CVResponse");
		}
	}
	
	/**
	 * Sends the request unsigned, inside a ContentInfo wrapper. Returns the CertReply status and
	 * leaves the results in the fields read by the getters.
	 */
	public int getStatus(String httpUrl) throws PkiException, IOException{
		CVRequest req = getUnprotectedSCVPReq();
		byte[] reqEncode = getSCVPReqEncode(req);
		CVResponse resp = getSCVPResp(httpUrl, reqEncode);
		return getStatus(req,resp);
	}
	
	/**
	 * Signed variant: the bare CVRequest encoding becomes the SignedData content, with signCert
	 * and signObj supplying the one signer. Response handling is identical to the unsigned form.
	 */
	public int getStatus(String httpUrl,AlgorithmIdentifier signAlgo,X509Certificate signCert,Signable signObj) throws PkiException, IOException{
		CVRequest req = getUnprotectedSCVPReq();
		byte[] reqEncode = req.getASN1Object().encode();
		byte[] sign = signReq(signAlgo, signCert, signObj, reqEncode);
		CVResponse resp = getSCVPResp(httpUrl, sign);
		return getStatus(req,resp);
	}
	
	/**
	 * Produces a SignedData with one signer over reqEncode, digested with the shared hasher, and
	 * labels the content with the request content type.
	 */
	private byte[] signReq(AlgorithmIdentifier signAlgo,X509Certificate signCert,Signable signObj,byte[] reqEncode) throws PkiException {
		SignedDataBuilder builder = new SignedDataBuilder();
        builder.setContentType("1.2.840.113549.1.9.16.1.10");
        builder.setContent(reqEncode);
        Signer signer = new Signer(signCert, signObj);
        signer.setSignatureAlgorithm(signAlgo);
        builder.addSigner(signer);
        builder.setHasher(hasher);
        SignedData signedData = builder.sign();
        return signedData.encode(true);
	}
	
	/**
	 * statusCode 0 or 1 passes. Any other code throws with the text from getResponseStatusString
	 * plus the server error message, if any. Nonce, requestor text and request reference are then
	 * checked, and exactly one reply must exist whose certificate matches cert. The fields change
	 * only after every check passes, so a failed call leaves earlier results in place.
	 */
	private int getStatus(CVRequest req,CVResponse resp) throws PkiException{
		ResponseStatus status = resp.getResponseStatus();
		int statusCode = status.getStatusCode();
		if(statusCode!=0&&statusCode!=1){
			String errMsg = "response fail,return statusCode:"+HttpSCVPGetCertPath.getResponseStatusString(statusCode);
			String errorMessage = status.getErrorMessage();
			if(errorMessage!=null){
				errMsg += " errorMessage:" + errorMessage;
			}
			throw new PkiException(errMsg);
		}
		checkNonce(req, resp);
		checkRequestorText(req, resp);
		checkRequestRef(req, resp);
		ReplyObjects replyObjects = resp.getReplyObjects();
		if(replyObjects == null) {
			throw new PkiException("no replyObjects");
		}
		int count = replyObjects.size();
		if(count!=1) {
			throw new PkiException("bad replyObject count:" + count );
		}	
		CertReply certReply = replyObjects.get(0);
		if(!certReply.getCert().match(cert, hasher)) {
			throw new PkiException("no match cert");
		}
		this.certReply = certReply;
		this.status = certReply.getReplyStatus();
		this.respValidationPolicy = resp.getRespValidationPolicy();
		return this.status;
	}
	
	/**
	 * Both nonces present must be byte-equal. A request-only nonce is tolerated only while
	 * cachedResponse is true. A response-only nonce is rejected, and when neither is present the
	 * check passes.
	 */
	private void checkNonce(CVRequest req, CVResponse resp) throws PkiException {
		byte[] reqNonce = req.getRequestNonce();
		byte[] respNonce = resp.getRespNonce();
		if(reqNonce!=null){
			if(respNonce!=null){
				if(!Arrays.equals(reqNonce, respNonce)){
					throw new PkiException("nonce mismatch");
				}
			} else if(!cachedResponse) {
				throw new PkiException("request has nonce,but response has not");
			}
		} else {
			if(respNonce!=null){
				throw new PkiException("request has not nonce,but response has");
			} 
		}
	}
	
	/**
	 * The response may omit requestorText even when the request had one. Response text without
	 * request text is rejected, and when both are present they must be equal.
	 */
	private void checkRequestorText(CVRequest req, CVResponse resp) throws PkiException {
		String text1 = req.getRequestorText();
		String text2 = resp.getRequestorText();
		if(text1!=null){
			if(text2!=null){
				if(!text1.equals(text2)){
					throw new PkiException("requestorText mismatch");
				}
			}
		} else {
			if(text2!=null){
				throw new PkiException("request has not requestorText,but response has");
			} 
		}
	}
	
	/**
	 * The request reference is optional. When present, it must match the request object that was
	 * sent, checked with the shared hasher.
	 */
	private void checkRequestRef(CVRequest req, CVResponse resp) throws PkiException  {
		RequestReference ref = resp.getRequestRef();
		if(ref!=null) {
			if(!ref.match(req, hasher)) {
				throw new PkiException("RequestRef mismatch");
			}
		}
	}
	
	/**
	 * Requires status 0 and a full query. Each want-back with the OID named in the error as
	 * id-swb-pkc-best-cert-path is decoded as a CertBundle and becomes one array, and other
	 * want-backs are skipped. For example, two matching entries give a list of two paths, while
	 * zero matching entries throw.
	 */
	public ArrayList<X509Certificate[]> getCertPath() throws PkiException {
		if(status!=0){
			throw new PkiException("verify fail");
		}
		if(onlyGetStatus) {
			throw new PkiException("not get cert path");
		}
		ReplyWantBacks replyWantBacks = certReply.getReplyWantBacks();
		int count = replyWantBacks.size();
		if(count==0) {
			throw new PkiException("no replyWantBacks");
		}
		boolean hasWantBack = false;
		ArrayList<X509Certificate[]> list = new ArrayList<X509Certificate[]>();
		for(int i=0;i<count;i++) {
			ReplyWantBack replyWantBack = replyWantBacks.get(i);
			String wb = replyWantBack.getWb();
			byte[] wbValue = replyWantBack.getValue();
			if( wb.equals("1.3.6.1.5.5.7.18.1") ) {
				hasWantBack = true;
				CertBundle certBundle = CertBundle.decode(wbValue);
				if(certBundle.size() == 0) {
					throw new PkiException("id-swb-pkc-best-cert-path:cert path is empty");
				} else {
					list.add( HttpSCVPGetCertPath.certBundle2CertPath(certBundle));
				}
			}
		}
		if(!hasWantBack) {
			throw new PkiException("no replyWantBacks match");
		}
		return list;
	}
	
	
	/**
	 * Requires status 0, a full query and revocation checking. Unlike getCertPath, having no
	 * want-backs or no matching ones returns an empty list instead of throwing. Each matching
	 * want-back's RevocationInfos are added in order to one list, and an empty RevocationInfos
	 * throws.
	 */
	public ArrayList<RevocationInfo> getRevInfo() throws PkiException {
		if(status!=0){
			throw new PkiException("verify fail");
		}
		if(onlyGetStatus) {
			throw new PkiException("not get revoke info");
		}
		if(!verifyRevoke) {
			throw new PkiException("not get revoke info");
		}
		ReplyWantBacks replyWantBacks = certReply.getReplyWantBacks();
		int count = replyWantBacks.size();
		ArrayList<RevocationInfo> revInfoList = new ArrayList<RevocationInfo>();
		if(count == 0) {
			return revInfoList;
		}
		for(int i=0;i<count;i++) {
			ReplyWantBack replyWantBack = replyWantBacks.get(i);
			String wb = replyWantBack.getWb();
			byte[] wbValue = replyWantBack.getValue();
			if( wb.equals("1.3.6.1.5.5.7.18.2") ) {
				RevInfoWantBack revInfoWantBack = RevInfoWantBack.decode(wbValue);
				RevocationInfos revocationInfos = revInfoWantBack.getRevocationInfo();
				if(revocationInfos.size() == 0) {
					throw new PkiException("id-swb-pkc-revocation-info:revocationInfos is empty");
				} else {
					addRevocationInfo(revInfoList, revocationInfos);
				}
			}
		}
		return revInfoList;
	}
	
	/**
	 * Appends the entries in their original order. For example, sets of 2 and 3 entries give a
	 * list of 5.
	 */
	private void addRevocationInfo(ArrayList<RevocationInfo> revInfoList,RevocationInfos revocationInfos) throws PkiException{
		int count = revocationInfos.size();
		for(int i=0;i<count;i++) {
			revInfoList.add(revocationInfos.get(i));
		}
	}
	
	/**
	 * Returns null until a status check has passed. After that it holds what the response
	 * reported, which may also be null.
	 */
	public ValidationPolicy getValidationPolicy(){
		return respValidationPolicy;
	}
	
}
