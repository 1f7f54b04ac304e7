/*
 * Builds or reads a CMS KEKIdentifier: a key-identifier octet string followed by an optional date
 * and an optional OtherKeyAttribute. The two building constructors differ only in the date's type;
 * a java.util.Date is converted to GeneralizedTime, and null leaves the date out. Readers fetch
 * the optional fields by schema name and return null when a field is absent.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * KEKIdentifier
 */
public final class KEKIdentifier {

    private final static SequenceType type;

    private Sequence seq;

    static {

        type = (SequenceType) ASN1TypeManager.getInstance().get(
                "KEKIdentifier");

    }

    public KEKIdentifier(Sequence seq) throws PkiException {

        if (!type.match(seq)) {

            throw new PkiException("not KEKIdentifier");
        }

        this.seq = seq;
    }

    private KEKIdentifier(byte[] data) throws PkiException {

        // Decoding against type is the only schema check for byte input.
        seq = (Sequence) ASN1Object.decode(data, type);
    }

    public static KEKIdentifier decode(byte[] data) throws PkiException {

        return new KEKIdentifier(data);
    }

    public KEKIdentifier(byte[] keyIdentifier, GeneralizedTime date,
            OtherKeyAttribute other) throws PkiException {

        seq = new Sequence(type);

        // keyIdentifier always comes first; the optional fields are appended only when non-null,
        // in schema order.
        seq.add(new OctetString(keyIdentifier));
        if (date != null) {

            seq.add(date);
        }

        if (other != null) {

            seq.add(other.getASN1Object());
        }
    }

    public KEKIdentifier(byte[] keyIdentifier, Date date,
            OtherKeyAttribute other) throws PkiException {

        // A null Date stays null, so the delegated constructor omits the date field.
        this(keyIdentifier, (date == null ? null : new GeneralizedTime(date)),
                other);
    }

    public byte[] getKeyIdentifier() {

        // Read by index because the key identifier is required and always at position 0.
        return ((OctetString) seq.get(0)).getValue();
    }

    public Date getDate() throws PkiException {

        // Looked up by field name rather than index because "other" sits at index 1 or 2 depending
        // on whether a date is present.
        ASN1Object obj = seq.get("date");
        if (obj == null) {

            return null;
        }

        return ((GeneralizedTime) obj).getTime();
    }

    public OtherKeyAttribute getOther() throws PkiException {

        ASN1Object obj = seq.get("other");
        if (obj == null) {

            return null;
        }

        // A new OtherKeyAttribute is built on each call, and its constructor receives the stored
        // sequence.
        return new OtherKeyAttribute((Sequence) obj);
    }

    public ASN1Object getASN1Object() {

        return seq;
    }

    public static SequenceType getASN1Type() {

        return type;
    }
}
