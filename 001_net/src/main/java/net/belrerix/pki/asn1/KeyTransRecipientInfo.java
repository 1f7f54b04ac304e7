/*
 * Holds one key-transport recipient entry as plain Java values, built either from fields the
 * caller supplies or by copying them out of a native KEY_TRANS_RECIPIENT_INFO handle. Going the
 * other way, encode and toHandle first DER-encode the nested RecipientIdentifier and
 * AlgorithmIdentifier in Java. They then pass those bytes, with version and encryptedKey, to
 * native code that returns DER bytes or a new native handle.
 */
package net.belrerix.pki.asn1;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * KeyTransRecipientInfo ::= SEQUENCE
 * <pre>
     version CMSVersion,  -- always set to 0 or 2
     rid RecipientIdentifier,
     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
     encryptedKey EncryptedKey
 * </pre>
 */
public class KeyTransRecipientInfo
{
    private int version;
    private RecipientIdentifier rid;
    private AlgorithmIdentifier keyEncryptionAlgorithm;
    private byte[] encryptedKey;

    /**
     * Scratch handles read right after init during handle-based construction; they are reset to 0
     * once wrapped, so they are never used afterwards.
     */
    private long ridHandle = 0;
    private long keyEncryptionAlgorithmHandle = 0;
    
    static{Util.loadJNI();}

    private native void init(long hKeyTransRecipientInfo);
    private static native byte[] encode(int version, byte[] ridOcts, byte[] keyEncryptionAlgorithmOcts, byte[] encryptedKey);
    
    //return KEY_TRANS_RECIPIENT_INFO*
    private static native long toHandle(int version, byte[] ridOcts, byte[] keyEncryptionAlgorithmOcts, byte[] encryptedKey);
    static native void freeHandle(long hKeyTransRecipientInfo);

    /** Constructor
     * 
     * @param version
     * @param rid
     * @param keyEncryptionAlgorithm
     * @param encryptedKey
     */
    public KeyTransRecipientInfo(int version, RecipientIdentifier rid, AlgorithmIdentifier keyEncryptionAlgorithm, byte[] encryptedKey)
    {
        this.version = version;
        this.rid = rid;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.encryptedKey = encryptedKey;
    }
    
    /**
     * Does not free the handle it reads from; RecipientInfos frees each handle after wrapping it.
     */
    KeyTransRecipientInfo(long hKeyTransRecipientInfo) throws PkiException
    {
        init(hKeyTransRecipientInfo);
        // The wrapping happens after init, so the handle fields hold what init stored.
        this.keyEncryptionAlgorithm = new AlgorithmIdentifier(keyEncryptionAlgorithmHandle);
        this.rid = new RecipientIdentifier(ridHandle);
        this.keyEncryptionAlgorithmHandle = 0;
        this.ridHandle = 0;
    }
    
    /** Get the version
     */
    public int getVersion()
    {
        return version;
    }
    
    /** Get the RecipientIdentifier
     */
    public RecipientIdentifier getRecipientIdentifier()
    {
        return rid;
    }
    
    /** Get the KeyEncryptionAlgorithmIdentifier
     */
    public AlgorithmIdentifier getKeyEncryptionAlgorithm()
    {
        return keyEncryptionAlgorithm;
    }
    
    /** Get the EncryptedKey
     */
    public byte[] getEncryptedKey()
    {
        return encryptedKey;
    }
    
    /** Encode
     * 
     * @return the DER encoded KeyTransRecipientInfo data
     * @throws PkiException
     */
    public byte[] encode() throws PkiException
    {
        return encode(version, rid.encode(), keyEncryptionAlgorithm.encode(), encryptedKey);
    }
    
    //return hKeyTransRecipientInfo
    long toHandle() throws PkiException
    {
        // Returns a new native handle that the caller owns and must release with freeHandle, as
        // EnvelopedData.addKeyTransRecipientInfo does in its finally block. A null rid or
        // algorithm fails with NullPointerException before the native call.
        return toHandle(version, rid.encode(), keyEncryptionAlgorithm.encode(), encryptedKey);
    }
}
