/*
 * Parses or builds a SignedAndEnvelopedData ASN.1 structure, accepting it bare or wrapped in a
 * ContentInfo tagged by one of two content type OIDs, and holds it in an ASN1Data whose named
 * fields back the getters. Every constructor ends by copying the signer infos into a list and
 * rejecting any signer info that has signed or unsigned attributes. To read the content, a caller
 * sets a symmetric decrypter, a verifier, and either a single certificate with private key or an
 * iterator of them, may add signing certificates, then calls decryptAndVerify. That method
 * recovers the content encryption key from the recipient infos, decrypts the content and each
 * encrypted signature with it, and verifies each signature against a matching certificate,
 * recording the decryption and signing certificates for later lookup. Encoding writes either the
 * bare sequence or a freshly built ContentInfo.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;

/**
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *    version Version,
 *    recipientInfos RecipientInfos,
 *    digestAlgorithms DigestAlgorithmIdentifiers,
 *    encryptedContentInfo EncryptedContentInfo,
 *    certificates
 *    [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *    crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *    signerInfos SignerInfos }
 * </pre>
 *
 */
public class SignedAndEnvelopedData {
    /**
     * Schema type shared by all instances; it is used to match and decode a bare structure and to
     * build a new sequence.
     */
    private static final SequenceType type = (SequenceType) ASN1TypeManager
            .getInstance().get("SignedAndEnvelopedData");
    /**
     * ContentInfo schema type; in a matching sequence the first element is read as the content
     * type OID and the "value" field as the wrapped structure.
     */
    private static final InstanceOfType contentInfoType = (InstanceOfType) ASN1TypeManager
            .getInstance().get("ContentInfo");
    /**
     * Named-field view over the bare SignedAndEnvelopedData sequence, never over the ContentInfo
     * wrapper; the field getters read from it by name.
     */
    private ASN1Data signedAndEnvelopedData;
    /**
     * Records whether the input arrived wrapped in a ContentInfo; the builder constructors always
     * leave it false. It does not steer encode, which follows its own argument.
     */
    private boolean isContentInfo;

    /**
     * Selects which content type OID getContentInfo writes: set from the parsed OID for a
     * ContentInfo, from the argument in the builder, and left false for a bare parsed sequence.
     */
    private boolean isQ7 = false;

    /**
     * @param sign signedAndEnvelopedData or ContentInfo Sequence
     * @throws PkiException if exception occurs
     */
    public SignedAndEnvelopedData(Sequence sign) throws PkiException {
        // ContentInfo is tried before the bare schema, so a ContentInfo carrying any other content
        // type OID is rejected here rather than retried as a bare structure.
        if (contentInfoType.match(sign)) {
            String moid = ((ObjectIdentifier) sign.get(0)).getString();
            if (moid.equals(OID)) {
                isQ7 = false;
            } else if (moid.equals(SM2_OID)) {
                isQ7 = true;
            } else {
                throw new PkiException("not SignedAndEnvelopedData");
            }
            // From here on sign refers to the inner structure, so the ASN1Data built below never
            // holds the wrapper.
            sign = (Sequence) sign.get("value");
            isContentInfo = true;
        } else if (type.match(sign)) {
            isContentInfo = false;
        }else{
            throw new PkiException("bad SignedData");
        }
        
        signedAndEnvelopedData = new ASN1Data("SignedAndEnvelopedData", sign);

        // Signer infos must be loaded first, because the check that follows walks the loaded list.
        initSignerInfos();

        checkSignedAndEnvelopedData();
    }

