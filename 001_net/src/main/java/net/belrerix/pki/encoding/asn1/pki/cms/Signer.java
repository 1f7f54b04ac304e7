/*
 * Builds a CMS SignerInfo for one signing certificate and one signing implementation.
 * Configuration calls set the algorithm, the signer identifier type, signed and unsigned
 * attributes and optional time stamp servers. sign then either signs the content itself or, when
 * hasSignedAttribute says so, adds content type, message digest and optional attributes, encodes
 * them and signs that encoding. toSignerInfo assembles the result, and toUnsignedAttributes may
 * fetch a signature time stamp over the stored signature value. For external signing,
 * getSignedAttributesEncode produces the bytes to sign and a setSignatureValue overload wraps the
 * returned value; setSignatureAlgorithm must run before any sign or setSignatureValue call.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.Time;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.tsp.HttpGetTimeStamp;

/**
 * Each sign call reads and writes instance fields such as signedAttributes, signature and the time
 * stamp results, so calls on one instance have to run one after another.
 */
public final class Signer {

    private X509Certificate cert;
    private Signable signer;
    /**
     * 1 selects issuer and serial number, 2 the key identifier; setSignerIdType rejects anything
     * else, and getVersion turns the value into SignerInfo version 1 or 3.
     */
    private int signerIdType = 1;
    /**
     * Signature algorithm exactly as the caller gave it, passed to Signable.sign; it is null until
     * setSignatureAlgorithm succeeds, and sign and setSignatureValue refuse to run while it is
     * null.
     */
    private AlgorithmIdentifier trueSignAlgo;
    /**
     * Digest algorithm derived from trueSignAlgo, used for the message digest attribute and
     * written into the SignerInfo.
     */
    private AlgorithmIdentifier hashAlgo;
    /**
     * Algorithm written into the SignerInfo; it equals trueSignAlgo except for the OIDs
     * toSignAlgorithm rewrites, and toSignerInfo replaces it when returnCAdES is true.
     */
    private AlgorithmIdentifier signAlgo;
    /**
     * Caller-added signed attributes in insertion order; sign appends its own entries temporarily
     * and trims them back afterwards.
     */
    private ArrayList<Attribute> signedAttributes = new ArrayList<Attribute>();
    /**
     * Caller-added unsigned attributes, copied after any signature time stamp in
     * toUnsignedAttributes.
     */
    private ArrayList<Attribute> unsignedAttributes = new ArrayList<Attribute>();
    //不带签名属性时，是否强制生成签名属性。
    private boolean useSignedAttributes = false;
    /**
     * This and the verifier and random generator below are optional and are handed to
     * HttpGetTimeStamp only when non-null.
     */
    private IHttp http = null;
    /**
     * A non-null URL makes sign request a time stamp over the raw content and add it as a signed
     * attribute.
     */
    private String contentTimeStampUrl = null;
    private AlgorithmIdentifier contentTimeStampHashAlgo = null;
    /**
     * Time and certificate of the latest content time stamp; both are null until one has been
     * obtained.
     */
    private Date contentTimeStampTime = null;
    private X509Certificate contentTimeStampCert = null;
    /**
     * A non-null URL makes every later SignerInfo carry a time stamp over its signature value as
     * an unsigned attribute.
     */
    private String signatureTimeStampUrl = null;
    private AlgorithmIdentifier signatureTimeStampHashAlgo = null;
    private Date signatureTimeStampTime = null;
    private X509Certificate signatureTimeStampCert = null;
    /**
     * Latest signature value; it is the data sent for the signature time stamp, so it must be set
     * before toUnsignedAttributes runs.
     */
    private byte[] signature;
    private Verifible verifier;
    private SecureRandomGenerator randGenerator;
    //是否强制生成CMSAlgorithmProtection属性
    private boolean useCMSAlgorithmProtection = false;

    /**
     * 签名者初始化。
     *
     * @param cert :签名证书
     * @param signer :签名实现
     * @exception PkiException 证书不能用于签名或不在有效期内。
     */
    public Signer(X509Certificate cert, Signable signer) throws PkiException {
        // Certificate usage is checked before validity, so a certificate failing both reports not
        // sign cert.
        if (!isSignCert(cert)) {
            throw new PkiException("not sign cert");
        }
        if (!cert.isInValidity()) {
            throw new PkiException("cert is not in validity");
        }
        this.cert = cert;
        this.signer = signer;
    }

