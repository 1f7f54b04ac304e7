/*
 * Holds a sequence whose first element is an OID naming the kind of revocation reference and whose
 * second element is an arbitrary ASN.1 value. That value is stored and returned unchecked; only
 * the matching or decoding against the registered type validates its shape.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class OtherRevRefs {
    private static final SequenceType type = (SequenceType)ASN1TypeManager
            .getInstance().get("OtherRevRefs");
    private Sequence seq;

    public OtherRevRefs(Sequence seq) throws PkiException{
        if(!type.match(seq)){
            throw new PkiException("not OtherRevRefs");
        }
        this.seq = seq;
    }

    private OtherRevRefs(byte[] data) throws PkiException{
        seq = (Sequence)ASN1Object.decode(data, type);
    }

    public static OtherRevRefs decode(byte[] data) throws PkiException{
        return new OtherRevRefs(data);
    }

    /**
     * The OID is added before the value because the getters read index 0 as the type and index 1
     * as the payload.
     */
    public OtherRevRefs(String oid, ASN1Object value) throws PkiException{
        seq = new Sequence(type);
        seq.add(new ObjectIdentifier(oid));
        seq.add(value);
    }

    public String getOtherRevRefType(){
        return ((ObjectIdentifier)seq.get(0)).getString();
    }

    public ASN1Object getOtherRevRefs(){
        return seq.get(1);
    }

    public ASN1Object getASN1Object() throws PkiException{
        return seq;
    }

    public static SequenceType getASN1Type(){
        return type;
    }
}
