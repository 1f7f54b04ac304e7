/*
 * Holds a two-element ASN.1 sequence pairing an algorithm identifier at index 0 with a digest
 * octet string at index 1. An instance comes from type-checking an existing Sequence, from
 * decoding bytes against the registered type, or from assembling the two parts, and the getters
 * read the fixed positions.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

public final class OtherHashAlgAndValue {
    private static final SequenceType type = (SequenceType)ASN1TypeManager
            .getInstance().get("OtherHashAlgAndValue");
    private Sequence seq;

    public OtherHashAlgAndValue(Sequence seq) throws PkiException{
        if(!type.match(seq)){
            throw new PkiException("not OtherHashAlgAndValue");
        }
        this.seq = seq;
    }
    private OtherHashAlgAndValue(byte[] data) throws PkiException{
        seq = (Sequence)ASN1Object.decode(data, type);
    }
    public static OtherHashAlgAndValue decode(byte[] data) throws PkiException{
        return new OtherHashAlgAndValue(data);
    }
    /**
     * The add order is what the getters rely on: index 0 is the algorithm and index 1 the digest;
     * the digest length is not checked against the algorithm.
     */
    public OtherHashAlgAndValue(AlgorithmIdentifier alg, byte[] hashValue) throws PkiException{
        seq = new Sequence(type);
        seq.add(alg.getASN1Object());
        seq.add(new OctetString(hashValue));
    }

    /**
     * The cast assumes element 0 is a Sequence, which is true for the built form and for one that
     * passed the type match.
     */
    public AlgorithmIdentifier getHashAlgorithm() throws PkiException{
        ASN1Object obj = seq.get(0);
        return new AlgorithmIdentifier((Sequence)obj);
    }

    public byte[] getHashValue() throws PkiException{
        return ((OctetString)seq.get(1)).getValue();
    }

    public ASN1Object getASN1Object(){
        return seq;
    }

    public static SequenceType getASN1Type(){
        return type;
    }
}