    /**
     * Runs no checks and leaves cert and signer null; sign calls signer.sign and so needs a
     * Signable, while the setSignatureValue overloads never call it.
     */
    public Signer() {
        this.cert = null;
        this.signer = null;
    }

    /**
     * 设置签名者标识类型。
     *
     * @param signerIdType :1 为颁发者和序列号，2 为密钥标识符
     */
    public void setSignerIdType(int signerIdType) throws PkiException {
        // Only 1 and 2 are accepted, and the field keeps its old value when this check throws.
        if (signerIdType != 1
                && signerIdType != 2) {
            throw new PkiException("bad SignerIdType: " + signerIdType);
        }
        this.signerIdType = signerIdType;
    }

    /**
     * 设置签名算法，同时得到对应的摘要算法和签名算法标识。
     */
    public void setSignatureAlgorithm(AlgorithmIdentifier trueSignAlgo) throws PkiException {
        // Both derivations run before any field is assigned, so an unknown OID makes
        // toHashAlgorithm throw and leaves all three fields unchanged.
        this.hashAlgo = toHashAlgorithm(trueSignAlgo);
        this.signAlgo = toSignAlgorithm(trueSignAlgo);
        this.trueSignAlgo = trueSignAlgo;
    }

    /**
     * 添加签名属性。
     */
    public void addSignedAttribute(Attribute attribute) throws PkiException {
        // Duplicates are kept; only the set methods remove earlier attributes of the same type.
        this.signedAttributes.add(attribute);
    }

    /**
     * 设置签名时间属性，已有的签名时间属性会被替换。
     */
    public void setSigningTime(Date signingTime) throws PkiException {
        // The attribute is built before the old one is deleted, so a failure in Time leaves the
        // existing signing time in place.
        Attribute attribute = new Attribute("1.2.840.113549.1.9.5", new Time(signingTime).getASN1Object());
        deleteSignedAttribute("1.2.840.113549.1.9.5");
        addSignedAttribute(attribute);
    }

    private void deleteSignedAttribute(String objectID) throws PkiException {
        // Walks backwards so removing index i does not shift elements still to be checked; every
        // match is removed, e.g. [A, T, B, T] with T deleted becomes [A, B].
        for (int i = signedAttributes.size() - 1; i >= 0; --i) {
            Attribute att = signedAttributes.get(i);
            if (att.getType().equals(objectID)) {
                signedAttributes.remove(i);
            }
        }
    }

    /**
     * 设置Adobe吊销信息属性，已有的同类属性会被替换。
     */
    public void setAdbeRevocationInfoArchival(AdbeRevocationInfoArchival adbeRevocationInfoArchival) throws PkiException {
        // Same replace pattern as setSigningTime, keyed on this attribute type.
        Attribute attribute = new Attribute("1.2.840.113583.1.1.8", adbeRevocationInfoArchival.getASN1Object());
        deleteSignedAttribute("1.2.840.113583.1.1.8");
        addSignedAttribute(attribute);
    }

    /**
     * 设置签名证书属性，已有的同类属性会被替换。
     */
    public void setSigningCertificateAttribute(SigningCertificate signingCertificate) throws PkiException {
        Attribute attribute = new Attribute(
                "1.2.840.113549.1.9.16.2.12",
                signingCertificate.getASN1Object());
        deleteSignedAttribute("1.2.840.113549.1.9.16.2.12");
        addSignedAttribute(attribute);
    }

    /**
     * 由证书生成签名证书属性。
     */
    public void setSigningCertificateAttribute(X509Certificate cert, Hashable hash,
            boolean useEcdsaParams) throws PkiException {
        // Wraps a single ESSCertID in a SigningCertificate with null as its second argument, then
        // replaces any existing attribute through the overload above.
        ESSCertID essCertID = new ESSCertID(cert, hash, useEcdsaParams);
        ArrayList<ESSCertID> certIDs = new ArrayList<ESSCertID>();
        certIDs.add(essCertID);
        SigningCertificate signingCertificate = new SigningCertificate(certIDs, null);
        setSigningCertificateAttribute(signingCertificate);
    }

    /**
     * 设置签名证书V2属性，已有的同类属性会被替换。
     */
    public void setSigningCertificateV2Attribute(SigningCertificateV2 signingCertificateV2) throws PkiException {
        Attribute attribute = new Attribute("1.2.840.113549.1.9.16.2.47",
                signingCertificateV2.getASN1Object());
        deleteSignedAttribute("1.2.840.113549.1.9.16.2.47");
        addSignedAttribute(attribute);
    }