    /**
     * @param version signedAndEnvelopedData version
     * @param recipientInfos the recipientInfos
     * @param digestAlgorithms the digestAlgorithms
     * @param encryptedContentInfo the encryptedContentInfo
     * @param certificates the certificates
     * @param crls the crls
     * @param signerInfos the signerInfos
     * @param isQ7 true to use the SM2 content type OID
     * @throws PkiException if error occurs
     */
    public SignedAndEnvelopedData(int version, RecipientInfos recipientInfos,
                                  AlgorithmIdentifiers digestAlgorithms,
                                  EncryptedContentInfo encryptedContentInfo,
                                  CertificateSet certificates,
                                  RevocationInfoChoices crls,
                                  SignerInfos signerInfos, boolean isQ7)
            throws PkiException {
        // The four mandatory schema fields are checked up front; certificates and crls may be null
        // and are then left out of the sequence.
        if (recipientInfos == null) {
            throw new PkiException("no recipientInfos");
        }
        if (digestAlgorithms == null) {
            throw new PkiException("no digestAlgorithms");
        }
        if (encryptedContentInfo == null) {
            throw new PkiException("no encryptedContentInfo");
        }
        if (signerInfos == null) {
            throw new PkiException("no signerInfos");
        }

        // Elements are added in schema order: version, recipientInfos, digestAlgorithms,
        // encryptedContentInfo, the optional [0] certificates and [1] crls, then signerInfos;
        // reordering would produce a sequence that no longer follows the schema.
        Sequence seq = new Sequence(type);
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
        seq.add(recipientInfos.getASN1Object());
        seq.add(digestAlgorithms.getASN1Object());
        seq.add(encryptedContentInfo.getASN1Object());
        if (certificates != null) {
            seq.add(new TaggedValue(128, 0, true,
                    certificates.getASN1Object()));
        }
        if (crls != null) {
            seq.add(new TaggedValue(128, 1, true,
                    crls.getASN1Object()));
        }
        seq.add(signerInfos.getASN1Object());

        isContentInfo = false;
        this.isQ7 = isQ7;

        signedAndEnvelopedData = new ASN1Data("SignedAndEnvelopedData", seq);

        initSignerInfos();

        checkSignedAndEnvelopedData();
    }

    /**
     * @param version signedAndEnvelopedData version
     * @param recipientInfos the recipientInfos
     * @param digestAlgorithms the digestAlgorithms
     * @param encryptedContentInfo the encryptedContentInfo
     * @param certificates the certificates
     * @param crls the crls
     * @param signerInfos the signerInfos
     * @throws PkiException if error occurs
     */
    public SignedAndEnvelopedData(int version, RecipientInfos recipientInfos,
                                  AlgorithmIdentifiers digestAlgorithms,
                                  EncryptedContentInfo encryptedContentInfo,
                                  CertificateSet certificates,
                                  RevocationInfoChoices crls,
                                  SignerInfos signerInfos)
            throws PkiException {
        // Defaults to the non-SM2 content type OID.
        this(version, recipientInfos, digestAlgorithms, encryptedContentInfo,
                certificates, crls, signerInfos, false);
    }

    /**
     * @param sign the encode buf of signedAndEnvelopedData
     * @throws PkiException if error occurs
     */
    public SignedAndEnvelopedData(byte[] sign) throws PkiException {
        // A null array throws NullPointerException when its length is read, before init runs.
        init(sign, 0, sign.length);
    }

    /**
     * @param sign the encode buf of signedAndEnvelopedData
     * @param offset the offset in sign
     * @param len    the len
     * @throws PkiException if error occurs
     */
    public SignedAndEnvelopedData(byte[] sign, int offset, int len) throws PkiException {
        init(sign, offset, len);
    }

    /**
     * @param sign the encode buf of signedAndEnvelopedData
     * @return the signedAndEnvelopedData
     * @throws PkiException if error occurs
     */
    public static SignedAndEnvelopedData decode(byte[] sign)
            throws PkiException {
        return new SignedAndEnvelopedData(sign);
    }

    private void init(byte[] d, int offset, int len) throws PkiException {
        // Rejects a null buffer, a negative offset or a non-positive length; a window past the
        // buffer end, e.g. offset 10 and len 20 on a 25-byte array (10 + 20 = 30 > 25), is
        // rejected too.
        if (d == null || offset < 0 || len <= 0) {
            throw new PkiException("bad input param");
        } else if (offset + len > d.length) {
            throw new PkiException("bad input param");
        }

        // A null result means the bytes did not decode as a ContentInfo, so the bare schema is
        // tried next.
        ASN1Object obj = decodeContentInfo(d, offset, len);

        if (obj != null) {
            String moid = ((ObjectIdentifier) ((Sequence) obj).get(0)).getString();
            if (moid.equals(OID)) {
                isQ7 = false;
            } else if (moid.equals(SM2_OID)) {
                isQ7 = true;
            } else {
                throw new PkiException("not SignedData");
            }
            signedAndEnvelopedData = new ASN1Data("SignedAndEnvelopedData",
                    (Sequence) ((Sequence) obj).get("value"));
            isContentInfo = true;
        } else {
            // A failure here surfaces as the decoder's own PkiException, or as the explicit one
            // below if it returns null.
            obj = ASN1Object.decode(d, offset, len, type);
            if (obj == null) {
                throw new PkiException("bad  SignedData encode");
            }

            signedAndEnvelopedData = new ASN1Data("SignedAndEnvelopedData",
                    (Sequence) obj);
            isContentInfo = false;
        }

        initSignerInfos();

        checkSignedAndEnvelopedData();

    }

