/*
 * Handles a two-element sequence: an object identifier, then a value whose ASN1Type is looked up
 * in a table keyed by that identifier's string. Entries are registered with add before any decode
 * or match. When an identifier is not registered, get falls back to the entry stored under the key
 * "other". Decoding, matching and encoding all follow the same order: the identifier first, then
 * the value wrapped in a TaggedType of class 128 and number 0 with the looked-up type.
 * Indefinite-length input ends with an end-of-contents element.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * InstanceOf asn1类型的编解码对象类
 *
 */
public final class InstanceOfType extends ASN1Type
{
    /**
     * Maps identifier strings to the ASN1Type of the value. Instances are not shared, so each
     * InstanceOfType object builds its own table.
     */
    private Map<String, ASN1Type> map = new HashMap<String, ASN1Type>();

    public void add(String oid, ASN1Type type)
    {
        map.put(oid, type);
    }

    /**
     * Returns the registered type, or the "other" entry if there is none; null only when neither
     * exists. With only "other" registered, every identifier resolves to that type.
     */
    public ASN1Type get(String oid)
    {
        ASN1Type type = map.get(oid);
        if (type == null)
        {
            type = map.get("other");
        }

        return type;
    }

    protected void encodeContent(OutputStream stream, ASN1Object value) throws IOException, ASN1Exception
    {
        // Writes item 0 and then item 1, each as the full encoding produced by its own ASN1Type.
        Sequence seq = (Sequence) value;
        ASN1Object seqItem = seq.get(0);
        seqItem.getASN1Type().encode(stream, seqItem);

        seqItem = seq.get(1);
        seqItem.getASN1Type().encode(stream, seqItem);
    }

