/*
 * Holds an ASN.1 INTEGER as a BigInteger together with its content octets in big-endian two's
 * complement. Values built from a number take their octets from BigInteger.toByteArray. Values
 * decoded from content keep the received octets unchanged, so re-encoding writes back exactly what
 * was read. Equality is by numeric value only.
 */
package net.belrerix.pki.encoding.asn1;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;

/**
 * 
 * ASN1的整数类型数据
 *
 */
public final class Integer extends ASN1Object
{
    private ASN1Type type;
    private BigInteger value;

    /**
     * Content octets written by IntegerType; getContentLength reports their count. For 128,
     * toByteArray gives 0x00 0x80, which is two bytes.
     */
    private byte[] encode;

    private static final BigInteger maxInteger = BigInteger.valueOf(2147483647L);
    private static final BigInteger minInteger = BigInteger.valueOf(-2147483648L);

    /**
     * 生成新的Integer对象，使用默认编码类型{@link IntegerType}
     * 
     * @param value
     *            大整数
     */
    public Integer(BigInteger value)
    {
        init(value, IntegerType.getInstance());
    }

    /**
     * 生成新的Integer对象，使用默认编码类型{@link IntegerType}
     * 
     * @param value
     *            长整数
     */
    public Integer(long value)
    {
        this(BigInteger.valueOf(value));
    }

    /**
     * 生成新的Integer对象
     * 
     * @param value
     *            大整数
     * @param type
     *            ASN.1类型
     * @throws ASN1Exception
     *             当数据与类型不匹配时
     */
    public Integer(BigInteger value, ASN1Type type) throws ASN1Exception
    {
        init(value, type);

        // The value is set up before the check so that match sees a complete object. A type that
        // rejects it raises ASN1Exception.
        if (!type.match(this))
        {
            throw new ASN1Exception("ASN1 Type Mismatch");
        }
    }

    Integer(byte[] data) throws ASN1Exception
    {
        if (data.length == 0)
        {
            throw new ASN1Exception("the length of Integer must not be 0");
        }
        this.encode = data;
        this.type = IntegerType.getInstance();

        // BigInteger reads the bytes as signed big-endian, so 0xFF gives -1 and 0x00 0xFF gives
        // 255.
        this.value = new BigInteger(data);
    }

    private void init(BigInteger value, ASN1Type type)
    {
        this.type = type;
        this.value = value;

        encode = value.toByteArray();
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
        return 2;
    }

    public long getContentLength()
    {
        return encode.length;
    }

    public ASN1Type getASN1Type()
    {
        return type;
    }

    /**
     * 获取大整数
     * 
     * @return BigInteger
     */
    public BigInteger getValue()
    {
        return value;
    }

    /**
     * 获取整数
     * 
     * @return 转换为int的值，如果值越界，将抛出异常
     * @throws PkiException
     *             当值越界时
     */
    public int getIntegerValue() throws PkiException
    {
        // Only values within the int range are converted; for example, 2147483648 throws
        // PkiException.
        if (value.compareTo(maxInteger) <= 0 && value.compareTo(minInteger) >= 0)
        {
            return value.intValue();
        }
        throw new PkiException("integer out of range " + value.toString(10));
    }

    /**
     * 获取内容的字节数组
     * 
     * @return 字节数组
     */
    public byte[] getContentEncode()
    {
        return encode;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof Integer))
        {
            return false;
        }

        Integer intValue = (Integer) obj;
        // Octets are not compared, so content 0x00 0x01 and content 0x01 both equal the value 1.
        return value.equals(intValue.getValue());
    }
}