    /**
     * Any PkiException is swallowed, so a failed ContentInfo decode only signals the caller to
     * fall back to the bare schema.
     */
    private Sequence decodeContentInfo(byte[] d, int offset, int len) {
        try {
            ASN1Object obj = ASN1Object.decode(d, offset, len, contentInfoType);
            return (Sequence) obj;
        } catch (PkiException e) {
            return null;
        }
    }

    /**
     * Filled once per instance by initSignerInfos in the order of the set; decryptAndVerify walks
     * it in step with signCertList.
     */
    private ArrayList<SignerInfo> signerInfos = new ArrayList<SignerInfo>();


    /**
     * The schema requires signerInfos, so a missing field is treated as a failure to construct.
     */
    private void initSignerInfos() throws PkiException {
        ASN1Object obj = signedAndEnvelopedData.getValue("signerInfos");
        if (null == obj)
            throw new PkiException("get signerInfos fail");
        SignerInfos ss = new SignerInfos((SetOf) obj);
        int n = ss.size();
        for (int i = 0; i < n; ++i) {
            signerInfos.add(ss.get(i));
        }
    }

    /**
     * The first signer info carrying signed or unsigned attributes makes the whole object fail to
     * construct, whether it was parsed or built.
     */
    private void checkSignedAndEnvelopedData() throws PkiException {
        for (SignerInfo si : signerInfos) {
            if (si.getSignedAttrs() != null)
                throw new PkiException("SignedAndEnvelopedData has authenticatedAttributes");
            if (si.getUnsignedAttrs() != null)
                throw new PkiException("SignedAndEnvelopedData has unauthenticatedAttributes");
        }

    }

    /**
     * @return version
     * @throws PkiException if error occurs
     */
    public int getVersion() throws PkiException {
        // Each getter reads its field from the ASN1Data again and wraps it in a new object on
        // every call.
        ASN1Object obj = signedAndEnvelopedData.getValue("version");
        if (null == obj)
            throw new PkiException("get version fail");
        return ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
    }

    /**
     * @return recipientInfos
     * @throws PkiException if error occurs
     */
    public RecipientInfos getRecipientInfos() throws PkiException {
        ASN1Object obj = signedAndEnvelopedData.getValue("recipientInfos");
        if (null == obj)
            throw new PkiException("get recipientInfos fail");
        return new RecipientInfos((SetOf) obj);
    }

    /**
     * @return digestAlgorithms
     * @throws PkiException if error occurs
     */
    public AlgorithmIdentifiers getDigestAlgorithms() throws PkiException {
        ASN1Object obj = signedAndEnvelopedData.getValue("digestAlgorithms");
        if (null == obj)
            throw new PkiException("get digestAlgorithms fail");
        return new AlgorithmIdentifiers((SetOf) obj);
    }

    /**
     * @return encryptedContentInfo
     * @throws PkiException if error occurs
     */
    public EncryptedContentInfo getEncryptedContentInfo() throws PkiException {
        ASN1Object obj = signedAndEnvelopedData.getValue("encryptedContentInfo");
        if (null == obj)
            throw new PkiException("get encryptedContentInfo fail");
        return new EncryptedContentInfo((Sequence) obj);
    }


    /**
     * @return certificates set
     * @throws PkiException if error occurs
     */
    public CertificateSet getCertificates() throws PkiException {
        // Certificates are optional: the "certificates.value" path reads the content inside the
        // [0] tag and gives null when the tag is absent instead of throwing.
        ASN1Object obj = signedAndEnvelopedData.getValue("certificates.value");
        if (null == obj)
            return null;
        return new CertificateSet((SetOf) obj);
    }

    /**
     * @return crls
     * @throws PkiException if error occurs
     */
    public RevocationInfoChoices getCrls() throws PkiException {
        // Same pattern as getCertificates, for the optional [1] crls tag.
        ASN1Object obj = signedAndEnvelopedData.getValue("crls.value");
        if (null == obj)
            return null;
        return new RevocationInfoChoices((SetOf) obj);
    }

    /**
     * @return the signerInfos
     * @throws PkiException if error occurs
     */
    public ArrayList<SignerInfo> getSignerInfos() throws PkiException {
        // Returns the internal list itself, so changes made by the caller affect later
        // verification.
        return signerInfos;
    }

    /**
     * @return true if decoded from a ContentInfo
     */
    public boolean isContentInfo() {
        return isContentInfo;
    }

    /**
     * @return true if the SM2 content type OID is used
     */
    public boolean isQ7() {
        return isQ7;
    }


