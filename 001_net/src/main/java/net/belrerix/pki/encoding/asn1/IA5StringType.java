/*
 * Encodes and decodes IA5String values, with one shared instance returned by getInstance. Encoding
 * writes the string's byte array. Decoding wraps primitive, constructed or indefinite-length
 * content in a new IA5String, whose constructor rejects characters above 127 with ASN1Exception.
 * Content matching validates short primitive content itself and otherwise defers to
 * OctetStringType.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * IA5String asn1类型的编解码对象类
 *
 */
public final class IA5StringType extends ASN1Type
{
    private static final IA5StringType value = new IA5StringType();

    private IA5StringType()
    {

    }

    /**
     * 获取IA5String类型对象
     * 
     * @return IA5String类型对象
     */
    public static IA5StringType getInstance()
    {
        return value;
    }

    protected void encodeContent(OutputStream stream, ASN1Object value) throws IOException, ASN1Exception
    {
        IA5String str = (IA5String) value;
        stream.write(str.getValue());
    }

    public boolean match(ASN1Object value)
    {
        return value instanceof IA5String;
    }

    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber)
    {
        // Tag class 0 and number 22 are the values IA5String reports. The constructed flag is
        // ignored because both forms decode.
        if (tagClass == 0 && tagNumber == 22)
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
            return new IA5String(content);
        }
        else
        {
            // The byte array from the constructed form goes through the same IA5String character
            // check as primitive content.
            return new IA5String(OctetStringType.decodeConstructedContent(content));
        }
    }

    protected ASN1Object decodeIndefiniteFormContent(InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException,
            ASN1Exception
    {
        return new IA5String(OctetStringType.decodeIndefiniteLengthFormContent(stream, readLength));
    }

    protected boolean matchConstructed(boolean isConstructed)
    {
        return true;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof IA5StringType)
        {
            return true;
        }
        return false;
    }

    protected boolean matchContent(boolean isConstructed, boolean allowConstructed, InputStream stream, long length)
            throws IOException
    {
        // Only primitive content of 1 to 63 bytes is read into memory and validated character by
        // character, since 1024 / 16 = 64 is excluded. Longer, empty or constructed content goes
        // to OctetStringType.internalMatchContent without the IA5 character check.
        if (!isConstructed && length > 0 && length < 1024 / 16)
        {
            byte[] data = new byte[(int) length];
            try
            {
                ASN1Object.readFull(stream, data);
                // Built only for its validation. A character above 127 raises ASN1Exception, which
                // becomes false.
                new IA5String(data);
                return true;
            }
            catch (ASN1Exception e)
            {
                return false;
            }
        }
        return OctetStringType.internalMatchContent(isConstructed, allowConstructed, stream, length, new ASN1Object.LongOutputParam());
    }

    protected boolean matchIndefiniteFormContent(boolean allowConstructed, InputStream stream, ASN1Object.LongOutputParam readLength)
            throws IOException
    {
        return OctetStringType.internalMatchIndefiniteFormContent(allowConstructed, stream, readLength, new ASN1Object.LongOutputParam());
    }
}
