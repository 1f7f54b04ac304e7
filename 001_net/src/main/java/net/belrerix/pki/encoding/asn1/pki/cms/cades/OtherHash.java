/*
 * Wraps a two-way ASN.1 choice between a bare 20-byte SHA-1 digest, held as an OctetString, and an
 * OtherHashAlgAndValue sequence that names its algorithm. The constructors pick the branch from
 * the algorithm OID, and the getters tell the branches apart by the runtime class of the single
 * stored value. match recomputes a digest over caller data through a Hashable and compares it with
 * the stored one.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;

public final class OtherHash {
    /**
     * The choice type is fetched once by name from the shared registry and is used both to
     * validate wrapped objects and to decode bytes.
     */
    private static final ChoiceType type = (ChoiceType)ASN1TypeManager
            .getInstance().get("OtherHash");
    /**
     * Holds an OctetString for the SHA-1 branch or a Sequence for the algorithm-and-value branch;
     * each getter dispatches on which one is present.
     */
    private ASN1Object value;

    /** Explicit constant to indicate that the ChoiceType is SHA1_HASH */
    public static final int SHA1_HASH = 1;
    /** Explicit constant to indicate that the ChoiceType is OTHER_HASH */
    public static final int OTHER_HASH = 2;

    /**
     * The algorithm is implied, not stored, so only a 20-byte value (the SHA-1 digest size) is
     * accepted; a 32-byte array throws.
     */
    public OtherHash(byte[] hash) throws PkiException{
        if(hash.length != 20){
            throw new PkiException("not sha-1 hash value,length mismatch");
        }
        value = new OctetString(hash);
    }

    public OtherHash(OtherHashAlgAndValue otherHash) throws PkiException{
        value = otherHash.getASN1Object();
    }
    public OtherHash(AlgorithmIdentifier alg, byte[] hash) throws PkiException{
        // OID 1.3.14.3.2.26 is SHA-1, which gets the compact octet-string branch with no algorithm
        // field; any other OID, for example with a 32-byte digest, goes into the sequence form
        // unchecked.
        if(alg.getOid().equals("1.3.14.3.2.26")){
            if(hash.length != 20){
                throw new PkiException("not sha-1 hash value,length mismatch");
            }
            value = new OctetString(hash);
        }else{
            OtherHashAlgAndValue otherHash = new OtherHashAlgAndValue(alg, hash);
            value = otherHash.getASN1Object();
        }
    }
    public OtherHash(AlgorithmIdentifier alg, Hashable h, byte[] data, int off, int len) throws PkiException{
        // The digest is computed over data[off, off+len) before the branch is chosen, so a SHA-1
        // result is still length-checked.
        byte[] hash = h.hash(alg,data,off,len);
        if(alg.getOid().equals("1.3.14.3.2.26")){
            if(hash.length != 20){
                throw new PkiException("not sha-1 hash value,length mismatch");
            }
            value = new OctetString(hash);
        }else{
            OtherHashAlgAndValue otherHash = new OtherHashAlgAndValue(alg, hash);
            value = otherHash.getASN1Object();
        }
    }
    public OtherHash(AlgorithmIdentifier alg, Hashable h, byte[] data) throws PkiException{
        this(alg,h,data,0,data.length);
    }

    /**
     * The object is kept as given after the type match, so its class alone decides what getType
     * reports.
     */
    public OtherHash(ASN1Object obj) throws PkiException{
        if(!type.match(obj)){
            throw new PkiException("not OtherHash");
        }
        this.value = obj;
    }
    public static OtherHash decode(byte[] data) throws PkiException{
        ASN1Object obj = ASN1Object.decode(data, type);
        return new OtherHash(obj);
    }

    public int getType(){
        if(value instanceof OctetString){
            return SHA1_HASH;
        }
        return OTHER_HASH;
    }

    /**
     * Returns null for the SHA-1 branch instead of throwing.
     */
    public OtherHashAlgAndValue getOtherHash() throws PkiException{
        if(value instanceof Sequence){
            return new OtherHashAlgAndValue((Sequence)value);
        }
        return null;
    }
    public byte[] getSha1Hash() throws PkiException{
        if(value instanceof OctetString){
            return ((OctetString)value).getValue();
        }
        return null;
    }

    /**
     * For the SHA-1 branch an identifier is built for the implied SHA-1 OID, so callers get an
     * algorithm for either branch.
     */
    public AlgorithmIdentifier getHashAlgorithmIdentifier() throws PkiException{
        if(value instanceof Sequence){
            return new OtherHashAlgAndValue((Sequence)value).getHashAlgorithm();
        }
        return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
    }
    public byte[] getHashValue() throws PkiException{
        if(value instanceof Sequence){
            return new OtherHashAlgAndValue((Sequence)value).getHashValue();
        }
        return ((OctetString)value).getValue();
    }

    /**
     * Hashing uses getHashAlgorithmIdentifier, so both branches hash with the right algorithm; any
     * PkiException counts as a mismatch and yields false instead of propagating.
     */
    public boolean match(Hashable h,byte[] data,int offset,int length){
        try {
            byte[] cal = h.hash(getHashAlgorithmIdentifier(),data,offset,length);
            return Arrays.equals(cal,getHashValue());
        } catch (PkiException e) {
            return false;
        }
    }

    /**
     * Hashes the whole array.
     */
    public boolean match(Hashable h,byte[] data){
        return match(h,data,0,data.length);
    }

    public ASN1Object getASN1Object(){
        return value;
    }

    public static ChoiceType getASN1Type(){
        return type;
    }
}
