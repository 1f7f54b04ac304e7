package net.belrerix.pki.asn1;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * AlgorithmIdentifier
 * <pre>
 *      AlgorithmIdentifier  ::=  SEQUENCE  {
 *           algorithm               OBJECT IDENTIFIER,
 *           parameters              ANY DEFINED BY algorithm OPTIONAL  }
 *                                   -- contains a value of the type
 *                                   -- registered for use with the
 *                                   -- algorithm object identifier value
 * </pre>
 */
public class AlgorithmIdentifier
{
    private String algorithm;
    private byte[] parameters;
    
    static{Util.loadJNI();}
    
    /**
     * Fills algorithm and parameters from an existing native AlgorithmIdentifier handle.
     */
    private native void init(long algorithmIdentifier);
    /**
     * Decodes len bytes starting at offset and fills algorithm and parameters from them.
     */
    private native void init(byte[] encoded, int offset, int length);

    private static native byte[] encode(byte[] algorithm);
    private static native byte[] encode(byte[] algorithm, byte[] parameters);
    
    /** Constructor
      * 
      * @param algorithm algorithm oid or algorithm name
      * @param parametersOrNull can be parameters buffer or null 
      */
    public AlgorithmIdentifier(String algorithm, byte[] parametersOrNull)
    {
        this.algorithm = algorithm;
        this.parameters = parametersOrNull;
    }
    
    /** Constructor, parameters is null
     * 
     * @param algorithm algorithm oid or algorithm name
     */
    public AlgorithmIdentifier(String algorithm)
    {
        this.algorithm = algorithm;
        this.parameters = null;
    }

    AlgorithmIdentifier(long hAlgorithmIdentifier) throws PkiException
    {
        this.parameters = null;
        init(hAlgorithmIdentifier);
    }
    
    /** Constructor
     * 
     * @param encoded the AlgorithmIdentifier DER encoded data
     * @throws PkiException
     */
    public AlgorithmIdentifier(byte[] encoded) throws PkiException
    {
        parameters = null;
        // A null encoded array throws NullPointerException before any decoding.
        init(encoded, 0, encoded.length);
    }
    
    /** Constructor
     * 
     * @param encoded the AlgorithmIdentifier DER encoded data
     * @param from the AlgorithmIdentifier DER encoded data start offset
     * @param len the AlgorithmIdentifier DER encoded data length
     * @throws PkiException
     */
    public AlgorithmIdentifier(byte[] encoded, int from, int len) throws PkiException
    {
        parameters = null;
        init(encoded, from, len);
    }
    
    /** Get the algorithm oid or algorithm name
     */
    public String getAlgorithm()
    {
        return algorithm;
    }
    
    /** Get the parameters
     */
    public byte[] getParameters()
    {
        // The held array is returned as is, so changing its contents changes what later encode()
        // calls produce.
        return parameters;
    }
    
    /** Return true if parameters != null
     *        false if parameters == null
     */
    public boolean hasParameters()
    {
        if (parameters != null)
        {
            return true;
        }
        return false;
    }
    
    /** Return true if parameters is NULL
     */
    public boolean hasNullParameters()
    {
        //NULL 05.00
        if (parameters == null)
        {
            return false;
        }
        if (parameters.length != 2)
        {
            return false;
        }
        // True only for exactly the two bytes 05 00, the DER encoding of ASN.1 NULL. Absent
        // parameters (null) give false, so absent and NULL parameters are told apart.
        if (parameters[0] == 0x05 && parameters[1] == 0)
        {
            return true;
        }
        return false;
    }
    
    /** Encode
     * 
     * @return the DER encoded AlgorithmIdentifier data
     * @throws PkiException
     */
    public byte[] encode() throws PkiException
    {
        try
        {
            byte[] algoOcts = null;
            // Every failure in this block is reported as the same PkiException, and the cause is
            // not attached. That includes a null algorithm, a charset error and a native error.
            algoOcts = algorithm.getBytes("ASCII");
            // Null parameters leave the optional field out of the encoding. They are not written
            // as NULL.
            if (parameters == null)
            {
                return encode(algoOcts);
            }
            else
            {
                return encode(algoOcts, parameters);
            }
        }
        catch(Exception e)
        {
            throw new PkiException("encode AlgorithmIdentifier fail");
        }
    }
}
