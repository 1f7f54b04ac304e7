/*
 * Singleton codec for GeneralizedTime that accepts universal tag 24 in primitive or constructed
 * form and with either length form. It writes a GeneralizedTime's stored octets and parses content
 * through the GeneralizedTime constructor, with segmented and indefinite-length content first
 * joined by OctetStringType's helpers. The match methods check a stream without returning an
 * object, and only short primitive content gets a full parse.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class GeneralizedTimeType extends ASN1Type {

    private static final GeneralizedTimeType value;

    private GeneralizedTimeType() {
    }

    public static GeneralizedTimeType getInstance() {
        return value;
    }

    protected void encodeContent(OutputStream output, ASN1Object object)
        throws IOException, ASN1Exception {
        GeneralizedTime gt = (GeneralizedTime) object;
        output.write(gt.getEncode());
    }

    public boolean match(ASN1Object object) {
        return (object instanceof GeneralizedTime);
    }

    protected boolean matchTag(int tagClass, boolean constructed, int tagNo) {
        return (tagClass == 0
                && tagNo == 24);
    }

    protected boolean matchLengthForm(boolean indefiniteLengthForm) {
        return true;
    }

    protected ASN1Object decodeContent(boolean constructed, byte[] content)
        throws ASN1Exception {
        if (!constructed) {
            return (new GeneralizedTime(content));
        }
        else {
            return (new GeneralizedTime(OctetStringType.decodeConstructedContent(content)));
        }
    }

    protected ASN1Object decodeIndefiniteFormContent(InputStream input, ASN1Object.LongOutputParam readLength)
        throws IOException, ASN1Exception {
        return (new GeneralizedTime(OctetStringType.decodeIndefiniteLengthFormContent(input, readLength)));
    }

    protected boolean matchConstructed(boolean constructed) {
        return true;
    }

    public boolean equals(Object obj) {
        return (obj instanceof GeneralizedTimeType);
    }

    protected boolean matchContent(boolean constructed, boolean allowConstructed,
                                   InputStream input, long length) throws IOException {
        // Primitive content under 14 bytes cannot hold the date digits. Between 14 and 63 bytes it
        // is read and parsed in full, so this check agrees with the decoder.
        if (!constructed) {
            if (length < 14) {
                return false;
            }
            if (length < 64) {
                byte[] b = new byte[(int) length];
                try {
                    ASN1Object.readFull(input, b);
                    // The object is built only to see whether the constructor throws; it is
                    // discarded, and exactly length bytes have been consumed from the stream.
                    new GeneralizedTime(b);
                    return true;
                }
                catch (ASN1Exception e) {
                    return false;
                }
            }
        }
        // Constructed content, or primitive content of 64 bytes or more, gets only a structural
        // check, and its joined length must still reach 14.
        ASN1Object.LongOutputParam octetStringLength = new ASN1Object.LongOutputParam();
        if (!OctetStringType.internalMatchContent(constructed, allowConstructed, input, length, octetStringLength)) {
            return false;
        }
        if (octetStringLength.value < 14) {
            return false;
        }
        return true;
    }

    protected boolean matchIndefiniteFormContent(boolean allowConstructed, InputStream input,
                                                 ASN1Object.LongOutputParam readLength) throws IOException {
        ASN1Object.LongOutputParam octetStringLength = new ASN1Object.LongOutputParam();
        if (!OctetStringType.internalMatchIndefiniteFormContent(allowConstructed, input, readLength, octetStringLength)) {
            return false;
        }
        // The same 14-byte minimum applies to the joined length of an indefinite-length string;
        // its octets are not parsed.
        if (octetStringLength.value < 14) {
            return false;
        }
        return true;
    }

    static {
        value = new GeneralizedTimeType();
    }
}
