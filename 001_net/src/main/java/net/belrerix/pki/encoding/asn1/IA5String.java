/*
 * Holds an IA5String value both as a Java string and as one byte per character, and rejects any
 * character above 127. The public constructor takes a string. The package-private one takes
 * received content bytes, decodes them as UTF-8 and runs the same check, so every instance carries
 * bytes equal to its characters' codes.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.UnsupportedEncodingException;

/**
 * 
 * ASN1的IA5字符串数据类型
 *
 */
public final class IA5String extends ASN1Object
{
    /**
     * Content octets, one per character. getContentLength and the encoder use this array directly.
     */
    private byte[] value;
    private String str;
    private ASN1Type type;

    /**
     * 生成新的IA5string对象
     * 
     * @param str
     *            字符串
     * @throws ASN1Exception
     *             当编码不正确时
     */
    public IA5String(String str) throws ASN1Exception
    {
        init(str, IA5StringType.getInstance());
    }

    IA5String(byte[] data) throws ASN1Exception
    {
        try
        {
            // UTF-8 decoding turns any byte above 127 into a character above 127, so such input
            // fails the check in init. For example, bytes 0x41 0xC3 0xA9 decode to 'A' and U+00E9
            // and are rejected.
            init(new String(data, "UTF-8"), IA5StringType.getInstance());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ASN1Exception("bad IA5String");
        }
    }

    private void init(String str, ASN1Type type) throws ASN1Exception
    {
        this.str = str;
        char[] chs = str.toCharArray();
        value = new byte[chs.length];
        for (int i = 0; i < chs.length; i++)
        {
            if (!isIA5Char(chs[i]))
            {
                throw new ASN1Exception("bad IA5String");
            }
            // The cast keeps the low 8 bits, which is exact because isIA5Char has already limited
            // the char to 0..127.
            value[i] = (byte) chs[i];
        }
        this.type = type;
    }

    private static boolean isIA5Char(char ch)
    {
        if (ch >= 0 && ch <= 127)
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
        return 22;
    }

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

        throw new ASN1Exception("bad IA5String");
    }

    /**
     * Equality compares the content bytes one by one, so the assigned ASN1Type plays no part.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof IA5String))
        {
            return false;
        }

        IA5String str = (IA5String) obj;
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
