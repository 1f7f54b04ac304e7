/*
 * Represents the ASN.1 NULL value, which has no content. A shared instance from getInstance serves
 * the common case. Any two Null objects are equal regardless of their type.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * 
 * ASN1的NULL类型数据
 *
 */
public final class Null extends ASN1Object
{
    private ASN1Type type;
    private static final Null value = new Null();

    /**
     * Lets another ASN1Type be attached. The check after assignment rejects a type whose match
     * refuses a Null.
     */
    Null(ASN1Type type) throws ASN1Exception
    {
        this.type = type;
        if (type.match(this))
        { }
        else
        {
            throw new ASN1Exception("ASN1 Type Mismatch");
        }
    }

    Null()
    {
        this.type = NullType.getInstance();
    }

    /**
     * 获取Null对象
     * 
     * @return 对象
     */
    public static Null getInstance()
    {
        return value;
    }

    public int getTagClass()
    {
        return 0;
    }

    public boolean isConstructed()
    {
        return false;
    }

    public boolean isIndefiniteFormLength()
    {
        return false;
    }

    public int getTagNumber()
    {
        return 5;
    }

    public long getContentLength()
    {
        return 0;
    }

    public ASN1Type getASN1Type()
    {
        return type;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof Null)
        {
            return true;
        }
        return false;
    }
}