    /**
     * 由证书生成签名证书V2属性。
     *
     * @param signAlgo :[AlgorithmIdentifier]算法
     * @param cert :[X509Certificate]证书
     * @param hash :[Hashable]摘要实现
     */
    public void setSigningCertificateV2Attribute(AlgorithmIdentifier signAlgo,
            X509Certificate cert, Hashable hash, boolean useEcdsaParams) throws PkiException {
        // Same as the version one builder, except that signAlgo is also handed to ESSCertIDv2.
        ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(signAlgo, cert, hash, useEcdsaParams);
        ArrayList<ESSCertIDv2> certIDs = new ArrayList<ESSCertIDv2>();
        certIDs.add(essCertIDv2);
        SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(certIDs, null);
        setSigningCertificateV2Attribute(signingCertificateV2);
    }

    /**
     * 添加非签名属性。
     */
    public void addUnsignedAttribute(Attribute attribute) throws PkiException {
        // No deduplication; these attributes go into every SignerInfo built afterwards, placed
        // after any signature time stamp.
        this.unsignedAttributes.add(attribute);
    }

    /**
     * 是否强制生成签名属性。
     */
    public void setUseSignedAttributes(boolean useSignedAttributes) {
        // When true, hasSignedAttribute returns true even for plain data with no other attributes.
        this.useSignedAttributes = useSignedAttributes;
    }

    /**
     * 是否添加CMSAlgorithmProtection签名属性。
     */
    public void setUseCMSAlgorithmProtection(boolean useCMSAlgorithmProtection) {
        // Setting this also forces signed attributes, because hasSignedAttribute checks the flag.
        this.useCMSAlgorithmProtection = useCMSAlgorithmProtection;
    }

    /**
     * 对数据签名，生成SignerInfo。
     *
     * @param contentType :[string]签名内容的数据类型的oid
     * @param tbs :[bytes]欲签名的内容
     * @param hash :[Hashable]摘要实现
     * @param returnCAdES :[boolean]为true时id-data使用国密的数据类型oid，签名算法使用SM2
     * @exception PkiException 常规 PKI 异常。
     */
    public SignerInfo sign(String contentType, byte[] tbs, Hashable hash,
            boolean returnCAdES) throws PkiException {
        // Checked first because hashAlgo, signAlgo and trueSignAlgo are all set together by
        // setSignatureAlgorithm.
        if (this.trueSignAlgo == null) {
            throw new PkiException("no sign algorithm");
        }
        // Stays null when no signed attributes are built, and toSignerInfo then produces a
        // SignerInfo without them.
        Attributes signedAttrs = null;
        // Without signed attributes the signature covers tbs itself; with them it covers the
        // encoded attribute set.
        byte[] data = tbs;
        // The content type, message digest, optional content time stamp and optional
        // CMSAlgorithmProtection attributes are appended to the instance's signedAttributes list.
        // They are removed again before this call returns, so a second sign on the same Signer
        // starts with only the attributes the caller added.
        if (hasSignedAttribute(contentType)) {
            // With two caller attributes baseSize is 2; the list may grow to 6 during the call and
            // is trimmed back to 2 in the finally block, even when hashing or the time stamp
            // request throws.
            int baseSize = signedAttributes.size();
            try {
                // A null contentType adds no content type attribute, although hasSignedAttribute
                // still reports true for it.
                if (contentType != null) {
                    // The swap applies only to this exact OID; any other content type is written
                    // unchanged even when returnCAdES is true.
                    if (returnCAdES && contentType.equals("1.2.840.113549.1.7.1")) {
                        // id-data，国密规范为1.2.156.10197.6.1.4.2.1
                        addContentTypeAttribute("1.2.156.10197.6.1.4.2.1");
                    } else {
                        addContentTypeAttribute(contentType);
                    }
                }

                // The digest covers the whole tbs array with the algorithm derived in
                // setSignatureAlgorithm, and hash must be non-null on this path.
                byte[] messageDigest = hash.hash(this.hashAlgo, tbs,
                        0, tbs.length);
                addMessageDigestAttribute(messageDigest);

                if (this.contentTimeStampUrl != null) {
                    // The content time stamp is requested over tbs, not over the digest, using the
                    // Hashable passed to sign.
                    addContentTimeStampAttribute(hash, tbs);
                }
                if (this.useCMSAlgorithmProtection) {
                    // Built from the hashAlgo and signAlgo fields as they stand at this point.
                    addCMSAlgorithmProtectionAttribute();
                }
                // The list now holds at least the message digest attribute, so toAttributes cannot
                // return null here, and the encoding is taken before the finally block trims the
                // list.
                signedAttrs = toAttributes(signedAttributes, true);
                data = signedAttrs.getASN1Object().encode();
            } finally {
                truncateSignedAttributes(baseSize);
            }

        }
        // The value is kept in the field as well as passed on, because the signature time stamp
        // requested later is computed over it.
        signature = signer.sign(trueSignAlgo, data, 0, data.length);
        // The Hashable passed here is used for the signature time stamp request when one is
        // configured.
        SignerInfo signerInfo = toSignerInfo(
                returnCAdES, signedAttrs, signature, hash);
        return signerInfo;

    }

