/*
 * Wraps one CMS SignerInfo ASN.1 sequence: it reads fields on demand, checks the signature against
 * candidate certificates, and adds or checks the time-stamp tokens kept as attributes. The stored
 * form is the sequence in seq, but unsigned attributes are also held in the unsignedAttrs cache.
 * The add and delete methods change only that cache, and updateUnsignedAttrs writes it back into
 * seq; getASN1Object calls it first. Verification and time-stamp methods share the verifier,
 * hasher, http and random-generator fields, which the setters or a verify call must fill first.
 * Each successful attach or verify of a time stamp records its time, signer certificate and token
 * for the matching getters.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.Time;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.ATSHashIndex;
import net.belrerix.pki.encoding.asn1.pki.cms.cades.ATSHashIndexV3;
import net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprint;
import net.belrerix.pki.encoding.asn1.pki.tsp.MessageImprintMisMatchException;
import net.belrerix.pki.encoding.asn1.pki.tsp.TSTInfo;
import net.belrerix.pki.encoding.asn1.pki.tsp.TimeStampResp;

/**
 * 
 * a wrapper for SignerInfo
 * 
 *
 */
public final class SignerInfo {
    /**
     * ASN.1 schema for SignerInfo, fetched once by name from the shared type manager. Every
     * constructor and decode checks or decodes against it, and getASN1Type hands it out to
     * callers.
     */
    private static final SequenceType type;
    static {
        // The cast assumes the manager registers SignerInfo as a sequence type. If the lookup
        // returns another kind of type, the ClassCastException aborts class initialisation, and
        // the class cannot be used at all.
        ASN1TypeManager _ASN1Manager = ASN1TypeManager.getInstance();
        type = (SequenceType) _ASN1Manager.get("SignerInfo");
    }
    /**
     * wrapped SignerInfo
     */
    private Sequence seq;
    /**
     * Certificate that matched in the most recent verify call. A verify that finds no matching
     * candidate sets it back to null. Code in this package can also set it through setSignCert.
     */
    private X509Certificate cert;
    /**
     * unsignedattributes
     */
    private Attributes unsignedAttrs;
    /**
     * unsignedattributes has been modified?
     */
    private boolean modifyUnsignedAttrs=false;
    /**
     * Signature checker used by verify and by every time-stamp check. A non-null implementation
     * passed to verify replaces it, and it stays for later calls on this object.
     */
    private Verifible verifier;
    /**
     * Random source handed to Signer.getTimeStampToken by each attach method. Only the setter
     * assigns it.
     */
    private SecureRandomGenerator randGenerator;
    /**
     * Transport handed to Signer by every attach method when requesting a time-stamp token. Only
     * setHttpImplement assigns it.
     */
    private IHttp http;
    /**
     * Digest implementation for message digests, time-stamp imprints and archive hashes. The
     * streaming archive paths keep digest state inside it between init, update and digest, so each
     * such call uses it exclusively until its digest is taken.
     */
    private Hashable hasher;
    /**
     * Results of the content, signature, ESC, cert-CRL and two archive time-stamp checks. Each
     * triple holds the token time, the token's first signer certificate and the token itself. A
     * triple stays null until a matching attach or verify method succeeds, and the next one
     * overwrites it.
     */
    private Date contentTimeStampTime=null;
    private X509Certificate contentTimeStampCert=null;
    private SignedData contentTimeStampObject=null;
    private Date signatureTimeStampTime=null;
    private X509Certificate signatureTimeStampCert=null;
    private SignedData signatureTimeStampObject=null;
    private Date escTimeStampTime=null;
    private X509Certificate escTimeStampCert=null;
    private SignedData escTimeStampObject=null;
    private Date certCrlTimeStampTime=null;
    private X509Certificate certCrlTimeStampCert=null;
    private SignedData certCrlTimeStampObject=null;
    private Date archiveTimeStampV2Time=null;
    private X509Certificate archiveTimeStampV2Cert=null;
    private SignedData archiveTimeStampV2Object=null;
    private Date archiveTimeStampV3Time=null;
    private X509Certificate archiveTimeStampV3Cert=null;
    private SignedData archiveTimeStampV3Object=null;
    /**
     * Hash index from the last archive v3 token attached or verified. The v3 attach and verify
     * paths set one of this field and atsHashIndexV3 and clear the other.
     */
    private ATSHashIndex atsHashIndex=null;
    private ATSHashIndexV3 atsHashIndexV3=null;
    /**
     * Wraps an already decoded sequence by reference, without copying it, so later rewrites by
     * updateUnsignedAttrs change the caller's object as well. The unsigned attributes are read
     * once here into the cache.
     */
    public SignerInfo(Sequence seq) throws PkiException {
        // Structural check against the schema, so a sequence of another shape is rejected before
        // any field is read by position or name.
        if (!type.match(seq))
            throw new PkiException("not SignerInfo");
        this.seq = seq;
        // Seeds the cache from the stored field. The modified flag stays false, so nothing is
        // rewritten until an add, delete or replace happens.
        unsignedAttrs=getUnsignedAttrs(seq);
    }
    /**
     * Private so that decode is the public entry point for raw bytes. The decoded sequence then
     * gives the cached unsigned attributes in the same way as the wrapping constructor.
     */
    private SignerInfo(byte data[]) throws PkiException {
        seq = (Sequence) ASN1Object.decode(data, type);
        unsignedAttrs=getUnsignedAttrs(seq);
    }
    /**
     * Static factory for an encoded SignerInfo. The result wraps the decoded sequence with empty
     * verification state and no time-stamp results.
     */
    public static SignerInfo decode(byte data[])
            throws PkiException {
        return new SignerInfo(data);
    }
    /**
     * @param sid
     * @param digestAlgorithm
     * @param signedAttrs
     * @param signatureAlgorithm
     * @param signature
     * @param unsignedAttrs
     * @throws PkiException
     */
    public SignerInfo(SignerIdentifier sid,
                      AlgorithmIdentifier digestAlgorithm,
                      Attributes signedAttrs,
                      AlgorithmIdentifier signatureAlgorithm,
                      byte[] signature,
                      Attributes unsignedAttrs) throws
            PkiException {
        // The four mandatory inputs are checked first, each with its own message. signedAttrs and
        // unsignedAttrs may be null, and then their tagged fields are left out of the sequence
        // entirely.
        if(sid==null)
            throw new PkiException("sid is null");
        if(digestAlgorithm==null)
            throw new PkiException("digestAlgorithm is null");
        if(signatureAlgorithm==null)
            throw new PkiException("signatureAlgorithm is null");
        if(signature==null)
            throw new PkiException("signature is null");
        int version;
        // The version follows the identifier choice: a sid whose getType returns 1 gives version
        // 1, and any other value gives version 3. For example, getType returning 2 encodes an
        // Integer 3 as field 0.
        if(sid.getType()==1)
            version=1;
        else
            version=3;
        {
            // Fields are appended in schema order: version, sid, digest algorithm, optional signed
            // attributes, signature algorithm, signature and optional unsigned attributes. Later
            // positional reads of fields 0 to 2 and the name-based reads depend on this order.
            seq = new Sequence(type);
            seq.add(new
                    net.belrerix.pki.encoding.asn1.Integer(version));
            seq.add(sid.getASN1Object());
            seq.add(digestAlgorithm.getASN1Object());
            // Signed attributes go in as a context-tagged value with tag number 0, and unsigned
            // ones with tag number 1. Every place in this class that builds such a tag passes the
            // same 128 and true arguments.
            if (signedAttrs != null)
                seq.add(new
                        TaggedValue(128,
                                    0, true,
                                    signedAttrs.getASN1Object()));
            seq.add(signatureAlgorithm.getASN1Object());
            seq.add(new
                    OctetString(signature));
            if (unsignedAttrs != null)
                seq.add(new
                        TaggedValue(128,
                                    1, true,
                                    unsignedAttrs.
                                    getASN1Object()));
        }
        // The cache starts as the attributes just encoded and the modified flag stays false, so
        // getASN1Object returns this sequence as built.
        this.unsignedAttrs =unsignedAttrs;
    }
    /**
     * \brief 	获取版本号字段
     * @return 版本号
     */
    public int getVersion() throws PkiException {
        // Field 0 is read by position and cast to this library's Integer class, not
        // java.lang.Integer, before its int value is taken.
        net.belrerix.pki.encoding.asn1.Integer ver = (net.belrerix.pki.encoding.asn1.Integer)
                                                  seq.get(0);
        return ver.getIntegerValue();
    }
    /**
     * \brief 	获取签名者标识字段
     * @return 签名者标识对象
     */
    public SignerIdentifier getSid() throws PkiException {
        // Builds a new SignerIdentifier wrapper from field 1 on every call. match and verify use
        // it to compare against each candidate certificate.
        return new SignerIdentifier((Sequence) seq.get(1));
    }
    /**
     * \brief 	获取签名算法字段
     * @return 签名算法对象
     */
    public AlgorithmIdentifier getSignatureAlgorithm() throws
            PkiException {
        // Read by field name, not position, because the optional signed attributes shift its
        // index. It is field 4 when they are present and field 3 when they are not.
        return new AlgorithmIdentifier((Sequence) seq.get("signatureAlgorithm"));
    }
    /**
     * \brief 	获取签名值字段
     * @return 签名值字节数组
     */
    public byte[] getSignature() throws PkiException {
        // Read by name for the same reason as the signature algorithm. The bytes come from the
        // OCTET STRING that verify passes to the verifier and that the signature time stamp
        // covers.
        OctetString signature = (OctetString) seq.get("signature");
        return signature.getValue();
    }
    /**
     * \brief 	获取签名属性字段
     * @return 签名属性列表对象
     */
    public Attributes getSignedAttrs() throws PkiException {
        // Returns null when the optional field is absent. Otherwise the tagged value's inner SET
        // OF is wrapped in a new Attributes object on every call. verify, match and the
        // signed-attribute lookups all rely on this reading of the stored field.
        TaggedValue signedAttrs = (TaggedValue) seq.get("signedAttrs");
        if (signedAttrs == null)
            return null;
        SetOf soa = (SetOf) signedAttrs.getInnerValue();
        return new Attributes(soa);
    }
    /**
     * \brief 	获取摘要算法字段
     * @return 摘要算法对象
     */
    public AlgorithmIdentifier getDigestAlgorithm() throws
            PkiException {
        // The digest algorithm sits at fixed position 2, before any optional field, so a
        // positional read is enough here.
        return new AlgorithmIdentifier((Sequence) seq.get(2));
    }
    /**
     * 获取非签名属性字段
     *
     * @return
     * @throws PkiException
     */
    public Attributes getUnsignedAttrs() throws PkiException {
        // Returns the in-memory cache, which already includes adds and deletes not yet written
        // into seq. It is null when the SignerInfo has no unsigned attributes and none have been
        // added.
        return unsignedAttrs;
    }
    /**
     * 获取非签名属性字段
     *
     * @param se SignerInfo Sequence
     * @return
     * @throws PkiException
     */
    private Attributes getUnsignedAttrs(Sequence se) throws PkiException {
        // Reads the stored field by name. Only the constructors call it, to seed the cache.
        TaggedValue unsignedAttrs = (TaggedValue) se.get("unsignedAttrs");
        if (unsignedAttrs == null)
            return null;
        SetOf soa = (SetOf) unsignedAttrs.getInnerValue();
        return new Attributes(soa);
    }
    /**
     * \brief 	设置非签名属性
     * @param unsignedAttrs 非签名属性
     */
    public void updateUnsignedAttrs(Attributes unsignedAttrs) throws
            PkiException {
        // Replaces the whole cache and writes it into seq at once. Passing null removes an
        // existing unsigned attributes field from the sequence, and adds nothing when there was
        // none.
        this.unsignedAttrs=unsignedAttrs;
        modifyUnsignedAttrs=true;
        updateUnsignedAttrs();
    }
    /**
     * \brief 	修改非签名属性字段
     */
    public void updateUnsignedAttrs() throws PkiException {
        // Does nothing unless an add, a delete or updateUnsignedAttrs(Attributes) set the flag.
        if(modifyUnsignedAttrs==false)
            return;
        // Two cases follow. With no stored field the new one is appended after the signature;
        // otherwise the stored field is replaced.
        TaggedValue unsignedAttrs = (TaggedValue) seq.get("unsignedAttrs");
        if(unsignedAttrs==null)
        {
            // If both the stored field and the cache are absent, nothing is added, but the flag is
            // still cleared so the next call returns early.
            if(this.unsignedAttrs!=null)
                seq.add(new
                        TaggedValue(128,
                                    1, true,
                                    this.unsignedAttrs.
                                    getASN1Object()));
            modifyUnsignedAttrs=false;
            return;
        }
        // Copies every element except the last, on the basis that the unsigned attributes are the
        // final field, and then appends a fresh tag from the cache. With seven stored elements,
        // elements 0 to 5 are copied and a new element 6 takes the old one's place.
        Sequence newseq=new Sequence(type);
        for(int i=0;i<seq.size()-1;i++)
            newseq.add(seq.get(i));
        if(this.unsignedAttrs!=null)
            newseq.add(new
                       TaggedValue(128,
                                   1, true,
                                   this.unsignedAttrs.getASN1Object()));
        // The existing sequence object is updated through setValue instead of the field being
        // pointed at newseq. The reference held in seq and returned by getASN1Object therefore
        // stays the same object.
        this.seq.setValue(newseq);
        modifyUnsignedAttrs=false;
    }
    /**
     * add an UnSignedAttribute
     *
     * @param newunsigned
     * @throws PkiException
     */
    public void addUnsignedAttrs(Attribute newunsigned) throws PkiException {
        // Deferred form: the new attribute lives only in the cache until updateUnsignedAttrs or
        // getASN1Object writes it into seq.
        addUnsignedAttrs(false,newunsigned);
    }
    /**
     * add an UnSignedAttribute
     * if updateNow is true,it will update now
     * if updateNow is false,you must call updateUnsignedAttrs() yourself
     *
     * @param updateNow
     * @param newunsigned
     * @throws PkiException
     */
    public void addUnsignedAttrs(boolean updateNow,Attribute newunsigned) throws PkiException {
        // A SignerInfo without unsigned attributes gets an empty list here. The first write-back
        // then appends a new tagged field instead of replacing one.
        if(unsignedAttrs==null)
            unsignedAttrs=new Attributes(false);
        // No check for an existing attribute of the same type, so adding one twice keeps both
        // entries in cache order.
        unsignedAttrs.add(newunsigned);
        modifyUnsignedAttrs=true;
        if(updateNow==true)
            updateUnsignedAttrs();
    }
    /**
     * delete a UnSignedAttribute
     *
     * @param oid
     * @throws PkiException
     */
    public Attribute deleteUnsignedAttrs(String oid) throws PkiException {
        // Deferred form; call updateUnsignedAttrs or getASN1Object afterwards to persist the
        // removal into seq.
        return deleteUnsignedAttrs(false,oid);    
    }
    /**
     * delete a UnSignedAttribute
     * if updateNow is true,it will update now
     * if updateNow is false,you must call updateUnsignedAttrs() yourself
     *
     * @param updateNow
     * @param oid
     * @throws PkiException
     */
    public Attribute deleteUnsignedAttrs(boolean updateNow,String oid) throws PkiException {
        // With no cache there is nothing to delete: null is returned and the modified flag is left
        // alone.
        if(unsignedAttrs==null)
            return null;
        boolean findit=false;
        Attribute retattr=null;
        // Scans from the end and stops at the first hit, so when several attributes share the OID
        // only the last is removed. For types a, b, a, deleting a removes index 2 and keeps index
        // 0.
        for(int i=unsignedAttrs.size()-1;i>=0;i--)
        {
            Attribute attr=unsignedAttrs.get(i);
            if(attr.getType().equals(oid))
            {
                findit=true;
                retattr=attr;
                unsignedAttrs.delete(i);
                break;
            }
        }
        // No match leaves the flag unchanged, so a failed delete never causes a rewrite even when
        // updateNow is true.
        if(!findit)
            return null;
        modifyUnsignedAttrs=true;
        if(updateNow)
            updateUnsignedAttrs();
        return retattr;
    }

