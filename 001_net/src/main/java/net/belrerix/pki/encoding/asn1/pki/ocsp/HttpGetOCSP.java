/*
 * Checks one certificate's revocation status with an OCSP responder over HTTP and keeps the
 * verified result for the getters. Callers set the issuer, the certificate or its serial number,
 * and a hash algorithm, then call getCertStatus. The HTTP, hash, verify and random components have
 * defaults and can be replaced. getCertStatus either sends a GET for a request already encoded in
 * the URL or POSTs a new nonce-bearing request. It then checks the response, using certId, nonce
 * and hasNonce left by the request step.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.io.IOException;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BasicConstraintsExtension;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class HttpGetOCSP {
    private SecureRandomGenerator randGenerator;
    private int nonceLength;
    private X509Certificate issuerCert,cert;
    private byte[] serialNumber;
    private X509Certificate trustOCSPCert;
    private AlgorithmIdentifier hashAlgorithm;
    private Hashable hasher;
    private Verifible verifier;
    private IHttp http;

    /**
     * Random bytes sent with a POSTed request; checkNonce compares the response nonce with them.
     */
    private byte[] nonce;
    /**
     * Set false when the request came from the URL, because such a request must carry no nonce;
     * checkNonce then rejects any nonce in the response.
     */
    private boolean hasNonce;
    private CertID certId;
    private X509Certificate ocspCert;
    /**
     * now is taken just before the response is parsed and is the reference point for every time
     * check.
     */
    private Date now,producedAt;
    private long timeTolerance;
    private SingleResponse singleResponse;
    private OCSPResponse resp;

    private boolean verifyTime;
    public HttpGetOCSP() {
        this.randGenerator=JCESecureRandomGenerator.getInstance();
        this.nonceLength=32;
        this.issuerCert=null;;
        this.cert=null;
        this.serialNumber=null;
        this.trustOCSPCert=null;
        this.hashAlgorithm=null;

        this.hasher=new JCEHasher();
        this.verifier=new JCEVerifier();
        this.http=new SimpleHttp();

        this.hasNonce=true;
        this.certId=null;
        this.ocspCert=null;
        this.now=null;
        this.producedAt=null;
        // Tolerance is in seconds and is multiplied by 1000 for millisecond arithmetic. The
        // default of 600 allows ten minutes of clock difference either way.
        this.timeTolerance=10*60;
        this.singleResponse=null;
        this.resp=null;
        this.verifyTime=true;
    }

    public void setHttpImplement(IHttp http){
        this.http=http;
    }

    public void setHashImplement(Hashable hasher){
        this.hasher=hasher;
    }

    public void setVerifyImplement(Verifible verifier){
        this.verifier=verifier;
    }

    public void setSecureRandomGenerator(SecureRandomGenerator randGenerator){
        this.randGenerator=randGenerator;
    }

    public void setNonceLength(int length)throws PkiException{
        if(length<=0){
            throw new PkiException("bad nonce length:"+length);
        }
        this.nonceLength=length;
    }

    /**
     * The CA check runs when the issuer is set, so a rejected issuer never reaches a query.
     */
    public void setIssuerCert(X509Certificate issuerCert)throws PkiException{
        if(!isCACert(issuerCert)){
            throw new PkiException("not ca cert");
        }
        this.issuerCert=issuerCert;
    }

    public void setCert(X509Certificate cert)throws PkiException{
        this.cert=cert;
    }

    public void setSerialNumber(byte[] serialNumber)throws PkiException{
        this.serialNumber=serialNumber;
    }

    public void setTrustOCSPCert(X509Certificate trustOCSPCert)throws PkiException{
        this.trustOCSPCert=trustOCSPCert;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm)throws PkiException{
        this.hashAlgorithm=hashAlgorithm;
    }

    public void setTimeTolerance(long timeTolerance)throws PkiException{
        if(timeTolerance<0){
            throw new PkiException("timeTolerance<0");
        }
        this.timeTolerance=timeTolerance;
    }

    public void setVerifyTime(boolean value){
        this.verifyTime=value;
    }

    /**
     * Returns the tag number of the matched single response's status, so the result equals
     * CertStatus.GOOD, REVOKED or UNKNOWN. An IOException from the HTTP layer is wrapped in a
     * PkiException.
     */
    public int getCertStatus(final String url)throws PkiException{
        try{
    	checkReqData();
	        OCSPRequest req=getOCSPRequestFromUrl(url);
	        byte[] respData;
	        // If the last path segment of the URL decodes into an acceptable request, the URL is
	        // fetched as is with GET. Otherwise a fresh request is built and POSTed.
	        if(req != null){
	            checkOCSPRequest(req);
	            respData=http.getData(url);
	        }else{
	            req=createOCSPRequest();
	            byte[] reqEncode=req.derEncode();
	            respData=http.postData(url,"application/ocsp-request",reqEncode, 0, reqEncode.length);
	            String respContentType=http.getRespContentType();
	            // The content type is checked only on the POST path.
	            if(!"application/ocsp-response".equals(respContentType)){
	                throw new PkiException("bad resp content-type:"+respContentType);
	            }
	        }
	        // now must be set before checkOCSPResponse, because all of its time checks measure
	        // against it.
	        now=new java.util.Date();
	        OCSPResponse resp=new OCSPResponse(respData);
	        checkOCSPResponse(resp);
	        // Results are stored only after every check has passed, so a failing call leaves
	        // earlier results in place.
	        this.resp=resp;
	        return singleResponse.getCertStatus().getType();
        }catch(IOException e){
        	throw new PkiException("io error",e);
        }
        
    }

    /**
     * Fails fast on missing configuration. Either a certificate or a non-empty serial number can
     * identify the target.
     */
    private void checkReqData()throws PkiException{
        if(hasher == null){
            throw new PkiException("no hasher");
        }
        if(http == null){
            throw new PkiException("no http implement");
        }
        if(verifier == null){
            throw new PkiException("no verifier");
        }
        if(randGenerator == null){
            throw new PkiException("no rand generator");
        }
        if(hashAlgorithm == null){
            throw new PkiException("no hash algorithm");
        }
        if(issuerCert == null){
            throw new PkiException("no issuer cert");
        }
        if(cert == null && (serialNumber == null || serialNumber.length == 0)){
            throw new PkiException("no cert or serial number");
        }
    }

    /**
     * Builds a one-item request for the computed CertID and stores that CertID for matching the
     * response. It attaches a fresh nonce as the non-critical id-pkix-ocsp-nonce extension.
     */
    private OCSPRequest createOCSPRequest()throws PkiException{
        OCSPRequestBuilder builder=new OCSPRequestBuilder();

        certId=createCertID(hashAlgorithm);
        
        SingleRequest singleReq=new SingleRequest(certId, null);
        
        RequestList reqList=new RequestList();
        reqList.add(singleReq);
        builder.setRequestList(reqList);
        Extensions exts=new Extensions();
        this.nonce=randGenerator.generate(this.nonceLength);
        OctetStringExtension nonceExt=new OctetStringExtension(this.nonce);
        Extension ext=new Extension("1.3.6.1.5.5.7.48.1.2", false, nonceExt);
        exts.add(ext);
        builder.setExtensions(exts);
        return builder.build();
    }

    /**
     * Uses the full certificate when one was set and falls back to the serial number; the issuer
     * certificate is used in both cases.
     */
    private CertID createCertID(AlgorithmIdentifier hashAlgorithm)throws PkiException{
        if(cert != null){
            return CertID.CreateCertID(hasher, hashAlgorithm, issuerCert, cert);
        }
        return CertID.CreateCertID(hasher, hashAlgorithm, issuerCert, serialNumber);
    }

    /**
     * Accepts the signer certificate when its validity period reaches into the window around now.
     * With now at 12:00 and a tolerance of 600, a notBefore up to 12:10 passes and a notAfter from
     * 11:50 passes.
     */
    private void checkOCSPCertValidity(X509Certificate ocspCert)throws PkiException{
        if(!this.verifyTime){
            return;
        }
        java.util.Date t1=new java.util.Date(now.getTime()-timeTolerance*1000);
        java.util.Date t2=new java.util.Date(now.getTime()+timeTolerance*1000);
        if(ocspCert.getNotBefore().after(t2)){
            throw new PkiException("ocsp cert not yet valid");
        }
        if(ocspCert.getNotAfter().before(t1)){
            throw new PkiException("ocsp cert expire");
        }
    }

    private boolean isCACert(X509Certificate cert)throws PkiException{
        Extensions exts=cert.getExtensions();
        if(exts == null){
            return true;
        }
        Extension ext=exts.get("2.5.29.19");
        if(ext == null){
            return false;
        }
        BasicConstraintsExtension bcExt=(BasicConstraintsExtension)ext.getExtensionObject();
        return bcExt.isCA();
    }

    private boolean isHttp(String url){
        String head=url.substring(0, 7);
        if(head.equalsIgnoreCase("http://")){
            return true;
        }
        head=url.substring(0, 8);
        if(head.equalsIgnoreCase("https://")){
            return true;
        }
        return false;
    }

    /**
     * Treats the text after the last slash as a percent-encoded base64 request. If any step fails,
     * including a decode error, the result is null and the caller falls back to POST.
     */
    private OCSPRequest getOCSPRequestFromUrl(String url){
        try{
            if(!isHttp(url)){
                return null;
            }

            int index=url.lastIndexOf('/');
            if(index == -1){
                return null;
            }
            if(index == url.length()){
                return null;
            }
            String req=url.substring(index+1);
            String base64Req=this.urlDecode(req);
            if(base64Req == null){
                return null;
            }
            byte[] data=Base64.decode(false, base64Req);
            return OCSPRequest.decode(data);
        }catch(PkiException e){
            return null;
        }
    }

    /**
     * Decodes %XX escapes into single characters and copies all other characters unchanged, so %2B
     * becomes '+' and %3D becomes '='. A truncated escape, or an escaped byte of 0x80 or above,
     * returns null.
     */
    private String urlDecode(String str){
        try{
            char[] chs=str.toCharArray();
            char[] newChs=new char[chs.length];
            int pos=0;
            for(int i=0;i<chs.length;i++){
                if(chs[i] != '%'){
                    newChs[pos++]=chs[i];
                    continue;
                }
                if(i+2>=chs.length){
                    return null;
                }
                String hex=new String(chs, i+1, 2);
                byte[] data=Hex.decode(hex);
                if(data[0]<0){
                    return null;
                }
                newChs[pos++]=(char)data[0];
                i+=2;
            }
            return new String(newChs, 0, pos);
        }catch(PkiException e){
            return null;
        }
    }
    /**
     * Accepts only an unsigned request for exactly one certificate, with no nonce extension. Its
     * CertID must match one recomputed from the configured certificate with the request's own hash
     * algorithm. It then adopts that CertID and hash algorithm, so hashAlgorithm stays changed for
     * later calls.
     */
    private void checkOCSPRequest(OCSPRequest req)throws PkiException{
        if(req.hasSignature()){
            throw new PkiException("ocsp req has signature");
        }
        RequestList reqList=req.getRequestList();
        if(reqList.size() != 1){
            throw new PkiException("ocsp req to much item");
        }
        SingleRequest singleRequest=reqList.get(0);
        CertID certId=singleRequest.getReqCert();
        CertID certId2=createCertID(certId.getHashAlgorithm());
        
        if(!certId.match(certId2)){
            throw new PkiException("ocsp req mismatch");
        }

        Extensions exts=req.getExtensions();
        if(exts != null){
            Extension ext=exts.get("1.3.6.1.5.5.7.48.1.2");
            if(ext != null){
                throw new PkiException("ocsp req has nonce");
            }
        }
        this.certId=certId;
        this.hasNonce=false;
        hashAlgorithm=certId.getHashAlgorithm();
    }

    /**
     * Checks run in this order: responseStatus 0 (successful), the basic response type, the
     * signature, the signer against the issuer and trusted certificate, the signer's validity, the
     * nonce, producedAt, and finally the single response for certId and its update times. The
     * first failure throws.
     */
    private void checkOCSPResponse(OCSPResponse resp)throws PkiException{
        int status=resp.getStatus();
        if(status != 0){
            throw new PkiException("bad resp,status="+status);
        }
        if(!resp.getResponseType().equals("1.3.6.1.5.5.7.48.1.1")){
            throw new PkiException("bad resp,no ocsp basic");
        }
        BasicOCSPResponse basicOCSPResp=resp.getBasicOCSPResponse();
        if(!basicOCSPResp.verifySignature(verifier,this.trustOCSPCert, hasher)){
            throw new PkiException("verify signature fail");
        }
        X509Certificate ocspCert=basicOCSPResp.getSignatureCert();
        BasicOCSPResponse.checkOCSPCert(ocspCert, this.issuerCert,this.trustOCSPCert, verifier);
        checkOCSPCertValidity(ocspCert);
        checkNonce(basicOCSPResp);
        java.util.Date producedAt=basicOCSPResp.getProducedAt();
        checkProducedAt(producedAt);
        SingleResponse singleResponse=basicOCSPResp.getSingleResponse(this.certId);
        if(singleResponse == null){
            throw new PkiException("no certid match");
        }
        checkUpdateTime(singleResponse);
        this.singleResponse=singleResponse;
        this.ocspCert=ocspCert;
        this.producedAt=producedAt;
    }

    /**
     * A response with no extensions or no nonce passes. A nonce passes only if the request carried
     * one and the bytes match exactly.
     */
    private void checkNonce(BasicOCSPResponse basicOCSPResp)throws PkiException{
        Extensions exts=basicOCSPResp.getExtensions();
        if(exts == null){
            return;
        }
        Extension ext=exts.get("1.3.6.1.5.5.7.48.1.2");
        if(ext == null){
            return;
        }
        if(!this.hasNonce){
            throw new PkiException("ocsp req no nonce,but resp has nonce");
        }
        OctetStringExtension octExt=(OctetStringExtension)ext.getExtensionObject();
        if(!java.util.Arrays.equals(this.nonce, octExt.getValue())){
            throw new PkiException("ocsp nonce mismatch");
        }
    }

    /**
     * Rejects only a producedAt later than now plus the tolerance; an old producedAt is not
     * checked here.
     */
    private void checkProducedAt(java.util.Date producedAt)throws PkiException{
        if(!this.verifyTime){
            return;
        }
        long t=now.getTime()+timeTolerance*1000;
        if((new java.util.Date(t)).before(producedAt)){
            throw new PkiException("producedAt too late");
        }
    }

    /**
     * A missing thisUpdate or nextUpdate skips that check. With now at 12:00 and a tolerance of
     * 600, a thisUpdate after 12:10 or a nextUpdate before 11:50 fails.
     */
    private void checkUpdateTime(SingleResponse singleResponse)throws PkiException{
        if(!this.verifyTime){
            return;
        }
        java.util.Date t1=new java.util.Date(now.getTime()-timeTolerance*1000);
        java.util.Date t2=new java.util.Date(now.getTime()+timeTolerance*1000);
        java.util.Date thisUpdate=singleResponse.getThisUpdate();
        if(thisUpdate != null && thisUpdate.after(t2)){
            throw new PkiException("thisUpdate too late");
        }
        java.util.Date nextUpdate=singleResponse.getNextUpdate();
        if(nextUpdate != null && nextUpdate.before(t1)){
            throw new PkiException("ocsp resp expire");
        }
    }

    /**
     * These plain getters return null until a getCertStatus call has succeeded.
     */
    public OCSPResponse getOCSPResponse()throws PkiException {
        return this.resp;
    }

    public java.util.Date getProducedAt()throws PkiException {
        return this.producedAt;
    }

    public SingleResponse getSingleResponse()throws PkiException {
        return this.singleResponse;
    }

    public X509Certificate getOCSPCert()throws PkiException {
        return this.ocspCert;
    }

    /**
     * Unlike the plain getters, this one throws when no response has been verified yet.
     */
    public java.util.Date getThisUpdate()throws PkiException {
        if(this.singleResponse == null){
            throw new PkiException("no ocsp resp");
        }
        return this.singleResponse.getThisUpdate();
    }

    public java.util.Date getNextUpdate()throws PkiException {
        if(this.singleResponse == null){
            throw new PkiException("no ocsp resp");
        }
        return this.singleResponse.getNextUpdate();
    }

    /**
     * Only valid after a REVOKED result; any other status throws rather than returning null.
     */
    public RevokeInfo getRevokeInfo()throws PkiException {
        if(this.singleResponse == null){
            throw new PkiException("no ocsp resp");
        }
        CertStatus certStatus=this.singleResponse.getCertStatus();
        if(certStatus.getType() != CertStatus.REVOKED){
            throw new PkiException("not revoke");
        }
        RevokedInfo reovke=certStatus.getRevoked();
        return new RevokeInfo(reovke.getRevocationTime(),reovke.getRevocationReason());
    }
}
