package net.belrerix.pki.asn1;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * IssuerAndSerialNumber ::= SEQUENCE
 * <pre>
     issuer     Name,
     serialNumber  CertificateSerialNumber
 * </pre>
 */
public class IssuerAndSerialNumber
{
    private byte[] issuer;
    private byte[] serialNumber;
    private byte[] encode;

    static{Util.loadJNI();}
    
    private static native byte[] derEncode(byte[] issuer, byte[] serialNumber);

    private native void init(long hIssuerAndSerialNumber);

    /** Constructor
     *  @param cert the certificate
     *  @throws PkiException
     */
    public IssuerAndSerialNumber(Certificate cert) throws PkiException
    {
        // Both values come from the certificate as hex strings. The DER encoding is computed once
        // here and cached.
        String sIssuer = cert.getAttribute(53);
        this.issuer = Util.HexDecode(sIssuer);
        String sSerialNumber = cert.getAttribute(33);
        this.serialNumber = Util.HexDecode(sSerialNumber);
        this.encode = derEncode(this.issuer, this.serialNumber);
    }
    
    /**
     * encode() only returns the cached field, so init must fill it for objects built from a
     * handle.
     */
    IssuerAndSerialNumber(long hIssuerAndSerialNumber) throws PkiException
    {
        init(hIssuerAndSerialNumber);
    }
    
    /** Get the issuer
     */
    public byte[] getIssuer()
    {
        return issuer;
    }
    
    /** Get the serial number
     */
    public byte[] getSerialNumber()
    {
        return serialNumber;
    }
    
    /** Get the DER encoding data
     */
    public byte[] encode()
    {
        // The cached encoding is returned without being recomputed. Changing the arrays returned
        // by the getters does not affect it.
        return encode;
    }
}
