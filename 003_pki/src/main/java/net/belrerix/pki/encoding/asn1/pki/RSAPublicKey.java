/*
 * Holds an RSA public key both as its modulus and exponent and as the SubjectPublicKeyInfo that
 * carries it. Each of the three constructors fills both forms before returning, so the getters and
 * toSubjectPublicKeyInfo only return stored fields. The first constructor starts from a
 * SubjectPublicKeyInfo, the second from an already parsed RSAPublicKey sequence, and the third
 * from the two integers. The shared rsaPubKeyType schema is used to decode, match and build the
 * inner sequence. Every path rejects a modulus or exponent that is zero or negative.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class RSAPublicKey extends PublicKey{
    
    
    /**
     * Fetched once when the class loads, by the schema name "RSAPublicKey"; all three constructors
     * depend on it.
     */
    private static final SequenceType rsaPubKeyType=
                            (SequenceType)ASN1TypeManager.getInstance().get("RSAPublicKey");
    
    private BigInteger modulus;
    private BigInteger publicExponent;
    private SubjectPublicKeyInfo pubkey;
    
    /**
     * Checks the algorithm OID and its NULL parameter before decoding the key bytes, then keeps
     * the caller's SubjectPublicKeyInfo object as given instead of rebuilding it.
     */
    public RSAPublicKey(SubjectPublicKeyInfo pubkey) throws PkiException{
        AlgorithmIdentifier algo=pubkey.getAlgorithm();
        String algoOid=algo.getOid();
        if (!algoOid.equals("1.2.840.113549.1.1.1")){
            throw new PkiException("unsuuported rsa pubkey algo oid "+algoOid);
        }
        
        if (!algo.hasNullParam()){
            throw new PkiException("rsa pubkey algo param is not null");
        }
        
        BitString bits=pubkey.getSubjectPublicKey();
        // The bit string's value bytes are decoded as a DER sequence on the next step, so they
        // must be whole bytes with no padding bits.
        if (bits.getUnusedBits()!=0){
            throw new PkiException("rsa pubkey unusedbits("+bits.getUnusedBits()+") is not zero");
        }
        
        Sequence rsa=(Sequence)ASN1Object.decode(bits.getValue(),rsaPubKeyType);
        // Element 0 is the modulus and element 1 the exponent, the order the schema fixes; the
        // casts rely on the decode having matched that schema.
        modulus=((net.belrerix.pki.encoding.asn1.Integer)rsa.get(0)).getValue();
        publicExponent=((net.belrerix.pki.encoding.asn1.Integer)rsa.get(1)).getValue();
        if (modulus.signum()<=0){
            throw new PkiException("modulus is not positive");
        }
        if (publicExponent.signum()<=0){
            throw new PkiException("publicExponent is not positive");
        }
        
        this.pubkey=pubkey;
    }
    
    /**
     * After the sequence matches the schema, the wrapper is rebuilt by DER-encoding the sequence
     * into a bit string with zero unused bits, under the same fixed OID with a NULL parameter.
     */
    public RSAPublicKey(Sequence seq) throws PkiException{
        if (!rsaPubKeyType.match(seq)){
            throw new PkiException("not RSAPublicKey");
        }
        modulus=((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getValue();
        publicExponent=((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getValue();
        if (modulus.signum()<=0){
            throw new PkiException("modulus is not positive");
        }
        if (publicExponent.signum()<=0){
            throw new PkiException("publicExponent is not positive");
        }
        
        AlgorithmIdentifier algo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.1");
        BitString bits=new BitString(0,seq.encode());
        pubkey=new SubjectPublicKeyInfo(algo,bits);
        
    }
    
    public RSAPublicKey(BigInteger modulus,
                        BigInteger publicExponent) throws PkiException{
        // The algorithm identifier is created before the sign checks, but it is only used once
        // both values pass.
        AlgorithmIdentifier algo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.1.1.1");
        if (modulus.signum()<=0){
            throw new PkiException("modulus is not positive");
        }
        if (publicExponent.signum()<=0){
            throw new PkiException("publicExponent is not positive");
        }
        
        // Both fields must be set before getASN1RSAPublicKey runs, because that helper reads them.
        this.modulus=modulus;
        this.publicExponent=publicExponent;
        Sequence rsa=getASN1RSAPublicKey();
        this.pubkey=new SubjectPublicKeyInfo(algo,rsa);
    }
    
    /**
     * Builds a fresh two-element sequence, modulus then exponent, from the current fields.
     */
    private Sequence getASN1RSAPublicKey() throws PkiException{
        Sequence rsa=new Sequence(rsaPubKeyType);
        rsa.add(new net.belrerix.pki.encoding.asn1.Integer(modulus));
        rsa.add(new net.belrerix.pki.encoding.asn1.Integer(publicExponent));
        return rsa;
    }
    
    public BigInteger getModulus(){
        return modulus;
    }
    
    public BigInteger getPublicExponent(){
        return publicExponent;
    }
    
    @Override
    public SubjectPublicKeyInfo toSubjectPublicKeyInfo() throws PkiException {
        return pubkey;
    }
    
}