    /**
     * 对数据签名，生成SignerInfo。
     *
     * @param contentType :[string]签名内容的数据类型的oid
     * @param tbs :[bytes]欲签名的内容
     * @param hash :[Hashable]摘要实现
     * @exception PkiException 常规 PKI 异常。
     */
    public SignerInfo sign(String contentType, byte[] tbs, Hashable hash)
            throws PkiException {
        // Same as sign with returnCAdES false: no content type swap, and signAlgo is left as
        // derived.
        return sign(contentType, tbs, hash, false);
    }

    /**
     * 获取签名属性的编码，用于在外部计算签名值。
     */
    public byte[] getSignedAttributesEncode(String contentType, byte[] messageDigest)
            throws PkiException {
        // A content time stamp needs the content itself, which this method does not receive, so
        // the setting is rejected.
        if (this.contentTimeStampUrl != null) {
            throw new PkiException("unsupported content-time-stamp");
        }
        // Copies the caller attributes into a new list so this call leaves the instance list
        // unchanged.
        ArrayList<Attribute> al = new ArrayList<Attribute>();
        for (int i = 0, len = signedAttributes.size(); i < len; ++i) {
            al.add(signedAttributes.get(i));
        }

        // Appends content type then message digest after the caller attributes, the order
        // setSignatureValue uses, so its SignerInfo carries the encoding signed here as long as
        // signedAttributes does not change in between; no CMSAlgorithmProtection attribute is
        // added on this path.
        al.add(new Attribute("1.2.840.113549.1.9.3", new ObjectIdentifier(contentType)));
        al.add(new Attribute("1.2.840.113549.1.9.4", new OctetString(messageDigest)));

        Attributes signedAttrs = toAttributes(al, true);
        byte[] data = signedAttrs.getASN1Object().encode();
        return data;
    }

    /**
     * 设置外部计算的签名值，与getSignedAttributesEncode对应。
     */
    public SignerInfo setSignatureValue(String contentType, byte[] messageDigest,
            byte[] signatureValue) throws PkiException {
        // Delegates with returnCAdES false.
        return setSignatureValue(false, contentType, messageDigest, signatureValue);
    }

    /**
     * 设置外部计算的签名值，生成带签名属性的SignerInfo。
     */
    public SignerInfo setSignatureValue(boolean returnCAdES, String contentType, byte[] messageDigest,
            byte[] signatureValue) throws PkiException {
        if (this.trueSignAlgo == null) {
            throw new PkiException("no sign algorithm");
        }
        // The content type is written as given, without the swap that sign makes for returnCAdES,
        // because getSignedAttributesEncode encoded it unchanged and the signature covers that
        // encoding. Unlike sign, this path does not check for a null contentType. Here the
        // attributes are appended to signedAttributes and persist.
        addContentTypeAttribute(contentType);
        addMessageDigestAttribute(messageDigest);

        Attributes signedAttrs = toAttributes(signedAttributes, true);

        // messageDigest is used as given with no hashing here, and null is passed as hasher, so
        // any signature time stamp request gets no Hashable from this path.
        SignerInfo signerInfo = toSignerInfo(returnCAdES, signedAttrs, signatureValue, null);
        return signerInfo;

    }

    /**
     * 设置外部计算的签名值，生成不带签名属性的SignerInfo。
     */
    public SignerInfo setSignatureValue(boolean returnCAdES, byte[] signatureValue)
            throws PkiException {
        if (this.trueSignAlgo == null) {
            throw new PkiException("no sign algorithm");
        }

        // Passes null attributes, so the SignerInfo has no signed attributes and signatureValue
        // has to be a signature made without them.
        SignerInfo signerInfo = toSignerInfo(returnCAdES, null, signatureValue, null);
        return signerInfo;
    }

