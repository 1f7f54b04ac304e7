/*
 * Parses DER-encoded recipient infos through native code into an array of KeyTransRecipientInfo
 * copies, keeping the input bytes alongside.
 */
package net.belrerix.pki.asn1;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * RecipientInfos ::= SET SIZE (1..MAX) OF RecipientInfo
 */
public class RecipientInfos
{
    private KeyTransRecipientInfo[] ktris;
    private byte[] data;

    static{Util.loadJNI();}

    private static native long[] getKeyTransRecipientInfo(byte[] data);
    
    /** Constructor */
    public RecipientInfos(byte[] data) throws PkiException
    {
        init(data);
    }
    
    private void init(byte[] data) throws PkiException
    {
        //return KEY_TRANS_RECIPIENT_INFO *[]
        long[] hKtris = getKeyTransRecipientInfo(data);
        if (hKtris == null)
        {
            throw new PkiException("getKeyTransRecipientInfo fail");
        }
        try
        {
            // If any wrap throws, the exception propagates, but the finally block still frees
            // every handle and data stays unset.
            ktris = new KeyTransRecipientInfo[hKtris.length];
            for (int i = 0; i < hKtris.length; i++)
            {
                ktris[i] = new KeyTransRecipientInfo(hKtris[i]);
            }
            this.data = data;
        }
        finally
        {
            // Each KeyTransRecipientInfo copies its values out of its handle during construction,
            // so all handles can be released here without affecting the array.
            for (int i = 0; i < hKtris.length; i++)
            {
                KeyTransRecipientInfo.freeHandle(hKtris[i]);
            }
        }
    }
    
    /** Get the KeyTransRecipientInfo array
     * 
     * @return the KeyTransRecipientInfo array
     * @throws PkiException
     */
    public KeyTransRecipientInfo[] getKeyTransRecipientInfo() throws PkiException
    {
        return ktris;
    }
}
