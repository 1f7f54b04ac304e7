/*
 * Holds an ASN.1 VideotexString (universal tag 21) as raw octets with no character conversion;
 * VideotexStringType supplies its type descriptor.
 */
package net.belrerix.pki.encoding.asn1;

public final class VideotexString extends ASN1Object
{
    private byte[] value;
    private ASN1Type type;
    
    /**
     * Stores the given array as is, with no check of its contents.
     */
    public VideotexString(byte[] value) throws ASN1Exception
    {
        init(value, VideotexStringType.getInstance());
    }
    
    private void init(byte[] value, ASN1Type type) throws ASN1Exception
    {
		this.value = value;
        this.type = type;
    }
    
    public int getTagClass()
    {
        return 0;
    }
    
    public int getTagNumber()
    {
        return 21;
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
    
    /**
     * Octet-by-octet comparison; any other class is unequal.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof VideotexString))
            return false;
        
        VideotexString other = (VideotexString)obj;
        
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
