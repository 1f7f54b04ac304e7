/*
 * Holds an ASN.1 NumericString both as a Java string and as one byte per character, accepting only
 * the digits 0 to 9 and the space. The public constructor takes a string. The package-private one
 * decodes received bytes as UTF-8 and applies the same check, so the byte array always equals the
 * characters' codes.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

/**
 * 
 * ASN1的NumericString字符串数据类型
 *
 */
public final class NumericString extends ASN1Object
{
    private byte[] value;
    private String str;
    private ASN1Type type;

    /**
     * 生成新的NumericString对象
     * 
     * @param str
     *            字符串
     * @throws ASN1Exception
     *             当编码不正确时
     */
    public NumericString(String str) throws ASN1Exception
    {
        init(str, NumericStringType.getInstance());
    }

    NumericString(byte[] data) throws ASN1Exception
    {
        try
        {
            // Bytes outside the allowed set decode to other characters and fail in init. For
            // example, "12 34" passes while "12-34" throws ASN1Exception.
            init(new String(data, "UTF-8"), NumericStringType.getInstance());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ASN1Exception("bad NumericString");
        }
    }

    private void init(String str, ASN1Type type) throws ASN1Exception
    {
        this.str = str;
        char[] chs = str.toCharArray();
        value = new byte[chs.length];
        for (int i = 0; i < chs.length; i++)
        {
            if (!isNumericChar(chs[i]))
            {
                throw new ASN1Exception("bad NumericString");
            }
            // The cast is exact because every allowed character is below 128: '0' becomes 0x30 and
            // a space becomes 0x20.
            value[i] = (byte) chs[i];
        }
        this.type = type;
    }

    /**
     * Accepts exactly eleven characters: the space and the ten digits.
     */
    private boolean isNumericChar(char ch)
    {
        if (ch == ' ')
        {
            return true;
        }
        if (ch >= '0' && ch <= '9')
        {
            return true;
        }
        return false;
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
        return 18;
    }

    /**
     * One byte per character, so "1 2" has a content length of 3.
     */
    public long getContentLength()
    {
        return value.length;
    }

    public ASN1Type getASN1Type()
    {
        return type;
    }

    /**
     * 获取字符串的字节数组值
     * 
     * @return 字节数组
     */
    public byte[] getValue()
    {
        return value;
    }

    /**
     * 获取字符串
     * 
     * @return 字符串
     * @throws ASN1Exception
     *             当字符串编码不正确时
     */
    public String getString() throws ASN1Exception
    {
        if (str != null)
        {
            return str;
        }

        throw new ASN1Exception("bad NumericString");
    }

    /**
     * Equality compares content bytes only, so the assigned type does not affect it.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof NumericString))
        {
            return false;
        }

        NumericString str = (NumericString) obj;
        int length = value.length;
        byte[] octstring = str.getValue();

        if (length != octstring.length)
        {
            return false;
        }

        for (int i = 0; i < length; i++)
        {
            if (octstring[i] != value[i])
            {
                return false;
            }
        }

        return true;
    }
}
