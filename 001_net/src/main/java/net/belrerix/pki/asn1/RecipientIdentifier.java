/*
 * Models the RecipientIdentifier choice with an int type that decides which of two fields is
 * meaningful: an IssuerAndSerialNumber or raw subject key identifier bytes. Values come from the
 * caller, from a certificate, or from a native handle. The getters return null for whichever field
 * the type does not select, and encode chooses its path by the same type.
 */
package net.belrerix.pki.asn1;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * RecipientIdentifier ::= CHOICE
 * <pre>
        issuerAndSerialNumber IssuerAndSerialNumber,
        ...,
        subjectKeyIdentifier [0] SubjectKeyIdentifier
 * </pre>
 */
public class RecipientIdentifier
{
    /**
     * ISSUER_AND_SERIALNUMBER (1) or SUBJECT_KEY_IDENTIFIER (2); the other field is left null.
     */
    private int type;
    private IssuerAndSerialNumber issuerAndSerialNumber;
    private byte[] subjectKeyIdentifier;
    
    static{Util.loadJNI();}
    
    /** Type ISSUER_AND_SERIALNUMBER */
    public static final int ISSUER_AND_SERIALNUMBER = 1;
    
    /** Type SUBJECT_KEY_IDENTIFIER */
    public static final int SUBJECT_KEY_IDENTIFIER = 2;
    
    private native long init(long hRecipientIdentifier);
    private static native byte[] encode(byte[] subjectKeyIdentifier);
    
    /** Constructor
     *  @param issuerAndSerialNumber
     */
    public RecipientIdentifier(IssuerAndSerialNumber issuerAndSerialNumber)
    {
        this.type = ISSUER_AND_SERIALNUMBER;
        this.issuerAndSerialNumber = issuerAndSerialNumber;
    }
    
    /** Constructor
     *  @param ski subjectKeyIdentifier
     */
    public RecipientIdentifier(byte[] ski)
    {
        this.type = SUBJECT_KEY_IDENTIFIER;
        this.subjectKeyIdentifier = ski;
    }
    
    /** Constructor
     * @param type RecipientIdentifier type ISSUER_AND_SERIALNUMBER or SUBJECT_KEY_IDENTIFIER
     * @param cert   the certificate
     * @throws PkiException
     */
    public RecipientIdentifier(int type, Certificate cert) throws PkiException
    {
        this.type = type;
        if (this.type == ISSUER_AND_SERIALNUMBER)
        {
            this.issuerAndSerialNumber = new IssuerAndSerialNumber(cert);
        }
        else if (this.type == SUBJECT_KEY_IDENTIFIER)
        {
            // The attribute comes back as hex text, and a null or empty result means the
            // certificate carries no subject key identifier, so it is rejected before decoding.
            String ski = cert.getAttribute(66);
            if (ski == null || ski.length() == 0)
            {
                throw new PkiException("no subject key id in cert");
            }
            this.subjectKeyIdentifier = Util.HexDecode(ski); 
        }
        else
        {
            // Any type other than 1 or 2 is refused, so this constructor only ever yields one of
            // the two known choices.
            throw new PkiException("bad type");
        }
    }
    
    RecipientIdentifier(long hRecipientIdentifier) throws PkiException
    {
        // The type test comes after init, so it sees whatever type init stored; the returned
        // handle is wrapped only for the issuer-and-serial choice and otherwise ignored.
        long hIssuerAndSerialNumber = init(hRecipientIdentifier);
        if (this.type == ISSUER_AND_SERIALNUMBER)
        {
            this.issuerAndSerialNumber = new IssuerAndSerialNumber(hIssuerAndSerialNumber);
        }
    }
    
    /** Get the RecipientIdentifier type
     */
    public int getType()
    {
        return type;
    }
    
    /** Get the IssuerAndSerialNumber
     */
    public IssuerAndSerialNumber getIssuerAndSerialNumber()
    {
        // Checking the type keeps the result consistent with getType even when the unused field is
        // non-null.
        if (type == ISSUER_AND_SERIALNUMBER)
        {
            return issuerAndSerialNumber;
        }
        return null;
    }
    
    /** Get the SubjectKeyIdentifier
     */
    public byte[] getSubjectKeyIdentifier()
    {
        if (type == SUBJECT_KEY_IDENTIFIER)
        {
            return subjectKeyIdentifier;
        }
        return null;
    }
    
    /** Encode
     * @return the DER encoded RecipientIdentifier data
     * @throws PkiException
     */
    public byte[] encode() throws PkiException
    {
        // Only type 1 takes the stored IssuerAndSerialNumber encoding; every other type value
        // falls through to native encoding of subjectKeyIdentifier.
        if (type == ISSUER_AND_SERIALNUMBER)
        {
            return issuerAndSerialNumber.encode();
        }
        return encode(subjectKeyIdentifier);
    }
}
