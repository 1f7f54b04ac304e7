/*
 * Holds an ASN.1 ENUMERATED value (universal tag 10, primitive) as a BigInteger together with its
 * content octets. Built from a number, the octets come from BigInteger's two's-complement
 * big-endian form. Decoded from octets, the number is rebuilt from them, so both fields stay in
 * step.
 */
package net.belrerix.pki.encoding.asn1;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;

public final class Enumerated extends ASN1Object {

    private BigInteger value;
    private ASN1Type type;
    private byte[] encode;

    private static final BigInteger maxInteger;
    private static final BigInteger minInteger;

    public Enumerated(BigInteger value) {
        init(value, EnumeratedType.getInstance());
    }

    public Enumerated(long value) {
        this(BigInteger.valueOf(value));
    }

    /**
     * init runs before the check because the type's match inspects this object.
     */
    public Enumerated(BigInteger value, ASN1Type type) throws ASN1Exception {
        init(value, type);
        if (!type.match(this))
            throw new ASN1Exception("ASN1 Type Mismatch");
    }

    /**
     * Used by the decoder; an empty array is rejected because BigInteger cannot read zero bytes.
     * The array is kept as given and reused when encoding.
     */
    Enumerated(byte[] encode) throws ASN1Exception {
        if (encode.length == 0)
            throw new ASN1Exception("the length of Enumerated must not be 0");
        this.encode = encode;
        this.type = EnumeratedType.getInstance();
        this.value = new BigInteger(encode);
    }

    private void init(BigInteger value, ASN1Type type) {
        this.type = type;
        this.value = value;
        // Minimal two's-complement bytes: for example, 128 gives 0x00 0x80, so getContentLength
        // returns 2.
        this.encode = value.toByteArray();
    }

    public int getTagClass() {
        return 0;
    }

    public boolean isConstructed() {
        return false;
    }

    public boolean isIndefiniteFormLength() {
        return false;
    }

    public int getTagNumber() {
        return 10;
    }

    public long getContentLength() {
        return encode.length;
    }

    public ASN1Type getASN1Type() {
        return type;
    }

    public BigInteger getValue() {
        return value;
    }

    byte[] getEncode() {
        return encode;
    }

    /**
     * Accepts values from Integer.MIN_VALUE to Integer.MAX_VALUE; anything wider throws instead of
     * being truncated by intValue.
     */
    public int getIntegerValue() throws PkiException {
        if (value.compareTo(maxInteger) > 0 || value.compareTo(minInteger) < 0)
            throw new PkiException("integer out of range " + value.toString(10));
        return value.intValue();
    }

    /**
     * Compares only the numeric value, so the attached type is ignored.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Enumerated))
            return false;
        Enumerated another = (Enumerated) obj;
        return value.equals(another.getValue());
    }

    static {
        maxInteger = BigInteger.valueOf((long) java.lang.Integer.MAX_VALUE);
        minInteger = BigInteger.valueOf((long) java.lang.Integer.MIN_VALUE);
    }
}
