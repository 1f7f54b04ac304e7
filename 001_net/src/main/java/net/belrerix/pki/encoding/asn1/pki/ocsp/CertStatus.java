/*
 * Wraps an OCSP certificate status around a single TaggedValue. The status is an ASN.1 CHOICE
 * whose alternatives are context-tagged values. An instance comes from validating an existing
 * tagged value, decoding DER bytes, or one of the three factory methods. The shared ASN.1 types
 * are fetched once by name from ASN1TypeManager when the class loads. Readers call getType to pick
 * the case, then getValue or getRevoked to reach the content.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class CertStatus {
    private static final ChoiceType type;
    private static final TaggedType goodType;
    private static final TaggedType revokedType;
    private static final TaggedType unknownType;
    private TaggedValue value;
    /**
     * These codes are compared with the tag number of the held value, so they rely on the
     * alternatives being tagged [0], [1] and [2], as in the RFC 6960 CertStatus.
     */
    public static final int GOOD=0;
    public static final int REVOKED=1;
    public static final int UNKNOWN=2;
    static {
        type=(ChoiceType)ASN1TypeManager.getInstance().get("OCSPCertStatus");
        goodType=(TaggedType)ASN1TypeManager.getInstance().get("OCSPCertStatus.good");
        revokedType=(TaggedType)ASN1TypeManager.getInstance().get("OCSPCertStatus.revoked");
        unknownType=(TaggedType)ASN1TypeManager.getInstance().get("OCSPCertStatus.unknown");
    }

    public CertStatus(TaggedValue value)throws PkiException{
        if(!type.match(value)){
            throw new PkiException("not CertStatus");
        }
        this.value=value;
    }

    private CertStatus(byte[] data)throws PkiException{
        this.value=(TaggedValue)ASN1Object.decode(data, type);
    }

    public static  CertStatus decode(byte[] data)throws PkiException{
        return new CertStatus(data);
    }

    private CertStatus(RevokedInfo revoked)throws PkiException{
        this.value=new TaggedValue(revokedType, revoked.getASN1Object());
    }

    /**
     * Only good and unknown carry an ASN.1 NULL. REVOKED is rejected here because it needs
     * RevokedInfo content, which the RevokedInfo constructor supplies.
     */
    private CertStatus(int type)throws PkiException{
        if(type == GOOD){
            this.value=new TaggedValue(goodType, Null.getInstance());
        }else if(type == UNKNOWN){
            this.value=new TaggedValue(unknownType, Null.getInstance());
        }else{
            throw new PkiException("bad type");
        }
    }
    public static CertStatus NewGood()throws PkiException{
        return new CertStatus(GOOD);
    }

    public static CertStatus NewRevoked(RevokedInfo revoked)throws PkiException{
        return new CertStatus(revoked);
    }

    public static CertStatus NewUnknown()throws PkiException{
        return new CertStatus(UNKNOWN);
    }

    public int getType(){
        return this.value.getTagNumber();
    }

    public ASN1Object getValue(){
        return this.value.getInnerValue();
    }

    /**
     * Returns null for good or unknown. For tag 1 the inner value is cast to Sequence and wrapped,
     * so tag 1 yields a RevokedInfo and tag 0 yields null.
     */
    public RevokedInfo getRevoked()throws PkiException{
        if(getType() != REVOKED){
            return null;
        }
        return new RevokedInfo((Sequence)getValue());
    }

    public ASN1Object getASN1Object(){
        return this.value;
    }

    public static ChoiceType getASN1Type(){
        return type;
    }
}
