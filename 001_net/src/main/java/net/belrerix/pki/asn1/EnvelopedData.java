package net.belrerix.pki.asn1;

import java.io.IOException;
import java.io.InputStream;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.MemoryInputStream;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * EnvelopedData ::= SEQUENCE {
 *   version,
 *   recipientInfos,
 *   encryptedContentInfo
 *}
 */
public class EnvelopedData implements Freeable
{
    /**
     * 0 means no native object, either because it was never decoded or because free() released it.
     */
    private long hEnvelopedData = 0;   //ENVELOPED_DATA *
    
    private native long decodeEnvelopedDataFromBuffer(long hBuffer);
    private static native void freeEnvelopedData(long hEnvelopedData);
    private native long decodeEnvelopedData(byte[] env, int from, int len);
    
    private static native int getVersion(long hEnvelopedData);
    private static native byte[] encode(long hEnvelopedData, boolean isRecursive);
    private static native long encodeToBuffer(long hEnvelopedData, boolean isRecursive);  //return BUFFER*
    
    private static native String getEncryptedContentType(long hEnvelopedData);
    private static native long getContentEncryptionAlgorithmIdentifier(long hEnvelopedData);
    private static native byte[] getEncryptedContent(long hEnvelopedData);
    private static native long getEncryptedContentToBuffer(long hEnvelopedData);
    
    public static native long[] getKeyTransRecipientInfo(long hEnvelopedData);    //return KEY_TRANS_RECIPIENT_INFO *[]
    public native boolean addKeyTransRecipientInfo(long hEnvelopedData, long hKeyTransRecipientInfo);
    public native boolean deleteKeyTransRecipientInfo(long hEnvelopedData, byte[] recipientIdentifier);
    
    static{Util.loadJNI();}
    
    /**
     * this flag initialized true, the encode() will add ContentInfo
     */
    private boolean isContentInfo = true; 

