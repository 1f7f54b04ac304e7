/*
 * Wraps an ASN.1 sequence holding an encryption algorithm identifier followed by an octet string
 * of encrypted bytes. Instances come from an existing sequence checked against the registered
 * type, from the two parts, or by decoding bytes against that same type. The accessors read
 * elements 0 and 1 by position, so every construction path must keep that order. The two decrypt
 * methods read both parts and pass them to EncryptedContentInfo, with either a PKCS#5 key and KDF
 * or a PKCS#12 password. They then parse the plaintext as PrivateKeyInfo and zero the plaintext
 * buffer.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.cms.EncryptedContentInfo;
import net.belrerix.pki.encoding.asn1.pki.pkcs12.Pkcs12KDF;

public final class EncryptedPrivateKeyInfo {
    /**
     * Looked up once by name from the shared type manager; the same type is used for matching,
     * building and decoding.
     */
    private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("EncryptedPrivateKeyInfo");
    private Sequence seq;

    public EncryptedPrivateKeyInfo(Sequence seq) throws PkiException {
        // The type check up front is what lets the getters below cast elements 0 and 1 without
        // further checks.
        if(!EncryptedPrivateKeyInfo.type.match(seq)) {
            throw new PkiException("bad EncryptedPrivateKeyInfo");
        }
        else {
            this.seq = seq;
            return;
        }
    }

    public EncryptedPrivateKeyInfo(AlgorithmIdentifier encryptionAlgorithm, byte[] encryptedData) throws PkiException {
        if(encryptionAlgorithm == null) {
            throw new PkiException("encryptionAlgorithm is NULL");
        }
        else if(encryptedData == null) {
            throw new PkiException("encryptedData is NULL");
        }
        else {
            // Element order matters: the algorithm must be added first and the data second,
            // matching the positional reads in the getters.
            this.seq = new Sequence(EncryptedPrivateKeyInfo.type);
            this.seq.add(encryptionAlgorithm.getASN1Object());
            this.seq.add(new OctetString(encryptedData));
            return;
        }
    }

    private EncryptedPrivateKeyInfo(byte[] encoded) throws PkiException {
        // Decoding against the registered type gives this path the same structure guarantee as the
        // checked constructor.
        this.seq = (Sequence)ASN1Object.decode(encoded, EncryptedPrivateKeyInfo.type);
    }

    public static EncryptedPrivateKeyInfo decode(byte[] encoded) throws PkiException {
        return new EncryptedPrivateKeyInfo(encoded);
    }

    public AlgorithmIdentifier getEncryptionAlgorithm() throws PkiException {
        ASN1Object asn = this.seq.get(0);
        return new AlgorithmIdentifier((Sequence)asn);
    }

    public byte[] getEncryptedData() throws PkiException {
        OctetString os = (OctetString)this.seq.get(1);
        return os.getValue();
    }

    public Sequence getASN1Object() throws PkiException {
        return this.seq;
    }

    public static SequenceType getASN1Type() {
        return EncryptedPrivateKeyInfo.type;
    }

    public PrivateKeyInfo pkcs5Decrypt(byte[] keyData, SymEncrypter enc, IKDF kdf) throws PkiException {
        AlgorithmIdentifier ai = this.getEncryptionAlgorithm();
        byte[] encryptedContent = this.getEncryptedData();
        byte[] decryptedData = EncryptedContentInfo.pkcs5Decrypt(ai, encryptedContent, keyData, enc, kdf);
        PrivateKeyInfo pki = PrivateKeyInfo.decode(decryptedData);
        // The plaintext holds key material, so it is overwritten once PrivateKeyInfo has been
        // parsed from it; zeroing before decode would leave nothing to parse.
        Arrays.fill(decryptedData, (byte)0);
        return pki;
    }

    public PrivateKeyInfo pkcs12Decrypt(String password, SymEncrypter enc, Pkcs12KDF pkcs12kdf) throws PkiException {
        AlgorithmIdentifier ai = this.getEncryptionAlgorithm();
        byte[] encryptedContent = this.getEncryptedData();
        byte[] decryptedData = EncryptedContentInfo.pkcs12Decrypt(ai, encryptedContent, password, enc, pkcs12kdf);
        PrivateKeyInfo pki = PrivateKeyInfo.decode(decryptedData);
        // Same clean-up as the PKCS#5 path: parse first, then wipe the decrypted bytes.
        Arrays.fill(decryptedData, (byte)0);
        return pki;
    }
}
