/*
 * Descriptor for UTF8String, shared through getInstance. It accepts universal tag 12 in primitive
 * or constructed form and in either length form. Checking the content layout and joining segments
 * are left to OctetStringType, and the resulting bytes become a UTF8String. Encoding writes the
 * stored octets unchanged.
 */
package net.belrerix.pki.encoding.asn1;

public final class UTF8StringType extends ASN1Type
{
    private static final UTF8StringType value = new UTF8StringType();
    
    private UTF8StringType()
    {}
    
    public static UTF8StringType getInstance()
    {
        return value;
    }
    
    /**
     * The value must be a UTF8String or the cast throws ClassCastException.
     */
    protected void encodeContent(java.io.OutputStream stream, ASN1Object value)
    		throws java.io.IOException, ASN1Exception
    {
    	UTF8String utf8String = (UTF8String)value;
    	stream.write(utf8String.getValue());
    }

    public boolean match(ASN1Object value)
    {
    	return (value instanceof UTF8String);
    }
    
    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber)
    {
        if(tagClass == 0 && tagNumber == 12)
            return true;
        else
            return false;
    }
    
    protected boolean matchLengthForm(boolean isIndefiniteFormLength)
    {
        return true;
    }
    
    /**
     * Segments of constructed content are joined by OctetStringType before the bytes are decoded
     * as UTF-8.
     */
    protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception
    {
        if(!isConstructed)
			return new UTF8String(content);
        else
        	return new UTF8String(OctetStringType.decodeConstructedContent(content));
    }
    
    protected ASN1Object decodeIndefiniteFormContent(java.io.InputStream stream,
			ASN1Object.LongOutputParam readLength) throws java.io.IOException, ASN1Exception
    {
    	return new UTF8String(OctetStringType.decodeIndefiniteLengthFormContent(stream,
    			readLength));
    }
    
    protected boolean matchConstructed(boolean isConstructed)
    {
        return true;
    }
    
    public boolean equals(Object obj)
    {
        return obj instanceof UTF8StringType;
    }

    /**
     * Only octet-string structure is checked. The bytes are not validated as UTF-8, and the length
     * reported in octLength is ignored because any size, zero included, is allowed.
     */
    protected boolean matchContent(boolean isConstructed,
            boolean allowConstructed, java.io.InputStream stream, long length)
    		throws java.io.IOException
    {
    	ASN1Object.LongOutputParam octLength = new ASN1Object.LongOutputParam();
    	return OctetStringType.internalMatchContent(
    			isConstructed,
    			allowConstructed,
    			stream,
    			length,
    			octLength);
    }
    
    /**
     * Same structural check as matchContent, with no minimum size.
     */
    protected boolean matchIndefiniteFormContent(boolean allowConstructed,
    		java.io.InputStream stream, ASN1Object.LongOutputParam readLength)
			throws java.io.IOException
    {
    	ASN1Object.LongOutputParam octLength = new ASN1Object.LongOutputParam();
    	return OctetStringType.internalMatchIndefiniteFormContent(
    			allowConstructed,
    			stream,
    			readLength,
    			octLength);
    }
}
