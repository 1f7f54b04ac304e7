/*
 * Holds a sequence whose first element is an OID naming the kind of revocation value and whose
 * second element is an arbitrary ASN.1 value. The payload is stored and returned as is, with any
 * interpretation left to the caller that knows the OID.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class OtherRevVals {
    private static final SequenceType type = (SequenceType)ASN1TypeManager
            .getInstance().get("OtherRevVals");
    private Sequence seq;

    public OtherRevVals(Sequence seq) throws PkiException{
        if(!type.match(seq)){
            throw new PkiException("not OtherRevVals");
        }
        this.seq = seq;
    }

    private OtherRevVals(byte[] data) throws PkiException{
        seq = (Sequence)ASN1Object.decode(data, type);
    }

    public static OtherRevVals decode(byte[] data) throws PkiException{
        return new OtherRevVals(data);
    }

    /**
     * Element order matters: getOtherRevValType reads index 0 and getOtherRevVals reads index 1.
     */
    public OtherRevVals(String oid, ASN1Object value) throws PkiException{
        seq = new Sequence(type);
        seq.add(new ObjectIdentifier(oid));
        seq.add(value);
    }

    public String getOtherRevValType(){
        return ((ObjectIdentifier)seq.get(0)).getString();
    }

    public ASN1Object getOtherRevVals(){
        return seq.get(1);
    }

    public ASN1Object getASN1Object() throws PkiException{
        return seq;
    }

    public static SequenceType getASN1Type(){
        return type;
    }
}
