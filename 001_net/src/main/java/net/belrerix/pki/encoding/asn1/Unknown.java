/*
 * Carries an element kept in raw form: the tag class, tag number, constructed flag, length form
 * and content octets are stored exactly as given, and AnyType is reported as its type.
 * toBasicASN1Object maps universal tags onto the package's specific type descriptors. equals
 * compares complete encodings rather than the stored fields.
 */
package net.belrerix.pki.encoding.asn1;

public final class Unknown extends ASN1Object
{
    private int tagClass;
    private int tagNumber;
    private boolean isConstructedValue;
    /**
     * Records whether the source used the indefinite length form; isIndefiniteFormLength reports
     * it back.
     */
    private boolean isIndefiniteFormLengthEncode;
    private ASN1Type type;
    /**
     * Content octets only, without tag or length; getContentLength returns their count.
     */
    private byte[] encode;
    
    Unknown(
    		int tagClass,
	        int tagNumber,
	        boolean isConstructed,
	        boolean isIndefiniteFormLengthEncode,
	        byte[] content)
    {
    	this.tagClass = tagClass;
    	this.tagNumber = tagNumber;
    	this.isConstructedValue = isConstructed;
    	this.isIndefiniteFormLengthEncode = isIndefiniteFormLengthEncode;
    	
    	this.encode = content;
    	
    	this.type = AnyType.getInstance();
    }
    
    public int getTagClass()
    {
        return this.tagClass;
    }
    
    public int getTagNumber()
    {
        return this.tagNumber;
    }
    
    public boolean isConstructed()
    {
        return this.isConstructedValue;
    }
    
    public boolean isIndefiniteFormLength()
    {
        return this.isIndefiniteFormLengthEncode;
    }
    
    public long getContentLength()
    {
        return encode.length;
    }
    
    public ASN1Type getASN1Type()
    {
        return type;
    }
    
    public byte[] getEncode()
    {
        return encode;
    }
    
    /**
     * Compares the full output of encode(), so the tag class, number and form count as well as the
     * content. If either side fails to encode, the objects are treated as unequal.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof Unknown))
            return false;
        
        Unknown other = (Unknown)obj;
        
        byte[] encode1;
        byte[] encode2;
        try
        {
            encode1 = other.encode();
            encode2 = encode();
        }
        catch(ASN1Exception ex)
        {
            return false;
        }
        
        if(encode1.length != encode2.length)
            return false;
        
        for(int i = 0; i < encode1.length; i++)
            if(encode1[i] != encode2[i])
                return false;
        
        return true;
    }
    
    /**
     * Chooses a type only for universal (class 0) tags. Boolean, enumerated, integer, null and
     * object identifier are taken only in primitive form. Sequence (0x10) and set (0x11) are taken
     * only in constructed form, as SEQUENCE OF and SET OF AnyType. String and time tags accept
     * either form, and what to returns for the chosen type is the result.
     */
    public ASN1Object toBasicASN1Object() throws ASN1Exception
    {
    	if(this.tagClass == 0
    			&& this.tagNumber == 0x3)
    		return this.to(BitStringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x1e)
    		return this.to(BMPStringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x1
    			&& !isConstructedValue)
    		return this.to(BooleanType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0xa
    			&& !isConstructedValue)
    		return this.to(EnumeratedType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x18)
    		return this.to(GeneralizedTimeType.getInstance());	
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x1b)
    		return this.to(GeneralStringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x19)
    		return this.to(GraphicStringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x16)
    		return this.to(IA5StringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x2
    			&& !isConstructedValue)
    		return this.to(IntegerType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x5
    			&& !isConstructedValue)
    		return this.to(NullType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x12)
    		return this.to(NumericStringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x6
    			&& !isConstructedValue)
    		return this.to(ObjectIdentifierType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x4)
    		return this.to(OctetStringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x13)
    		return this.to(PrintableStringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x10
    			&& isConstructedValue)
    		return this.to(new SequenceOfType(AnyType.getInstance()));
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x11
    			&& isConstructedValue)
    		return this.to(new SetOfType(AnyType.getInstance()));
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x14)
    		return this.to(TeletexStringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x1c)
    		return this.to(UniversalStringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x17)
    		return this.to(UTCTimeType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0xc)
    		return this.to(UTF8StringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x15)
    		return this.to(VideotexStringType.getInstance());
    	else if(this.tagClass == 0
    			&& this.tagNumber == 0x1a)
    		return this.to(VisibleStringType.getInstance());
    	
    	// Non-universal tags, unlisted universal numbers and excluded forms, such as a constructed
    	// integer, all return this same object.
    	return this;
    }
}