    int getVersion() {
        // 1 for the issuer and serial number form, 3 for the key identifier form; setSignerIdType
        // keeps every other value out of the field.
        if (signerIdType == 1) {
            return 1;
        } else {
            return 3;
        }
    }

    Signable getSignable() {
        return (this.signer);
    }

    AlgorithmIdentifier getTrueSignAlgo() {
        return (this.trueSignAlgo);
    }

    public X509Certificate getCert() {
        return (this.cert);
    }

    private SignerInfo toSignerInfo(boolean returnCAdES, Attributes signedAttrs,
            byte[] signatureValue, Hashable hasher)
            throws PkiException {
        // The identifier form follows signerIdType and is built from this.cert.
        SignerIdentifier signerID = new SignerIdentifier(
                signerIdType, this.cert);

        // Replaces the signAlgo field with an OID carrying a null parameter, and the field keeps
        // that value after this call.
        if (returnCAdES) {
            signAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.301.1");
        }
        // Stored before the SignerInfo constructor arguments are evaluated, because
        // toUnsignedAttributes sends this.signature to the signature time stamp server.
        this.signature = signatureValue;
        SignerInfo signerInfo = new SignerInfo(signerID, hashAlgo, signedAttrs, signAlgo,
                signatureValue, toUnsignedAttributes(hasher));
        signerInfo.setSignCert(this.cert);
        return (signerInfo);
    }

    private Attributes toAttributes(
            ArrayList<Attribute> attrs, boolean truecmssetofsort)
            throws PkiException {
        // An empty list gives null rather than an empty set, which toSignerInfo passes on as
        // having no attributes.
        if (attrs.size() == 0) {
            return (null);
        }

        // The flag goes to Attributes unchanged; this class passes true for signed attributes and
        // builds unsigned ones with false.
        Attributes signedAttrbs = new Attributes(truecmssetofsort);

        for (int i = 0; i < attrs.size(); ++i) {
            signedAttrbs.add(attrs.get(i));
        }
        return (signedAttrbs);
    }

    private void truncateSignedAttributes(int size) {
        // Removes from the end, so attributes present before sign started keep their positions;
        // nothing happens when the list is already at or below size.
        while (signedAttributes.size() > size) {
            signedAttributes.remove(signedAttributes.size() - 1);
        }
    }

    private void addContentTypeAttribute(String contentType)
            throws PkiException {
        Attribute contentTypeAttribute = new Attribute(
                "1.2.840.113549.1.9.3",
                new ObjectIdentifier(contentType));
        // Appends to signedAttributes; sign removes it again afterwards, setSignatureValue leaves
        // it there.
        addSignedAttribute(contentTypeAttribute);
    }

    private void addMessageDigestAttribute(final byte[] messageDigest)
            throws PkiException {
        // Wraps the digest bytes in an OctetString and appends the attribute the same way as the
        // content type.
        Attribute contentTypeAttribute = new Attribute(
                "1.2.840.113549.1.9.4",
                new OctetString(messageDigest));
        addSignedAttribute(contentTypeAttribute);
    }

    /**
     * 添加内容时间戳签名属性，并记录时间戳中的时间。
     */
    private void addContentTimeStampAttribute(Hashable hash, byte[] tbs)
            throws PkiException {
        // Performs the network request first; any failure propagates before the attribute is
        // added.
        TimeStampRespInfo timeStampRespInfo = getContentTimeStampToken(tbs, hash);
        Attribute contentTimeStampAttribute = new Attribute(
                "1.2.840.113549.1.9.16.2.20",
                timeStampRespInfo.getTokenObject());
        addSignedAttribute(contentTimeStampAttribute);
        // The time and certificate are recorded only after the attribute was added, so a failed
        // request leaves the previous ones.
        this.contentTimeStampTime = timeStampRespInfo.getTime();
        this.contentTimeStampCert = timeStampRespInfo.getCert();
    }

    /**
     * 添加CMSAlgorithmProtection签名属性。
     */
    private void addCMSAlgorithmProtectionAttribute() throws PkiException {
        // Reads the current hashAlgo and signAlgo fields, so setSignatureAlgorithm must have run.
        CMSAlgorithmProtection algorithmProtection = CMSAlgorithmProtection.newSignAlgorithmProtection(this.hashAlgo, this.signAlgo);
        addSignedAttribute(new Attribute(
                "1.2.840.113549.1.9.52",
                algorithmProtection.getASN1Object()));
    }

