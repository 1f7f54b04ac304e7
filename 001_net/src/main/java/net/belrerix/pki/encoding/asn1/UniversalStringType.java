/*
 * Descriptor for UniversalString, shared through getInstance. It accepts universal tag 28 in
 * either form and either length form. Segment handling is left to OctetStringType, and the octets
 * then become a UniversalString. Every match path also requires the content size to be a multiple
 * of four.
 */
package net.belrerix.pki.encoding.asn1;

public final class UniversalStringType extends ASN1Type
{
    private static final UniversalStringType value = new UniversalStringType();
    
    private UniversalStringType()
    {}
    
    public static UniversalStringType getInstance()
    {
        return value;
    }
    
    protected void encodeContent(java.io.OutputStream stream, ASN1Object value)
    		throws java.io.IOException, ASN1Exception
    {
    	UniversalString universalString = (UniversalString)value;
    	stream.write(universalString.getValue());
    }

    public boolean match(ASN1Object value)
    {
    	return (value instanceof UniversalString);
    }
    
    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber)
    {
        if(tagClass == 0 && tagNumber == 28)
            return true;
        else
            return false;
    }
    
    protected boolean matchLengthForm(boolean isIndefiniteFormLength)
    {
        return true;
    }

    protected ASN1Object decodeContent(boolean isConstructed, byte[] content)
            throws ASN1Exception
    {
        if(!isConstructed)
			return new UniversalString(content);
        else
        	return new UniversalString(OctetStringType.decodeConstructedContent(content));
    }
    
    protected ASN1Object decodeIndefiniteFormContent(java.io.InputStream stream,
			ASN1Object.LongOutputParam readLength) throws java.io.IOException, ASN1Exception
    {
    	return new UniversalString(OctetStringType.decodeIndefiniteLengthFormContent(
    			stream, readLength));
    }
    
    protected boolean matchConstructed(boolean isConstructed)
    {
        return true;
    }
    
    public boolean equals(Object obj)
    {
        return obj instanceof UniversalStringType;
    }

    /**
     * Primitive content can be rejected from its declared length alone, before any bytes are read.
     * Constructed content's length includes segment headers, so the multiple-of-four test is
     * applied to the assembled octet count in octLength instead.
     */
    protected boolean matchContent(boolean isConstructed,
            boolean allowConstructed,
			java.io.InputStream stream, long length) throws java.io.IOException
    {
    	if(!isConstructed)
    	{
    		if(length % 4 != 0)
    			return false;
    	}
    	
    	ASN1Object.LongOutputParam octLength = new ASN1Object.LongOutputParam();
    	if(!OctetStringType.internalMatchContent(
    			isConstructed,
    			allowConstructed,
    			stream,
    			length,
    			octLength))
    		return false;
    	if(octLength.value % 4 != 0)
    		return false;
    	else
    		return true;
    }
    
    /**
     * The assembled octet count of indefinite-length content must likewise divide by four; for
     * example, 8 bytes pass and 10 fail.
     */
    protected boolean matchIndefiniteFormContent(boolean allowConstructed,
    		java.io.InputStream stream, ASN1Object.LongOutputParam readLength) throws java.io.IOException
    {
    	ASN1Object.LongOutputParam octLength = new ASN1Object.LongOutputParam();
    	if(!OctetStringType.internalMatchIndefiniteFormContent(
    			allowConstructed,
    			stream,
    			readLength,
    			octLength))
    		return false;
    	if(octLength.value % 4 != 0)
    		return false;
    	else
    		return true;
    }
}
