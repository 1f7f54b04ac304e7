/*
 * Singleton codec for ENUMERATED that accepts only universal tag 10 in primitive, definite-length
 * form. It writes an Enumerated's stored content octets after the header and builds an Enumerated
 * from decoded octets. The match methods let a caller test a stream without building an object,
 * and they reject the same cases the decoder rejects.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EnumeratedType extends ASN1Type {

    private static final EnumeratedType value;

    private EnumeratedType() {
    }

    public static EnumeratedType getInstance() {
        return value;
    }

    protected void encodeContent(OutputStream output, ASN1Object object)
        throws IOException, ASN1Exception {
        // The cast assumes the caller has already checked the object with match.
        Enumerated e = (Enumerated) object;
        output.write(e.getEncode());
    }

    public boolean match(ASN1Object object) {
        return (object instanceof Enumerated);
    }

    protected boolean matchTag(int tagClass, boolean constructed, int tagNo) {
        return (tagClass == 0
                && !constructed
                && tagNo == 10);
    }

    protected boolean matchLengthForm(boolean indefiniteLengthForm) {
        return (!indefiniteLengthForm);
    }

    /**
     * Empty content still fails here, inside the Enumerated constructor.
     */
    protected ASN1Object decodeContent(boolean constructed, byte[] content)
        throws ASN1Exception {
        if (constructed)
            throw new ASN1Exception("enumerated must be primitive");
        else
            return new Enumerated(content);
    }

    protected ASN1Object decodeIndefiniteFormContent(InputStream input, ASN1Object.LongOutputParam readLength)
        throws IOException, ASN1Exception {
        throw new ASN1Exception("enumerated does not support indefinite form length");
    }

    protected boolean matchConstructed(boolean constructed) {
        return (!constructed);
    }

    /**
     * Any instance is equal, matching the single shared instance.
     */
    public boolean equals(Object obj) {
        return (obj instanceof EnumeratedType);
    }

    /**
     * Zero length is refused to agree with the Enumerated constructor. Otherwise the content is
     * skipped, the result of skipping decides the match, and the stream is left past this element.
     */
    protected boolean matchContent(boolean constructed, boolean allowConstructed,
                                   InputStream input, long length) throws IOException {
        if (constructed)
            return false;
        if (length == 0L)
            return false;
        return ASN1Object.skipContent(input, length);
    }

    protected boolean matchIndefiniteFormContent(boolean allowConstructed, InputStream input,
                                                 ASN1Object.LongOutputParam readLength) throws IOException {
        return false;
    }

    static {
        value = new EnumeratedType();
    }
}