    /**
     * delete a UnSignedAttribute
     *
     * @param pos
     * @throws PkiException
     */
    public Attribute deleteUnsignedAttrs(int pos) throws PkiException {
        return deleteUnsignedAttrs(false,pos);
    }
    /**
     * delete a UnSignedAttribute
     * if updateNow is true,it will update now
     * if updateNow is false,you must call updateUnsignedAttrs() yourself
     *
     * @param updateNow
     * @param pos
     * @throws PkiException
     */
    public Attribute deleteUnsignedAttrs(boolean updateNow,int pos)
            throws PkiException {
        // The position counts in cache order, the same order getUnsignedAttrs and
        // getArchiveTimeStampV2Attributes expose. The flag is set only when Attributes.delete
        // returns an attribute.
        Attribute attr=unsignedAttrs.delete(pos);
        if(attr!=null)
        {
            modifyUnsignedAttrs=true;
            if(updateNow)
                updateUnsignedAttrs();
        }
        return attr;
    }
    /**
     * \brief	获取该对象包装的SignerInfo对象
     * @return SignerInfo的Sequence对象
     */
    public Sequence getASN1Object() throws PkiException {
        // Flushes pending attribute changes first, so the returned sequence always reflects the
        // cache. Archive time-stamp hashing goes through this method for that reason.
        updateUnsignedAttrs();
        return seq;
    }
    public X509Certificate getSignCert()
    {
        // Null until a verify call matches a certificate, and reset to null by a verify that finds
        // none.
        return cert;
    }
    void setSignCert(X509Certificate cert)
    {
        // Package-private setter that records a signer certificate directly, without the
        // certificate search that verify performs.
        this.cert=cert;
    }
    /**
     * check if this SignerInfo match this certificate and hasimplement
     *
     * @param signcert
     * @param hasimplement
     * @return
     */
    public boolean match(X509Certificate signcert,Hashable hasimplement)
    {
        // Any PkiException raised while decoding the identifier or attributes counts as no match.
        // A malformed attribute therefore makes the candidate be skipped in verify's search rather
        // than ending it.
        try{
            // The identifier must match first; the attribute checks run only for a certificate
            // that passes it.
            SignerIdentifier sid=getSid();
            if(sid.match(signcert)==false)
                return false;
            Attributes signedAttrs = getSignedAttrs();
            // Without signed attributes the identifier match alone decides the result.
            if (signedAttrs == null)
                return true;
            // Each of the two signing-certificate attributes is checked only when present, and a
            // present one must match. A SignerInfo carrying both must therefore satisfy both.
            boolean result=matchSigningCertificate(signedAttrs,signcert,hasimplement);
            if(result==false)
                return false;
            result=matchSigningCertificateV2(signedAttrs,signcert,hasimplement);
            if(result==false)
                return false;
            return true;
        }
        catch(PkiException ex)
        {
            return false;
        }
    }
    private boolean matchSigningCertificate(Attributes signedAttrs,X509Certificate signcert,Hashable hasimplement) throws
            PkiException {
        // A missing attribute means no constraint. A present one must hold exactly one value,
        // otherwise it is treated as malformed and the exception makes match return false.
        Attribute signingCertificate = signedAttrs.get("1.2.840.113549.1.9.16.2.12");
        if (signingCertificate == null)
            return true;
        SetOf soa = signingCertificate.getValue();
        if (soa.size() != 1)
            throw new PkiException("bad SigningCertificate Attribute");
        ASN1Object aso = soa.get(0);
        Sequence seq=null;
        // A freshly decoded value arrives as Unknown and is converted to the SigningCertificate
        // schema. A value built in memory is already a Sequence and is used as it is; any other
        // form is malformed.
        if (aso instanceof Unknown) {
            seq = (Sequence) ( (Unknown) aso).to(SigningCertificate.type);
        }
        else if(aso instanceof Sequence)
            seq=(Sequence)aso;
        else
            throw new PkiException("bad SigningCertificate Attribute");
        // The comparison itself is delegated to SigningCertificate.match, with the caller's
        // hasher.
        SigningCertificate sigcert = new SigningCertificate(
                seq);
        return sigcert.match(signcert,hasimplement);
    }
    private boolean matchSigningCertificateV2(Attributes signedAttrs,X509Certificate signcert,Hashable hasimplement) throws
            PkiException {
        // Same steps as matchSigningCertificate, with the v2 attribute type, the v2 schema and
        // SigningCertificateV2.match.
        Attribute signingCertificateV2 = signedAttrs.get(
                "1.2.840.113549.1.9.16.2.47");
        if (signingCertificateV2 == null)
            return true;
        SetOf soa = signingCertificateV2.getValue();
        if (soa.size() != 1)
            throw new PkiException(
                    "bad SigningCertificateV2 Attribute");
        ASN1Object aso = soa.get(0);
        Sequence seq=null;
        if (aso instanceof Unknown) {
            seq = (Sequence) ( (Unknown) aso).to(SigningCertificateV2.type);
        }
        else if(aso instanceof Sequence)
            seq=(Sequence)aso;
        else
            throw new PkiException(
                    "bad SigningCertificateV2 Attribute");
        SigningCertificateV2 sigcertv2 = new SigningCertificateV2(
                seq);
        return sigcertv2.match(signcert,hasimplement);
    }
    /**
     * verify this SignerInfo
     *
     * @param contentType
     * @param content
     * @param verifyImplement
     * @param hasImplement
     * @throws PkiException
     * @return
     */
    public boolean verify(String contentType,byte[] content,
                          Verifible verifyImplement,Hashable hasImplement,X509Certificate signcert) throws
            PkiException {
        // Delegates with no certificate set, so only the given signcert is tried.
        return verify(contentType,content,verifyImplement,hasImplement,null,signcert);
    }
    public boolean verify(String contentType,byte[] content,
                          Verifible verifyImplement,Hashable hasImplement,CertificateSet certs,X509Certificate signcert) throws
            PkiException {
        // Uses the whole array as the signed range, from offset 0 for content.length bytes.
        return this.verify(contentType,content,0,content.length,verifyImplement,hasImplement,certs,signcert);
    }
    public boolean verify(String contentType,byte[] content,int offset,int contentlen,
                          Verifible verifyImplement,Hashable hasImplement,CertificateSet certs,X509Certificate signcert) throws
            PkiException {
        // A null digest selects the path that hashes the content range itself.
        return verify(contentType,null,content,offset,contentlen,verifyImplement,hasImplement,certs,signcert);
    }
    private boolean verify(String contentType,byte[] digestvalue,byte[] content,int offset,int contentlen,
                          Verifible verifyImplement,Hashable hasImplement,CertificateSet certs,X509Certificate signcert) throws
            PkiException
    {
        // Stays null until some candidate passes match. That decides between recording a
        // certificate and throwing "no Certificate match".
        X509Certificate _signcert=null;
        // Implementations passed in replace the stored ones and persist, so later time-stamp
        // checks on this object use them. A null argument keeps whatever was set earlier.
        if (verifyImplement != null)
            this.verifier = verifyImplement;
        if(hasImplement != null)
            hasher=hasImplement;
        // The explicit certificate is tried first. If it does not match, the search falls back to
        // the certificate set instead of failing at once.
        if(signcert!=null)
        {
            boolean match=match(signcert,hasher);
            if(match)
                _signcert=signcert;
        }
        if(_signcert==null&&certs!=null)
        {
            // Only set entries of type 1 that yield an X.509 certificate are tried, in set order,
            // and the first match wins.
            int certnum=certs.size();
            for(int i=0;i<certnum;i++)
            {
                CertificateChoices certchio=certs.get(i);
                if(certchio.getType()!=1)
                    continue;
                signcert=certchio.getX509PublicKeyCert();
                if(signcert==null)
                    continue;
                boolean match=match(signcert,hasher);
                if(match)
                {
                    _signcert=signcert;
                    break;
                }
            }
        }
        // No match clears the remembered certificate, so getSignCert does not report one from an
        // earlier call.
        if(_signcert==null)
        {
            this.cert=null;
            throw new PkiException("no Certificate match");
        }
        this.cert=_signcert;
        // The stored signature algorithm may name only the key algorithm, so the combined form is
        // derived before the verifier is asked.
        AlgorithmIdentifier signatureAlgorithm = getTrueSignatureAlgorithm();
        PublicKey publickey = _signcert.getSubjectPublicKeyInfo().getPublicKey();
        Attributes signedAttrs = getSignedAttrs();
        // Without signed attributes the signature covers the content bytes directly. A caller that
        // only has a digest cannot be served and is rejected.
        if (signedAttrs == null) {
            if(digestvalue!=null)
                throw new PkiException("no signedAttrs");
            if(verifier.verify(publickey,
                             signatureAlgorithm,
                             content,
                             offset,
                             contentlen,
                             getSignature()))
                return true;
        }else
        {
            // Checks run in order: content type, message digest, algorithm protection, then
            // signature. The first three throw on mismatch instead of returning false, so false
            // means only that the verifier rejected the signature.
            boolean matchcontect=matchContentType(signedAttrs,contentType);
            if(matchcontect==false)
                throw new PkiException("ContentType mismatch");
            // A supplied digest is used as given. Otherwise the content range is hashed with the
            // SignerInfo's own digest algorithm through the shared hasher.
            byte[] digest=null;
            if(digestvalue!=null)
                digest=digestvalue;
            else
                digest=hasher.hash(getDigestAlgorithm(),
                               content,
                               offset,
                               contentlen);
            boolean matchdigest=matchMessageDigest(signedAttrs,digest);
            if(matchdigest==false)
                throw new PkiException("MessageDigest mismatch");
            matchAlgorithmProtection(signedAttrs);
            // The signature is checked over the encoding of the Attributes object itself, not over
            // the tagged field stored in seq.
            byte[] totalsigned=signedAttrs.getASN1Object().encode();
            if(verifier.verify(publickey,
                             signatureAlgorithm,
                             totalsigned,
                             0,
                             totalsigned.length,
                             getSignature()))
                return true;
        }
        // Reached only when the verifier rejects the signature in either branch.
        return false;
    }
    /**
     * verify this SignerInfo
     *
     * @param contentType
     * @param content
     * @param verifyImplement
     * @param hasImplement
     * @throws PkiException
     * @return
     */
    public boolean verify(String contentType,byte[] content,
                          Verifible verifyImplement,Hashable hasImplement,CertificateSet certs,Iterator<X509Certificate> it) throws
            PkiException {
        // Delegates over the whole content array.
        return this.verify(contentType,content,0,content.length,verifyImplement,hasImplement,certs,it);
    }
    public boolean verify(String contentType,byte[] content,int offset,int contentlen,
                          Verifible verifyImplement,Hashable hasImplement,CertificateSet certs,Iterator<X509Certificate> it) throws
            PkiException {
        // A null digest selects hashing of the content range.
        return verify(contentType,null,content,offset,contentlen,verifyImplement,hasImplement,certs,it);
    }
    /**
     * Same flow as the single-certificate verify, except that candidates come from getSignCert,
     * which searches the certificate set and then the iterator.
     */
    private boolean verify(String contentType,byte[] digestvalue,byte[] content,int offset,int contentlen,
                          Verifible verifyImplement,Hashable hasImplement,CertificateSet certs,Iterator<X509Certificate> it) throws
            PkiException
    {
        X509Certificate signcert;
        if (verifyImplement != null)
            this.verifier = verifyImplement;
        if(hasImplement != null)
            hasher=hasImplement;
        // Runs after the hasher replacement above, so a hasher passed to this call is also the one
        // used for the signing-certificate attribute checks during the search.
        signcert=getSignCert(hasher,certs,it);
        if(signcert==null)
        {
            this.cert=null;
            throw new PkiException("no Certificate match");
        }
        this.cert=signcert;
        AlgorithmIdentifier signatureAlgorithm = getTrueSignatureAlgorithm();
        PublicKey publickey = signcert.getSubjectPublicKeyInfo().getPublicKey();
        Attributes signedAttrs = getSignedAttrs();
        if (signedAttrs == null) {
            if(digestvalue!=null)
                throw new PkiException("no signedAttrs");
            if(verifier.verify(publickey,
                             signatureAlgorithm,
                             content,
                             offset,
                             contentlen,
                             getSignature()))
                return true;
        }else
        {
            boolean matchcontect=matchContentType(signedAttrs,contentType);
            if(matchcontect==false)
                throw new PkiException("ContentType mismatch");
            byte[] digest=null;
            if(digestvalue!=null)
                digest=digestvalue;
            else
                digest=hasher.hash(getDigestAlgorithm(),
                               content,
                               offset,
                               contentlen);
            boolean matchdigest=matchMessageDigest(signedAttrs,digest);
            if(matchdigest==false)
                throw new PkiException("MessageDigest mismatch");
            matchAlgorithmProtection(signedAttrs);
            byte[] totalsigned=signedAttrs.getASN1Object().encode();
            if(verifier.verify(publickey,
                             signatureAlgorithm,
                             totalsigned,
                             0,
                             totalsigned.length,
                             getSignature()))
                return true;
        }
        return false;
    }
    public boolean verifyHash(String contentType,byte[] digest,
                              Verifible verifyImplement,Hashable hasImplement,CertificateSet certs,X509Certificate signcert) throws
            PkiException
    {
        // Passes the digest with an empty content range. The SignerInfo must carry signed
        // attributes, and contentType may be null to skip that attribute check.
        return verify(contentType,digest,null,0,0,verifyImplement,hasImplement,certs,signcert);
    }
    /**
     * @param contentType
     * @param digest
     * @param verifyImplement
     * @param hasImplement
     * @param certs
     * @throws PkiException
     * @return
     */
    public boolean verifyHash(String contentType,byte[] digest,
            Verifible verifyImplement,Hashable hasImplement,CertificateSet certs,Iterator<X509Certificate> it) throws
            PkiException
    {
        // Iterator form of the digest-only verification. Candidates come from the set and then the
        // iterator, as in getSignCert.
        return verify(contentType,digest,null,0,0,verifyImplement,hasImplement,certs,it);
    }

