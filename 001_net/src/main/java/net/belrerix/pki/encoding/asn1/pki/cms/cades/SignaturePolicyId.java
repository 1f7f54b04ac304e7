/*
 * Holds a signature policy identifier as a sequence of the policy OID, the policy document's hash
 * as an OtherHashAlgAndValue, and optional policy qualifiers. The builder appends the parts in
 * that order, and the getters read them back by position, returning null for missing optional
 * parts.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.PolicyQualifiers;

public class SignaturePolicyId {
    private static final SequenceType type = (SequenceType)ASN1TypeManager
            .getInstance().get("SignaturePolicyId");
    private Sequence seq;

    public SignaturePolicyId(Sequence seq) throws PkiException{
        if(!type.match(seq)){
            throw new PkiException("not SignaturePolicyId");
        }
        this.seq = seq;
    }
    private SignaturePolicyId(byte[] data) throws PkiException{
        seq = (Sequence)ASN1Object.decode(data, type);
    }
    public static SignaturePolicyId decode(byte[] data) throws PkiException{
        SignaturePolicyId ins = new SignaturePolicyId(data);
        return ins;
    }
    /**
     * With qualifiers null the sequence has only two elements; sigPolicyHash must be non-null
     * because its ASN.1 object is taken directly.
     */
    public SignaturePolicyId(String policyId,OtherHashAlgAndValue sigPolicyHash,PolicyQualifiers qualifiers) throws PkiException{
        seq = new Sequence(type);
        seq.add(new ObjectIdentifier(policyId));
        seq.add(sigPolicyHash.getASN1Object());
        if(qualifiers!=null){
            seq.add(qualifiers.getASN1Object());
        }
    }
    public String getSigPolicyId() throws PkiException{
        return ((ObjectIdentifier)seq.get(0)).getString();
    }
    /** 签名策略限定符
     */
    public PolicyQualifiers getSigPolicyQualifiers() throws PkiException{
        // Index 2 holds the qualifiers only when they were supplied; a null element yields null
        // instead of a PolicyQualifiers.
        ASN1Object obj = seq.get(2);
        if(obj==null){
            return null;
        }
        return new PolicyQualifiers((SequenceOf)obj);
    }
    public OtherHashAlgAndValue getSigPolicyHash() throws PkiException{
        // The constructor always adds the hash, but a null element at index 1 is still returned as
        // null rather than wrapped.
        ASN1Object obj = seq.get(1);
        if(obj==null){
            return null;
        }
        return new OtherHashAlgAndValue((Sequence)obj);
    }
    public ASN1Object getASN1Object(){
        return seq;
    }
    public static SequenceType getASN1Type(){
        return type;
    }
}