    boolean hasSignedAttribute(String contentType) {
        // Returns false only when neither flag is set, there are no caller attributes, contentType
        // equals one of the two data OIDs and no content time stamp URL is set; a fresh Signer
        // signing plain data signs tbs directly, the same call after setSigningTime builds signed
        // attributes.
        if (this.useSignedAttributes) {
            return true;
        }
        if (this.useCMSAlgorithmProtection) {
            return true;
        }
        if (signedAttributes.size() > 0) {
            return true;
        }
        // A null contentType counts as needing signed attributes, though sign then adds no content
        // type attribute.
        if (contentType == null) {
            return true;
        }
        if (contentType.equals("1.2.840.113549.1.7.1")
                || contentType.equals("1.2.156.10197.6.1.4.2.1")) {
            if (this.contentTimeStampUrl != null) {
                return true;
            }
            return false;
        }
        // Any other content type always gets signed attributes.
        return true;
    }

    private boolean isSignCert(X509Certificate cert) {

        // A certificate without extensions, or without the extension looked up here, is accepted.
        try {
            Extensions keyUsages = cert.getExtensions();
            if (keyUsages == null) {
                return true;
            }
            Extension kuExtension = keyUsages.get("2.5.29.15");
            if (kuExtension == null) {
                return true;
            }
            NamedBitStringExtension kus = (NamedBitStringExtension) kuExtension
                    .getExtensionObject();

            // Accepts when any of bits 0, 1, 5 or 6 is set; a value with only other bits set is
            // rejected.
            if (kus.isSet(0) || kus.isSet(1) || kus.isSet(5) || kus.isSet(6)) {
                // 只有以上用途的才能用来电子签名
                return true;
            }

            return false;
        } catch (PkiException e) {
            // A PkiException while reading extensions rejects the certificate, and the constructor
            // then throws not sign cert.
            return false;
        }

    }

    /**
     * 由签名算法得到对应的摘要算法。
     */
    private AlgorithmIdentifier toHashAlgorithm(AlgorithmIdentifier signatureAlgorithm)
            throws PkiException {
        // Maps each supported signature OID to one digest OID by exact string match; several
        // signature OIDs share one digest OID.
        String algOid = signatureAlgorithm.getOid();
        if (algOid.equals("1.2.840.113549.1.1.5")
                || algOid.equals("1.2.840.10045.4.1")
                || algOid.equals("1.2.840.10040.4.3")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
        } else if (algOid.equals("1.2.840.113549.1.1.4")) {
            // This branch and the next build their result with CreateAlgorithmIdentifierNullParam
            // while the others use CreateAlgorithmIdentifier, so the parameter form depends on the
            // branch taken.
            return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.5");
        } else if (algOid.equals("1.2.840.113549.1.1.2")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.2");
        } else if (algOid.equals("1.2.840.113549.1.1.14")
                || algOid.equals("1.2.840.10045.4.3.1")
                || algOid.equals("2.16.840.1.101.3.4.3.1")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.4");
        } else if (algOid.equals("1.2.840.113549.1.1.11")
                || algOid.equals("1.2.840.10045.4.3.2")
                || algOid.equals("2.16.840.1.101.3.4.3.2")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
        } else if (algOid.equals("1.2.840.113549.1.1.12")
                || algOid.equals("1.2.840.10045.4.3.3")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2");
        } else if (algOid.equals("1.2.840.113549.1.1.13")
                || algOid.equals("1.2.840.10045.4.3.4")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3");
        } else if (algOid.equals("1.2.156.10197.1.504")
                || algOid.equals("1.2.156.10197.1.501")
                || algOid.equals("1.2.156.10197.1.301.1")) {
            // The OID that toSignerInfo writes when returnCAdES is true is in this group, so it is
            // also accepted as an input algorithm.
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.401");
        } else if (algOid.equals("1.2.840.113549.1.1.15")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.5");
        } else if (algOid.equals("1.2.840.113549.1.1.16")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.6");
        } else if (algOid.equals("2.16.840.1.101.3.4.3.13") || algOid.equals("2.16.840.1.101.3.4.3.9")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.7");
        } else if (algOid.equals("2.16.840.1.101.3.4.3.14") || algOid.equals("2.16.840.1.101.3.4.3.10")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.8");
        } else if (algOid.equals("2.16.840.1.101.3.4.3.15") || algOid.equals("2.16.840.1.101.3.4.3.11")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
        } else if (algOid.equals("2.16.840.1.101.3.4.3.16") || algOid.equals("2.16.840.1.101.3.4.3.12")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.10");
        }
        // Any OID not matched above ends here, and setSignatureAlgorithm then leaves its fields
        // untouched.
        throw new PkiException("unknown sign algorithm");
    }

