/*
 * Builds or reads a CMS KEKRecipientInfo made of four fixed fields in order: version,
 * KEKIdentifier, key-encryption AlgorithmIdentifier, and encrypted key octets. The getters read by
 * position, since no field is optional, and wrap nested sequences in their own classes.
 * KEKIdentifier's constructor checks the schema again on each call.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * KEKRecipientInfo
 * 
 */
public final class KEKRecipientInfo {

    private final static SequenceType type;

    private Sequence seq;

    static {

        type = (SequenceType) ASN1TypeManager.getInstance().get(
                "KEKRecipientInfo");

    }

    public KEKRecipientInfo(Sequence seq) throws PkiException {

        if (!type.match(seq)) {

            throw new PkiException("not KEKRecipientInfo");
        }

        this.seq = seq;
    }

    private KEKRecipientInfo(byte[] data) throws PkiException {

        // Decoding against type is the only schema check for byte input.
        seq = (Sequence) ASN1Object.decode(data, type);
    }

    public static KEKRecipientInfo decode(byte[] data) throws PkiException {

        return new KEKRecipientInfo(data);
    }

    public KEKRecipientInfo(int version, KEKIdentifier kekid,
            AlgorithmIdentifier keyEncryptionAlgorithm, byte[] encryptedKey)
            throws PkiException {

        // All four parts are required; a null kekid or keyEncryptionAlgorithm fails with
        // NullPointerException when its getASN1Object is called.
        seq = new Sequence(type);

        seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
        seq.add(kekid.getASN1Object());
        seq.add(keyEncryptionAlgorithm.getASN1Object());
        seq.add(new OctetString(encryptedKey));
    }

    public KEKIdentifier getKekid() throws PkiException {

        // Builds a new KEKIdentifier wrapper over element 1 on every call, and that constructor
        // rejects a sequence that does not match its schema.
        return new KEKIdentifier((Sequence) seq.get(1));
    }

    public AlgorithmIdentifier getKeyEncryptionAlgorithm() throws PkiException {

        return new AlgorithmIdentifier((Sequence) seq.get(2));
    }

    public int getVersion() throws PkiException {

        // getIntegerValue gives the version as an int; it is read from element 0 each time, with
        // nothing cached.
        return ((net.belrerix.pki.encoding.asn1.Integer) seq.get(0)).getIntegerValue();
    }

    public byte[] getEncryptedKey() {

        // Returns the octet string's value at index 3, the last of the four fields.
        return ((OctetString) seq.get(3)).getValue();
    }

    public ASN1Object getASN1Object() {

        return seq;
    }

    public static SequenceType getASN1Type() {

        return type;
    }
}
