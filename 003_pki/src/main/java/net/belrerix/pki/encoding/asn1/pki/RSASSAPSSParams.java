/*
 * Wraps the ASN.1 RSASSA-PSS parameters sequence and reads its fields on demand. The object holds
 * only the Sequence, and each getter looks up a tagged field by name and unwraps it on every call,
 * with no caching. An instance comes from matching an existing sequence, from decoding DER bytes
 * through the static decode method, or from a hash OID, an MGF1 hash OID and a salt length.
 * getMgf1HashAlgorithm goes one step deeper than getMaskGenAlgorithm and returns the hash
 * algorithm nested in the mask generation parameters.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class RSASSAPSSParams {
    
    
    /**
     * The schema is looked up once by name, and the same schema checks sequences passed in and
     * drives the decode.
     */
    private final static SequenceType type
        =(SequenceType)ASN1TypeManager.getInstance().get("RSASSA-PSS-params");
    
    private Sequence seq;
    
    public RSASSAPSSParams(Sequence seq) throws PkiException{
        if (!type.match(seq)){
            throw new PkiException("not RSASSAPSSParams");
        }
        this.seq=seq;
    }
    
    /**
     * Private, so callers reach it only through decode; it relies on the schema-driven decode for
     * validation instead of a separate match.
     */
    private RSASSAPSSParams(byte[] data) throws PkiException{
        seq=(Sequence)ASN1Object.decode(data,type);
    }
    
    public static RSASSAPSSParams decode(byte[] data) throws PkiException{
        return new RSASSAPSSParams(data);
    }
    
    /**
     * Writes context-specific tags 0, 1 and 2 (tag class 128) for hash, mask generation and salt
     * length, and leaves trailerField out. Both hash identifiers get NULL parameters. The mask
     * generation identifier uses the id-mgf1 OID that getMgf1HashAlgorithm checks for, with the
     * MGF1 hash identifier as its parameter.
     */
    public RSASSAPSSParams(String hashAlgoOid,
                           String mgf1HashAlgoOid,
                           int saltLength) throws PkiException{
        this.seq=new Sequence(type);
        
        AlgorithmIdentifier hashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(hashAlgoOid);
        seq.add(new TaggedValue(128,0,false,hashAlgo.getASN1Object()));
        
        AlgorithmIdentifier mgf1HashAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(mgf1HashAlgoOid);
        AlgorithmIdentifier maskGenAlgo=new AlgorithmIdentifier("1.2.840.113549.1.1.8",
                                                                mgf1HashAlgo.getASN1Object());
        seq.add(new TaggedValue(128,1,false,maskGenAlgo.getASN1Object()));
        
        seq.add(new TaggedValue(128,2,false,
                                new net.belrerix.pki.encoding.asn1.Integer(saltLength)));
    }
    
    /**
     * Looks up the field by its schema name, strips the context tag, and rewraps the inner
     * sequence as an AlgorithmIdentifier.
     */
    public AlgorithmIdentifier getHashAlgorithm() throws PkiException{
        return new AlgorithmIdentifier((Sequence)((TaggedValue)seq.get("hashAlgorithm")).getInnerValue());
    }
    
    public AlgorithmIdentifier getMaskGenAlgorithm() throws PkiException{
        return new AlgorithmIdentifier((Sequence)((TaggedValue)seq.get("maskGenAlgorithm")).getInnerValue());
    }
    
    public int getSaltLength() throws PkiException{
        return ((net.belrerix.pki.encoding.asn1.Integer)((TaggedValue)seq.get("saltLength")).getInnerValue()).getIntegerValue();
    }
    
    public int getTrailerField() throws PkiException{
        return ((net.belrerix.pki.encoding.asn1.Integer)((TaggedValue)seq.get("trailerField")).getInnerValue()).getIntegerValue();
    }
    
    /**
     * Accepts only the id-mgf1 OID and a present parameter. The parameter is converted to the
     * AlgorithmIdentifier schema before it is wrapped, so a mask generation entry that is not MGF1
     * fails here and not later.
     */
    public AlgorithmIdentifier getMgf1HashAlgorithm() throws PkiException{
        AlgorithmIdentifier maskGenAlgorithm=getMaskGenAlgorithm();
        if (!maskGenAlgorithm.getOid().equals("1.2.840.113549.1.1.8")){
            throw new PkiException("not id-mgf1");
        }
        ASN1Object obj=maskGenAlgorithm.getParam();
        if (obj==null){
            throw new PkiException("no param");
        }
        return new AlgorithmIdentifier((Sequence)obj.to(AlgorithmIdentifier.getASN1Type()));
    }
    
    /**
     * Returns the held sequence itself, so changes made to it change this object.
     */
    public Sequence getASN1Object() throws PkiException{
        return seq;
    }
    
    public static SequenceType getASN1Type(){
        return type;
    }
        
}
