/*
 * Encodes and decodes GraphicString values as raw octets, with one shared instance returned by
 * getInstance. Encoding writes the bytes held by the GraphicString as they are. Decoding and
 * content matching accept primitive, constructed and indefinite-length forms. The octet work is
 * handed to OctetStringType's static helpers, and the resulting bytes are wrapped in a new
 * GraphicString.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * GraphicString asn1类型的编解码对象类
 *
 */
public final class GraphicStringType extends ASN1Type
{
    /**
     * Single shared instance. The constructor is private, and equals treats every
     * GraphicStringType as equal.
     */
    private static final GraphicStringType value = new GraphicStringType();

    private GraphicStringType()
    {

    }

    /**
     * 获取GraphicString类型对象
     * 
     * @return GraphicString类型对象
     */
    public static GraphicStringType getInstance()
    {
        return value;
    }

    /**
     * The cast fails with ClassCastException for any value that match would reject.
     */
    protected void encodeContent(OutputStream stream, ASN1Object value) throws IOException, ASN1Exception
    {
        GraphicString str = (GraphicString) value;
        stream.write(str.getValue());
    }

    public boolean match(ASN1Object value)
    {
        return value instanceof GraphicString;
    }

    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber)
    {
        // Only tag class 0 with number 25 is accepted. The constructed flag is ignored here
        // because both forms are decoded.
        if (tagClass == 0 && tagNumber == 25)
        {
            return true;
        }
        return false;
    }

    protected boolean matchLengthForm(boolean isIndefiniteFormLength)
    {
        return true;
    }

    protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception
    {
        if (!isConstructed)
        {
            return new GraphicString(content);
        }
        else
        {
            // OctetStringType.decodeConstructedContent reduces constructed content to a single
            // byte array before wrapping, so both forms yield the same kind of object.
            return new GraphicString(OctetStringType.decodeConstructedContent(content));
        }
    }

    protected ASN1Object decodeIndefiniteFormContent(InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException,
            ASN1Exception
    {
        return new GraphicString(OctetStringType.decodeIndefiniteLengthFormContent(stream, readLength));
    }

    protected boolean matchConstructed(boolean isConstructed)
    {
        return true;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof GraphicStringType)
        {
            return true;
        }
        return false;
    }

    protected boolean matchContent(boolean isConstructed, boolean allowConstructed, InputStream stream, long length)
            throws IOException
    {
        // The length written into the fresh LongOutputParam is discarded; only the helper's yes or
        // no is returned.
        return OctetStringType.internalMatchContent(isConstructed, allowConstructed, stream, length, new ASN1Object.LongOutputParam());
    }

    protected boolean matchIndefiniteFormContent(boolean allowConstructed, InputStream stream, ASN1Object.LongOutputParam readLength)
            throws IOException
    {
        return OctetStringType.internalMatchIndefiniteFormContent(allowConstructed, stream, readLength, new ASN1Object.LongOutputParam());
    }
}
