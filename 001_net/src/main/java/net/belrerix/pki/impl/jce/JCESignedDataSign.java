/*
 * Produces an attached CMS SignedData in one call. createSignedDataBuilder configures a
 * SignedDataBuilder with the signer, its signed attributes and the certificates to embed, and sign
 * hands it the content and keeps the result for later timestamping. The static helpers build the
 * signing-time and signing-certificate attributes and the certificate path, and the detached
 * signing class in this package reuses them.
 */
package net.belrerix.pki.impl.jce;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.Time;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.cms.ESSCertID;
import net.belrerix.pki.encoding.asn1.pki.cms.ESSCertIDv2;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.Signer;
import net.belrerix.pki.encoding.asn1.pki.cms.SigningCertificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SigningCertificateV2;
import net.belrerix.pki.global.ISignedDataSign;

public class JCESignedDataSign
    implements ISignedDataSign
{
    private JCEPki pki;
    private X509CertificateAndPrivateKey certAndPrivateKey;
    private AlgorithmIdentifier signAlgo;
    /**
     * Kept from the last sign call so attachSignatureTimeStamp can add to it; null before that.
     */
    private SignedData signedData;
    private SignedDataSignInfo info;

    private Date tsaTime = null;
    
    JCESignedDataSign(JCEPki pki, X509CertificateAndPrivateKey certAndPrivateKey,
        AlgorithmIdentifier signAlgo, SignedDataSignInfo info)
    {
        this.pki = pki;
        this.certAndPrivateKey = certAndPrivateKey;
        this.signAlgo = signAlgo;
        this.info = info;
    }
    
    public byte[] sign(byte[] data, int offset, int length)
        throws PkiException
    {
        // A new builder is configured on every call, so each sign produces an independent
        // structure with its own signing time.
        SignedDataBuilder builder = createSignedDataBuilder(pki, 
            certAndPrivateKey, signAlgo, info);
        builder.setContent(data, offset, length);
        
        signedData = builder.sign();
        return signedData.encode(info.isContentInfo);
    }
    
    /**
     * Timestamps the first signer of the last result and returns it re-encoded with the same
     * ContentInfo choice.
     */
    public byte[] attachSignatureTimeStamp() throws PkiException
    {
        if (signedData == null)
            throw new PkiException("must sign first");
        
        tsaTime = JCESignedDataDetachedSign.attachSignatureTimeStamp(pki, signedData);
        return signedData.encode(info.isContentInfo);
    }
    
    public Date getSignatureTimeStampTime() throws PkiException
    {
        return tsaTime;
    }

    private static SignedDataBuilder createSignedDataBuilder(JCEPki pki,
        X509CertificateAndPrivateKey certAndPrivateKey, 
        AlgorithmIdentifier signAlgo, SignedDataSignInfo info)
        throws PkiException
    {
        SignedDataBuilder builder = new SignedDataBuilder();

        X509Certificate cert = certAndPrivateKey.getCert();
        // Unlike the detached path, the Signer receives the key-holding signer object from
        // certAndPrivateKey, so the builder produces the signature itself.
        Signer signer = new Signer(cert, certAndPrivateKey.getSigner());
        
        signer.setSignatureAlgorithm(signAlgo);
        
        if (info.useSubjectKeyId)
            signer.setSignerIdType(2);
        else
            signer.setSignerIdType(1);
            
        if (info.useSigningTime)
            JCESignedDataSign.addSigningTimeAttribute(signer, new Date());

        X509Certificate[] certs = null;
        if (info.hasSigningCertAttribute)
        {
            certs = builderCertPath(pki, cert);
            JCESignedDataSign.addSigningCertHashAttribute(signer,
                info.signingCertHashAlgo, certs);
        }
        
        // Same inclusion options as the detached class, except that the default embeds the signing
        // certificate through setIncludeSignCert(true) instead of adding it explicitly.
        if (info.includeCertOption == 1)
            builder.setIncludeSignCert(false);
        else if (info.includeCertOption == 4)
        {
            if (certs == null)
                certs = JCESignedDataSign.builderCertPath(pki, cert);
            builder.setIncludeSignCert(false);
            for (int i = 0; i < certs.length; i++)
                builder.addX509PublicKeyCertificate(certs[i]);
        }
        else if (info.includeCertOption == 3)
        {
            if (certs == null)
                certs = JCESignedDataSign.builderCertPath(pki, cert);
            if (certs.length != 1)
            {
                builder.setIncludeSignCert(false);
                for (int i = 0; i < certs.length - 1; i++)
                    builder.addX509PublicKeyCertificate(certs[i]);
            }
            else
                builder.setIncludeSignCert(true);
        }
        else
            builder.setIncludeSignCert(true);
            
        // Supplies the hasher the builder uses for its digests.
        builder.setHasher(new JCEHasher());
        builder.addSigner(signer);
        if (info.isQ7)
            builder.setSM2Q7(true);
        
        return builder;
    }
    
    static void addSigningTimeAttribute(Signer signer, Date signingTime)
        throws PkiException
    {
        Attribute time = JCESignedDataSign.newSigningTimeAttribute(
            signingTime);
        signer.addSignedAttribute(time);
    }
    
    /**
     * Wraps the Date in the library's Time type and stores its ASN.1 form as the attribute value.
     */
    private static Attribute newSigningTimeAttribute(Date time)
        throws PkiException
    {
        Time t = new Time(time);
        return new Attribute("1.2.840.113549.1.9.5", t.getASN1Object());
    }

    /**
     * Best-effort chain building: if no path is found, or building fails, the result is just the
     * signing certificate, so callers always get at least one element. The path is signer first.
     */
    static X509Certificate[] builderCertPath(JCEPki pki,
        X509Certificate cert)
    {
        try
        {
            // Converted to the JCE certificate type because path building is offered there.
            JCEX509Certificate jceCert = new JCEX509Certificate(pki, cert.derEncode());
            net.belrerix.pki.global.X509Certificate[] certs = jceCert.buildCertPath();
            if (certs == null)
                return new X509Certificate[]{cert};
            
            int size = certs.length;
            X509Certificate[] x509Certs = new X509Certificate[size];
            for (int i = 0; i < size; i++)
            {
                // Filled from the end, which reverses the order returned by buildCertPath: a path
                // returned as A, B, C comes back as C, B, A.
                x509Certs[size - 1 - i] = new X509Certificate(certs[i].derEncode());
            }
            return x509Certs;
        }
        catch (PkiException e)
        {
            return new X509Certificate[]{cert};
        }
    }

    static void addSigningCertHashAttribute(Signer signer,
        AlgorithmIdentifier hashAlgo,
        X509Certificate[] certs)
        throws PkiException
    {
        Attribute attr;
        // Exactly one digest OID selects the version 1 attribute; every other hash algorithm gets
        // the version 2 form, which records the algorithm.
        if (hashAlgo.getOid().equals("1.3.14.3.2.26"))
            attr = newSigningCertificateAttribute(certs);
        else
            attr = newSigningCertificateAttributeV2(hashAlgo, certs);
        
        signer.addSignedAttribute(attr);
    }
    
    /**
     * One ESSCertID per certificate, in path order, all hashed with the same JCEHasher; the second
     * SigningCertificate argument is null.
     */
    private static Attribute newSigningCertificateAttribute(X509Certificate[] certs)
        throws PkiException
    {
        JCEHasher hasher = new JCEHasher();
        ArrayList<ESSCertID> list = new ArrayList<ESSCertID>();
        
        for (int i = 0; i < certs.length; i++)
        {
            ESSCertID id = new ESSCertID(certs[i], hasher, true);
            list.add(id);
        }
        
        SigningCertificate signingCert = new SigningCertificate(list, null);
        return new Attribute("1.2.840.113549.1.9.16.2.12", 
            signingCert.getASN1Object());
    }
    
    /**
     * One ESSCertIDv2 per certificate, in path order, each carrying hashAlgo and hashed with the
     * same JCEHasher; the second SigningCertificateV2 argument is null.
     */
    private static Attribute newSigningCertificateAttributeV2(AlgorithmIdentifier hashAlgo,
        X509Certificate[] certs)
        throws PkiException
    {
        JCEHasher hasher = new JCEHasher();
        ArrayList<ESSCertIDv2> list = new ArrayList<ESSCertIDv2>();
        
        for (int i = 0; i < certs.length; i++)
        {
            ESSCertIDv2 id = new ESSCertIDv2(hashAlgo, certs[i], hasher, true);
            list.add(id);
        }
        
        SigningCertificateV2 signingCert = new SigningCertificateV2(list, null);
        return new Attribute("1.2.840.113549.1.9.16.2.47", 
            signingCert.getASN1Object());
    }
}
