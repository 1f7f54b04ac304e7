/*
 * Holds an extension value that is a single ASN.1 ENUMERATED, built from a long, from a
 * BigInteger, or by decoding bytes against the singleton EnumeratedType. The value can be read as
 * a BigInteger or as an int, and the Enumerated itself is returned as the extension's ASN.1 object
 * for encoding.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.EnumeratedType;

public final class EnumeratedExtension extends ExtensionObject {
    private Enumerated value;

    private EnumeratedExtension(byte[] encoded) throws PkiException {
        EnumeratedType type = EnumeratedType.getInstance();
        this.value = (Enumerated)ASN1Object.decode(encoded, type);
    }

    public static EnumeratedExtension decode(byte[] encoded) throws PkiException {
        return new EnumeratedExtension(encoded);
    }

    public EnumeratedExtension(long value) {
        this.value = new Enumerated(value);
    }

    public EnumeratedExtension(BigInteger value) {
        this.value = new Enumerated(value);
    }

    public BigInteger getValue() {
        return this.value.getValue();
    }

    /**
     * Unlike getValue, this narrowing read declares PkiException, so callers must handle failure
     * of the int conversion.
     */
    public int getIntegerValue() throws PkiException {
        return this.value.getIntegerValue();
    }

    @Override
    public ASN1Object getASN1Object() throws PkiException {
        return this.value;
    }

    public static EnumeratedType getASN1Type() {
        return EnumeratedType.getInstance();
    }
}
