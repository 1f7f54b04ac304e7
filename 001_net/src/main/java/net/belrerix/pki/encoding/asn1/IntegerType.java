/*
 * Encodes and decodes ASN.1 INTEGER values, with one shared instance returned by getInstance. Only
 * the primitive, definite-length form is accepted. matchTag, matchConstructed and matchLengthForm
 * reject the other forms, and the methods for constructed or indefinite-length input throw or
 * return false. Encoding writes the Integer's stored content octets; decoding wraps the received
 * octets in a new Integer.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * ASN1的Integer类型的编解码对象类
 *
 */
public final class IntegerType extends ASN1Type
{
    private static final IntegerType value = new IntegerType();

    private IntegerType()
    {

    }

    /**
     * 获取Integer类型对象
     * 
     * @return Int类型对象
     */
    public static IntegerType getInstance()
    {
        return value;
    }

    protected void encodeContent(OutputStream stream, ASN1Object value) throws IOException, ASN1Exception
    {
        Integer intValue = (Integer) value;
        // The stored octets are written as they are, so a decoded value is re-encoded with its
        // original bytes.
        stream.write(intValue.getContentEncode());
    }

    public boolean match(ASN1Object value)
    {
        return value instanceof Integer;
    }

    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber)
    {
        // Tag class 0, number 2 and the primitive form are all required, the same values Integer
        // reports.
        if (tagClass == 0 && !isConstructed && tagNumber == 2)
        {
            return true;
        }
        return false;
    }

    protected boolean matchLengthForm(boolean isIndefiniteFormLength)
    {
        if (isIndefiniteFormLength)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception
    {
        if (isConstructed)
        {
            throw new ASN1Exception("integer must be primitive");
        }
        else
        {
            // The Integer constructor rejects empty content with ASN1Exception.
            return new Integer(content);
        }
    }

    protected ASN1Object decodeIndefiniteFormContent(InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException,
            ASN1Exception
    {
        throw new ASN1Exception("integer does not support indefinite form length");
    }

    protected boolean matchConstructed(boolean isConstructed)
    {
        if (isConstructed)
        {
            return false;
        }
        return true;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof IntegerType)
        {
            return true;
        }
        return false;
    }

    protected boolean matchContent(boolean isConstructed, boolean allowConstructed, InputStream stream, long length)
            throws IOException
    {
        if (isConstructed)
        {
            return false;
        }

        // Zero-length content cannot hold an integer, so it fails before anything is read.
        if (length == 0)
        {
            return false;
        }

        // Skip may consume fewer bytes than asked, so keep going until the content is consumed.
        long remaining = length;
        while (remaining > 0)
        {
            long skipped = stream.skip(remaining);
            if (skipped <= 0)
            {
                // A one-byte read tells end of stream apart from a skip that merely made no
                // progress. A result of -1 means the content is shorter than its declared length.
                if (stream.read() < 0)
                {
                    return false;
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
        return true;
    }

    protected boolean matchIndefiniteFormContent(boolean allowConstructed, InputStream stream, ASN1Object.LongOutputParam readLength)
            throws IOException
    {
        // integer does not support indefinite form length
        return false;
    }
}
