/*
 * Verifies a detached CMS SignedData against content streamed in separately. detachedVerifyInit
 * parses and checks the structure. The first detachedVerifyUpdate resolves each signer's
 * certificate and creates one VerifyHandle per SignerInfo, and every update feeds each handle.
 * detachedVerifyFinal then checks each signature, matches each SignerInfo against the constraints
 * in info, verifies the first signer's timestamp if present and checks certificate validity. Final
 * fails unless init and at least one update came first.
 */
package net.belrerix.pki.impl.jce;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.CertificateSet;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;
import net.belrerix.pki.global.ISignedDataDetachedVerify;

public class JCESignedDataDetachedVerify 
    implements ISignedDataDetachedVerify
{
    private JCEPki pki;
    private SignedData signedData;

    private ArrayList<SignerInfo> signerInfos;
    private JCEX509Certificate[] signerCerts;
    private VerifyHandle[] verifyHandles;
    /**
     * Set by detachedVerifyInit so that the next update resolves certificates and handles; cleared
     * once that is done.
     */
    private boolean first;
    private SignedDataVerifyInfo info;
    /**
     * Certificates from addCert, searched together with the SignedData's own certificate set when
     * locating signer certificates.
     */
    private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
    private Date tsaTime = null;

    JCESignedDataDetachedVerify(JCEPki pki,
        SignedDataVerifyInfo info)
    {
        this.info = info;
        this.pki = pki;
    }
    
    public void addCert(net.belrerix.pki.global.X509Certificate cert)
        throws PkiException
    {
        // Only certificates added before the first detachedVerifyUpdate are searched, because
        // signer lookup happens at that point.
        certs.add(new X509Certificate(cert.derEncode()));
    }
    
    public void detachedVerifyInit(byte[] signedData, int offset,
        int length) throws PkiException
    {
        first = true;
        this.signedData = new SignedData(signedData, offset, length);

        if (!this.signedData.isDetached())
            throw new PkiException("signeddata is not detached");
        
        int count = this.signedData.getSignerInfoCount();
        if (count == 0)
            throw new PkiException("no signerinfo");
        
        // isContentInfo is a nullable Boolean: null accepts either encoding, true requires the
        // ContentInfo wrapper and false forbids it.
        if (info.isContentInfo != null)
        {
            if (this.signedData.isContentInfo())
            {
                if (!info.isContentInfo)
                    throw new PkiException("signeddata break contentinfo constraint");
            }
            else
            {
                if (info.isContentInfo)
                    throw new PkiException("signeddata break contentinfo constraint");
            }
        }
        
        signerInfos = this.signedData.getSignerInfos();
    }
    
    public void detachedVerifyUpdate(byte[] data, int offset,
        int length)
        throws PkiException
    {
        if (signedData == null)
            throw new PkiException("not call detachedVerifyInit first");
        
        // Certificate lookup and handle creation wait for the first chunk of content; without any
        // update the handles stay null and detachedVerifyFinal refuses to run.
        if (first)
        {
            signerCerts = getSignCerts();
            verifyHandles = getVerifyHandles();
            first = false;
        }
        
        for (int i = 0; i < verifyHandles.length; i++)
        {
            verifyHandles[i].update(data, offset, length);
        }
    }
    
    /**
     * Resolves one certificate per SignerInfo, in SignerInfo order; a signer without a match
     * aborts with its index, so a missing second certificate reports sign cert #1 not found.
     */
    private JCEX509Certificate[] getSignCerts()
        throws PkiException
    {
        int count = signerInfos.size();
    
        JCEX509Certificate[] certs = new JCEX509Certificate[count];
        Hashable hasher = new JCEHasher();
        CertificateSet certSet = signedData.getCertificates();
        for (int i = 0; i < count; i++)
        {
        	X509Certificate cert = signerInfos.get(i).getSignCert(hasher, 
                certSet, this.certs.iterator());
            if (cert == null)
                throw new PkiException("sign cert #" + i + " not found");
            certs[i] = new JCEX509Certificate(pki, cert.derEncode());
        }
    
        return certs;
    }
    
    /**
     * The handles share their indexes with signerInfos and signerCerts, which detachedVerifyFinal
     * relies on when pairing them.
     */
    private VerifyHandle[] getVerifyHandles()
        throws PkiException
    {
        int count = signerInfos.size();
        
        VerifyHandle[] verifyHadles = new VerifyHandle[count];
        
        for (int i = 0; i < count; i++)
        {
            verifyHadles[i] = new VerifyHandle(pki, 
                signerInfos.get(i), signerCerts[i]);
        }
        
        return verifyHadles;
    }

    public void detachedVerifyFinal()
        throws PkiException
    {
        if (signedData == null)
            throw new PkiException("not call detachedVerifyInit first");
        
        if (verifyHandles == null)
            throw new PkiException("not call detachedVerifyUpdate first");
        
        // One content type from the encapsulated content info is shared by all signers.
        String contentType = signedData.getEncapContentInfo().getContentType();
        for (int i = 0; i < verifyHandles.length; i++)
        {
            verifyHandles[i].verify(signerInfos.get(i), signerCerts[i], contentType);
        }
        
        // Constraint matching runs only after every signature has verified, so a bad signature is
        // reported before a constraint mismatch.
        for (int i = 0; i < this.signerInfos.size(); i++)
        {
            JCESignedDataVerify.matchSignerInfo(signerInfos.get(i), info);
        }
        
        // Only the first signer's timestamp is checked; null means no usable timestamp, and
        // validity is then judged at the current time.
        tsaTime = verifySignatureTimeStamp(pki, signedData.getSignerInfos().get(0));
        checkValidity(tsaTime, signerCerts);
    }
    
    /**
     * The first certificate is checked at the timestamp time when one exists, otherwise now; the
     * others are always checked now. A first certificate that has expired but was valid at a
     * timestamp taken earlier therefore still passes.
     */
    private void checkValidity(Date t,
        JCEX509Certificate[] certs)
        throws PkiException
    {
        Date now = new Date();
        if (t == null)
            t = now;
        
        if (!certs[0].isInValidity(t))
            throw new PkiException("sign cert not in validity");
        
        for (int i = 1; i < certs.length; i++)
        {
            if (!certs[i].isInValidity(now))
                throw new PkiException("sign cert not in validity");
        }
    }
    
    /**
     * Returns null when there are no unsigned attributes, no timestamp attribute, or a value count
     * other than one; otherwise the token is re-encoded and the pki checks it against the
     * signature bytes.
     */
    static Date verifySignatureTimeStamp(JCEPki pki, SignerInfo signerInfo)
        throws PkiException
    {
        Attributes attrs = signerInfo.getUnsignedAttrs();
        if (attrs == null)
            return null;
        
        Attribute timeStampAttr = attrs.get("1.2.840.113549.1.9.16.2.14");
        if (timeStampAttr == null)
            return null;
        
        SetOf attrValue = timeStampAttr.getValue();
        if (attrValue.size() != 1)
            return null;
        
        byte[] token = attrValue.get(0).encode();
        return pki.verifyTimeStamp(signerInfo.getSignature(), token);
    }

    /**
     * Only the first signer's certificate is returned, and null until the first update has
     * resolved certificates.
     */
    public net.belrerix.pki.global.X509Certificate getSignCert() throws PkiException
    {
        if (signerCerts == null)
            return null;
        if (signerCerts.length < 1)
            return null;
        return signerCerts[0];
    }

    /**
     * Needs only a successful init, not a completed verification; adds or replaces the first
     * signer's timestamp and re-encodes in the same outer form that was read.
     */
    public byte[] attachSignatureTimeStamp() throws PkiException
    {
        if (signedData == null)
            throw new PkiException("must verify first");
        
        tsaTime = JCESignedDataDetachedSign.attachSignatureTimeStamp(pki, signedData);
        return signedData.encode(signedData.isContentInfo());
    }

    public Date getSignatureTimeStampTime() throws PkiException
    {
        return tsaTime;
    }
}
