/*
 * Produces a detached CMS SignedData by streaming content through either a digest or a JCE
 * Signature, then building the structure once at the end. The constructor picks the path. When
 * signing-certificate or signing-time attributes are requested, detachedSignUpdate feeds a hash,
 * and detachedSignFinal signs the encoded signed attributes built from that digest. Otherwise
 * updates go straight into a Signature initialised with the certificate's private key. Calls run
 * in this order: constructor, any number of detachedSignUpdate calls, detachedSignFinal, then
 * optionally attachSignatureTimeStamp, which needs the SignedData stored by the final step; the
 * static timestamp helpers are shared with the other signing and verifying classes.
 */
package net.belrerix.pki.impl.jce;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.AnyType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.Signer;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.ISignedDataDetachedSign;

public class JCESignedDataDetachedSign
    implements ISignedDataDetachedSign
{
    private JCEPki pki;
    /**
     * Null until detachedSignFinal succeeds; attachSignatureTimeStamp adds to this same object and
     * re-encodes it.
     */
    private SignedData signedData;
    private AlgorithmIdentifier signAlgo;
    private SignedDataSignInfo info;
    private JCEX509Certificate cert;
    private PrivateKey privateKey;
    /**
     * Fixed in the constructor: true routes updates to hasher, false to signature, and only the
     * matching one of those two fields is ever set.
     */
    private boolean hasSignedAttr;
    private Signature signature;
    private IHash hasher;
    /**
     * Time reported by the timestamp service on the last attachSignatureTimeStamp call; stays null
     * until then.
     */
    private Date tsaTime = null;

    JCESignedDataDetachedSign(JCEPki pki, JCEX509Certificate cert,
        AlgorithmIdentifier signAlgo, SignedDataSignInfo info)
        throws PkiException
    {
        this.pki = pki;
        // Checked first so that a certificate without a private key fails at construction instead
        // of at the first update.
        this.privateKey = cert.getJCEPrivateKey();
        if (this.privateKey == null)
            throw new PkiException("no private key");
        this.cert = cert;
        this.signAlgo = signAlgo;
        this.info = info;
        
        // Either attribute requires signed attributes, so the content is only hashed here and the
        // private key is applied later over the encoded attributes.
        if (info.hasSigningCertAttribute || info.useSigningTime)
        {
            this.hasSignedAttr = true;
            // The digest is derived from the signature algorithm so that the digest placed in the
            // signed attributes uses the same hash as the signature scheme.
            String hashalgo = getHashAlgoFromSignatureAlgo(signAlgo);
            hasher = pki.getHashObject(hashalgo);
            if (hasher == null)
                throw new PkiException("create hash object fail");
        }
        else
        {
            this.hasSignedAttr = false;
            // Created and initialised now because content is signed directly as it streams in, so
            // an unknown algorithm or unusable key already fails in the constructor.
            signature = createSignatureObject();
        }
    }
    
    /**
     * Maps a signature algorithm OID to a digest algorithm OID by exact string comparison;
     * signature OIDs that share a digest are tested together, and any OID not listed yields null.
     */
    private String getHashAlgoFromSignatureAlgo(AlgorithmIdentifier signAlgo)
    {
        String oid = signAlgo.getOid();
        if (oid.equals("1.2.840.113549.1.1.5") ||
            oid.equals("1.2.840.10045.4.1"))
            return "1.3.14.3.2.26";
        if (oid.equals("1.2.840.113549.1.1.14") ||
            oid.equals("1.2.840.10045.4.3.1"))
            return "2.16.840.1.101.3.4.2.4";
        if (oid.equals("1.2.840.113549.1.1.11") ||
            oid.equals("1.2.840.10045.4.3.2"))
            return "2.16.840.1.101.3.4.2.1";
        if (oid.equals("1.2.840.113549.1.1.12") ||
            oid.equals("1.2.840.10045.4.3.3"))
            return "2.16.840.1.101.3.4.2.2";
        if (oid.equals("1.2.840.113549.1.1.13") ||
            oid.equals("1.2.840.10045.4.3.4"))
            return "2.16.840.1.101.3.4.2.3";
        if (oid.equals("1.2.840.113549.1.1.15"))
            return "2.16.840.1.101.3.4.2.5";
        if (oid.equals("1.2.840.113549.1.1.16"))
            return "2.16.840.1.101.3.4.2.6";
        if (oid.equals("2.16.840.1.101.3.4.3.15") ||
            oid.equals("2.16.840.1.101.3.4.3.11"))
            return "2.16.840.1.101.3.4.2.9";
        if (oid.equals("2.16.840.1.101.3.4.3.16") ||
            oid.equals("2.16.840.1.101.3.4.3.12"))
            return "2.16.840.1.101.3.4.2.10";
        if (oid.equals("1.2.156.10197.1.501"))
            return "1.2.156.10197.1.401";
        return null;
    }
    
    private Signature createSignatureObject()
        throws PkiException
    {
        try
        {
            // The OID string itself is used as the algorithm name for the JCA lookup; if no
            // provider recognises it, NoSuchAlgorithmException is reported as bad sign algo.
            Signature signature = Signature.getInstance(signAlgo.getOid());
            signature.initSign(privateKey);
            return signature;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new PkiException("bad sign algo", e);
        }
        catch (InvalidKeyException e)
        {
            throw new PkiException("bad private key", e);
        }
    }
    
    /**
     * Can be called once per chunk of detached content; offset and length select the slice, and
     * the target is whichever object the constructor prepared.
     */
    public void detachedSignUpdate(byte[] data, int offset, int length)
        throws PkiException
    {
        if (hasSignedAttr)
            hasher.update(data, offset, length);
        else
        {
            try
            {
                signature.update(data, offset, length);
            }
            catch (SignatureException e)
            {
                throw new PkiException("sign update fail", e);
            }
        }        
    }
    
    /**
     * Finishing consumes the streamed state: the hash path completes the digest, while the direct
     * path passes null and lets sign() finish the Signature that already holds the content.
     */
    public byte[] detachedSignFinal() throws PkiException
    {
        if (hasSignedAttr)
        {
            byte[] hashValue = hasher.doFinal();
            signedData = this.sign(hashValue);
        }
        else
        {
            signedData = this.sign(null);
        }
        return signedData.encode(info.isContentInfo);
    }

    /**
     * Timestamps the signature of the SignedData already built and returns it re-encoded; calling
     * it again replaces the earlier timestamp attribute instead of adding a second one.
     */
    public byte[] attachSignatureTimeStamp() throws PkiException
    {
        if (signedData == null)
            throw new PkiException("must sign first");
        
        tsaTime = attachSignatureTimeStamp(pki, signedData);
        return signedData.encode(info.isContentInfo);
    }

    /**
     * Only the first SignerInfo is timestamped: its signature bytes go to the timestamp service,
     * and the returned token is stored as an unsigned attribute, so the signed attributes and
     * signature value stay as they were. Returns the time the service reported.
     */
    static Date attachSignatureTimeStamp(JCEPki pki,
        SignedData signedData)
        throws PkiException
    {
        ArrayList<SignerInfo> list = signedData.getSignerInfos();
        SignerInfo signerInfo = list.get(0);
        TimeStampRespInfo info = getTimeStamp(pki,
            signerInfo.getSignature());
        
        updateSignatureTimeStampAttribute(signerInfo, info.token);
        return info.time;
    }
    
    private static TimeStampRespInfo getTimeStamp(JCEPki pki, byte[] data)
        throws PkiException
    {
        // Held outside the try so the finally block can free it whether getToken or getTime
        // succeeds or throws.
        IGetTimeStamp getTimeStampObj = null;
        TimeStampRespInfo info = new TimeStampRespInfo();
        
        try
        {
            getTimeStampObj = pki.getGetTimeStampObject();
            
            info.token = getTimeStampObj.getToken(data, 0, data.length);
            info.time = getTimeStampObj.getTime();
            
            return info;
        }
        finally
        {
            if (getTimeStampObj instanceof Freeable)
                ((Freeable)getTimeStampObj).free();
        }
    }
    
    private static void updateSignatureTimeStampAttribute(SignerInfo signerInfo,
        byte[] token)
        throws PkiException
    {
        // May be null when the signer has no unsigned attributes yet; newUnsignedAttributes
        // handles both cases.
        Attributes oldAttrs = signerInfo.getUnsignedAttrs();
        
        Attribute timeStampAttr = newSignatureTimeStampAttribute(token);
        

        Attributes attrs = newUnsignedAttributes(oldAttrs, 
            timeStampAttr);
        
        signerInfo.updateUnsignedAttrs(attrs);
    }
    
    private static Attribute newSignatureTimeStampAttribute(byte[] token)
        throws PkiException
    {
        // The token bytes are decoded as a generic ASN.1 value so they can be embedded unchanged
        // as the attribute value.
        ASN1Object asn1Value = ASN1Object.decode(token, AnyType.getInstance());
        return new Attribute("1.2.840.113549.1.9.16.2.14", asn1Value);
    }
    
    /**
     * Builds a fresh list: every existing attribute with the same type as the timestamp attribute
     * is dropped and the new one is appended last, so old attributes A, T, B, with T an earlier
     * timestamp, become A, B, T2.
     */
    private static Attributes newUnsignedAttributes(Attributes oldAttrs, 
        Attribute timeStampAttr)
        throws PkiException
    {
        Attributes attrs = new Attributes();
        if (oldAttrs != null)
        {
            int count = oldAttrs.size();
            for (int i = 0; i < count; i++)
            {
                Attribute attr = oldAttrs.get(i);
                if (!attr.getType().equals("1.2.840.113549.1.9.16.2.14"))
                    attrs.add(attr);
            }
            
            attrs.add(timeStampAttr);
        }
        else
        {
            attrs.add(timeStampAttr);
        }
        
        return attrs;
    }

    public Date getSignatureTimeStampTime() throws PkiException
    {
        return tsaTime;
    }

    /**
     * Builds a Signer without a key object because signing happens here through a JCE Signature.
     * The signer id type is 2 when a subject key id is requested and 1 otherwise, and signing time
     * is added before the certificate hash attribute.
     */
    private Signer createSigner(X509Certificate cert, Date signingTime,
        X509Certificate[] certs)
        throws PkiException
    {
        Signer signer = new Signer(cert, null);
        signer.setSignatureAlgorithm(signAlgo);
        
        if (info.useSubjectKeyId)
            signer.setSignerIdType(2);
        else
            signer.setSignerIdType(1);
            
        if (info.useSigningTime)
        {
            JCESignedDataSign.addSigningTimeAttribute(signer, signingTime);
        }
        
        if (info.hasSigningCertAttribute)
        {
            JCESignedDataSign.addSigningCertHashAttribute(signer,
                info.signingCertHashAlgo, certs);
        }
        
        return signer;
    }
    
    /**
     * hashValue is the content digest on the attribute path and null on the direct path, where the
     * Signature already holds the content.
     */
    private SignedData sign(byte[] hashValue)
        throws PkiException
    {
        SignedDataBuilder builder = new SignedDataBuilder();
        // The certificate is re-parsed from its DER encoding into the ASN.1 model class the
        // builder works with.
        X509Certificate cert = new X509Certificate(this.cert.derEncode());
        
        // One time value is taken so that both Signer instances built below carry the same signing
        // time.
        Date t = new Date();
        X509Certificate[] certs = null;
        // The path is built here only when the attribute needs it and is then reused by the
        // inclusion options below.
        if (info.hasSigningCertAttribute)
            certs = JCESignedDataSign.builderCertPath(pki, cert);
        Signer signer = createSigner(cert, t, certs);

        builder.setDetached(true);
        // includeCertOption selects the certificates embedded: 1 embeds none, 4 the whole path, 3
        // the path without its last element (a three-element path adds its first two; a
        // one-element path just sets the signing-cert flag), and any other value only the signing
        // certificate.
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
        {
            builder.setIncludeSignCert(false);
            builder.addX509PublicKeyCertificate(cert);
        }
        
        // Content type used when encoding the signed attributes; the Q7 flag switches both the
        // builder mode and this value.
        String contentType = "1.2.840.113549.1.7.1";
        if (info.isQ7)
        {
            builder.setSM2Q7(true);
            contentType = "1.2.156.10197.6.1.4.2.1";
        }
        
        byte[] signatureValue;
        if (hasSignedAttr)
        {
            // The private key signs this encoding of the signed attributes, which carry the
            // content digest, rather than the content itself.
            byte[] tbs = signer.getSignedAttributesEncode(contentType, hashValue);
        
            // A Signature is created here because on this path the constructor did not prepare
            // one.
            Signature signature = createSignatureObject();
            try
            {
                signature.update(tbs);
                signatureValue = signature.sign();
                signature = null;
            }
            catch (Exception e)
            {
                throw new PkiException("sign fail", e);
            }
        }
        else
        {
            try
            {
                signatureValue = this.signature.sign();
            }
            catch (SignatureException e)
            {
                throw new PkiException("sign fail", e);
            }
        }
        
        // The Signer is rebuilt with the same certificate, time and path before being added; the
        // earlier instance was used only to produce the encoding that was signed.
        signer = createSigner(cert, t, certs);
        
        builder.addSigner(signer);

        // The attribute path also passes the digest that went into the signed encoding; the direct
        // path passes only the signature value.
        if (hasSignedAttr)
            return builder.setSignatureValue(hashValue, signatureValue);
        else
            return builder.setSignatureValue(signatureValue);
    }
}
