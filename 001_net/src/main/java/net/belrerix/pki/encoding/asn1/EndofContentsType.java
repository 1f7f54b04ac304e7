/*
 * Describes the ASN.1 end-of-contents marker to the encoder and decoder. A single shared instance
 * recognises universal tag 0 in primitive form with a definite length and no content octets, and
 * turns such an element into the EndofContents singleton. Encoding writes nothing after the
 * header, and every indefinite-length path is refused.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EndofContentsType extends ASN1Type {

    private static final EndofContentsType value;

    private EndofContentsType() {
    }

    public static EndofContentsType getInstance() {
        return value;
    }

    /**
     * No content octets follow the header, so nothing is written.
     */
    protected void encodeContent(OutputStream output, ASN1Object object)
        throws IOException, ASN1Exception {
    }

    public ASN1Object decode(byte[] data, int offset, int length)
        throws ASN1Exception {
        return null;
    }

    public boolean match(ASN1Object object) {
        return (object instanceof EndofContents);
    }

    protected boolean matchTag(int tagClass, boolean constructed, int tagNo) {
        return (tagClass == 0 && !constructed && tagNo == 0);
    }

    protected boolean matchLengthForm(boolean indefiniteLengthForm) {
        return (!indefiniteLengthForm);
    }

    /**
     * Constructed form is rejected first, then any non-empty content; only a zero-length primitive
     * yields the shared EndofContents object.
     */
    protected ASN1Object decodeContent(boolean constructed, byte[] content)
        throws ASN1Exception {
        if (constructed)
            throw new ASN1Exception("end of contents must be primitive");
        if (content.length != 0)
            throw new ASN1Exception("end of contents has not contents octets");
        else
            return EndofContents.getInstance();
    }

    protected ASN1Object decodeIndefiniteFormContent(InputStream input, ASN1Object.LongOutputParam readLength)
        throws IOException, ASN1Exception {
        throw new ASN1Exception("end of contents does not support indefinite form length");
    }

    protected boolean matchConstructed(boolean constructed) {
        return (!constructed);
    }

    /**
     * Every instance compares equal, in line with the single shared instance kept in value.
     */
    public boolean equals(Object obj) {
        return (obj instanceof EndofContentsType);
    }

    /**
     * This is a pure check: with a length of zero there are no bytes to skip, so the stream is
     * left untouched.
     */
    protected boolean matchContent(boolean constructed, boolean allowConstructed,
                                   InputStream input, long length) throws IOException {
        if (constructed)
            return false;
        if (length != 0)
            return false;
        return true;
    }

    protected boolean matchIndefiniteFormContent(boolean allowConstructed, InputStream input,
                                                 ASN1Object.LongOutputParam readLength) throws IOException {
        return false;
    }

    static {
        value = new EndofContentsType();
    }
}