    /**
     * 由签名算法得到SignerInfo中的签名算法，RSA的签名算法使用rsaEncryption。
     */
    private AlgorithmIdentifier toSignAlgorithm(AlgorithmIdentifier signatureAlgorithm) throws PkiException {
        String algOid = signatureAlgorithm.getOid();
        // Only these three OIDs are rewritten to one OID with a null parameter; every other
        // algorithm goes into the SignerInfo as given, parameters included.
        if (algOid.equals("1.2.840.113549.1.1.5") || algOid.equals("1.2.840.113549.1.1.4")
                || algOid.equals("1.2.840.113549.1.1.2")) {
            return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.1");
        } else {
            return signatureAlgorithm;
        }
    }

    boolean hasUnsignedAttributes() {
        // Mirrors toUnsignedAttributes: true exactly when that method would return a non-null set.
        if (signatureTimeStampUrl != null) {
            return true;
        }
        if (unsignedAttributes.size() > 0) {
            return true;
        }
        return false;
    }

    private Attributes toUnsignedAttributes(Hashable hash) throws PkiException {
        // Unsigned attributes are built with false for the flag, unlike the signed ones.
        Attributes unsignedAttrs = new Attributes(false);

        if (signatureTimeStampUrl != null) {
            // hash is null when called from the setSignatureValue overloads, and getTimeStampToken
            // then leaves the hash implementation unset.
            TimeStampRespInfo timeStampRespInfo = getSignatureTimeStampToken(hash);
            Attribute timeStampAttribute = new Attribute(
                    "1.2.840.113549.1.9.16.2.14",
                    timeStampRespInfo.getTokenObject());
            // The signature time stamp is added first so it comes before any attributes added by
            // the caller. It is not kept in the field list, so each call carries only its own.
            unsignedAttrs.add(timeStampAttribute);
            this.signatureTimeStampTime = timeStampRespInfo.getTime();
            this.signatureTimeStampCert = timeStampRespInfo.getCert();
        }
        for (int i = 0; i < unsignedAttributes.size(); ++i) {
            unsignedAttrs.add(unsignedAttributes.get(i));
        }
        // Null rather than an empty set, matching toAttributes.
        if (unsignedAttrs.size() == 0) {
            return (null);
        } else {
            return (unsignedAttrs);
        }
    }

    /**
     * 设置获取时间戳时使用的HTTP实现。
     */
    public void setHttpImplement(IHttp http) {
        // Only stored; each later time stamp request uses it, and a null value is simply not
        // passed on.
        this.http = http;
    }

    /**
     * 设置获取时间戳时使用的验证实现。
     */
    public void setVerifyImplement(Verifible verifier) {
        this.verifier = verifier;
    }

