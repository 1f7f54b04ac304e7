package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;

/**
 * scvp server client interface utility class
 * 
 */

public class HttpSCVPGetCertPath {

    private  SecureRandomGenerator randGenerator=JCESecureRandomGenerator.getInstance();
    private  IHttp http=new SimpleHttp();
    private  boolean getRevInfo=false;
    private  byte[] nonce;
    private  X509Certificate cert;
    private  Hashable hasher=new JCEHasher();

    //output
    private ArrayList<RevocationInfo> revInfoList;


    /**
     * the flag indicating whether to include the entire certreq in the response
     */
    private  boolean fullRequestInResponse=false;

    /**
     * the flag indicating whether to return a CValPlcyRef instead of a full validation policy 
     */
    private  boolean responseValidationPolByRef=false;

    /**
     * flag indicating whether the responder needs to protect the response with a signature or a MAC
     */
    private  boolean protectResponse=false;

    /**
     * flag indicating whether the responder needs to return a cached response, if available.
     * true indicates that a cached response is acceptable
     */
    private  boolean cachedResponse=true;

    private  ValidationPolicy validationPolicy;

    private  String hashAlgorithm;

    //output
    private ValidationPolicy respValidationPolicy;


    /**
     * Set the implementation of non-concurrent Hash algorithm
     * 
     * @param hasher Implementations of non-concurrent Hash algorithm. 
     * @return this
     */
    public  HttpSCVPGetCertPath setHashImplement(Hashable hasher) {
        this.hasher=hasher;
        return this;
    }