    /**
     * Extra candidate signing certificates, consulted by getSignCert only after the ones embedded
     * in the structure; duplicates are kept.
     */
    private ArrayList<X509Certificate> addSignCertList = new ArrayList<X509Certificate>();

    /**
     * @param cert the cert
     * @throws PkiException if error occurs
     */
    public void addSignCert(X509Certificate cert) throws PkiException {
        // Must be called before decryptAndVerify for the certificate to be considered.
        addSignCertList.add(cert);
    }


    /**
     * Certificate whose private key recovered the content encryption key; null until decryptSymKey
     * succeeds, and reset to null if decryptAndVerify later fails.
     */
    private X509Certificate encCert;


    /**
     * @see net.belrerix.pki.encoding.asn1.pki.Verifible
     */
    private Verifible verifier;

    /**
     * @param verifyImpl verify implement
     * @see net.belrerix.pki.encoding.asn1.pki.Verifible
     */
    public void setVerifyImplement(Verifible verifyImpl) {
        verifier = verifyImpl;
    }


    /**
     * Two key sources: the single certAndPrivKey is tried first, then the iterator. The iterator
     * is advanced as entries are tried and is not rewound, so a second decryptAndVerify resumes
     * after the entries already used.
     */
    private Iterator<X509CertificateAndPrivateKey> certAndPrivKeys;
    private X509CertificateAndPrivateKey certAndPrivKey;
    private SymEncrypter symDecrypter;

    public void setCertAndPrivKey(X509CertificateAndPrivateKey certAndPrivKey)
            throws PkiException {
        // A key without a private key decrypter is refused up front; a null argument throws
        // NullPointerException here.
        if (certAndPrivKey.getPrivateKeyDecrypter() == null) {
            throw new PkiException("no PrivateKeyDecrypter");
        }
        this.certAndPrivKey = certAndPrivKey;
    }

    public void setCertAndPrivKeys(
            Iterator<X509CertificateAndPrivateKey> certAndPrivKeys) throws PkiException {
        this.certAndPrivKeys = certAndPrivKeys;
    }

    /**
     * The given SymEncrypter is used only with false as the first cipher argument, for the content
     * and for every signature.
     */
    public void setSymEncrypter(SymEncrypter symDecrypter) throws PkiException {
        this.symDecrypter = symDecrypter;
    }

    /**
     * Decrypts the content and verifies every signerInfo against it.
     * The signatures are stored encrypted with the content encryption key.
     *
     * @return the decrypted content
     * @throws PkiException if error occurs
     */
    public byte[] decryptAndVerify() throws PkiException {
        // All three collaborators are checked before any field is read, so a missing one fails
        // before any decryption work.
        if (symDecrypter == null) {
            throw new PkiException("symDecrypter is null");
        }
        if (certAndPrivKey == null && certAndPrivKeys == null) {
            throw new PkiException("certAndPrivKey and certAndPrivKeys are both null");
        }
        if (verifier == null) {
            throw new PkiException("verifier is null");
        }
        EncryptedContentInfo eci = getEncryptedContentInfo();
        // The content must be present inline, otherwise there is nothing to decrypt or verify.
        if (!eci.hasEncryptedContent()) {
            throw new PkiException("no EncryptedContent");
        }
        // Called outside the try, so a failure to find a matching key leaves signCertList and
        // encCert untouched and there is no key buffer to zero.
        byte[] key = decryptSymKey();
        try {
            byte[] clear = eci.decrypt(key, symDecrypter);
            // Signatures are decrypted with the same key and the content encryption algorithm, not
            // with the signature algorithm.
            AlgorithmIdentifier encAlgo = getEncryptedContentInfo().getContentEncryptionAlgorithm();
            int n = signerInfos.size();
            for (int i = 0; i < n; ++i) {
                SignerInfo si = signerInfos.get(i);
                AlgorithmIdentifier signAlgo = si.getTrueSignatureAlgorithm();
                byte[] encSignature = si.getSignature();
                // Each encrypted signature is decrypted whole, from offset 0 to its full length,
                // before being checked against the complete plaintext.
                byte[] signature = symDecrypter.cipher(false, key, encAlgo,
                        encSignature, 0, encSignature.length);
                // Verification uses the public key of the certificate found for this signer, the
                // algorithm from getTrueSignatureAlgorithm, and the whole decrypted content.
                X509Certificate signCert = getSignCert(i, si);
                if (!verifier.verify(signCert.getSubjectPublicKeyInfo().getPublicKey(),
                        signAlgo, clear, 0, clear.length, signature)) {
                    // The first failing signer aborts the loop; later signers are not checked.
                    throw new PkiException("verify signerinfo: " + i + " fail");
                }
                // Added only after a successful verify, so on success signCertList holds one
                // certificate per signer info in the same order, e.g. signer 1's certificate at
                // index 1.
                signCertList.add(signCert);
            }
            return clear;
        } catch (PkiException e) {
            // Any failure after the key was recovered drops partial results, so getSignCert and
            // getDecryptCert then return null as if nothing had been decrypted.
            signCertList.clear();
            encCert = null;
            throw e;
        } finally {
            // Zeroes the content encryption key on every exit path, success or failure; the
            // returned plaintext is left as is.
            Arrays.fill(key, (byte) 0);
        }
    }

