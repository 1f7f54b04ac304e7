/*
 * Wraps one CMS KeyTransRecipientInfo as an ASN.1 Sequence whose four elements are, in order,
 * version, recipient identifier, key encryption algorithm and encrypted key. An instance comes
 * from an existing Sequence checked against the registered type, from bytes through decode, from
 * those four parts, or from a certificate whose public key encrypts a content key via a
 * PublicKeyEncrypter. The getters read the Sequence by position and build new wrappers on each
 * call. decrypt hands the stored algorithm and encrypted key to a PrivateKeyDecrypter.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.PublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class KeyTransRecipientInfo {
    
    /**
     * Looked up once by name from the shared type registry. It is used both to check passed-in
     * sequences and to type newly built ones.
     */
    private static final SequenceType type=
        (SequenceType) ASN1TypeManager.getInstance().get("KeyTransRecipientInfo");
    private Sequence seq;
    
    public KeyTransRecipientInfo(Sequence seq) throws PkiException {
        if(!(type.match(seq)))
            throw new PkiException("not KeyTransRecipientInfo");
        this.seq=seq;
    }
    
    /**
     * Private so that callers go through decode. The object decoded against the type is cast to
     * Sequence.
     */
    private KeyTransRecipientInfo(byte[] data) throws PkiException {
        this.seq=(Sequence) ASN1Object.decode(data,type);
    }
    
    public static KeyTransRecipientInfo decode(byte[] data) throws PkiException {
        return new KeyTransRecipientInfo(data);
    }
    
    
    public KeyTransRecipientInfo(int version,RecipientIdentifier rid,
            AlgorithmIdentifier keyEncryptionAlgorithm,byte[] encryptedKey) throws PkiException {
        init(version,rid,keyEncryptionAlgorithm,encryptedKey);
    }
    
    /**
     * All three null checks run before the Sequence is created, so a failure builds nothing. The
     * add order fixes the positions that the getters read.
     */
    private void init(int version,RecipientIdentifier rid,
            AlgorithmIdentifier keyEncryptionAlgorithm,byte[] encryptedKey) throws PkiException {
        if(rid==null)
            throw new PkiException("rid is null");
        if(keyEncryptionAlgorithm==null)
            throw new PkiException("keyEncryptionAlgorithm is null");
        if(encryptedKey==null)
            throw new PkiException("encryptedKey is null");

        this.seq=new Sequence(type);
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
        seq.add(rid.getASN1Object());
        seq.add(keyEncryptionAlgorithm.getASN1Object());
        seq.add(new OctetString(encryptedKey));
    }
    
    /**
     * Unlike the next constructor, this one takes the version from the caller instead of deriving
     * it from certIdType. The key is encrypted under the subject public key with the algorithm
     * chosen by getKeyEncryptionAlgorithm, so an unsupported key type throws before anything is
     * built.
     */
    public KeyTransRecipientInfo(int version,int certIdType,X509Certificate cert,byte[] key,
            PublicKeyEncrypter publicKeyEncrypter) throws PkiException {
        if(publicKeyEncrypter==null)
            throw new PkiException("publicKeyEncrypter is null");
        RecipientIdentifier recipientId=new RecipientIdentifier(certIdType,cert);
        AlgorithmIdentifier keyEncryptionAlgorithm=getKeyEncryptionAlgorithm(cert);
        byte[] encryptedKey=publicKeyEncrypter.encrypt(
                cert.getSubjectPublicKeyInfo().getPublicKey(),keyEncryptionAlgorithm,key,0,key.length);
        init(version,recipientId,keyEncryptionAlgorithm,encryptedKey);
    }
    
    public KeyTransRecipientInfo(int certIdType,X509Certificate cert,byte[] key,
            PublicKeyEncrypter publicKeyEncrypter) throws PkiException {
        if(publicKeyEncrypter==null)
            throw new PkiException("publicKeyEncrypter is null");
        RecipientIdentifier recipientId=new RecipientIdentifier(certIdType,cert);
        AlgorithmIdentifier keyEncryptionAlgorithm=getKeyEncryptionAlgorithm(cert);
        byte[] encryptedKey=publicKeyEncrypter.encrypt(
                cert.getSubjectPublicKeyInfo().getPublicKey(),keyEncryptionAlgorithm,key,0,key.length);
        int version;
        // certIdType 1 selects version 0, anything else version 2
        if(certIdType==1)
            version=0;
        else
            version=2;
        init(version,recipientId,keyEncryptionAlgorithm,encryptedKey);
    }
    
    /**
     * Picks a key encryption algorithm with a NULL parameter. The first OID is reused as is. The
     * second is accepted only when its parameter equals the OID checked below, whether that
     * parameter is already an ObjectIdentifier or an Unknown converted to one. Every other case
     * throws.
     */
    private AlgorithmIdentifier getKeyEncryptionAlgorithm(X509Certificate cert) throws PkiException {
        AlgorithmIdentifier spkiAlgo=cert.getSubjectPublicKeyInfo().getAlgorithm();
        String oid=spkiAlgo.getOid();
        if(oid.equals("1.2.840.113549.1.1.1"))
            return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(oid);
        if(oid.equals("1.2.840.10045.2.1")) {
            ASN1Object param=spkiAlgo.getParam();
            if(param instanceof ObjectIdentifier) {
                oid=((ObjectIdentifier)param).getString();
                if(oid.equals("1.2.156.10197.1.301"))
                    return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.301.3");
            }
            else if(param instanceof Unknown) {
                param=param.to(ObjectIdentifierType.getInstance());
                oid=((ObjectIdentifier)param).getString();
                if(oid.equals("1.2.156.10197.1.301"))
                    return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.301.3");
            }
        }
        //TODO:其他算法暂不支持
        throw new PkiException("unknown pubkey algorithm");
    }
    
    
    /**
     * Each getter casts the element at its fixed position and wraps it anew on every call.
     */
    public int getVersion() throws PkiException {
        return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getIntegerValue();
    }
    
    public RecipientIdentifier getRid() throws PkiException {
        return new RecipientIdentifier(seq.get(1));
    }
    
    public AlgorithmIdentifier getKeyEncryptionAlgorithm() throws PkiException {
        return new AlgorithmIdentifier((Sequence)seq.get(2));
    }
    
    public byte[] getEncryptedKey() throws PkiException {
        return ((OctetString)seq.get(3)).getValue();
    }
    
    public Sequence getASN1Object() throws PkiException {
        return this.seq;
    }
    
    /**
     * Any PkiException raised while reading or matching the identifier is reported as no match
     * instead of being thrown.
     */
    public boolean match(X509Certificate cert) {
        try {
            return getRid().match(cert);
        }
        catch(PkiException ex) {
            return false;
        }
    }
    
    /**
     * Passes the whole stored encrypted key, together with the stored algorithm, and returns
     * whatever the decrypter produces.
     */
    public byte[] decrypt(PrivateKeyDecrypter decrypter) throws PkiException {
        if(decrypter==null)
            throw new PkiException("decrypter is null");
        byte[] cipher=getEncryptedKey();        
        return decrypter.decrypt(getKeyEncryptionAlgorithm(),cipher,0,cipher.length);
    }
    
    public static SequenceType getASN1Type() {
        return type;
    }
    
    
    
}
