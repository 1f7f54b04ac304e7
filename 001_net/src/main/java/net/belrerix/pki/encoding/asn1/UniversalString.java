/*
 * Holds an ASN.1 UniversalString as UTF-32BE octets, four per character, together with its Java
 * String. The public constructor encodes a String, and the package-private byte constructor
 * decodes content for UniversalStringType. Encoding, length and equality all use the octets.
 */
package net.belrerix.pki.encoding.asn1;

public final class UniversalString extends ASN1Object
{
    private byte[] value;
    private String str;
    private ASN1Type type;
    
    public UniversalString(String str)
    {
        init(str, UniversalStringType.getInstance());
    }
    
    /**
     * Each character occupies four octets, so content whose length is not a multiple of four, such
     * as 6 bytes, is rejected before decoding.
     */
    UniversalString(byte[] value) throws ASN1Exception
    {
        if((value.length % 4) != 0)
            throw new ASN1Exception("bad UniversalString length");
        
        this.value = value;
        this.type = UniversalStringType.getInstance();
        
    	try
    	{
    		this.str = new String(value, "UTF-32BE");
    	}
    	catch(java.io.UnsupportedEncodingException ex)
    	{
    		this.str = null;
    	}
    }
    
    /**
     * If UTF-32BE is unavailable, value stays null instead of an exception being thrown.
     */
    private void init(String str, ASN1Type type)
    {
		this.str = str;
		try
		{
		    this.value = str.getBytes("UTF-32BE");
		}
		catch(java.io.UnsupportedEncodingException ex)
		{
		    this.value = null;
		}
        this.type = type;
    }
    
    public int getTagClass()
    {
        return 0;
    }
    
    public int getTagNumber()
    {
        return 28;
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
            throw new ASN1Exception("bad UniversalString");
    }
    
    /**
     * Octet-by-octet comparison of the UTF-32BE bytes.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof UniversalString))
            return false;
        
        UniversalString other = (UniversalString)obj;
        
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