    public boolean match(ASN1Object value)
    {
        if (!(value instanceof Sequence))
        {
            return false;
        }

        Sequence seq = (Sequence) value;
        int size = seq.size();
        if (size != 2)
        {
            return false;
        }

        ASN1Object seqItem;

        // get oid
        seqItem = seq.get(0);
        if (!(seqItem instanceof ObjectIdentifier))
        {
            return false;
        }
        String oid = ((ObjectIdentifier) seqItem).getString();
        // An identifier with neither its own entry nor an "other" entry makes the value unmatched.
        ASN1Type type = get(oid);
        if (type == null)
        {
            return false;
        }

        // get VALUE
        seqItem = seq.get(1);
        if (!(seqItem instanceof TaggedValue))
        {
            return false;
        }
        TaggedValue taggedValue = (TaggedValue) seqItem;
        // The value must be a non-implicit tagged wrapper of class 128 and number 0, the same form
        // TaggedType(128, 0, false, type) is used for when decoding.
        if (taggedValue.getTagClass() != 128)
        {
            return false;
        }
        if (taggedValue.getTagNumber() != 0)
        {
            return false;
        }
        if (taggedValue.isImplicitType())
        {
            return false;
        }

        // The inner value is checked against the type the table chose for this identifier, so a
        // value valid under a different entry still fails.
        if (!type.match(taggedValue.getInnerValue()))
        {
            return false;
        }

        return true;
    }

    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber)
    {
        // Only constructed tag number 16 in class 0 is accepted, and matchConstructed likewise
        // rejects the primitive form.
        if (tagClass == 0 && isConstructed && tagNumber == 16)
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
            throw new ASN1Exception("InstanceOfType  must be constructed");
        }

        long length = 0;
        Sequence seq = new Sequence(this);

        try
        {
            ASN1Object obj;
            ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();

            ByteArrayInputStream stream = new ByteArrayInputStream(content);
            // OID
            param.value = 0;
            // Each decode reports its consumed bytes in param, which is reset to 0 beforehand.
            // Their sum is compared with the content length at the end.
            obj = ASN1Object.decode(stream, ObjectIdentifierType.getInstance(), param);

            length += param.value;
            String oid = ((ObjectIdentifier) obj).getString();
            ASN1Type type = get(oid);
            if (type == null)
            {
                // When neither the identifier nor "other" is registered, decoding ends with a null
                // result rather than an ASN1Exception.
                return null;
            }
            seq.add(obj);

            // VALUE
            param.value = 0;
            obj = ASN1Object.decode(stream, new TaggedType(128, 0, false, type), param);

            length += param.value;
            seq.add(obj);
        }
        catch (IOException e)
        {
            throw new ASN1Exception("read content fail");
        }

        // Leftover bytes make the content invalid. With 20 content bytes, an identifier taking 8
        // and a value taking 10 sum to 18, so ASN1Exception is thrown.
        if (length != content.length)
        {
            throw new ASN1Exception("content too long");
        }

        return seq;
    }

    protected ASN1Object decodeIndefiniteFormContent(InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException,
            ASN1Exception
    {
        // Same steps as decodeContent but read straight from the stream, followed by an
        // end-of-contents element. The total of all three parts is reported through readLength.
        long length = 0;
        ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();

        ASN1Object obj;
        Sequence seq = new Sequence(this);

        // OID
        param.value = 0;
        obj = ASN1Object.decode(stream, ObjectIdentifierType.getInstance(), param);
        length += param.value;
        String oid = ((ObjectIdentifier) obj).getString();
        ASN1Type type = get(oid);
        if (type == null)
        {
            return null;
        }
        seq.add(obj);

        // VALUE
        param.value = 0;
        obj = ASN1Object.decode(stream, new TaggedType(128, 0, false, type), param);
        length += param.value;
        seq.add(obj);

        // END OF CONTENTS
        param.value = 0;
        obj = ASN1Object.decode(stream, EndofContentsType.getInstance(), param);
        length += param.value;

        readLength.value = length;
        return seq;
    }

    protected boolean matchConstructed(boolean isConstructed)
    {
        if (isConstructed)
        {
            return true;
        }
        return false;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof InstanceOfType))
        {
            return false;
        }

        InstanceOfType type = (InstanceOfType) obj;

        if (map.size() != type.map.size())
        {
            return false;
        }

        Set<Map.Entry<String, ASN1Type>> set = map.entrySet();
        Iterator<Map.Entry<String, ASN1Type>> it = set.iterator();
        Map.Entry<String, ASN1Type> entry;
        ASN1Type value;
        while (it.hasNext())
        {
            entry = it.next();
            // Each entry is compared with the other table's get, which returns that table's
            // "other" entry when the key is absent. Together with the size check, this decides
            // equality.
            value = type.get(entry.getKey());
            if (!entry.getValue().equals(value))
            {
                return false;
            }
        }

        return true;
    }

    protected boolean matchContent(boolean isConstructed, boolean allowConstructed, InputStream stream, long length)
            throws IOException
    {
        if (!isConstructed)
        {
            return false;
        }

        long sumLength = 0;
        ASN1Object obj;
        ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();

        // OID
        param.value = 0;
        try
        {
            obj = ASN1Object.decode(stream, ObjectIdentifierType.getInstance(), param);
        }
        catch (ASN1Exception e)
        {
            // Decoding failures while checking become false instead of propagating; IOException
            // still propagates.
            return false;
        }
        sumLength += param.value;
        String oid = ((ObjectIdentifier) obj).getString();
        ASN1Type type = get(oid);
        if (type == null)
        {
            return false;
        }

        // VALUE
        param.value = 0;
        try
        {
            if (!ASN1Object.match(allowConstructed, stream, new TaggedType(128, 0, false, type), param))
            {
                return false;
            }
        }
        catch (ASN1Exception e)
        {
            return false;
        }
        sumLength += param.value;

        // The identifier and value must use exactly the declared length; any shortfall or excess
        // means no match.
        if (length != sumLength)
        {
            return false;
        }

        return true;
    }

    protected boolean matchIndefiniteFormContent(boolean allowConstructed, InputStream stream, ASN1Object.LongOutputParam readLength)
            throws IOException
    {
        long length = 0;
        ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();

        ASN1Object obj;

        // OID
        param.value = 0;
        try
        {
            obj = ASN1Object.decode(stream, ObjectIdentifierType.getInstance(), param);
        }
        catch (ASN1Exception e)
        {
            return false;
        }
        length += param.value;
        String oid = ((ObjectIdentifier) obj).getString();
        ASN1Type type = get(oid);
        if (type == null)
        {
            return false;
        }

        // VALUE
        param.value = 0;
        try
        {
            if (!ASN1Object.match(allowConstructed, stream, new TaggedType(128, 0, false, type), param))
            {
                return false;
            }
        }
        catch (ASN1Exception e)
        {
            return false;
        }
        length += param.value;

        // END OF CONTENTS
        param.value = 0;
        try
        {
            // The end-of-contents element must follow the value directly; anything else is
            // reported as no match.
            obj = ASN1Object.decode(stream, EndofContentsType.getInstance(), param);
        }
        catch (ASN1Exception e)
        {
            return false;
        }
        length += param.value;

        readLength.value = length;
        return true;
    }
}
