/*
 * Encodes and decodes the ASN.1 NULL value, with one shared instance returned by getInstance. Only
 * the primitive, definite-length form with empty content is accepted. Encoding writes no content
 * bytes, and a successful decode returns the shared Null instance rather than a new object.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Null asn1类型的编解码对象类
 *
 */
public final class NullType extends ASN1Type
{
    private static final NullType value = new NullType();

    private NullType()
    {

    }

    /**
     * NULL对象
     * 
     * @return NULL对象
     */
    public static NullType getInstance()
    {
        return value;
    }

    /**
     * Content is empty, so nothing is written and the stream is left untouched.
     */
    protected void encodeContent(OutputStream stream, ASN1Object value) throws IOException, ASN1Exception
    {
        // do nothing
    }

    public boolean match(ASN1Object value)
    {
        return value instanceof Null;
    }

    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber)
    {
        // Tag class 0, number 5 and the primitive form are required, matching what Null reports.
        if (tagClass == 0 && !isConstructed && tagNumber == 5)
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
            throw new ASN1Exception("null must be primitive");
        }

        // Any content byte makes the encoding invalid; for example, a length of 1 throws here.
        if (content.length != 0)
        {
            throw new ASN1Exception("the length of null contents octets must be 0");
        }

        // Returning the shared instance means every decoded NULL is the same object.
        return Null.getInstance();
    }

    protected ASN1Object decodeIndefiniteFormContent(InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException,
            ASN1Exception
    {
        throw new ASN1Exception("null does not support indefinite form length");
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
        if (obj instanceof NullType)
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

        // Nothing is read from the stream: empty content needs no consuming, and any nonzero
        // length is refused outright.
        if (length == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    protected boolean matchIndefiniteFormContent(boolean allowConstructed, InputStream stream, ASN1Object.LongOutputParam readLength)
            throws IOException
    {
        // null does not support indefinite form length
        return false;
    }
}