    /**
     * Set an implementation of securerandom generator
     * 
     * @param randGenerator
     * @return this
     */
    public  HttpSCVPGetCertPath setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
        this.randGenerator=randGenerator;
        return this;
    }

    /**
     * Set an nonce length
     * 
     * @param nonceLength 
     * @return this
     */
    public  HttpSCVPGetCertPath setNonceLength(int nonceLength) throws PkiException{
        // Zero or negative lengths are rejected; when this setter is never called no nonce is sent
        // and checkNonce then requires the response to carry none either.
        if(nonceLength<=0) {
            throw new PkiException("bad nonce length:"+nonceLength);
        }
        // The nonce is drawn immediately from the current randGenerator, so
        // setSecureRandomGenerator must be called before this method for a custom generator to
        // take effect; each call replaces the nonce with fresh bytes, and each request replaces it
        // again after sending it.
        this.nonce=randGenerator.generate(nonceLength);
        return this;
    }

    /**
     * Set cert to be validated
     * 
     * @param cert 
     * @return this
     */
    public  HttpSCVPGetCertPath setCert(X509Certificate cert) throws PkiException{
        this.cert=cert;
        return this;
    }

    /**
     * Set the flag indicating whether to include the  revocationInfos  want back in the request
     * 
     * @param getRevInfo the flag indicating whether to include the  revocationInfos  want back in the request
     * @return this
     */
    public  HttpSCVPGetCertPath setGetRevInfo(boolean getRevInfo) throws PkiException{
        this.getRevInfo=getRevInfo;
        return this;
    }


    /**
     * Select the flag indicating whether to include the entire certreq in the response
     * @param fullRequestInResponse the flag indicating whether to include the entire certreq in the response
     * @return this
     * @throws PkiException 
     */
    public  HttpSCVPGetCertPath setFullRequestInResponse(boolean fullRequestInResponse) throws PkiException {
        this.fullRequestInResponse=fullRequestInResponse;
        return this;
    }


    /**
     * Select the flag indicating whether to return a CValPlcyRef
     * instead of a full validation policy
     * @param responseValidationPolByRef the flag indicating whether to return a CValPlcyRef
     * instead of a full validation policy
     * @return this
     * @throws PkiException 
     */
    public  HttpSCVPGetCertPath setResponseValidationPolByRef(boolean responseValidationPolByRef) throws PkiException {
        this.responseValidationPolByRef=responseValidationPolByRef;
        return this;
    }


    /**
     * CachedResponse -- Select the flag indicating whether the responder needs to return a cached response, if available.
     * Setting true of this flag indicates that a cached response is acceptable
     * @param cachedResponse CachedResponse -- the flag indicating whether the responder needs to return a cached response, if available.
     * Setting true of this flag indicates that a cached response is acceptable
     * @return this
     * @throws PkiException 
     */
    public  HttpSCVPGetCertPath setCachedResponse(boolean cachedResponse) throws PkiException{
        this.cachedResponse=cachedResponse;
        return this;
    }

    /**
     * Select a ValidationPolicy
     * @param validationPolicy to be selected
     * @return this
     * @throws PkiException 
     */
    public  HttpSCVPGetCertPath setValidationPolicy(ValidationPolicy validationPolicy) throws PkiException{

        this.validationPolicy=validationPolicy;
        return this;
    }

    /**
     * Specify the hash Algorithm to use
     * if null,then use scvp default
     * @param hashAlgorithm hash algorithm
     * @return this
     */
    public  HttpSCVPGetCertPath setHashAlgorithm(String hashAlgorithm) throws PkiException{
        this.hashAlgorithm=hashAlgorithm;
        return this;
    }





    /**
     * do http post to req scvp server,and return the cert path
     * @param httpUrl
     * @return cert paths
     * @throws PkiException if response status fail,nonce mismatch,or others
     * @throws IOException As its name
     */
    public  ArrayList<X509Certificate[]> getCertPath(String httpUrl) throws PkiException, IOException{

        CVRequest req=getSCVPReq();

        byte[] reqData=getSCVPReqEncode(req);

        CVResponse resp=getSCVPResp(httpUrl,reqData);

        ResponseStatus status=resp.getResponseStatus();

        int statusCode=status.getStatusCode();

        // 0 = okay, 1 = skipUnrecognizedItems
        if(statusCode!=0&&
                statusCode!=1) {
            String msg="response fail,return statusCode:"+getResponseStatusString(statusCode);
            String errMsg=status.getErrorMessage();
            if(errMsg!=null) {
                msg+=" errorMessage:"+errMsg;
            }
            throw new PkiException(msg);
        }
        checkNonce(req,resp);
        checkRequestorText(req,resp);
        checkRequestRef(req,resp);

        ReplyObjects replyObjects=resp.getReplyObjects();

        if(replyObjects==null) {
            throw new PkiException("no replyObjects");
        }

        int count=replyObjects.size();
        // Exactly one certificate is queried per request, so anything other than one reply object
        // is treated as an error, including zero.
        if(count!=1) {
            throw new PkiException("bad replyObject count:"+count);
        }
        CertReply certReply=replyObjects.get(0);

        // The queried certificate is matched against the reply using the configured hasher, so a
        // reply for a different certificate is rejected before its status is read.
        if(!certReply.getCert().match(this.cert,this.hasher)) {
            throw new PkiException("no match cert");
        }

        int replyStatus=certReply.getReplyStatus();
        // 0 = success
        if(replyStatus!=0) {

            throw new PkiException("bad certReply replyStatus:"+getReplyStatusString(replyStatus));
        }

        ReplyWantBacks replyWantBacks= certReply.getReplyWantBacks();
        // The loop below needs at least one want-back; an empty list fails here with a clearer
        // message than the later no-match check.
        count=replyWantBacks.size();
        if(count==0){
            throw new PkiException("no replyWantBacks");
        }
        boolean hasWantBack=false;
        ArrayList<X509Certificate[]> list=new ArrayList<X509Certificate[]>();
        ArrayList<RevocationInfo> revInfoList=new ArrayList<RevocationInfo>();
        for(int i=0;i<count;i++) {
            ReplyWantBack replyWantBack=replyWantBacks.get(i);
            String wb=replyWantBack.getWb();
            byte[] wbValue=replyWantBack.getValue();

            // id-swb-pkc-best-cert-path
            if(wb.equals("1.3.6.1.5.5.7.18.1")) {
                hasWantBack=true;
                CertBundle certBundle=CertBundle.decode(wbValue);
                if(certBundle.size()==0) {
                    throw new PkiException("id-swb-pkc-best-cert-path:cert path is empty");
                }
                list.add(certBundle2CertPath(certBundle));
            }
            // id-swb-pkc-revocation-info
            else if(getRevInfo&&wb.equals("1.3.6.1.5.5.7.18.2")) {
                RevInfoWantBack revInfowb=RevInfoWantBack.decode(wbValue);
                RevocationInfos revInfos=revInfowb.getRevocationInfo();
                if(revInfos.size()==0) {
                    throw new PkiException("id-swb-pkc-revocation-info:revocationInfos is empty");
                }
                this.addRevocationInfo(revInfoList,revInfos);

            }
        }
        // Revocation info alone is not enough: at least one cert path want-back is required for
        // success.
        if(!hasWantBack)  {
            throw new PkiException("no replyWantBacks match");
        }



        // Results are stored only after all checks pass, so a failed call leaves the previous
        // revocation list and policy in place.
        this.revInfoList=revInfoList;


        //output
        respValidationPolicy=resp.getRespValidationPolicy();
        return list;
    }

    /**
     * Returns null before the first successful getCertPath call; after a success it is a list that
     * may be empty, for example when getRevInfo is false.
     */
    public ArrayList<RevocationInfo> getRevInfo() throws PkiException {

        return revInfoList;
    }


    private void addRevocationInfo(ArrayList<RevocationInfo> out,RevocationInfos in) throws PkiException{
        int count=in.size();
        for(int i=0;i<count;i++) {
            out.add(in.get(i));
        }
    }

    /**
     * Copies the bundle into an array in bundle order; an empty bundle gives an empty array, but
     * getCertPath rejects that case before calling here.
     */
    static X509Certificate[] certBundle2CertPath(CertBundle certBundle) throws PkiException {
        int count=certBundle.size();
        X509Certificate[] certs=new X509Certificate[count];
        for(int i=0;i<count;i++) {
            certs[i]=certBundle.get(i);
        }
        return certs;
    }

    private  CVRequest getSCVPReq() throws PkiException {


        QueryBuilder builder=QueryBuilder.getInstance();

        // The pkcDPD value follows getRevInfo, so the request and the want-back filtering in
        // getCertPath stay consistent.
        if(getRevInfo) {
            builder.setPkcDPD(1);
        }
        else {
            builder.setPkcDPD(0);
        }
        if(this.validationPolicy!=null) {
            builder.setValidationPolicy(validationPolicy);
        }
        builder.addQueriedCert(this.cert);

        // only send response flags when they differ from the defaults
        if(this.fullRequestInResponse
                ||!responseValidationPolByRef
                ||!protectResponse
                ||!cachedResponse) {

            builder.setResponseFlags(this.fullRequestInResponse,this.responseValidationPolByRef,this.protectResponse,this.cachedResponse);
        }
        Query query=builder.build();
        CVRequestBuilder cvrequestBuilder=CVRequestBuilder.getInstance().setQuery(query);

        // The nonce is only sent when setNonceLength was called.
        if(nonce!=null) {
            cvrequestBuilder.setRequestNonce(this.nonce);
            this.nonce=randGenerator.generate(this.nonce.length);
        }

        // When null, the hash algorithm is left out and the SCVP default applies.
        if(this.hashAlgorithm!=null) {
            cvrequestBuilder.setHashAlg(hashAlgorithm);
        }
        return cvrequestBuilder.build();
    }

    private  byte[] getSCVPReqEncode(CVRequest req) throws PkiException {



        // id-ct-scvp-certValRequest
        ContentInfo contentInfo=new ContentInfo("1.2.840.113549.1.9.16.1.10",req.getASN1Object());

        return contentInfo.getASN1Object().encode();
    }

    private  byte[] getHttpResp(String httpUrl,byte[] req) throws PkiException, IOException {

        byte[] retData=http.postData(httpUrl,"application/scvp-cv-request",req,0,req.length);


        // The media type must match exactly; any parameter appended to the content type would
        // cause rejection.
        if(!"application/scvp-cv-response".equals(http.getRespContentType())) {
            throw new PkiException("bad resp content type:"+http.getRespContentType());
        }

        return retData;
    }

    private  CVResponse getSCVPResp(String htttpUrl,byte[] req) throws PkiException, IOException {


        byte[] retData=getHttpResp(htttpUrl,req);
        ContentInfo contentInfo=ContentInfo.decode(retData);
        // id-ct-scvp-certValResponse
        if(!contentInfo.getContentType().equals("1.2.840.113549.1.9.16.1.11")) {
            throw new PkiException("not CVResponse");
        }

        ASN1Object obj=contentInfo.getContent();

        if(obj==null) {
            throw new PkiException("no CVResponse");
        }

        // Converts the generic content to the CVResponse ASN.1 structure before wrapping it.
        Sequence cvResponseSequence=(Sequence)obj.to(CVResponse.getASN1Type());

        return new CVResponse(cvResponseSequence);
    }

    static String getResponseStatusString(int statusCode) {
        switch(statusCode) {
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

        // Codes without a name are reported as their decimal value, for example 99 becomes "99".
        default:return statusCode+"";
        }
    }

    private  void checkNonce(CVRequest req,CVResponse resp) throws PkiException{
        byte[] reqNonce=req.getRequestNonce();
        byte[] respNonce=resp.getRespNonce();

        // The nonce must be echoed exactly when one was sent, and must be absent when none was
        // sent; either mismatch fails the whole call.
        if(reqNonce!=null) {
            if(respNonce==null) {
                throw new PkiException("request has nonce,but response has not");
            }
            if(!Arrays.equals(reqNonce,respNonce)) {
                throw new PkiException("nonce mismatch");
            }
        }
        else {
            if(respNonce!=null) {
                throw new PkiException("request has not nonce,but response has");
            }
        }
    }

    private  void checkRequestorText(CVRequest req,CVResponse resp) throws PkiException{
        String reqRequestorText=req.getRequestorText();
        String respRequestorText=resp.getRequestorText();
        // A missing requestorText in the response is tolerated when the request had one, but a
        // differing one is not; the reverse case, response text without request text, is rejected.
        if(reqRequestorText!=null) {
            if(respRequestorText!=null&&!reqRequestorText.equals(respRequestorText)) {
                throw new PkiException("requestorText mismatch");
            }
        }
        else {
            if(respRequestorText!=null) {
                throw new PkiException("request has not requestorText,but response has");
            }
        }
    }


    private void checkRequestRef(CVRequest req,CVResponse resp) throws PkiException{
        RequestReference requestRef=resp.getRequestRef();
        // A response without a requestRef passes; only a present reference that does not match the
        // request is an error.
        if(requestRef!=null&&!requestRef.match(req,hasher)) {
            throw new PkiException("RequestRef mismatch");
        }
    }


    static String getReplyStatusString(int replyStatus) {
        switch(replyStatus) {
        case 0:return "success";
        case 1:return "malformedPKC";
        case 2:return "malformedAC";
        case 3:return "unavailableValidationTime";
        case 4: return "referenceCertHashFail";
        case 5:return "certPathConstructFail";
        case 6:return "certPathNotValid";
        case 7:return "certPathNotValidNow";

        case 8:return "wantBackUnsatisfied";
        // Unknown reply status values are shown as plain numbers, so error messages stay readable
        // for new codes.
        default:return replyStatus+"";
        }
    }

    /**
     * Returns the validation policy from the last successful response, or null if none was
     * received or no call has succeeded.
     */
    public ValidationPolicy getValidationPolicy() {
        return respValidationPolicy;
    }
}
