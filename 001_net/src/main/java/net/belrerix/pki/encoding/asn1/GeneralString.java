/*
 * Carries a GeneralString (universal tag 27) as raw bytes with no character-set handling. The
 * array is stored as passed, without a copy, so changes to the caller's array show through
 * getValue and through encoding.
 */
package net.belrerix.pki.encoding.asn1;

public final class GeneralString
extends ASN1Object {

    private byte[] value;
    private ASN1Type type;

    public GeneralString(byte[] value) throws ASN1Exception {
        init(value, GeneralStringType.getInstance());
    }

    private void init(byte[] value, ASN1Type type) throws ASN1Exception {
        this.value = value;
        this.type = type;
    }

    public int getTagClass() {
        return 0;
    }

    /**
     * Reports primitive form and definite length even for values decoded from constructed or
     * indefinite encodings.
     */
    public boolean isConstructed() {
        return false;
    }

    public boolean isIndefiniteFormLength() {
        return false;
    }

    public int getTagNumber() {
        return 27;
    }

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
     * Compares the two arrays byte by byte; the type field is not compared.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof GeneralString)) {
            return false;
        }
        GeneralString another = (GeneralString)obj;

        int len = value.length;
        byte[] b = another.getValue();
        if(len != b.length) {
            return false;
        }
        for(int pos=0; pos<len; pos++) {
            if(b[pos] != value[pos]) {
                return false;
            }
        }
        return true;
    }
}
