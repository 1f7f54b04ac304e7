/*
 * Carries a GraphicString (universal tag 25) as raw bytes with no character checks. The array is
 * kept as passed, and the object always reports primitive, definite-length encoding.
 */
package net.belrerix.pki.encoding.asn1;

public final class GraphicString extends ASN1Object {

    private byte[] value;
    private ASN1Type type;

    public GraphicString(byte[] value) throws ASN1Exception {
        this.init(value, GraphicStringType.getInstance());
    }

    private void init(byte[] value, ASN1Type type) throws ASN1Exception {
        this.value = value;
        this.type = type;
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
        return 25;
    }

    /**
     * The content length is the array length, so an empty array gives zero.
     */
    public long getContentLength() {
        return value.length;
    }

    public ASN1Type getASN1Type() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Equal only to another GraphicString with identical bytes; the type field is not compared.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof GraphicString))
            return false;
        GraphicString another = (GraphicString) obj;
        int len = value.length;
        byte[] b = another.getValue();
        if (len != b.length)
            return false;
        for (int pos = 0; pos < len; pos++) {
            if (b[pos] != value[pos])
                return false;
        }
        return true;
    }
}