    public void setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
        this.randGenerator = randGenerator;
    }

    /**
     * 设置内容时间戳，签名时会把内容时间戳作为签名属性加入。
     *
     * @param contentTimeStampUrl :[String]时间戳服务器的地址。
     * @param contentTimeStampHashAlgo :[AlgorithmIdentifier]时间戳请求的摘要算法。
     */
    public void setContentTimeStampInfo(String contentTimeStampUrl,
            AlgorithmIdentifier contentTimeStampHashAlgo)
            throws PkiException {
        // A non-null URL makes hasSignedAttribute true for data content and makes
        // getSignedAttributesEncode throw; passing null turns the content time stamp off.
        this.contentTimeStampUrl = contentTimeStampUrl;
        this.contentTimeStampHashAlgo = contentTimeStampHashAlgo;
    }

    /**
     * 设置签名时间戳，签名时会把签名值的时间戳作为非签名属性加入。
     *
     * @param signatureTimeStampUrl :[String]时间戳服务器的地址。
     * @param signatureTimeStampHashAlgo :[AlgorithmIdentifier]时间戳请求的摘要算法。
     */
    public void setSignatureTimeStampInfo(String signatureTimeStampUrl,
            AlgorithmIdentifier signatureTimeStampHashAlgo)
            throws PkiException {
        // The request is made on every later SignerInfo, including those built by the
        // setSignatureValue overloads.
        this.signatureTimeStampUrl = signatureTimeStampUrl;
        this.signatureTimeStampHashAlgo = signatureTimeStampHashAlgo;
    }

    /**
     * Reflects the latest successful content time stamp; it stays null until one is obtained and
     * keeps its old value when a request fails.
     */
    public Date getContentTimeStampTime() throws PkiException {
        return (this.contentTimeStampTime);
    }

    public X509Certificate getContentTimeStampCert() throws PkiException {
        return (this.contentTimeStampCert);
    }

    /**
     * Updated each time toUnsignedAttributes obtains a signature time stamp.
     */
    public Date getSignatureTimeStampTime() throws PkiException {
        return (this.signatureTimeStampTime);
    }

    public X509Certificate getSignatureTimeStampCert() throws PkiException {
        return (this.signatureTimeStampCert);
    }

    /* 对给定的数据获取时间戳，返回时间戳中的时间、时间戳令牌和时间戳证书。*/
    static TimeStampRespInfo getTimeStampToken(String url,
            AlgorithmIdentifier hashAlg, byte[] tbs, IHttp http, Hashable hasher,
            Verifible verifier, SecureRandomGenerator randGenerator, Attribute unsignedAttribue)
            throws PkiException {
        // Passes null as the hash value, so the private overload sends tbs as data.
        return getTimeStampToken(url, hashAlg, null, tbs, http, hasher, verifier, randGenerator, unsignedAttribue);
    }

    static TimeStampRespInfo getTimeStampTokenByHashValue(String url,
            AlgorithmIdentifier hashAlg, byte[] hashValue, IHttp http, Hashable hasher,
            Verifible verifier, SecureRandomGenerator randGenerator, Attribute unsignedAttribue)
            throws PkiException {
        // Passes null as data, so the request carries the precomputed hashValue, which has to
        // match hashAlg.
        return getTimeStampToken(url, hashAlg, hashValue, null, http, hasher, verifier, randGenerator, unsignedAttribue);
    }

    private static TimeStampRespInfo getTimeStampToken(String url,
            AlgorithmIdentifier hashAlg, byte[] hashValue, byte[] tbs, IHttp http, Hashable hasher,
            Verifible verifier, SecureRandomGenerator randGenerator, Attribute unsignedAttribue)
            throws PkiException {
        // A fresh client per request, so no state is shared between time stamp calls.
        HttpGetTimeStamp timeStamp = new HttpGetTimeStamp();
        if (http != null) {
            timeStamp.setHttpImplement(http);
        }
        if (hasher != null) {
            timeStamp.setHashImplement(hasher);
        }
        if (verifier != null) {
            timeStamp.setVerifyImplement(verifier);
        }
        if (randGenerator != null) {
            timeStamp.setSecureRandomGenerator(randGenerator);
        }
        // The algorithm is set before the hash value or data; exactly one of the two is given, and
        // hashValue wins when both are non-null.
        timeStamp.setHashAlgorithm(hashAlg);
        if (hashValue != null) {
            timeStamp.setHashValue(hashValue);
        } else {
            timeStamp.setData(tbs);
        }
        // Sends the request to url; the time is read first, then the token and certificate.
        Date time = timeStamp.getTimeStamp(url);
        // The extra attribute is added only after getTimeStamp has returned and before the token
        // object is read out.
        if (unsignedAttribue != null) {
            timeStamp.addUnsignedAttrs(unsignedAttribue);
        }
        ASN1Object tokenObject = timeStamp.getTimeStampTokenASN1Object();
        X509Certificate tscCert = timeStamp.getTimeStampCert();
        return (new TimeStampRespInfo(time, tokenObject, tscCert));
    }

    private TimeStampRespInfo getContentTimeStampToken(byte[] tbs,
            Hashable hash) throws PkiException {
        // Stamps the raw content, passing on the Hashable given to sign.
        return getTimeStampToken(contentTimeStampUrl,
                contentTimeStampHashAlgo, tbs, http, hash, verifier, randGenerator, null);
    }

    private TimeStampRespInfo getSignatureTimeStampToken(Hashable hash)
            throws PkiException {
        // Stamps this.signature, so that field must hold the current signature value before this
        // runs.
        return getTimeStampToken(signatureTimeStampUrl,
                signatureTimeStampHashAlgo, this.signature, http, hash, verifier, randGenerator, null);
    }
}