    /** Constructor
     * @param is EnvelopedData or ContentInfo DER encoding inputstream
     * @throws PkiException
     * @throws IOException
     */
    public EnvelopedData(InputStream is) throws PkiException, IOException
    {
        // The whole stream is read into a native buffer. The buffer is closed on every path, and
        // close errors are ignored so they cannot hide the decoding outcome.
        MemoryInputStream cis = new MemoryInputStream(is);
        try
        {
            long hCis = cis.buffer();
            hEnvelopedData = decodeEnvelopedDataFromBuffer(hCis);
            // A 0 handle from the decoder means the input was neither a valid EnvelopedData nor a
            // valid ContentInfo.
            if (hEnvelopedData == 0)
            {
                throw new PkiException("bad EnvelopedData");
            }
        }
        finally
        {
            try
            {
                cis.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /** Constructor
     * @param buffer the EnvelopedData or ContentInfo DER encoding 
     * @param offset the EnvelopedData or ContentInfo DER encoding buffer offset 
     * @param length the EnvelopedData or ContentInfo DER encoding length
     * @throws PkiException
     */
    public EnvelopedData(byte[] buffer, int offset, int length) throws PkiException
    {
        hEnvelopedData = decodeEnvelopedData(buffer, offset, length);
        if (hEnvelopedData == 0)
        {
            throw new PkiException("bad EnvelopedData");
        }
    }

    /** Constructor
     * @param encoded the EnvelopedData or ContentInfo DER encoding
     * @throws PkiException
     */
    public EnvelopedData(byte[] encoded) throws PkiException
    {
        // A null encoded array throws NullPointerException here.
        this(encoded, 0, encoded.length);
    }
    
    /** Free the data
     */
    @Override
    public void free()
    {
        // Setting the handle to 0 after freeing makes repeated free() calls, including the one
        // from finalize(), do nothing.
        if (hEnvelopedData != 0)
        {
            freeEnvelopedData(hEnvelopedData);
            hEnvelopedData = 0;
        }
    }
    
    /** Get the version
     * @throws PkiException
     */
    public int getVersion() throws PkiException
    {
        return getVersion(hEnvelopedData);
    }
    
    /** Encode
     * @throws PkiException
     */
    public byte[] encode() throws PkiException
    {
        // isContentInfo is never changed in this class, so the output is always wrapped in
        // ContentInfo.
        return encode(hEnvelopedData, isContentInfo);
    }
    
    /** Encode to inputstream
     * @throws PkiException
     */
    public InputStream encodeToStream() throws PkiException
    {
        long hBuf = encodeToBuffer(hEnvelopedData, isContentInfo);
        if (hBuf == 0)
        {
            throw new PkiException("encodeToBuffer fail");
        }
        // The stream is built before hBuf is released. hBuf is freed in finally on every path,
        // success or failure.
        try
        {
            InputStream is = new MemoryInputStream(hBuf);
            return is;
        }
        catch(Exception e)
        {
            throw new PkiException("encodeToStream fail");
        }
        finally
        {
            Util.freeBuffer(hBuf);
        }
    }
    
    /** Get encrypted content type
     * @return the encrypted content type
     * @throws PkiException
     */
    public String getEncryptedContentType() throws PkiException
    {
        return getEncryptedContentType(hEnvelopedData);
    }
    
    /** Get content encryption algorithm
     * @throws PkiException
     */
    public AlgorithmIdentifier getContentEncryptionAlgorithmIdentifier() throws PkiException
    {
        return new AlgorithmIdentifier(getContentEncryptionAlgorithmIdentifier(hEnvelopedData));
    }
    
    /** Get the encrypted data
     * @return the encrypted data
     * @throws PkiException
     */
    public byte[] getEncryptedContent() throws PkiException
    {
        return getEncryptedContent(hEnvelopedData);
    }
    
    /** Get the encrypted data
     * @return the encrypted data inputstream
     * @throws PkiException
     */
    public InputStream getEncryptedContentToStream() throws PkiException
    {
        // A 0 handle means the native side produced no buffer.
        long hBuf = getEncryptedContentToBuffer(hEnvelopedData);
        if (hBuf == 0)
        {
            throw new PkiException("getEncryptedContentToBuffer fail");
        }
        // The stream is built before hBuf is released. hBuf is freed in finally on every path.
        try
        {
            InputStream is = new MemoryInputStream(hBuf);
            return is;
        }
        catch(Exception e)
        {
            throw new PkiException("getEncryptedContentToBuffer fail");
        }
        finally
        {
            Util.freeBuffer(hBuf);
        }
    }
    
    /** Get the KeyTransRecipientInfo array
     * @throws PkiException
     */
    public KeyTransRecipientInfo[] getKeyTransRecipientInfo() throws PkiException
    {
        long[] hKtris = getKeyTransRecipientInfo(hEnvelopedData);
        // Null means failure. A native array with no entries yields an empty result array.
        if (hKtris == null)
        {
            throw new PkiException("getKeyTransRecipientInfo fail");
        }
        KeyTransRecipientInfo[] ktris = new KeyTransRecipientInfo[hKtris.length];
        for (int i = 0; i < hKtris.length; i++)
        {
            ktris[i] = new KeyTransRecipientInfo(hKtris[i]);
        }
        return ktris;
    }
    
    /** Add a KeyTransRecipientInfo
     * @param keyTransRecipientInfo
     * @throws PkiException
     */
    public void addKeyTransRecipientInfo(KeyTransRecipientInfo keyTransRecipientInfo) throws PkiException
    {
        // A temporary native copy of the recipient info is built. It is freed in finally whether
        // the add succeeds or fails.
        long hKtri = keyTransRecipientInfo.toHandle();
        try
        {
            if (!addKeyTransRecipientInfo(hEnvelopedData, hKtri))
            {
                throw new PkiException("addKeyTransRecipientInfo fail");
            }
        }
        finally
        {
            if (hKtri != 0)
            {
                KeyTransRecipientInfo.freeHandle(hKtri);
            }
        }
    }
    
    /** Delete a KeyTransRecipientInfo with the rid
     * @param rid
     * @return true if success else false
     */
    public boolean deleteKeyTransRecipientInfo(RecipientIdentifier rid)
    {
        try
        {
            // A failure to encode rid returns false, the same result as an unsuccessful delete, so
            // callers cannot tell the two apart.
            return deleteKeyTransRecipientInfo(hEnvelopedData, rid.encode());
        }
        catch (PkiException e)
        {
            return false;
        }
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // super.finalize() runs even if free() throws.
        try
        {
            synchronized(this)
            {
                free();
            }
        }
        finally
        {
            super.finalize();
        }
    }
}