    /**
     * @param contentType
     * @param digest
     * @param verifyImplement
     * @param hasImplement
     * @param signcert
     * @throws PkiException
     * @return
     */
    public boolean verifyHash(String contentType,byte[] digest,
            Verifible verifyImplement,Hashable hasImplement,X509Certificate signcert) throws
            PkiException
    {
        // Delegates with no certificate set, so only signcert is tried.
        return this.verifyHash(contentType,digest,verifyImplement,hasImplement,null,signcert);
    }
    /**
     * @param contentType
     * @param digest
     * @param verifyImplement
     * @param hasImplement
     * @param it
     * @throws PkiException
     * @return
     */
    public boolean verifyHash(String contentType,byte[] digest,
            Verifible verifyImplement,Hashable hasImplement,Iterator<X509Certificate> it) throws
            PkiException
    {
        // Delegates with no certificate set, so candidates come from the iterator only.
        return this.verifyHash(contentType,digest,verifyImplement,hasImplement,null,it);
    }	
    /**
     * Searches the certificate set first, then the iterator. The iterator is consumed only up to
     * the first match, and null entries are skipped. Returns null when nothing matches, and never
     * sets the cert field itself.
     */
    public X509Certificate getSignCert(Hashable hasImplement,CertificateSet certs,Iterator<X509Certificate> it) throws PkiException
    {
        X509Certificate signcert=null;
        if(certs!=null)
        {
            int certnum=certs.size();
            for(int i=0;i<certnum;i++)
            {
                CertificateChoices certchio=certs.get(i);
                if(certchio.getType()!=1)
                    continue;
                signcert=certchio.getX509PublicKeyCert();
                if(signcert==null)
                    continue;
                // A failed candidate is reset to null, so a loop that ends without a match returns
                // null rather than the last certificate tried.
                boolean match=match(signcert,hasImplement);
                if(match)
                    break;
                else
                    signcert=null;
            }
        }
        // The iterator is consulted only when the set gave no match or was null.
        if(signcert==null&&it!=null)
        {
            while(it.hasNext())
            {
                signcert=it.next();
                if(signcert==null)
                    continue;
                boolean match=match(signcert,hasImplement);
                if(match)
                {
                    break;
                }
                else
                    signcert=null;
            }
        }
        return signcert;
    }	
    public boolean verify(String contentType,byte[] content,
            Verifible verifyImplement,Hashable hasImplement,Iterator<X509Certificate> it) throws
            PkiException {
        // Delegates with no certificate set, so candidates come only from the iterator.
        return this.verify(contentType,content,verifyImplement,hasImplement,null,it);
    }
    private boolean matchContentType(Attributes signedAttrs,String conttype) throws
            PkiException {
        // A null expected type skips the check. Otherwise the attribute is required, and its
        // single value, converted to an object identifier, must equal conttype as a dotted-decimal
        // string.
        if(conttype==null)
            return true;
        Attribute contentType = signedAttrs.get(
                "1.2.840.113549.1.9.3");
        if (contentType == null)
            throw new PkiException("no ContentType Attribute");
        SetOf soa = contentType.getValue();
        if (soa.size() != 1)
            throw new PkiException("bad ContentType Attribute");
        ObjectIdentifier oi=null;
        ASN1Object aso=soa.get(0).to(ObjectIdentifierType.getInstance());
        if(aso==null)
            throw new PkiException("bad ContentType Attribute");
        oi=(ObjectIdentifier)aso;
        return conttype.equals(oi.getString());
    }
    private boolean matchMessageDigest(Attributes signedAttrs,byte[]calcdigest) throws
            PkiException {
        // The attribute is mandatory on this path. Its single value is converted to an OCTET
        // STRING and compared byte for byte with the computed digest, so both must come from the
        // same digest algorithm.
        Attribute messageDigest = signedAttrs.get("1.2.840.113549.1.9.4");
        if (messageDigest == null)
            throw new PkiException("no MessageDigest Attribute");
        SetOf soa = messageDigest.getValue();
        if (soa.size() != 1)
            throw new PkiException("bad MessageDigest Attribute");
        OctetString octet=null;
        ASN1Object aso=soa.get(0).to(OctetStringType.getInstance());
        if(aso==null)
            throw new PkiException("bad MessageDigest Attribute");
        octet=(OctetString)aso;
        byte []digest=octet.getValue();
        return Arrays.equals(calcdigest, digest);
    }
    /**
     * get real sign alg used in the cert
     *
     * @return
     * @throws PkiException
     */
    public AlgorithmIdentifier getTrueSignatureAlgorithm() throws
            PkiException {
        // Maps the stored signature algorithm to the form the verifier needs. Two cases are
        // rewritten to identifiers with NULL parameters: the gmt algorithm paired with an sm3
        // digest, and rsaEncryption, where the digest picks the combined identifier. For
        // rsaEncryption with a SHA-256 digest the result is 1.2.840.113549.1.1.11; any other
        // stored algorithm is returned unchanged.
        boolean isgmt = false;
        AlgorithmIdentifier signatureAlgorithm = getSignatureAlgorithm();
        if (signatureAlgorithm.getOid().equals("1.2.156.10197.1.301.1")) { //gmt
            AlgorithmIdentifier digestAlgorithm = getDigestAlgorithm();
            // The gmt algorithm with any other digest falls through. Since it is not rsaEncryption
            // either, it is returned as stored.
            if (digestAlgorithm.getOid().equals("1.2.156.10197.1.401")) { //sm3
                signatureAlgorithm = AlgorithmIdentifier.
                                     CreateAlgorithmIdentifierNullParam(
                        "1.2.156.10197.1.501");
                isgmt = true;
            }
        }
        if (isgmt)
            return signatureAlgorithm;
        // Each listed digest maps to exactly one combined RSA identifier. An unlisted digest
        // throws instead of returning the bare key algorithm.
        if (signatureAlgorithm.getOid().equals("1.2.840.113549.1.1.1")) { //rsaEncryption
            String oid = getDigestAlgorithm().getOid();
            String algo;
            if (oid.equals("1.2.840.113549.2.2")) //MD2
                algo = "1.2.840.113549.1.1.2";
            else if (oid.equals("1.2.840.113549.2.5")) //MD5
                algo = "1.2.840.113549.1.1.4";
            else if (oid.equals("1.3.14.3.2.26")) //SHA-1
                algo = "1.2.840.113549.1.1.5";
            else if (oid.equals("2.16.840.1.101.3.4.2.4")) //SHA-224
                algo = "1.2.840.113549.1.1.14";
            else if (oid.equals("2.16.840.1.101.3.4.2.1")) //SHA-256
                algo = "1.2.840.113549.1.1.11";
            else if (oid.equals("2.16.840.1.101.3.4.2.2")) //SHA-384
                algo = "1.2.840.113549.1.1.12";
            else if (oid.equals("2.16.840.1.101.3.4.2.3")) //SHA-512
                algo = "1.2.840.113549.1.1.13";
            else if (oid.equals("1.2.156.10197.1.401")) //SM3
                algo = "1.2.156.10197.1.504"; //sm3WithRSAEncryption
            else if (oid.equals("2.16.840.1.101.3.4.2.5")) //SHA-512/224
                algo = "1.2.840.113549.1.1.15";
            else if (oid.equals("2.16.840.1.101.3.4.2.6")) //SHA-512/256
                algo = "1.2.840.113549.1.1.16";
            else if (oid.equals("2.16.840.1.101.3.4.2.7")) //SHA-3(224)
                algo = "2.16.840.1.101.3.4.3.13";
            else if (oid.equals("2.16.840.1.101.3.4.2.8")) //SHA-3(256)
                algo = "2.16.840.1.101.3.4.3.14";
            else if (oid.equals("2.16.840.1.101.3.4.2.9")) //SHA-3(384)
                algo = "2.16.840.1.101.3.4.3.15";
            else if (oid.equals("2.16.840.1.101.3.4.2.10")) //SHA-3(512)
                algo = "2.16.840.1.101.3.4.3.16";
            else
                throw new PkiException("unknown signature algorithm");
            signatureAlgorithm = AlgorithmIdentifier.
                                 CreateAlgorithmIdentifierNullParam(algo);
        }
        return signatureAlgorithm;
    }
    private boolean hasSignedAttribute(String oid)
            throws PkiException {
        // Throwing variant used by the public signing-certificate checks. hasSignedAttr further
        // down is the variant that turns decoding errors into false.
        Attributes signedAttrs = getSignedAttrs();
        if (signedAttrs == null)
            return false;
        Attribute signedAttr=signedAttrs.get(oid);
        if (signedAttr != null)
            return true;
        return false;
    }
    public boolean hasSigningCertificateAttribute()
            throws PkiException {
        return hasSignedAttribute("1.2.840.113549.1.9.16.2.12");
    }
    public boolean hasSigningCertificateV2Attribute()
            throws PkiException {
        return hasSignedAttribute("1.2.840.113549.1.9.16.2.47");
    }
    /**
     * Exposes the shared schema so callers can decode or match SignerInfo sequences themselves.
     */
    public static SequenceType getASN1Type() {
        return type;
    }
    public void setHttpImplement(IHttp httpimpl)
    {
        // Needed before any attach method, each of which passes it to Signer for the time-stamp
        // request.
        http=httpimpl;
    }
    public void setVerifyImplement(Verifible verimpl)
    {
        // Used by verify and every time-stamp check. A verify call given a non-null implementation
        // also replaces it.
        verifier=verimpl;
    }
    public void setSecureRandomGenerator(SecureRandomGenerator gen)
    {
        // Passed to Signer by the attach methods along with the other implementations.
        randGenerator=gen;
    }
    public void setHashImplement(Hashable hashimpl)
    {
        // Needed by the time-stamp checks and the archive methods. Several archive methods throw
        // "no hasher" when it is null.
        hasher=hashimpl;
    }
    public boolean hasContentTimeStamp()
    {
        // Looks in the signed attributes, unlike the other time-stamp presence checks, which use
        // the unsigned cache. A decoding error counts as absent.
        return hasSignedAttr("1.2.840.113549.1.9.16.2.20");
    }
    /**
     * @param eContent data
     * @return 
     * @throws PkiException
     */
    public boolean verifyContentTimeStamp(byte[]eContent) throws PkiException
    {
        // verifier and hasher must already be set, through the setters or an earlier verify call.
        // A rejected token returns false and leaves the stored results unchanged. For an accepted
        // token, the signer certificate is recorded first, and only a matching imprint then
        // records the time and token.
        SignedData token=getContentTimeStampToken();
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher)==false)
            return false;
        contentTimeStampCert=token.getSignCert(0);
        // The imprint must be the digest of exactly the supplied encapsulated content bytes.
        contentTimeStampTime=checkTstInfo(token,eContent);
        contentTimeStampObject=token;
        return true;
    }
    public boolean verifyContentTimeStamp(byte[]eContent,X509Certificate tsacert) throws PkiException
    {
        SignedData token=getContentTimeStampToken();
        // tsacert is passed on to TimeStampResp.verifyTimeStamp for the token check; the remaining
        // steps are those of the plain variant.
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,tsacert)==false)
            return false;
        contentTimeStampCert=token.getSignCert(0);
        contentTimeStampTime=checkTstInfo(token,eContent);
        contentTimeStampObject=token;
        return true;
    }
    public boolean verifyContentTimeStamp(byte[]eContent,Iterator<X509Certificate> it) throws PkiException
    {
        SignedData token=getContentTimeStampToken();
        // Candidate TSA certificates come from the iterator; the remaining steps are those of the
        // plain variant.
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,it)==false)
            return false;
        contentTimeStampCert=token.getSignCert(0);
        contentTimeStampTime=checkTstInfo(token,eContent);
        contentTimeStampObject=token;
        return true;
    }
    /**
     * Reads the token from the signed attributes. A missing attribute set or attribute throws
     * NonExistentException, while zero or several values throw a plain PkiException. The single
     * value is re-encoded and parsed as a SignedData.
     */
    private SignedData getContentTimeStampToken() throws PkiException
    {
        Attributes attrs=getSignedAttrs();
        if(attrs==null)
            throw new NonExistentException("no content-time-stamp");
        Attribute attr=attrs.get("1.2.840.113549.1.9.16.2.20");
        if(attr==null)
            throw new NonExistentException("no content-time-stamp");
        SetOf soa=attr.getValue();
        int soalen=soa.size();
        if(soalen<1)
            throw new PkiException("no content-time-stamp");
        if(soalen>1)
            throw new PkiException("content-time-stamp to much "+soalen);
        SignedData token=new SignedData(soa.get(0).encode());
        return token;
    }
    /**
     * Recomputes the imprint with the algorithm the token itself names, so the hasher must support
     * it. For example, a token with a SHA-256 imprint over the signature bytes passes only if
     * SHA-256 of those same bytes equals the stored value. A mismatch throws
     * MessageImprintMisMatchException rather than returning false.
     */
    private Date checkTstInfo(SignedData token,byte[]eContent) throws PkiException
    {
        ASN1Object aso=token.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
        TSTInfo info=new TSTInfo((Sequence)aso);
        MessageImprint imprint=info.getMessageImprint();
        AlgorithmIdentifier digestalgo=imprint.getHashAlgorithm();
        byte[] eContentValue_digest=hasher.hash(digestalgo,
                              eContent,
                              0,
                              eContent.length);
        byte[] tck_mesdigest=imprint.getHashedMessage();
        if(Arrays.equals(eContentValue_digest,tck_mesdigest)==false)
            throw new MessageImprintMisMatchException();
        return info.getTime();
    }
    /**
     * Time-stamps the raw signature bytes. Signer.getTimeStampToken gets them with hashalgo and
     * the stored http, hasher, verifier and random generator, and the returned token is added as
     * an unsigned attribute and written into seq at once. A second call adds a second attribute
     * without removing the first.
     */
    public Date attachSignatureTimeStamp(String url,AlgorithmIdentifier hashalgo) throws PkiException
    {
        byte[]signature=getSignature();
        TimeStampRespInfo tokeninfo=Signer.getTimeStampToken(url,hashalgo,signature,this.http,this.hasher,this.verifier,this.randGenerator,null);
        Attribute tstoken;
        tstoken=new Attribute("1.2.840.113549.1.9.16.2.14",
                              tokeninfo.getTokenObject());
        addUnsignedAttrs(true,tstoken);
        signatureTimeStampTime=tokeninfo.getTime();
        signatureTimeStampCert=tokeninfo.getCert();
        // The token object is cast to Sequence so it can be kept as a SignedData next to the
        // reported time and certificate.
        signatureTimeStampObject=new SignedData((Sequence)tokeninfo.getTokenObject()); 
        return signatureTimeStampTime;
    }
    public boolean hasSignatureTimeStamp()
    {
        // Checks the cache, so an attribute added but not yet written into seq already counts.
        return hasUnsignedAttrs("1.2.840.113549.1.9.16.2.14");
    }
    /**
     * No decoding happens here because the cache is already built, so unlike hasSignedAttr there
     * is no exception to catch.
     */
    private boolean hasUnsignedAttrs(String oid)
    {
        if(this.unsignedAttrs==null)
            return false;
        Attribute signedAttr=this.unsignedAttrs.get(oid);
        if (signedAttr != null)
            return true;
        return false;
    }
    public boolean verifySignatureTimeStamp() throws PkiException
    {
        // The imprint is checked against the current signature value, which ties the token to this
        // SignerInfo's signature.
        SignedData token=this.getSignatureTimeStampToken();
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher)==false)
            return false;
        signatureTimeStampCert=token.getSignCert(0);
        signatureTimeStampTime=this.checkTstInfo(token,this.getSignature());
        signatureTimeStampObject=token;
        return true;
    }
    public boolean verifySignatureTimeStamp(X509Certificate tscert) throws PkiException
    {
        SignedData token=this.getSignatureTimeStampToken();
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,tscert)==false)
            return false;
        signatureTimeStampCert=token.getSignCert(0);
        signatureTimeStampTime=this.checkTstInfo(token,this.getSignature());
        signatureTimeStampObject=token;
        return true;
    }
    public boolean verifySignatureTimeStamp(Iterator<X509Certificate> it) throws PkiException
    {
        SignedData token=this.getSignatureTimeStampToken();
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,it)==false)
            return false;
        signatureTimeStampCert=token.getSignCert(0);
        signatureTimeStampTime=this.checkTstInfo(token,this.getSignature());
        signatureTimeStampObject=token;
        return true;
    }	
    /**
     * Same lookup rules as for the content token, but applied to the unsigned attributes cache
     * instead of the signed attributes.
     */
    private SignedData getSignatureTimeStampToken() throws PkiException
    {
        if(this.unsignedAttrs==null)
            throw new NonExistentException("no signature-time-stamp");
        Attribute attr=this.unsignedAttrs.get("1.2.840.113549.1.9.16.2.14");
        if(attr==null)
            throw new NonExistentException("no signature-time-stamp");
        SetOf soa=attr.getValue();
        int soalen=soa.size();
        if(soalen<1)
            throw new PkiException("no signature-time-stamp");
        if(soalen>1)
            throw new PkiException("signature-time-stamp to much "+soalen);
        SignedData token=new SignedData(soa.get(0).encode());
        return token;
    }
    public Date attachESCTimeStamp(String url,AlgorithmIdentifier hashalgo) throws PkiException
    {
        // The hash input needs the signature time stamp and both reference attributes to be
        // present already; getESCTimeStampHashData throws if any is missing.
        byte[] hashdata=getESCTimeStampHashData();
        TimeStampRespInfo tokeninfo=Signer.getTimeStampToken(url,hashalgo,hashdata,this.http,this.hasher,this.verifier,this.randGenerator,null);
        Attribute tstoken;
        tstoken=new Attribute("1.2.840.113549.1.9.16.2.25",
                              tokeninfo.getTokenObject());
        addUnsignedAttrs(true,tstoken);
        escTimeStampTime=tokeninfo.getTime();
        escTimeStampCert=tokeninfo.getCert();
        escTimeStampObject=new SignedData((Sequence)tokeninfo.getTokenObject());
        return escTimeStampTime;
    }
    /**
     * Concatenates the signature value and then the encodeContent output of three whole Attribute
     * objects. They come in this order: signature time stamp, complete-certificate-references,
     * complete-revocation-references. Verification rebuilds the same bytes, so a later change to
     * any of those attributes makes the imprint check fail.
     */
    private byte[] getESCTimeStampHashData() throws PkiException
    {
        try{
            byte[] signatureValue=getSignature();
            ByteArrayOutputStream hashdata=new ByteArrayOutputStream();
            hashdata.write(signatureValue);
            byte[] encoded;
            if(this.unsignedAttrs==null)
                throw new PkiException("no unsignedAttrs");
        
            Attribute signatureTimeStampTokenAttr=this.unsignedAttrs.get("1.2.840.113549.1.9.16.2.14");
            if(signatureTimeStampTokenAttr==null)
                throw new PkiException("no signature-time-stamp");
            ASN1Object aso=signatureTimeStampTokenAttr.getASN1Object();
            encoded=aso.getASN1Type().encodeContent(aso);
            hashdata.write(encoded);
            Attribute certreftAttr=this.unsignedAttrs.get("1.2.840.113549.1.9.16.2.21");
            if(certreftAttr==null)
                throw new PkiException("no complete-certificate-references");
            aso=certreftAttr.getASN1Object();
            encoded=aso.getASN1Type().encodeContent(aso);
            hashdata.write(encoded);
            Attribute crlreftAttr=this.unsignedAttrs.get("1.2.840.113549.1.9.16.2.22");
            if(crlreftAttr==null)
                throw new PkiException("no complete-revocation-references");
            aso=crlreftAttr.getASN1Object();
            encoded=aso.getASN1Type().encodeContent(aso);
            hashdata.write(encoded);
            return hashdata.toByteArray();
        }
        catch(IOException e)
        {
            // ByteArrayOutputStream.write(byte[]) is inherited from OutputStream and declares
            // IOException. It is wrapped so that callers see only PkiException.
            throw new PkiException("io error",e);
        }
    }
    public boolean hasESCTimeStamp()
    {
        return hasUnsignedAttrs("1.2.840.113549.1.9.16.2.25");
    }
    public boolean verifyESCTimeStamp() throws PkiException
    {
        // The hash input is rebuilt from the current cache after the token check, so the three
        // input attributes must still be present.
        SignedData token=this.getESCTimeStampToken();
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher)==false)
            return false;
        escTimeStampCert=token.getSignCert(0);
        byte[] hashdata=this.getESCTimeStampHashData();
        escTimeStampTime=this.checkTstInfo(token,hashdata);
        escTimeStampObject=token;
        return true;
    }
    public boolean verifyESCTimeStamp(X509Certificate tscert) throws PkiException
    {
        SignedData token=this.getESCTimeStampToken();
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,tscert)==false)
            return false;
        escTimeStampCert=token.getSignCert(0);
        byte[] hashdata=this.getESCTimeStampHashData();
        escTimeStampTime=this.checkTstInfo(token,hashdata);
        escTimeStampObject=token;
        return true;
    }
    public boolean verifyESCTimeStamp(Iterator<X509Certificate> it) throws PkiException
    {
        SignedData token=this.getESCTimeStampToken();
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,it)==false)
            return false;
        escTimeStampCert=token.getSignCert(0);
        byte[] hashdata=this.getESCTimeStampHashData();
        escTimeStampTime=this.checkTstInfo(token,hashdata);
        escTimeStampObject=token;
        return true;
    }	
    private SignedData getESCTimeStampToken() throws PkiException
    {
        if(this.unsignedAttrs==null)
            throw new NonExistentException("no CAdES-C-time-stamp");
        Attribute attr=this.unsignedAttrs.get("1.2.840.113549.1.9.16.2.25");
        if(attr==null)
            throw new NonExistentException("no CAdES-C-time-stamp");
        SetOf soa=attr.getValue();
        int soalen=soa.size();
        if(soalen<1)
            throw new PkiException("no CAdES-C-time-stamp");
        if(soalen>1)
            throw new PkiException("CAdES-C-time-stamp to much "+soalen);
        SignedData token=new SignedData(soa.get(0).encode());
        return token;
    }
    public Date attachCertCRLTimeStamp(String url,AlgorithmIdentifier hashalgo) throws PkiException
    {
        // The input is only the two reference attributes, without the signature value or signature
        // time stamp.
        byte[] hashdata=getCertCRLTimeStampHashData();
        TimeStampRespInfo tokeninfo=Signer.getTimeStampToken(url,hashalgo,hashdata,this.http,this.hasher,this.verifier,this.randGenerator,null);
        Attribute tstoken;
        tstoken=new Attribute("1.2.840.113549.1.9.16.2.26",
                              tokeninfo.getTokenObject());
        addUnsignedAttrs(true,tstoken);
        certCrlTimeStampTime=tokeninfo.getTime();
        certCrlTimeStampCert=tokeninfo.getCert();
        certCrlTimeStampObject=new SignedData((Sequence)tokeninfo.getTokenObject());
        return certCrlTimeStampTime;
    }
    /**
     * Same concatenation as the ESC data minus its first two parts: certificate references first,
     * then revocation references. Both attributes must be present.
     */
    private byte[] getCertCRLTimeStampHashData() throws PkiException
    {
        try{
            byte[] encoded;
            ByteArrayOutputStream hashdata=new ByteArrayOutputStream();
            if(this.unsignedAttrs==null)
                throw new PkiException("no unsignedAttrs");
            Attribute certreftAttr=this.unsignedAttrs.get("1.2.840.113549.1.9.16.2.21");
            if(certreftAttr==null)
                throw new PkiException("no complete-certificate-references");
            ASN1Object aso=certreftAttr.getASN1Object();
            encoded=aso.getASN1Type().encodeContent(aso);
            hashdata.write(encoded);
            Attribute crlreftAttr=this.unsignedAttrs.get("1.2.840.113549.1.9.16.2.22");
            if(crlreftAttr==null)
                throw new PkiException("no complete-revocation-references");
            aso=crlreftAttr.getASN1Object();
            encoded=aso.getASN1Type().encodeContent(aso);
            hashdata.write(encoded);
            return hashdata.toByteArray();
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    public boolean hasCertCRLTimeStamp()
    {
        return hasUnsignedAttrs("1.2.840.113549.1.9.16.2.26");
    }	
    public boolean verifyCertCRLTimeStamp() throws PkiException
    {
        SignedData token=this.getCertCRLTimeStampToken();
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher)==false)
            return false;
        certCrlTimeStampCert=token.getSignCert(0);
        byte[] hashdata=this.getCertCRLTimeStampHashData();
        certCrlTimeStampTime=this.checkTstInfo(token,hashdata);
        certCrlTimeStampObject=token;
        return true;
    }
    public boolean verifyCertCRLTimeStamp(X509Certificate tscert) throws PkiException
    {
        SignedData token=this.getCertCRLTimeStampToken();
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,tscert)==false)
            return false;
        certCrlTimeStampCert=token.getSignCert(0);
        byte[] hashdata=this.getCertCRLTimeStampHashData();
        certCrlTimeStampTime=this.checkTstInfo(token,hashdata);
        certCrlTimeStampObject=token;
        return true;
    }
    public boolean verifyCertCRLTimeStamp(Iterator<X509Certificate> it) throws PkiException
    {
        SignedData token=this.getCertCRLTimeStampToken();
        if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,it)==false)
            return false;
        certCrlTimeStampCert=token.getSignCert(0);
        byte[] hashdata=this.getCertCRLTimeStampHashData();
        certCrlTimeStampTime=this.checkTstInfo(token,hashdata);
        certCrlTimeStampObject=token;
        return true;
    }	
    private SignedData getCertCRLTimeStampToken() throws PkiException
    {
        if(this.unsignedAttrs==null)
            throw new NonExistentException("no TimestampedCertsCRLs");
        Attribute attr=this.unsignedAttrs.get("1.2.840.113549.1.9.16.2.26");
        if(attr==null)
            throw new NonExistentException("no TimestampedCertsCRLs");
        SetOf soa=attr.getValue();
        int soalen=soa.size();
        if(soalen<1)
            throw new PkiException("no TimestampedCertsCRLs");
        if(soalen>1)
            throw new PkiException("TimestampedCertsCRLs to much "+soalen);
        SignedData token=new SignedData(soa.get(0).encode());
        return token;
    }
    /**
     * Concatenates, in order, the encoded encapsulated content info, the external content when
     * detached, the certificates and crls fields when present, and every SignerInfo field with the
     * unsigned attributes as they stand before the new token. Verification keeps only the
     * attributes preceding the token, so attributes added after it do not disturb the check.
     */
    public Date attachArchiveTimeStampTokenV2(SignedData sd,byte[] eContent,String url,AlgorithmIdentifier hashalgo) throws PkiException
    {
        try{
            ByteArrayOutputStream hashdata_o=new ByteArrayOutputStream();
            EncapsulatedContentInfo encap = sd.getEncapContentInfo();
            // eContent is used only for detached content, where it must hold the external data.
            // For attached content it is ignored.
            hashdata_o.write(encap.getASN1Object().encode());
            if(sd.isDetached())
                hashdata_o.write(eContent);
            Sequence signedDataSeq=(Sequence)sd.getASN1Object();
            ASN1Object aso=signedDataSeq.get("certificates");
            if(aso!=null)
                hashdata_o.write(aso.encode());
            aso=signedDataSeq.get("crls");
            if(aso!=null)
                hashdata_o.write(aso.encode());
            // getASN1Object flushes pending attribute changes first, so deferred adds are included
            // in what this token covers.
            Sequence signerinfoSeq=this.getASN1Object();
            int soianum=signerinfoSeq.size();
            for (int idx = 0; idx < soianum; idx++)
                hashdata_o.write(signerinfoSeq.get(idx).encode());
            TimeStampRespInfo tokeninfo=Signer.getTimeStampToken(url,hashalgo,hashdata_o.toByteArray(),this.http,this.hasher,this.verifier,this.randGenerator,null);
            Attribute tstoken;
            tstoken=new Attribute("1.2.840.113549.1.9.16.2.48",
                          tokeninfo.getTokenObject());
            addUnsignedAttrs(true,tstoken);
            archiveTimeStampV2Time=tokeninfo.getTime();
            archiveTimeStampV2Cert=tokeninfo.getCert();
            archiveTimeStampV2Object=new SignedData((Sequence)tokeninfo.getTokenObject());
            return archiveTimeStampV2Time;
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    /**
     * Streaming form: the same parts are fed to the hasher in the same order, and Signer is asked
     * for a token by hash value, so detached content never has to be held in memory. The stream is
     * read to its end but not closed here.
     */
    public Date attachArchiveTimeStampTokenV2(SignedData sd,InputStream eContentInStream,String url,AlgorithmIdentifier hashalgo) throws PkiException
    {
        try{
            // init resets the shared hasher to hashalgo. Every update until digest must go through
            // this hasher with no other use in between.
            hasher.init(hashalgo);
            EncapsulatedContentInfo encap = sd.getEncapContentInfo();
            byte[] data=encap.getASN1Object().encode();
            hasher.update(data,0,data.length);
            if(sd.isDetached())
            {
                hashUpdate(hasher,eContentInStream);
            }
            Sequence signedDataSeq=(Sequence)sd.getASN1Object();
            ASN1Object aso=signedDataSeq.get("certificates");
            if(aso!=null)
            {
                data=aso.encode();
                hasher.update(data,0,data.length);
            }
            aso=signedDataSeq.get("crls");
            if(aso!=null)
            {
                data=aso.encode();
                hasher.update(data,0,data.length);
            }
            Sequence signerinfoSeq=this.getASN1Object();
            int soianum=signerinfoSeq.size();
            for (int idx = 0; idx < soianum; idx++)
            {
                data=signerinfoSeq.get(idx).encode();
                hasher.update(data,0,data.length);
            }
            byte [] hashdata=hasher.digest();
            TimeStampRespInfo tokeninfo=Signer.getTimeStampTokenByHashValue(url,hashalgo,hashdata,this.http,this.hasher,this.verifier,this.randGenerator,null);
            Attribute tstoken;
            tstoken=new Attribute("1.2.840.113549.1.9.16.2.48",
                          tokeninfo.getTokenObject());
            addUnsignedAttrs(true,tstoken);
            archiveTimeStampV2Time=tokeninfo.getTime();
            archiveTimeStampV2Cert=tokeninfo.getCert();
            archiveTimeStampV2Object=new SignedData((Sequence)tokeninfo.getTokenObject());
            return archiveTimeStampV2Time;
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    /**
     * Feeds the stream to the hasher in chunks of up to 8192 bytes until read returns -1. A read
     * of zero bytes simply loops again.
     */
    private void hashUpdate(Hashable hasher,InputStream content) throws IOException,PkiException
    {
        byte[]buf=new byte[8192];
        while(true)
        {
            int readnum=content.read(buf);
            if(readnum==-1)
                break;
            hasher.update(buf,0,readnum);
        }
    }
    /**
     * The hash input is the encoded content-type OID, the content digest under hashalgo, the
     * SignerInfo fields except the unsigned attributes, and the encoded hash index. The index is
     * also passed to Signer.getTimeStampToken as attribute 0.4.0.1733.2.5; verification looks for
     * it among the token's own unsigned attributes. The token is stored under 0.4.0.1733.2.4.
     */
    public Date attachArchiveTimeStampTokenV3(SignedData sd,byte[] eContent,ATSHashIndex atsHashIndex,String url,AlgorithmIdentifier hashalgo) throws PkiException
    {
        try{
            if(hasher==null)
                throw new PkiException("no hasher");
            ByteArrayOutputStream hashdata=new ByteArrayOutputStream();
            EncapsulatedContentInfo encapsulatedContentInfo = sd.getEncapContentInfo();
            String contentType = encapsulatedContentInfo.getContentType();
            hashdata.write(new ObjectIdentifier(contentType).encode());
            byte[]hashvalue;
            // Detached content is hashed from eContent. Attached content is hashed from getTbs of
            // the encapsulated content info, and eContent may then be null.
            if(sd.isDetached())
                hashvalue=hasher.hash(hashalgo,eContent,0,eContent.length);
            else
            {
                byte[]data=encapsulatedContentInfo.getTbs();
                hashvalue=hasher.hash(hashalgo,data,0,data.length);
            }
            hashdata.write(hashvalue);
            // The flushed sequence is the same object seq already held. The count drops by one
            // when the unsigned field exists: with seven fields including both attribute sets,
            // fields 0 to 5 are hashed.
            seq=this.getASN1Object();
            int soianum=seq.size();
            if(seq.get("unsignedAttrs")!=null)
                soianum--;
            for (int idx = 0; idx < soianum; idx++)
            {
                hashdata.write(seq.get(idx).encode());
            }
            // Records which index form this token used and clears the other one.
            this.atsHashIndex=atsHashIndex;
            this.atsHashIndexV3=null;
            ASN1Object aso=atsHashIndex.getASN1Object();
            hashdata.write(aso.encode());
            Attribute attrforts=new Attribute("0.4.0.1733.2.5",aso);
            TimeStampRespInfo tokeninfo=Signer.getTimeStampToken(url,hashalgo,hashdata.toByteArray(),this.http,this.hasher,this.verifier,this.randGenerator,attrforts);
            Attribute tstoken;
            tstoken=new Attribute("0.4.0.1733.2.4",
                          tokeninfo.getTokenObject());
            addUnsignedAttrs(true,tstoken);
            archiveTimeStampV3Time=tokeninfo.getTime();
            archiveTimeStampV3Cert=tokeninfo.getCert();
            archiveTimeStampV3Object=new SignedData((Sequence)tokeninfo.getTokenObject());
            return archiveTimeStampV3Time;
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    /**
     * Same steps as attachArchiveTimeStampTokenV3 but takes a finished content digest, which is
     * written as given. Verification recomputes that digest with the algorithm named in the
     * token's imprint, so the value must use that algorithm to check out.
     */
    public Date attachArchiveTimeStampTokenV3ByHashValue(SignedData sd,byte[] econHashValue,ATSHashIndex atsHashIndex,String url,AlgorithmIdentifier hashalgo) throws PkiException
    {
        try{
            if(hasher==null)
                throw new PkiException("no hasher");
            ByteArrayOutputStream hashdata=new ByteArrayOutputStream();
            EncapsulatedContentInfo encapsulatedContentInfo = sd.getEncapContentInfo();
            String contentType = encapsulatedContentInfo.getContentType();
            hashdata.write(new ObjectIdentifier(contentType).encode());
            hashdata.write(econHashValue);
            seq=this.getASN1Object();
            int soianum=seq.size();
            if(seq.get("unsignedAttrs")!=null)
                soianum--;
            for (int idx = 0; idx < soianum; idx++)
            {
                hashdata.write(seq.get(idx).encode());
            }
            this.atsHashIndex=atsHashIndex;
            this.atsHashIndexV3=null;
            ASN1Object aso=atsHashIndex.getASN1Object();
            hashdata.write(aso.encode());
            Attribute attrforts=new Attribute("0.4.0.1733.2.5",aso);
            TimeStampRespInfo tokeninfo=Signer.getTimeStampToken(url,hashalgo,hashdata.toByteArray(),this.http,this.hasher,this.verifier,this.randGenerator,attrforts);
            Attribute tstoken;
            tstoken=new Attribute("0.4.0.1733.2.4",
                          tokeninfo.getTokenObject());
            addUnsignedAttrs(true,tstoken);
            archiveTimeStampV3Time=tokeninfo.getTime();
            archiveTimeStampV3Cert=tokeninfo.getCert();
            archiveTimeStampV3Object=new SignedData((Sequence)tokeninfo.getTokenObject());
            return archiveTimeStampV3Time;
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    /**
     * ATSHashIndexV3 form: the hash input is identical, but the index travels as attribute
     * 0.4.0.19122.1.5 and is recorded in atsHashIndexV3. The token attribute type is the same as
     * in the other v3 form.
     */
    public Date attachArchiveTimeStampTokenV3(SignedData sd,byte[] eContent,ATSHashIndexV3 atsHashIndex,String url,AlgorithmIdentifier hashalgo) throws PkiException
    {
        try{
            if(hasher==null)
                throw new PkiException("no hasher");
            ByteArrayOutputStream hashdata=new ByteArrayOutputStream();
            EncapsulatedContentInfo encapsulatedContentInfo = sd.getEncapContentInfo();
            String contentType = encapsulatedContentInfo.getContentType();
            hashdata.write(new ObjectIdentifier(contentType).encode());
            byte[]hashvalue;
            if(sd.isDetached())
                hashvalue=hasher.hash(hashalgo,eContent,0,eContent.length);
            else
            {
                byte[]data=encapsulatedContentInfo.getTbs();
                hashvalue=hasher.hash(hashalgo,data,0,data.length);
            }
            hashdata.write(hashvalue);
            seq=this.getASN1Object();
            int soianum=seq.size();
            if(seq.get("unsignedAttrs")!=null)
                soianum--;
            for (int idx = 0; idx < soianum; idx++)
            {
                hashdata.write(seq.get(idx).encode());
            }
            this.atsHashIndex=null;
            this.atsHashIndexV3=atsHashIndex;
            ASN1Object aso=atsHashIndex.getASN1Object();
            hashdata.write(aso.encode());
            Attribute attrforts=new Attribute("0.4.0.19122.1.5",aso);
            TimeStampRespInfo tokeninfo=Signer.getTimeStampToken(url,hashalgo,hashdata.toByteArray(),this.http,this.hasher,this.verifier,this.randGenerator,attrforts);
            Attribute tstoken;
            tstoken=new Attribute("0.4.0.1733.2.4",
                          tokeninfo.getTokenObject());
            addUnsignedAttrs(true,tstoken);
            archiveTimeStampV3Time=tokeninfo.getTime();
            archiveTimeStampV3Cert=tokeninfo.getCert();
            archiveTimeStampV3Object=new SignedData((Sequence)tokeninfo.getTokenObject());
            return archiveTimeStampV3Time;
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    /**
     * Digest-input form of the ATSHashIndexV3 attach. The same rule holds: the supplied content
     * digest must use the algorithm that the token's imprint will name.
     */
    public Date attachArchiveTimeStampTokenV3ByHashValue(SignedData sd,byte[] econHashValue,ATSHashIndexV3 atsHashIndex,String url,AlgorithmIdentifier hashalgo) throws PkiException
    {
        try{
            if(hasher==null)
                throw new PkiException("no hasher");
            ByteArrayOutputStream hashdata=new ByteArrayOutputStream();
            EncapsulatedContentInfo encapsulatedContentInfo = sd.getEncapContentInfo();
            String contentType = encapsulatedContentInfo.getContentType();
            hashdata.write(new ObjectIdentifier(contentType).encode());
            hashdata.write(econHashValue);
            seq=this.getASN1Object();
            int soianum=seq.size();
            if(seq.get("unsignedAttrs")!=null)
                soianum--;
            for (int idx = 0; idx < soianum; idx++)
            {
                hashdata.write(seq.get(idx).encode());
            }
            this.atsHashIndex=null;
            this.atsHashIndexV3=atsHashIndex;
            ASN1Object aso=atsHashIndex.getASN1Object();
            hashdata.write(aso.encode());
            Attribute attrforts=new Attribute("0.4.0.19122.1.5",aso);
            TimeStampRespInfo tokeninfo=Signer.getTimeStampToken(url,hashalgo,hashdata.toByteArray(),this.http,this.hasher,this.verifier,this.randGenerator,attrforts);
            Attribute tstoken;
            tstoken=new Attribute("0.4.0.1733.2.4",
                          tokeninfo.getTokenObject());
            addUnsignedAttrs(true,tstoken);
            archiveTimeStampV3Time=tokeninfo.getTime();
            archiveTimeStampV3Cert=tokeninfo.getCert();
            archiveTimeStampV3Object=new SignedData((Sequence)tokeninfo.getTokenObject());
            return archiveTimeStampV3Time;
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    /**
     * The getters that follow return only what the last attach or verify stored. They run no
     * verification and return null before any such call.
     */
    public Date getContentTimeStampTime() throws PkiException
    {
        return contentTimeStampTime;
    }
    public X509Certificate getContentTimeStampCert() throws PkiException
    {
        return contentTimeStampCert;
    }
    public SignedData getContentTimeStampObject() throws PkiException
    {
        return contentTimeStampObject;
    }	
    public Date getSignatureTimeStampTime() throws PkiException
    {
        return signatureTimeStampTime;
    }
    public X509Certificate getSignatureTimeStampCert() throws PkiException
    {
        return signatureTimeStampCert;
    }
    public SignedData getSignatureTimeStampObject() throws PkiException
    {
        return signatureTimeStampObject;
    }
    public Date getESCTimeStampTime() throws PkiException
    {
        return escTimeStampTime;
    }
    public X509Certificate getESCTimeStampCert() throws PkiException
    {
        return escTimeStampCert;
    }
    public SignedData getESCTimeStampObject() throws PkiException
    {
        return escTimeStampObject;
    }
    public Date getCertCRLTimeStampTime() throws PkiException
    {
        return certCrlTimeStampTime;
    }
    public X509Certificate getCertCRLTimeStampCert() throws PkiException
    {
        return certCrlTimeStampCert;
    }
    public SignedData getCertCRLTimeStampObject() throws PkiException
    {
        return certCrlTimeStampObject;
    }	
    /**
     * Finds the attribute by reference identity, not by content, so the argument must be an object
     * taken from this cache, for example from getArchiveTimeStampV2Attributes. An equal but
     * separately decoded attribute gives -1.
     */
    private int getUnsignedAttrIndex(Attribute unsignedAttr) throws PkiException
    {
        if(unsignedAttrs==null)
            return -1;
        int soianum=unsignedAttrs.size();
        for(int i=0;i<soianum;i++)
        {
            Attribute unsignedAttr_Unsigned=unsignedAttrs.get(i);
            if(unsignedAttr_Unsigned==unsignedAttr)
                return i;
        }
        return -1;
    }
    /**
     * Rebuilds the unsigned attributes field as it stood before the attribute at ingnoreindex was
     * added: for index 3 it holds cache entries 0, 1 and 2. It is tagged the same way as in
     * updateUnsignedAttrs.
     */
    private TaggedValue newUnsignedAttrs(int ingnoreindex) throws PkiException
    {
        Attributes newattrs=new Attributes(false);
        int soianum=ingnoreindex;
        for (int idx = 0; idx < soianum; idx++)
            newattrs.add(unsignedAttrs.get(idx));
        TaggedValue unsignedattrsTag=new TaggedValue(128,1,true,newattrs.getASN1Object());
        return unsignedattrsTag;
    }
    /**
     * Rebuilds the attach-time input: content info, detached content, certificates and crls, every
     * SignerInfo field except the last, and the unsigned attributes cut down to those before the
     * token. The token is checked with the iterator if given, else with tscert, else by
     * verifyTimeStamp alone, and its imprint must match these bytes.
     */
    private boolean verifyArchiveTimeStampTokenV2(Attribute unsignedAttr,SignedData sd,byte[] eContent,X509Certificate tscert,Iterator<X509Certificate> it) throws PkiException
    {
        try{
            int attrindex=this.getUnsignedAttrIndex(unsignedAttr);
            if(attrindex<0)
                throw new PkiException("no such ArchiveTimeStampTokenV2");
            // A token at position 0 has no preceding attributes, and this method rejects it.
            if(attrindex==0)
                throw new PkiException("no other attribute");
            if(unsignedAttr.getType().equals("1.2.840.113549.1.9.16.2.48")==false)
                throw new PkiException("not archive timestamp v2 attribute");
            SetOf soa=unsignedAttr.getValue();
            int soalen=soa.size();
            if(soalen<1)
                throw new PkiException("no ArchiveTimeStampTokenV2");
            if(soalen>1)
                throw new PkiException("ArchiveTimeStampTokenV2 to much "+soalen);
            SignedData token=new SignedData(soa.get(0).encode());
            ByteArrayOutputStream hashdata_o=new ByteArrayOutputStream();
            EncapsulatedContentInfo encap = sd.getEncapContentInfo();
            hashdata_o.write(encap.getASN1Object().encode());
            if(sd.isDetached())
                hashdata_o.write(eContent);
            Sequence signedDataSeq=(Sequence)sd.getASN1Object();
            ASN1Object aso=signedDataSeq.get("certificates");
            if(aso!=null)
                hashdata_o.write(aso.encode());
            aso=signedDataSeq.get("crls");
            if(aso!=null)
                hashdata_o.write(aso.encode());
            Sequence signerinfoSeq=this.getASN1Object();
            int soianum=signerinfoSeq.size();
            // Stops before the last field, the stored unsigned attributes, which the trimmed field
            // built below replaces.
            for (int idx = 0; idx < soianum-1; idx++)
                hashdata_o.write(signerinfoSeq.get(idx).encode());
            TaggedValue unsignedattrsTag=newUnsignedAttrs(attrindex);
            hashdata_o.write(unsignedattrsTag.encode());
            // Certificate source precedence: the iterator, then the explicit certificate, then
            // whatever verifyTimeStamp uses with neither.
            if(it!=null)
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,it)==false)
                    return false;
            }
            else if(tscert!=null)
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,tscert)==false)
                    return false;
            }
            else
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher)==false)
                    return false;
            }   
            archiveTimeStampV2Cert=token.getSignCert(0);
            archiveTimeStampV2Time=checkTstInfo(token,hashdata_o.toByteArray());
            archiveTimeStampV2Object=token;
            return true;
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    /**
     * Checks the token before hashing, because the digest algorithm is taken from the token's
     * imprint. The parts are then fed to the hasher in the same order as in the byte form.
     */
    private boolean verifyArchiveTimeStampTokenV2(Attribute unsignedAttr,SignedData sd,InputStream eContentInStream,X509Certificate tscert,Iterator<X509Certificate> it) throws PkiException
    {
        try{
            int attrindex=this.getUnsignedAttrIndex(unsignedAttr);
            if(attrindex<0)
                throw new PkiException("no such ArchiveTimeStampTokenV2");
            if(attrindex==0)
                throw new PkiException("no other attribute");
            if(unsignedAttr.getType().equals("1.2.840.113549.1.9.16.2.48")==false)
                throw new PkiException("not archive timestamp v2 attribute");
            SetOf soa=unsignedAttr.getValue();
            int soalen=soa.size();
            if(soalen<1)
                throw new PkiException("no ArchiveTimeStampTokenV2");
            if(soalen>1)
                throw new PkiException("ArchiveTimeStampTokenV2 to much "+soalen);
            SignedData token=new SignedData(soa.get(0).encode());
            if(it!=null)
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,it)==false)
                    return false;
            }
            else if(tscert!=null)
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,tscert)==false)
                    return false;
            }
            else
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher)==false)
                    return false;
            }
            ASN1Object aso=token.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
            TSTInfo info=new TSTInfo((Sequence)aso);
            MessageImprint imprint=info.getMessageImprint();
            AlgorithmIdentifier digestalgo=imprint.getHashAlgorithm();
            // Reinitialising discards any earlier digest state in the shared hasher.
            hasher.init(digestalgo);
            EncapsulatedContentInfo encap = sd.getEncapContentInfo();
            byte[]data=encap.getASN1Object().encode();
            hasher.update(data,0,data.length);
            if(sd.isDetached())
                hashUpdate(hasher,eContentInStream);
            Sequence signedDataSeq=(Sequence)sd.getASN1Object();
            ASN1Object aso_s=signedDataSeq.get("certificates");
            if(aso_s!=null)
            {
                data=aso_s.encode();
                hasher.update(data,0,data.length);
            }
            aso_s=signedDataSeq.get("crls");
            if(aso_s!=null)
            {
                data=aso_s.encode();
                hasher.update(data,0,data.length);
            }
            Sequence signerinfoSeq=this.getASN1Object();
            int soianum=signerinfoSeq.size();
            for (int idx = 0; idx < soianum-1; idx++)
            {
                data=signerinfoSeq.get(idx).encode();
                hasher.update(data,0,data.length);
            }
            TaggedValue unsignedattrsTag=newUnsignedAttrs(attrindex);
            data=unsignedattrsTag.encode();
            hasher.update(data,0,data.length);
            byte [] calcmessimp=hasher.digest();
            byte [] tck_mesdigest=imprint.getHashedMessage();
            // A mismatch throws rather than returning false; cert, time and token are recorded
            // only after it passes.
            if(Arrays.equals(calcmessimp,tck_mesdigest)==false)
                throw new MessageImprintMisMatchException();
            archiveTimeStampV2Cert=token.getSignCert(0);
            archiveTimeStampV2Time=info.getTime();
            archiveTimeStampV2Object=token;
            return true;
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    /**
     * The public overloads choose the certificate source for the token check: none, an explicit
     * TSA certificate or an iterator of candidates. Each passes the attribute object from this
     * cache straight through.
     */
    public boolean verifyArchiveTimeStampTokenV2(Attribute unsignedAttr,SignedData sd,byte[] eContent) throws PkiException
    {
        return verifyArchiveTimeStampTokenV2(unsignedAttr,sd,eContent,null,null);
    }
    public boolean verifyArchiveTimeStampTokenV2(Attribute unsignedAttr,SignedData sd,byte[] eContent,X509Certificate tscert) throws PkiException
    {
        return verifyArchiveTimeStampTokenV2(unsignedAttr,sd,eContent,tscert,null);
    }
    public boolean verifyArchiveTimeStampTokenV2(Attribute unsignedAttr,SignedData sd,byte[] eContent,Iterator<X509Certificate> it) throws PkiException
    {
        return verifyArchiveTimeStampTokenV2(unsignedAttr,sd,eContent,null,it);
    }
    public boolean verifyArchiveTimeStampTokenV2(Attribute unsignedAttr,SignedData sd,InputStream eContentInStream) throws PkiException
    {
        return verifyArchiveTimeStampTokenV2(unsignedAttr,sd,eContentInStream,null,null);
    }
    public boolean verifyArchiveTimeStampTokenV2(Attribute unsignedAttr,SignedData sd,InputStream eContentInStream,X509Certificate tscert) throws PkiException
    {
        return verifyArchiveTimeStampTokenV2(unsignedAttr,sd,eContentInStream,tscert,null);
    }
    public boolean verifyArchiveTimeStampTokenV2(Attribute unsignedAttr,SignedData sd,InputStream eContentInStream,Iterator<X509Certificate> it) throws PkiException
    {
        return verifyArchiveTimeStampTokenV2(unsignedAttr,sd,eContentInStream,null,it);
    }
    //Get all ArchiveTimeStamp V3 attributes
    public ArrayList<Attribute> getArchiveTimeStampV3Attributes() throws PkiException
    {
        return getUnsignedAttributes("0.4.0.1733.2.4");
    }
    //Get all ArchiveTimeStamp V2 attributes
    public ArrayList<Attribute> getArchiveTimeStampV2Attributes() throws PkiException
    {
        return getUnsignedAttributes("1.2.840.113549.1.9.16.2.48");
    }

    /**
     * Returns the cached Attribute objects themselves, in cache order, so they can be passed to
     * the archive verify methods, which find them by identity. The list is empty, never null, when
     * there are no unsigned attributes.
     */
    private ArrayList<Attribute> getUnsignedAttributes(String oid) throws PkiException
    {
        ArrayList<Attribute> ret=new ArrayList<Attribute>();
        if(unsignedAttrs==null)
            return ret;
        int soianum=unsignedAttrs.size();
        for(int i=0;i<soianum;i++)
        {
            Attribute unsignedAttr_Unsigned=unsignedAttrs.get(i);
            if(unsignedAttr_Unsigned.getType().equals(oid))
                ret.add(unsignedAttr_Unsigned);
        }
        return ret;
    }
    public Date getArchiveTimeStampV2Time() throws PkiException
    {
        return archiveTimeStampV2Time;
    }
    public X509Certificate getArchiveTimeStampV2Cert() throws PkiException
    {
        return archiveTimeStampV2Cert;
    }
    public SignedData getArchiveTimeStampV2Object() throws PkiException
    {
        return archiveTimeStampV2Object;
    }	
    /**
     * Reads the token inside a v3 archive attribute and returns the imprint's hash algorithm
     * without checking the token. That is the same algorithm the v3 verification uses for the
     * content digest.
     */
    public static AlgorithmIdentifier getArchiveTimeStampTokenV3HashAlgorithmIdentifier(Attribute unsignedAttr) throws PkiException
    {
        if(unsignedAttr.getType().equals("0.4.0.1733.2.4")==false)
            throw new PkiException("no archive timestamp v3 attribute");
        SetOf soa=unsignedAttr.getValue();
        int soalen=soa.size();
        if(soalen<1)
            throw new PkiException("no ArchiveTimeStampTokenV3");
        if(soalen>1)
            throw new PkiException("ArchiveTimeStampTokenV3 to much "+soalen);
        SignedData v3sd=new SignedData(soa.get(0).encode());
        ASN1Object aso=v3sd.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
        TSTInfo v3info=new TSTInfo((Sequence)aso);
        MessageImprint v3imprint=v3info.getMessageImprint();
        AlgorithmIdentifier digestalgo=v3imprint.getHashAlgorithm();
        return digestalgo;
    }
    /**
     * Checks the token, takes the hash index from the token's own unsigned attributes, and then
     * rebuilds the attach-time input under the imprint's algorithm. The input is the content-type
     * OID, the content digest, the SignerInfo fields except the last, and the index encoding.
     */
    private boolean verifyArchiveTimeStampTokenV3(Attribute unsignedAttr,SignedData sd,byte[] eContent,X509Certificate tscert,Iterator<X509Certificate> it) throws PkiException
    {
        try{
            if(hasher==null)
                throw new PkiException("no hasher");
            if(unsignedAttr.getType().equals("0.4.0.1733.2.4")==false)
                throw new PkiException("no archive timestamp v3 attribute");
            ATSHashIndex ats=null;
            ATSHashIndexV3 atsv3=null;			
            SetOf soa=unsignedAttr.getValue();
            int soalen=soa.size();
            if(soalen<1)
                throw new PkiException("no ArchiveTimeStampTokenV3");
            if(soalen>1)
                throw new PkiException("ArchiveTimeStampTokenV3 to much "+soalen);
            SignedData token=new SignedData(soa.get(0).encode());
            if(it!=null)
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,it)==false)
                    return false;
            }
            else if(tscert!=null)
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,tscert)==false)
                    return false;
            }
            else
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher)==false)
                    return false;
            }

            // Only the token's first SignerInfo is searched, and the first index attribute of
            // either type ends the search.
            SignerInfo si=token.getSignerInfos().get(0);
            //find the ATS hash index in the timestamp's unsigned attributes
            for(int i=0;i<si.unsignedAttrs.size();i++)
            {
                Attribute sui=si.unsignedAttrs.get(i);
                String oid=sui.getType();
                if(oid.equals("0.4.0.19122.1.5"))
                {

                    SetOf soa_ats=sui.getValue();
                    int soa_atslen=soa_ats.size();
                    if(soa_atslen<1)
                        throw new PkiException("no ArchiveHashIndexV3");
                    if(soa_atslen>1)
                        throw new PkiException("ArchiveHashIndexV3 to much "+soa_atslen);
                    atsv3=ATSHashIndexV3.decode(soa_ats.get(0).encode());
                    break;
                }
                else if(oid.equals("0.4.0.1733.2.5"))
                {
                    SetOf soa_ats=sui.getValue();
                    int soa_atslen=soa_ats.size();
                    if(soa_atslen<1)
                        throw new PkiException("no ArchiveHashIndex");
                    if(soa_atslen>1)
                        throw new PkiException("ArchiveHashIndex to much "+soa_atslen);
                    ats=ATSHashIndex.decode(soa_ats.get(0).encode());
                    break;
                }
            }
            if(ats==null&&atsv3==null)
                throw new PkiException("no ArchiveHashIndexV3 or ArchiveHashIndex");
            // Both fields are set from this token, so exactly one of them is non-null afterwards.
            this.atsHashIndex=ats;
            this.atsHashIndexV3=atsv3;
            ASN1Object aso=token.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
            TSTInfo v3info=new TSTInfo((Sequence)aso);
            MessageImprint v3imprint=v3info.getMessageImprint();
            AlgorithmIdentifier digestalgo=v3imprint.getHashAlgorithm();
            ByteArrayOutputStream hashdata=new ByteArrayOutputStream();
            EncapsulatedContentInfo encapsulatedContentInfo = sd.getEncapContentInfo();
            String contentType = encapsulatedContentInfo.getContentType();
            hashdata.write(new ObjectIdentifier(contentType).encode());
            byte[]hashvalue;
            if(sd.isDetached())
                hashvalue=hasher.hash(digestalgo,eContent,0,eContent.length);
            else
            {
                byte[]data=encapsulatedContentInfo.getTbs();
                hashvalue=hasher.hash(digestalgo,data,0,data.length);
            }
            hashdata.write(hashvalue);
            Sequence si_seq=this.getASN1Object();
            int soianum=si_seq.size();
            // Skips the last field, the unsigned attributes that hold this token, just as the
            // attach path left that field out.
            for (int idx = 0; idx < soianum-1; idx++)
            {
                hashdata.write(si_seq.get(idx).encode());
            }
            if(ats!=null)
                hashdata.write(ats.getASN1Object().encode());
            else
                hashdata.write(atsv3.getASN1Object().encode());
            // The concatenation is hashed once with the imprint algorithm and compared with the
            // token's hashed message.
            byte[] calcmessimp=hashdata.toByteArray();
            calcmessimp=hasher.hash(digestalgo,calcmessimp,0,calcmessimp.length);
            byte [] tck_mesdigest=v3imprint.getHashedMessage();
            if(Arrays.equals(calcmessimp,tck_mesdigest)==false)
                throw new MessageImprintMisMatchException();

            archiveTimeStampV3Cert=token.getSignCert(0);
            archiveTimeStampV3Time=v3info.getTime();
            archiveTimeStampV3Object=token;
            return true;
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    /**
     * Streaming form of the v3 check. The content digest comes from the stream when detached, and
     * the outer input is fed to the hasher piece by piece instead of being collected first.
     */
    private boolean verifyArchiveTimeStampTokenV3(Attribute unsignedAttr,SignedData sd,InputStream eContentInStream,X509Certificate tscert,Iterator<X509Certificate> it) throws PkiException
    {
        try{
            if(hasher==null)
                throw new PkiException("no hasher");
            if(unsignedAttr.getType().equals("0.4.0.1733.2.4")==false)
                throw new PkiException("no archive timestamp v3 attribute");
            ATSHashIndex ats=null;
            ATSHashIndexV3 atsv3=null;			
            SetOf soa=unsignedAttr.getValue();
            int soalen=soa.size();
            if(soalen<1)
                throw new PkiException("no ArchiveTimeStampTokenV3");
            if(soalen>1)
                throw new PkiException("ArchiveTimeStampTokenV3 to much "+soalen);
            SignedData token=new SignedData(soa.get(0).encode());
            if(it!=null)
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,it)==false)
                    return false;
            }
            else if(tscert!=null)
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher,tscert)==false)
                    return false;
            }
            else
            {
                if(TimeStampResp.verifyTimeStamp(token,this.verifier,this.hasher)==false)
                    return false;
            }

            SignerInfo si=token.getSignerInfos().get(0);
            //find the ATS hash index in the timestamp's unsigned attributes
            for(int i=0;i<si.unsignedAttrs.size();i++)
            {
                Attribute sui=si.unsignedAttrs.get(i);
                String oid=sui.getType();
                if(oid.equals("0.4.0.19122.1.5"))
                {

                    SetOf soa_ats=sui.getValue();
                    int soa_atslen=soa_ats.size();
                    if(soa_atslen<1)
                        throw new PkiException("no ArchiveHashIndexV3");
                    if(soa_atslen>1)
                        throw new PkiException("ArchiveHashIndexV3 to much "+soa_atslen);
                    atsv3=ATSHashIndexV3.decode(soa_ats.get(0).encode());
                    break;
                }
                else if(oid.equals("0.4.0.1733.2.5"))
                {
                    SetOf soa_ats=sui.getValue();
                    int soa_atslen=soa_ats.size();
                    if(soa_atslen<1)
                        throw new PkiException("no ArchiveHashIndex");
                    if(soa_atslen>1)
                        throw new PkiException("ArchiveHashIndex to much "+soa_atslen);
                    ats=ATSHashIndex.decode(soa_ats.get(0).encode());
                    break;
                }
            }
            if(ats==null&&atsv3==null)
                throw new PkiException("no ArchiveHashIndexV3 or ArchiveHashIndex");
            this.atsHashIndex=ats;
            this.atsHashIndexV3=atsv3;
            ASN1Object aso=token.getEncapContentInfo().getContentObject(TSTInfo.getASN1Type());
            TSTInfo v3info=new TSTInfo((Sequence)aso);
            MessageImprint v3imprint=v3info.getMessageImprint();
            AlgorithmIdentifier digestalgo=v3imprint.getHashAlgorithm();
            EncapsulatedContentInfo encapsulatedContentInfo = sd.getEncapContentInfo();
            String contentType = encapsulatedContentInfo.getContentType();
            byte[]hashvalue;
            // The content digest is finished before the outer hash starts, since both use the same
            // hasher. The init that follows resets it for the outer digest.
            if(sd.isDetached())
            {
                hasher.init(digestalgo);
                hashUpdate(hasher,eContentInStream);
                hashvalue=hasher.digest();
            }
            else
            {
                byte[]data=encapsulatedContentInfo.getTbs();
                hashvalue=hasher.hash(digestalgo,data,0,data.length);
            }

            hasher.init(digestalgo);

            byte[]data=new ObjectIdentifier(contentType).encode();
            hasher.update(data,0,data.length);
            hasher.update(hashvalue,0,hashvalue.length);
            Sequence si_seq=this.getASN1Object();
            int soianum=si_seq.size();
            for (int idx = 0; idx < soianum-1; idx++)
            {
                data=si_seq.get(idx).encode();
                hasher.update(data,0,data.length);
            }
            if(ats!=null)
                data=ats.getASN1Object().encode();
            else
                data=atsv3.getASN1Object().encode();
            hasher.update(data,0,data.length);
            byte[] calcmessimp=hasher.digest();
            byte [] tck_mesdigest=v3imprint.getHashedMessage();
            if(Arrays.equals(calcmessimp,tck_mesdigest)==false)
                throw new MessageImprintMisMatchException();

            archiveTimeStampV3Cert=token.getSignCert(0);
            archiveTimeStampV3Time=v3info.getTime();
            archiveTimeStampV3Object=token;
            return true;
        }
        catch(IOException e)
        {
            throw new PkiException("io error",e);
        }
    }
    /**
     * Byte-array overloads; they differ only in the certificate source used for the token check.
     */
    public boolean verifyArchiveTimeStampTokenV3(Attribute unsignedAttr,SignedData sd,byte[] eContent) throws PkiException
    {
        return verifyArchiveTimeStampTokenV3(unsignedAttr,sd,eContent,null,null);
    }
    public boolean verifyArchiveTimeStampTokenV3(Attribute unsignedAttr,SignedData sd,byte[] eContent,X509Certificate tscert) throws PkiException
    {
        return verifyArchiveTimeStampTokenV3(unsignedAttr,sd,eContent,tscert,null);
    }
    public boolean verifyArchiveTimeStampTokenV3(Attribute unsignedAttr,SignedData sd,InputStream eContentInStream,Iterator<X509Certificate> it) throws PkiException
    {
        return verifyArchiveTimeStampTokenV3(unsignedAttr,sd,eContentInStream,null,it);
    }
    /**
     * Stream overloads. The stream is read only when the SignerInfo's SignedData is detached.
     */
    public boolean verifyArchiveTimeStampTokenV3(Attribute unsignedAttr,SignedData sd,InputStream eContentInStream) throws PkiException
    {
        return verifyArchiveTimeStampTokenV3(unsignedAttr,sd,eContentInStream,null,null);
    }
    public boolean verifyArchiveTimeStampTokenV3(Attribute unsignedAttr,SignedData sd,InputStream eContentInStream,X509Certificate tscert) throws PkiException
    {
        return verifyArchiveTimeStampTokenV3(unsignedAttr,sd,eContentInStream,tscert,null);
    }
    public boolean verifyArchiveTimeStampTokenV3(Attribute unsignedAttr,SignedData sd,byte[] eContent,Iterator<X509Certificate> it) throws PkiException
    {
        return verifyArchiveTimeStampTokenV3(unsignedAttr,sd,eContent,null,it);
    }
    public Date getArchiveTimeStampV3Time() throws PkiException
    {
        return archiveTimeStampV3Time;
    }
    public X509Certificate getArchiveTimeStampV3Cert() throws PkiException
    {
        return archiveTimeStampV3Cert;
    }
    public SignedData getArchiveTimeStampV3Object() throws PkiException
    {
        return archiveTimeStampV3Object;
    }		
    /**
     * Set by the v3 attach and verify methods to the index of the last v3 token handled; null
     * otherwise.
     */
    public ATSHashIndex getATSHashIndex() throws PkiException
    {
        return this.atsHashIndex;
    }	
    public ATSHashIndexV3 getATSHashIndexV3() throws PkiException
    {
        return this.atsHashIndexV3;
    }	
    public boolean hasCMSAlgorithmProtection()
    {
        // The presence checks below use the signed attributes. They return false both when the
        // attribute is missing and when reading the signed attributes fails.
        return hasSignedAttr("1.2.840.113549.1.9.52");
    }
    public boolean hasSigningTime()
    {
        return hasSignedAttr("1.2.840.113549.1.9.5");
    }
    /**
     * Swallows PkiException so the public presence checks never throw.
     */
    private boolean hasSignedAttr(String oid)
    {
        try{
            Attributes signedAttrs = getSignedAttrs();
            if (signedAttrs == null)
                return false;
            Attribute signedAttr=signedAttrs.get(oid);
            if (signedAttr == null)
                return false;
            return true;
        }
        catch(PkiException e)
        {
            return false;
        }
    }
    /**
     * Returns null when there are no signed attributes or no signing-time attribute, and throws
     * when the value count is not exactly one. The value is converted to the Time schema before
     * the Date is taken.
     */
    public Date getSigningTime() throws PkiException
    {
        Attributes signedAttrs = getSignedAttrs();
        if (signedAttrs == null)
            return null;
        Attribute signingTimeAttr=signedAttrs.get("1.2.840.113549.1.9.5");
        if (signingTimeAttr == null)
            return null;
        SetOf soa=signingTimeAttr.getValue();
        if (soa.size() != 1)
            throw new PkiException("too much signing time");
        Time signingtime=new Time(soa.get(0).to(Time.getASN1Type()));
        return signingtime.getTime();
    }			
    public boolean hasAdbeRevocationInfoArchival()
    {
        return hasSignedAttr("1.2.840.113583.1.1.8");
    }
    /**
     * Same lookup rules as getSigningTime: null when absent, and an exception when the value count
     * is not exactly one.
     */
    public AdbeRevocationInfoArchival getAdbeRevocationInfoArchival() throws PkiException
    {
        Attributes signedAttrs = getSignedAttrs();
        if (signedAttrs == null)
            return null;
        Attribute signedAttr=signedAttrs.get("1.2.840.113583.1.1.8");
        if (signedAttr == null)
            return null;
        SetOf soa=signedAttr.getValue();
        if (soa.size() != 1)
            throw new PkiException("too much adbe-revocationInfoArchival");
        // A decoded attribute value arrives untyped and is converted before it is wrapped.
        return new AdbeRevocationInfoArchival((Sequence)soa.get(0).to(AdbeRevocationInfoArchival.getASN1Type()));
    }			
    /**
     * The attribute is optional, and when absent nothing is checked. When present it must hold
     * exactly one value that converts to the protection schema, name a signature algorithm, name
     * no MAC algorithm, and agree with both stored algorithms by matchAlgorithm. Each failure
     * throws.
     */
    private void matchAlgorithmProtection(Attributes signedAttrs) throws
            PkiException {
        Attribute cmsAlgorithmProtect =signedAttrs.get("1.2.840.113549.1.9.52");
        if (cmsAlgorithmProtect == null)
            return;
        SetOf soa = cmsAlgorithmProtect.getValue();
        if (soa.size() != 1)
            throw new PkiException("bad CMSAlgorithmProtection Attribute");
        CMSAlgorithmProtection protection = null;
        ASN1Object aso = soa.get(0).to(CMSAlgorithmProtection.getASN1Type());
        if(aso!=null)
            protection=new CMSAlgorithmProtection((Sequence)aso);
        else
            throw new PkiException("bad CMSAlgorithmProtection Attribute");
        AlgorithmIdentifier digestAlgorithm = protection.getDigestAlgorithm();
        AlgorithmIdentifier signatureAlgorithm = protection.
                                                 getSignatureAlgorithm();
        if (signatureAlgorithm == null)
            throw new PkiException(
                    "bad CMSAlgorithmProtection Attribute,no signalgo");
        if (protection.getMacAlgorithm() != null)
            throw new PkiException(
                    "bad CMSAlgorithmProtection Attribute,has macalgo");
        // Compared with the stored signature algorithm, not with the derived one from
        // getTrueSignatureAlgorithm.
        boolean match=this.matchAlgorithm(digestAlgorithm,getDigestAlgorithm());
        if(match==false)
            throw new PkiException(
                    "CMSAlgorithmProtection Attribute,hash algo mismatch");
        match=this.matchAlgorithm(signatureAlgorithm,getSignatureAlgorithm());
        if(match==false)
            throw new PkiException(
                    "CMSAlgorithmProtection Attribute,sign algo mismatch");
    }
    /**
     * Equal encodings match at once. Otherwise the OIDs must agree, and the parameters may differ
     * only between absent and NULL. For example, one OID with NULL parameters against the same OID
     * with none gives true, while two different non-NULL parameter values give false.
     */
    private boolean matchAlgorithm(AlgorithmIdentifier algo1,AlgorithmIdentifier algo2) throws PkiException
    {
        byte []algoBuf1=algo1.getASN1Object().encode();
        byte []algoBuf2=algo2.getASN1Object().encode();
        if(Arrays.equals(algoBuf1,algoBuf2)==true)
            return true;
        String oid1=algo1.getOid();
        String oid2=algo2.getOid();
        if(oid1.equals(oid2)==false)
            return false;
        boolean hasparam1=algo1.hasParam();
        boolean hasparam2=algo2.hasParam();
        if(hasparam1==false&&(hasparam2==false||algo2.hasNullParam()))
            return true;
        if(hasparam2==false&&(hasparam1==false||algo1.hasNullParam()))
            return true;
        return false;
    }
}
