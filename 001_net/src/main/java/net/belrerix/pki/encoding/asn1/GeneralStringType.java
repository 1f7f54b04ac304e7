/*
 * Singleton codec for GeneralString that accepts universal tag 27 in primitive or constructed form
 * and with either length form. Decoding hands segmented and indefinite-length content to
 * OctetStringType's helpers, which reassemble it into one byte array, so GeneralString itself only
 * ever sees flat bytes. Encoding writes the held bytes unchanged.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class GeneralStringType extends ASN1Type {

    private static final GeneralStringType value;

    private GeneralStringType() {
    }

    public static GeneralStringType getInstance() {
        return value;
    }

    protected void encodeContent(OutputStream output, ASN1Object object)
        throws IOException, ASN1Exception {
        GeneralString s = (GeneralString) object;
        byte[] b = s.getValue();
        output.write(b);
    }

    public boolean match(ASN1Object object) {
        return (object instanceof GeneralString);
    }

    /**
     * The constructed bit is not tested here, so both forms pass; matchConstructed and
     * matchLengthForm likewise accept everything.
     */
    protected boolean matchTag(int tagClass, boolean constructed, int tagNo) {
        return (tagClass == 0
                && tagNo == 27);
    }

    protected boolean matchLengthForm(boolean indefiniteLengthForm) {
        return true;
    }

    protected ASN1Object decodeContent(boolean constructed, byte[] content)
        throws ASN1Exception {
        if(!constructed) {
            return new GeneralString(content);
        }
        else {
            // A constructed value is a series of segments that OctetStringType joins into one
            // array before it is wrapped.
            return new GeneralString(OctetStringType.decodeConstructedContent(content));
        }
    }

    protected ASN1Object decodeIndefiniteFormContent(InputStream input, ASN1Object.LongOutputParam readLength)
        throws IOException, ASN1Exception {
        // The OctetStringType helper fills readLength with the number of bytes it consumed.
        return new GeneralString(OctetStringType.decodeIndefiniteLengthFormContent(input, readLength));
    }

    protected boolean matchConstructed(boolean constructed) {
        return true;
    }

    public boolean equals(Object obj) {
        return (obj instanceof GeneralStringType);
    }

    /**
     * Validity is decided wholly by OctetStringType's structural check. The total string length it
     * reports in octetStringLength is not needed here, since any length, including zero, is
     * acceptable.
     */
    protected boolean matchContent(boolean constructed, boolean allowConstructed,
                                   InputStream input, long length) throws IOException {
        ASN1Object.LongOutputParam octetStringLength = new ASN1Object.LongOutputParam();
        if(!OctetStringType.internalMatchContent(constructed, allowConstructed, input, length, octetStringLength)) {
            return false;
        }
        return true;
    }

    protected boolean matchIndefiniteFormContent(boolean allowConstructed, InputStream input,
                                                 ASN1Object.LongOutputParam readLength) throws IOException {
        ASN1Object.LongOutputParam octetStringLength = new ASN1Object.LongOutputParam();
        if(!OctetStringType.internalMatchIndefiniteFormContent(allowConstructed, input, readLength, octetStringLength)) {
            return false;
        }
        return true;
    }

    static {
        value = new GeneralStringType();
    }
}
