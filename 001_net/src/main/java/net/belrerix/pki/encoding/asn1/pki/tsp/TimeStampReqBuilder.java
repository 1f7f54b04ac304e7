/*
 * Gathers request fields through setters and builds a TimeStampReq from them. build requires a
 * message imprint, then converts the stored nonce bytes to a BigInteger before delegating to the
 * six-argument TimeStampReq constructor.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class TimeStampReqBuilder {

    private int version = 1;            
    private MessageImprint hashValue;   
    private String reqPolicy = null;    
    private byte[] nonce = null;        
    private boolean certReq = false;    
    private Extensions exts = null;     

    public TimeStampReqBuilder() {    }
    
    public void setMessageImprint(MessageImprint hashValue) throws PkiException {
        this.hashValue = hashValue;
    }
    
    public void setReqPolicy(String reqPolicy) throws PkiException {
        this.reqPolicy = reqPolicy;
    }
    
    public void setNonce(byte[] nonce) throws PkiException {
        this.nonce = nonce;
    }
    
    public void setNonce(SecureRandomGenerator nonceGenerator) throws PkiException {
        // Uses a 32-byte nonce by default.
        this.setNonce(nonceGenerator, 32);
    }

    public void setNonce(SecureRandomGenerator nonceGenerator, int length) throws PkiException {
    	// Replaces any nonce set earlier; with the top bit cleared, a leading 0xFF becomes 0x7F,
    	// so the value built later stays non-negative.
    	this.nonce = nonceGenerator.generate(length);
    	// clear the sign bit so the nonce is a positive INTEGER
    	this.nonce[0]&=0x7f;
    }

    public void setCertReq(boolean certReq) throws PkiException {
        this.certReq = certReq;
    }
    
    public void setExtensions(Extensions exts) throws PkiException {
        this.exts = exts;
    }
    
    public TimeStampReq build() throws PkiException {

        if (this.hashValue == null) {
            throw new PkiException("messageImprint is null");
        }
        
        BigInteger nonceValue;
        
        // An unset nonce stays null so the request leaves the field out; otherwise the bytes are
        // read as two's complement.
        if (this.nonce == null) {
            nonceValue = null;
        } else {
            nonceValue = new BigInteger(this.nonce);
        }
        
        TimeStampReq req = new TimeStampReq(
                  version
                , this.hashValue
                , this.reqPolicy
                , nonceValue
                , this.certReq
                , this.exts);
        
        return req;
    }
}
