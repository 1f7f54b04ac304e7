/*
 * Type descriptor for UTCTime, shared as the single instance returned by getInstance. It
 * recognises universal tag 23 and writes a UTCTime's stored octets when encoding. For primitive,
 * constructed and indefinite-length content it relies on OctetStringType's content routines, then
 * parses the bytes into a UTCTime. The match methods mostly check structure and a minimum size;
 * only short primitive content is fully parsed while matching.
 */
package net.belrerix.pki.encoding.asn1;

public final class UTCTimeType extends ASN1Type
{
    private static final UTCTimeType value = new UTCTimeType();
    
    private UTCTimeType()
    {}   
    
    public static UTCTimeType getInstance()
    {
        return value;
    }
    
    /**
     * Writes content octets only; a value that is not a UTCTime fails the cast with
     * ClassCastException.
     */
    protected void encodeContent(java.io.OutputStream stream, ASN1Object value)
    		throws java.io.IOException, ASN1Exception
    {
    	UTCTime utcTime = (UTCTime)value;
    	stream.write(utcTime.getEncode());
    }

    public boolean match(ASN1Object value)
    {
    	return (value instanceof UTCTime);
    }
    
    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber)
    {
        if(tagClass == 0 && tagNumber == 23)
            return true;
        else
            return false;
    }
    
    protected boolean matchLengthForm(boolean isIndefiniteFormLength)
    {
        return true;
    }
    
    /**
     * Constructed content is first flattened by OctetStringType.decodeConstructedContent and then
     * parsed like primitive text.
     */
    protected ASN1Object decodeContent(boolean isConstructed, byte[] content)
            throws ASN1Exception
    {
        if(!isConstructed)
			return new UTCTime(content);
        else
        	return new UTCTime(OctetStringType.decodeConstructedContent(content));
    }
    
    protected ASN1Object decodeIndefiniteFormContent(java.io.InputStream stream,
			ASN1Object.LongOutputParam readLength) throws java.io.IOException, ASN1Exception
    {
    	return new UTCTime(OctetStringType.decodeIndefiniteLengthFormContent(stream,
    			readLength));
    }
    
    protected boolean matchConstructed(boolean isConstructed)
    {
        return true;
    }
    
    public boolean equals(Object obj)
    {
        return obj instanceof UTCTimeType;
    }

    /**
     * The minimum of 11 bytes is the length of the shortest valid text, YYMMDDhhmmZ, so shorter
     * content can never match, whether primitive or assembled from segments.
     */
    protected boolean matchContent(boolean isConstructed,
            boolean allowConstructed,
			java.io.InputStream stream, long length) throws java.io.IOException
    {
    	if(isConstructed)
    	{
	    	ASN1Object.LongOutputParam octLength = new ASN1Object.LongOutputParam();
	    	if(!OctetStringType.internalMatchContent(
	    			isConstructed,
	    			allowConstructed,
	    			stream,
	    			length,
	    			octLength))
	    		return false;
	    	if(octLength.value < 11)
	    		return false;
	    	else
	    		return true;    		
    	}
    	else
    	{
            if(length < 11)
                return false;
    	}
    	
    	// Primitive content under 64 bytes is read and parsed in full, and any ASN1Exception means
    	// no match, so malformed text is caught at match time. Longer primitive content gets only
    	// the octet-string check and the 11-byte minimum.
    	if(length < 64)
    	{
            byte[] data = new byte[(int)length];
    		try
    		{
    	    	ASN1Object.readFull(stream, data);
    	    	new UTCTime(data);

    			return true;
    		}
    		catch(ASN1Exception ex)
    		{
    			return false;
    		}
    	}
    	
    	ASN1Object.LongOutputParam octLength = new ASN1Object.LongOutputParam();
    	if(!OctetStringType.internalMatchContent(
    			isConstructed,
    			allowConstructed,
    			stream,
    			length,
    			octLength))
    		return false;
    	if(octLength.value < 11)
    		return false;
    	else
    		return true;
    }
    
    /**
     * Indefinite-length content is checked only for octet-string structure and an assembled size
     * of at least 11 bytes.
     */
    protected boolean matchIndefiniteFormContent(boolean allowConstructed,
    		java.io.InputStream stream, ASN1Object.LongOutputParam readLength)
			throws java.io.IOException
    {
    	ASN1Object.LongOutputParam octLength = new ASN1Object.LongOutputParam();
    	if(!OctetStringType.internalMatchIndefiniteFormContent(
    			allowConstructed,
    			stream,
    			readLength,
    			octLength))
    		return false;
    	if(octLength.value < 11)
    		return false;
    	else
    		return true;
    }
}