    private byte[] decryptSymKey() throws PkiException {
        RecipientInfos ris = getRecipientInfos();
        if (certAndPrivKey != null) {
            // A null result means this key fits no recipient info, and the next candidate is tried
            // instead of failing.
            byte[] k = ris.decrypt(certAndPrivKey, null, null);
            if (k != null) {
                encCert = certAndPrivKey.getCert();
                return k;
            }
        }
        if (certAndPrivKeys != null) {
            while (certAndPrivKeys.hasNext()) {
                // This local variable shadows the field, so the field keeps its value while the
                // iterator is walked.
                X509CertificateAndPrivateKey certAndPrivKey = certAndPrivKeys
                        .next();
                byte[] k = ris.decrypt(certAndPrivKey, null, null);
                if (k != null) {
                    encCert = certAndPrivKey.getCert();
                    return k;
                }
            }
        }
        // Reached when no candidate key decrypts any recipient info, including when the iterator
        // was already exhausted by an earlier call.
        throw new PkiException("no match cert");
    }

    // Looks in the embedded certificates first, then in the added sign certs.
    private X509Certificate getSignCert(int index, SignerInfo si) throws PkiException {
        // index only labels the error message; matching is done by si.match against each candidate
        // certificate.
        CertificateSet certs = getCertificates();
        if (certs != null) {
            ArrayList<X509Certificate> certList = certs.getX509PublicKeyCerts();
            for (X509Certificate cert : certList) {
                if (si.match(cert, null)) {
                    return cert;
                }
            }
        }
        for (X509Certificate cert : addSignCertList) {
            if (si.match(cert, null)) {
                return cert;
            }
        }
        throw new PkiException("no match cert in signerinfo:" + index);
    }

    /**
     * Signing certificates verified by the last successful decryptAndVerify, indexed like
     * signerInfos.
     */
    private ArrayList<X509Certificate> signCertList = new ArrayList<X509Certificate>();

    /**
     * @return encCert the enc cert
     */
    public X509Certificate getDecryptCert() {
        return encCert;
    }

    /**
     * @return SignerInfo count
     * @throws PkiException if error occurs
     */
    public int getSignerInfoCount() throws PkiException {
        return signerInfos.size();
    }
    
    /**
     * @param index index
     * @return the signCert
     */
    public X509Certificate getSignCert(int index) {
        // Out-of-range indexes, and any index before a successful decryptAndVerify, give null
        // rather than an exception.
        if (index >= 0 && index < signCertList.size())
            return signCertList.get(index);

        return null;
    }

    /**
     * @param raw true to encode wrapped in a ContentInfo
     * @return the encoded signedAndEnvelopedData
     * @throws PkiException if error occurs
     */
    public byte[] encode(boolean raw) throws PkiException {
        // With raw false the bare sequence is encoded; with true it is wrapped through
        // getContentInfo, whatever isContentInfo says.
        if (!raw)
            return signedAndEnvelopedData.encode();
        return getContentInfo().encode();
    }
    
    
    /**
     * @return the contentInfo
     * @throws PkiException if error occurs
     */
    public Sequence getContentInfo() throws PkiException {
        // Built anew on each call: the content type OID chosen by isQ7, then the bare structure
        // under a [0] tag.
        Sequence seq = new Sequence(contentInfoType);
        if (isQ7) {
            seq.add(new ObjectIdentifier(SM2_OID));
        } else {
            seq.add(new ObjectIdentifier(OID));
        }
        seq.add(new TaggedValue(128, 0, false,
                signedAndEnvelopedData.getValue()));
        return seq;
    }
    /**
     * Exposes the shared schema type so callers can match or decode against it.
     */
    public static SequenceType getASN1Type(){
    	return type;
    }
    /**
     * Content type OID used when isQ7 is false; SM2_OID below is used when it is true, and any
     * other OID in a ContentInfo is rejected on parse.
     */
    public final static String OID = "1.2.840.113549.1.7.4";
    private final static String SM2_OID = "1.2.156.10197.6.1.4.2.4";
}
