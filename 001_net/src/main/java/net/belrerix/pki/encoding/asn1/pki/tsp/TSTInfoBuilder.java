/*
 * Collects the fields of a TSTInfo one setter at a time and passes them to the TSTInfo constructor
 * in build. setTimeStampReq takes the message imprint and nonce from an incoming request and
 * checks its policy against a list, so it has to run before build. Policy, serial number and time
 * must also be set, because the constructor rejects them when null. Other fields keep their
 * defaults: version 1, ordering false, and no accuracy, nonce, TSA name or extensions.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public class TSTInfoBuilder {
    private int version = 1;            
    private String policy;              
    private MessageImprint hashValue;   
    private byte[] serialNumber;        
    private GeneralizedTime time;       
    private Accuracy accuracy;          
    private boolean ordering = false;   
    private byte[] nonce = null;        
    private GeneralName tsaName = null; 
    private Extensions exts = null;     
    
    public void setPolicy(String policy) throws PkiException {
        this.policy = policy;
    }
    
    public String getPolicy() { return policy; }
    
    public void setTimeStampReq(TimeStampReq req, ArrayList<String> acceptablePolicyList) throws PkiException {

        // A requested policy must exactly equal one entry of acceptablePolicyList, or an exception
        // is thrown. A request without a policy leaves any policy set earlier in place. The nonce
        // is carried over as the request's two's-complement bytes, or reset to null when the
        // request has none.
        String policy = req.getReqPolicy();
        if (policy != null) {
            boolean match = false;
            for(int i=0; i<acceptablePolicyList.size(); i++) {
                String acceptablePolicy = acceptablePolicyList.get(i);
                if (acceptablePolicy.equals(policy)) { 
                    match=true;
                    break;
                }
            }
            
            if (match == false) {
                throw new PkiException("bad policy:"+policy);
            }
            
            this.policy = policy;
        }
        
        this.hashValue = req.getMessageImprint();
        BigInteger reqNonce = req.getNonce();
        this.nonce = (reqNonce == null) ? null : reqNonce.toByteArray();
    }
    
    public void setSerialNumber(byte[] serialNumber) throws PkiException
    {
        this.serialNumber = serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) throws PkiException
    {
        // Stores the two's-complement bytes, which TSTInfo reads back into the same value.
        this.serialNumber = serialNumber.toByteArray();
    }
    
    public void setTime(Date time) throws PkiException {
        this.time = new GeneralizedTime(time);
    }
    
    public void setTime(Date time, boolean useMs) throws PkiException {
        this.time = new GeneralizedTime(time, useMs);
    }
    
    public void setTime(GeneralizedTime time) throws PkiException {
        this.time = time;
    }
    
    public void setAccuracy(Accuracy accuracy) throws PkiException {
        this.accuracy = accuracy;                
    }
    
    public void setOrdering(boolean ordering) throws PkiException {
        this.ordering = ordering;
    }
    
    public void setTsaName(GeneralName tsaName) throws PkiException {
        this.tsaName = tsaName;
    }
    
    public void setTsaCert(X509Certificate tsaCert) throws PkiException {
        // Uses the certificate subject as a directory name, replacing any name set through
        // setTsaName.
        this.tsaName = GeneralName.NewDirectoryName(tsaCert.getSubject());
    }
    
    public void setExtensions(Extensions exts) throws PkiException {
        
        this.exts = exts;
    }
    
    public TSTInfo build() throws PkiException {
        return new TSTInfo(
                  version   
                , policy    
                , hashValue 
                , serialNumber
                , time
                , accuracy
                , ordering
                , nonce
                , tsaName
                , exts
                );
    }
}
