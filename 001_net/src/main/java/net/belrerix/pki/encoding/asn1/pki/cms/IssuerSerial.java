/*
 * Holds the issuer-and-serial pair of the "ESSCertID_IssuerSerial" schema, whose issuer is a
 * GeneralNames list rather than a single name. When built from a certificate, the issuer becomes a
 * list holding one directory-name entry. match accepts a certificate when the stored serial
 * content bytes equal its serial, and some directory-name entry in the list encodes to the same
 * bytes as the certificate's issuer.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * IssuerSerial
 * 
 */
public final class IssuerSerial {

    private final static SequenceType type;

    private Sequence seq;

    static {

        type = (SequenceType) ASN1TypeManager.getInstance().get(
                "ESSCertID_IssuerSerial");

    }

    public IssuerSerial(Sequence seq) throws PkiException {

        if (!type.match(seq)) {
            throw new PkiException("not IssuerSerial");
        }

        this.seq = seq;
    }

    private IssuerSerial(byte[] data) throws PkiException {

        // Decoding against type is the only schema check for byte input.
        seq = (Sequence) ASN1Object.decode(data, type);
    }

    public static IssuerSerial decode(byte[] data) throws PkiException {

        return new IssuerSerial(data);
    }

    public IssuerSerial(X509Certificate cert) throws PkiException {

        seq = new Sequence(type);
        // The certificate's issuer is wrapped as a directory name, so match can find it again on a
        // later call.
        GeneralName gn = GeneralName.NewDirectoryName(cert.getIssuer());
        GeneralNames gns = new GeneralNames();
        gns.add(gn);

        seq.add(gns.getASN1Object());
        // new BigInteger(byte[]) reads the serial bytes as a two's-complement value before it is
        // stored as an integer.
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(cert.getSerialNumber())));
    }

    public GeneralNames getIssuer() throws PkiException {

        return new GeneralNames((SequenceOf) seq.get(0));
    }

    public byte[] getSerialNumber() {

        net.belrerix.pki.encoding.asn1.Integer sn = (net.belrerix.pki.encoding.asn1.Integer) seq.get(1);
        // Returns the integer's content octets, which match compares byte for byte with
        // cert.getSerialNumber().
        return sn.getContentEncode();
    }

    public Sequence getASN1Object() {

        return seq;
    }

    public boolean match(X509Certificate cert) {

        try {

            byte[] sn = this.getSerialNumber();

            // The serial is compared first, so a serial mismatch returns false before any name is
            // encoded.
            if (!Arrays.equals(sn, cert.getSerialNumber())) {

                return false;
            }

            byte[] name2 = cert.getIssuer().getASN1Object().encode();
            GeneralNames gns = this.getIssuer();

            // Entries of other GeneralName types are skipped. An empty list, or a list with no
            // equal directory name, ends in false after the loop.
            for (int i = 0; i < gns.size(); i++) {

                GeneralName gn = gns.get(i);
                // 4: directoryName
                if (gn.getType() == 4) {

                    X500Name n = gn.getDirectoryName();
                    if (n != null) {

                        byte[] name1 = n.getASN1Object().encode();

                        if (Arrays.equals(name1, name2)) {

                            return true;
                        }
                    }
                }
            }

            return false;

        } catch (PkiException e) {

            // Any PkiException while reading counts as no match, so this method never throws it.
            return false;
        }

    }

    public static SequenceType getASN1Type() {

        return type;
    }
}
