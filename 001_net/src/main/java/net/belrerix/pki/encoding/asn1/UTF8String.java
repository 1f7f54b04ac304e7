/*
 * Holds an ASN.1 UTF8String as both its UTF-8 octets and its Java String. The public constructor
 * encodes a String, and the package-private byte constructor decodes octets when UTF8StringType
 * reads content. The octets are what get encoded, measured and compared.
 */
package net.belrerix.pki.encoding.asn1;

public final class UTF8String extends ASN1Object
{
    private byte[] value;
    private String str;
    private ASN1Type type;
    
    public UTF8String(String str) throws ASN1Exception
    {
        init(str, UTF8StringType.getInstance());
    }
    
    /**
     * String(byte[], "UTF-8") replaces malformed sequences with replacement characters rather than
     * failing, so invalid input still yields a string. str stays null only when the charset lookup
     * fails, and getString then reports that as an error.
     */
    UTF8String(byte[] value) throws ASN1Exception
    {
        this.value = value;
        this.type = UTF8StringType.getInstance();
        
    	try
    	{
    		this.str = new String(value, "UTF-8");
    	}
    	catch(java.io.UnsupportedEncodingException ex)
    	{
    		this.str = null;
    	}
    }
    
    /**
     * Unlike the byte constructor, this path turns a missing charset into an ASN1Exception instead
     * of leaving a field null.
     */
    private void init(String str, ASN1Type type) throws ASN1Exception
    {
		this.str = str;
		try
		{
		    this.value = str.getBytes("UTF-8");
		}
		catch(java.io.UnsupportedEncodingException ex)
		{
		    throw new ASN1Exception("UTF-8 enocode fail");
		}
        this.type = type;
    }
    
    public int getTagClass()
    {
        return 0;
    }
    
    public int getTagNumber()
    {
        return 12;
    }
    
    public boolean isConstructed()
    {
        return false;
    }
    
    public boolean isIndefiniteFormLength()
    {
        return false;
    }
    
    public long getContentLength()
    {
        return value.length;
    }
    
    public ASN1Type getASN1Type()
    {
        return type;
    }
    
    public byte[] getValue()
    {
        return value;
    }
    
    public String getString() throws ASN1Exception
    {
        if(str != null)
            return str;
        else
            throw new ASN1Exception("bad utf-8 string");
    }
    
    /**
     * Octet-by-octet comparison; any object that is not a UTF8String is unequal.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof UTF8String))
            return false;
        
        UTF8String other = (UTF8String)obj;
        
        int length = value.length;
        byte[] otherValue = other.getValue();
        
        if(length != otherValue.length)
            return false;
        
        for(int i = 0; i < length; i++)
            if(otherValue[i] != value[i])
                return false;
        
        return true;
    }
}
