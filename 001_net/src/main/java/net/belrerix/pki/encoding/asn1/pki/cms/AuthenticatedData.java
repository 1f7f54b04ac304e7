/*
 * Wraps a CMS AuthenticatedData structure kept as an ASN1Data, built from DER bytes (bare or
 * wrapped in a ContentInfo tagged with OID), from an already decoded Sequence, or from its
 * separate fields. Getters read named fields out of authData by path, and optional tagged fields
 * come back as null when absent. Before verify() is called, a MAC implementation and at least one
 * certificate-and-key source must be set; KDF, key-unwrap and hasher are optional. verify()
 * recovers the MAC key through the recipient infos, computes the MAC over the content or over the
 * authenticated attributes, and compares it with the stored mac; the certificate that opened the
 * key is kept for getDecryptCert().
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.IKeyUnwrap;
import net.belrerix.pki.encoding.asn1.pki.IMac;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;

public class AuthenticatedData {
    /**
     * The cast requires the registry entry named "AuthenticatedData" to be a SequenceType; the
     * same holds for the InstanceOfType lookup below.
     */
    private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("AuthenticatedData");
    private static final InstanceOfType contentInfoType = (InstanceOfType)ASN1TypeManager.getInstance().get("ContentInfo");
    /**
     * Always holds the bare AuthenticatedData sequence, even when the input was wrapped in a
     * ContentInfo; isContentInfo only records which form the input had.
     */
    private ASN1Data authData;
    private boolean isContentInfo;

    /**
     * decryptKey advances this iterator, so entries it has already passed are not retried on a
     * later verify() call.
     */
    private Iterator<X509CertificateAndPrivateKey> certAndPrivKeys;
    private X509CertificateAndPrivateKey certAndPrivKey;
    private IKDF kdfObj;
    private IKeyUnwrap keyunwrapObj;
    private IMac macObj;
    /**
     * Set by decryptKey to the certificate whose key recovered the MAC key; stays null until a
     * decryption succeeds.
     */
    private X509Certificate cert;
    /**
     * When verify needs a digest and this is null, a JCEHasher is created and stored here for
     * later calls.
     */
    private Hashable hasher;

    /**
     * Accepts either a ContentInfo or a bare AuthenticatedData sequence; unlike the byte-array
     * path, it does not check the encapContentInfo afterwards.
     */
    public AuthenticatedData(Sequence seq) throws PkiException {
        if (contentInfoType.match(seq)) {
            String oidString = ((ObjectIdentifier)seq.get(0)).getString();
            if (!oidString.equals(OID)) {
                throw new PkiException("not AuthenticatedData");
            }
            // The "value" field is the tagged content of the ContentInfo, which here must be the
            // AuthenticatedData sequence itself.
            seq = (Sequence)seq.get("value");
            this.isContentInfo = true;
        }
        else if (type.match(seq)) {
            this.isContentInfo = false;
        }
        else {
            throw new PkiException("bad AuthenticatedData");
        }
        this.authData = new ASN1Data("AuthenticatedData", seq);
    }
    public AuthenticatedData(byte[] data) throws PkiException {
        this(data, 0, data.length);
    }
    public AuthenticatedData(byte[] data, int offset, int length) throws PkiException {
        init(data, offset, length);
    }
    private void init(byte[] data, int offset, int length) throws PkiException {
        // Rejects bad ranges, for example offset 4 with length 10 on a 12-byte array, since 4 + 10
        // = 14 exceeds 12; an empty range (length 0) is rejected too.
        if (data == null || offset < 0 || length <= 0 ||
        offset + length > data.length) {
            throw new PkiException("bad input param");
        }

        Sequence seq = null;
        // ContentInfo decoding is tried first; a failure there yields null rather than an
        // exception, so the code falls back to decoding a bare AuthenticatedData.
        ASN1Object obj = decodeContentInfo(data, offset, length);
        if (obj != null) {
            String oidString = ((ObjectIdentifier)((Sequence) obj).get(0)).getString();
            if (!oidString.equals(OID)) {
                throw new PkiException("not AuthenticatedData");
            }

            seq = (Sequence)((Sequence) obj).get("value");

            this.isContentInfo = true;
        }
        else {
            // Exceptions from this second decode propagate, and a null result is turned into an
            // exception, so after this branch seq is never null.
            obj = ASN1Object.decode(data, offset, length, type);
            if (obj == null) {
                throw new PkiException("bad  AuthenticatedData encode");
            }
            seq = (Sequence) obj;

            this.isContentInfo = false;
        }

        this.authData = new ASN1Data("AuthenticatedData", seq);

        // The parsed structure is accepted only if its encapsulated content info passes
        // isEncapsulatedContentInfo().
        EncapsulatedContentInfo encapContentInfo = getEncapContentInfo();
        if (!encapContentInfo.isEncapsulatedContentInfo()) {
            throw new PkiException("bad encapContentInfo");
        }
    }
    /**
     * Only PkiException is turned into null; any other exception thrown by the decode or the cast
     * still propagates.
     */
    private Sequence decodeContentInfo(byte[] data, int offset, int length) {
        try {
            ASN1Object obj = ASN1Object.decode(data, offset, length, contentInfoType);
            return (Sequence) obj;
        }
        catch (PkiException e) {
            return null;
        }
    }
    public static AuthenticatedData decode(byte[] data) throws PkiException {
        return new AuthenticatedData(data);
    }

    /**
     * Appends the fields in sequence order: version, [0] originatorInfo, recipientInfos,
     * macAlgorithm, [1] digestAlgorithm, encapContentInfo, [2] authAttrs, mac, [3] unauthAttrs.
     * Optional parts are added only when non-null.
     */
    public AuthenticatedData(
    int version,
    OriginatorInfo originatorInfo,
    RecipientInfos recipientInfos,
    AlgorithmIdentifier macAlgorithm,
    AlgorithmIdentifier digestAlgorithm,
    EncapsulatedContentInfo encapContentInfo,
    Attributes authAttrs,
    byte[] mac,
    Attributes unauthAttrs
    ) throws PkiException {
        if (recipientInfos == null) {
            throw new PkiException("recipientInfos is null");
        }
        if (macAlgorithm == null) {
            throw new PkiException("macAlgorithm is null");
        }
        if (encapContentInfo == null) {
            throw new PkiException("encapContentInfo is null");
        }
        if (!encapContentInfo.isEncapsulatedContentInfo()) {
            throw new PkiException("bad encapContentInfo");
        }
        if (mac == null) {
            throw new PkiException("mac is null");
        }
        // Authenticated attributes require a digest algorithm, because verify() hashes the content
        // with it and checks the message-digest attribute.
        if (authAttrs != null && digestAlgorithm == null) {
            throw new PkiException("has authAttrs,but digestAlgorithm is null");
        }

        Sequence seq = new Sequence(type);
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));

        if (originatorInfo != null) {
            // The context-specific class (0x80) with tag number 0 marks originatorInfo;
            // digestAlgorithm, authAttrs and unauthAttrs below use tag numbers 1, 2 and 3.
            seq.add(new TaggedValue(0x80, 0, true,
                originatorInfo.getASN1Object()));
        }

        seq.add(recipientInfos.getASN1Object());

        seq.add(macAlgorithm.getASN1Object());

        if (digestAlgorithm != null) {
            seq.add(new TaggedValue(0x80, 1, true,
                digestAlgorithm.getASN1Object()));
        }

        seq.add(encapContentInfo.getASN1Object());

        if (authAttrs != null) {
            seq.add(new TaggedValue(0x80, 2, true,
                authAttrs.getASN1Object()));
        }

        seq.add(new OctetString(mac));

        if (unauthAttrs != null) {
            seq.add(new TaggedValue(0x80, 3, true,
                unauthAttrs.getASN1Object()));
        }

        // An object built from fields is always in bare form; encode(true) can still wrap it in a
        // ContentInfo.
        this.isContentInfo = false;
        this.authData = new ASN1Data("AuthenticatedData", seq);
    }

    public int getVersion() throws PkiException {
        ASN1Object obj = authData.getValue("version");
        if (obj == null) {
            throw new PkiException("get version fail");
        }
        return ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
    }

    public OriginatorInfo getOriginatorInfo() throws PkiException {
        // The ".value" path reads inside the tagged wrapper; an absent optional field yields null
        // here instead of an exception.
        ASN1Object obj = authData.getValue("originatorInfo.value");
        if (obj == null) {
            return null;
        }
        return new OriginatorInfo((Sequence) obj);
    }

    public RecipientInfos getRecipientInfos() throws PkiException {
        ASN1Object obj = authData.getValue("recipientInfos");
        if (obj == null) {
            throw new PkiException("get recipientInfos fail");
        }
        return new RecipientInfos((SetOf) obj);
    }

    public AlgorithmIdentifier getMacAlgorithm() throws PkiException {
        ASN1Object obj = authData.getValue("macAlgorithm");
        if (obj == null) {
            throw new PkiException("get macAlgorithm fail");
        }

        return new AlgorithmIdentifier((Sequence) obj);
    }

    public AlgorithmIdentifier getDigestAlgorithm() throws PkiException {
        ASN1Object obj = authData.getValue("digestAlgorithm.value");
        if (obj == null) {
            return null;
        }

        return new AlgorithmIdentifier((Sequence) obj);
    }

    public EncapsulatedContentInfo getEncapContentInfo() throws PkiException {
        ASN1Object obj = authData.getValue("encapContentInfo");
        if (obj == null) {
            throw new PkiException("get encapContentInfo fail");
        }
        return new EncapsulatedContentInfo((Sequence)obj);
    }

    public Attributes getAuthAttrs() throws PkiException {
        ASN1Object obj = authData.getValue("authAttrs.value");
        if (obj == null) {
            return null;
        }
        return new Attributes((SetOf) obj);
    }

    public byte[] getMac() throws PkiException {
        ASN1Object obj = authData.getValue("mac");
        if (obj == null) {
            throw new PkiException("get mac fail");
        }
        return ((OctetString)obj).getValue();
    }

    public Attributes getUnauthAttrs() throws PkiException {
        ASN1Object obj = authData.getValue("unauthAttrs.value");
        if (obj == null) {
            return null;
        }
        return new Attributes((SetOf) obj);
    }

    public ASN1Object getASN1Object() throws PkiException {
        return authData.getValue();
    }
    public boolean isContentInfo() {
        return isContentInfo;
    }
    /**
     * The flag chooses the output form on its own; it ignores which form the object was parsed
     * from.
     */
    public byte[] encode(boolean contentInfo) throws PkiException {
        if (contentInfo) {
            return getContentInfo().encode();
        }
        else {
            return authData.encode();
        }
    }
    /**
     * A new ContentInfo sequence is built on each call around the current authData value, under
     * the AuthenticatedData OID and tag 0.
     */
    public Sequence getContentInfo() throws PkiException {
        Sequence seq = new Sequence(contentInfoType);
        seq.add(new ObjectIdentifier(OID));
        seq.add(new TaggedValue(0x80, 0, false,
            authData.getValue()));
        return seq;
    }
    public static SequenceType getASN1Type() {
        return type;
    }

    public void setKDFImplement(IKDF kdfObj) {
        this.kdfObj = kdfObj;
    }
    public void setKeyUnwrapImplement(IKeyUnwrap keyunwrapObj) {
        this.keyunwrapObj = keyunwrapObj;
    }
    public void setHasher(Hashable hasher) {
        this.hasher = hasher;
    }
    public void setMacImplement(IMac macObj) {
        this.macObj = macObj;
    }
    /**
     * A null argument fails with a NullPointerException before the check; a key without a
     * PrivateKeyDecrypter is rejected here rather than during verify().
     */
    public void setCertAndPrivKey(final X509CertificateAndPrivateKey certAndPrivKey) throws PkiException {
        if (certAndPrivKey.getPrivateKeyDecrypter() == null) {
            throw new PkiException("no PrivateKeyDecrypter");
        }

        this.certAndPrivKey = certAndPrivKey;
    }
    public void setCertAndPrivKeys(final Iterator<X509CertificateAndPrivateKey> certAndPrivKeys) throws PkiException {
        this.certAndPrivKeys = certAndPrivKeys;
    }
    /**
     * Requires macObj and at least one of certAndPrivKey or certAndPrivKeys. A MAC mismatch
     * returns false, while a missing or mismatched authenticated attribute throws.
     */
    public boolean verify() throws PkiException {
        if (macObj == null) {
            throw new PkiException("macObj is null");
        }
        if (certAndPrivKey == null && certAndPrivKeys == null) {
            throw new PkiException("certAndPrivKey and certAndPrivKeys are both null");
        }

        EncapsulatedContentInfo encapContentInfo = getEncapContentInfo();
        if (!encapContentInfo.isEncapsulatedContentInfo()) {
            throw new PkiException("bad EncapsulatedContentInfo");
        }

        byte[] content = encapContentInfo.getTbs();
        AlgorithmIdentifier macAlgorithm = getMacAlgorithm();
        Attributes authAttrs = getAuthAttrs();
        // The key is recovered before branching, so each later exit, normal or by the checks
        // below, zeroes it first.
        byte[] key = decryptKey();
        byte[] calcMac;

        if (authAttrs == null) {
            // Without authenticated attributes, the MAC is computed directly over the content, and
            // only the plain data content type (1.2.840.113549.1.7.1) is allowed.
            if (!encapContentInfo.getContentType().equals("1.2.840.113549.1.7.1")) {
                Arrays.fill(key, (byte)0);
                throw new PkiException("eContentInfo content-type not data,but no authAttrs");
            }

            calcMac = macObj.mac(
                macAlgorithm,
                key,
                content,
                0,
                content.length);
        }
        else {
            AlgorithmIdentifier digestAlgorithm = getDigestAlgorithm();
            if (digestAlgorithm == null) {
                Arrays.fill(key, (byte)0);
                throw new PkiException("no digestAlgorithm");
            }

            if (hasher == null) {
                hasher = new JCEHasher();
            }
            // The digest covers the same content bytes that the no-attribute branch would MAC
            // directly.
            byte[] hashValue = hasher.hash(
                digestAlgorithm, 
                content, 
                0, 
                content.length);
            // Throws on a missing or mismatched content-type or message-digest attribute rather
            // than letting verify return false.
            verifyAuthAttrs(authAttrs, hashValue);
            // With attributes present, the MAC covers the encoding of the attribute set, not the
            // content; the content is bound only through the message-digest attribute checked
            // above.
            byte[] data = authAttrs.getASN1Object().encode();
            calcMac = macObj.mac(
                macAlgorithm,
                key,
                data,
                0,
                data.length);
        }

        // Wipes the recovered key once the MAC has been computed.
        Arrays.fill(key, (byte)0);

        // A byte comparison that does not stop at the first differing byte; a length difference
        // also yields false.
        return MessageDigest.isEqual(getMac(), calcMac);
    }

    /**
     * Both the content-type (1.2.840.113549.1.9.3) and message-digest (1.2.840.113549.1.9.4)
     * attributes are required, and they are checked in that order.
     */
    private void verifyAuthAttrs(Attributes authAttrs, byte[] hashValue) throws PkiException {
        Attribute attr = authAttrs.get("1.2.840.113549.1.9.3");
        if (attr == null) {
            throw new PkiException("no content-type attribute");
        }
        verifyContentTypeAttribute(attr);

        attr = authAttrs.get("1.2.840.113549.1.9.4");
        if (attr == null) {
            throw new PkiException("no message digest attribute");
        }
        verifyMessageDigestAttribute(attr, hashValue);
    }

    private void verifyContentTypeAttribute(Attribute attr) throws PkiException {
        // The attribute must carry exactly one value, and its object identifier must equal the
        // content type of the encapsulated content info.
        if (attr.getValueCount() != 1) {
            throw new PkiException("bad content-type attribute");
        }
        ASN1Object obj = attr.getValue(0);
        ObjectIdentifier contentTypeOid = (ObjectIdentifier)obj.to(ObjectIdentifierType.getInstance());
        String oid = contentTypeOid.getString();
        if (!oid.equals(getEncapContentInfo().getContentType())) {
            throw new PkiException("content-type mismatch");
        }
    }
    private void verifyMessageDigestAttribute(Attribute attr, byte[] hashValue) throws PkiException {
        // The attribute must carry exactly one value, and its octets must equal the computed hash
        // byte for byte; a length difference also counts as a mismatch.
        if (attr.getValueCount() != 1) {
            throw new PkiException("bad message digest attribute");
        }
        ASN1Object obj = attr.getValue(0);
        OctetString mdObj = (OctetString)obj.to(OctetStringType.getInstance());
        byte[] md = mdObj.getValue();
        if (!Arrays.equals(md, hashValue)) {
            throw new PkiException("message digest mismatch");
        }
    }

    /**
     * Tries the single certAndPrivKey first, then walks the iterator. A null result from
     * recipientInfos.decrypt means that key matched no recipient. The first success records its
     * certificate in cert and returns the key, and if nothing matches an exception is thrown.
     */
    private byte[] decryptKey() throws PkiException {
        RecipientInfos recipientInfos = getRecipientInfos();
        byte[] ret;

        if (certAndPrivKey != null) {
            ret = recipientInfos.decrypt(certAndPrivKey, kdfObj, keyunwrapObj);
            if (ret != null) {
                this.cert = certAndPrivKey.getCert();
                return ret;//success
            }
        }

        if (certAndPrivKeys != null) {
            while (certAndPrivKeys.hasNext()) {
                X509CertificateAndPrivateKey certAndPriv = certAndPrivKeys.next();
                ret = recipientInfos.decrypt(certAndPriv, kdfObj, keyunwrapObj);
                if (ret != null) {
                    this.cert = certAndPriv.getCert();
                    return ret;//success
                }
            }
        }

        throw new PkiException("no match cert");
    }
    /**
     * Returns null until a verify() call has recovered the key.
     */
    public X509Certificate getDecryptCert() {
        return cert;
    }
    /**
     * The content-type identifier that a wrapping ContentInfo must carry for the parsing paths to
     * accept it, and that getContentInfo writes.
     */
    public static final String OID = "1.2.840.113549.1.9.16.1.2";
}
