/*
 * Holds an SM2 ciphertext as a four-element ASN.1 sequence of x, y, hash and cipherText, kept as a
 * Sequence and read back by position. An instance comes from the four parts, from a sequence that
 * matches the "SM2Cipher" schema, or from DER bytes through the static decode method. The
 * positional getters depend on one of these paths having enforced the schema's order and element
 * types.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class SM2Cipher {
    

    private final static SequenceType type
        =(SequenceType)ASN1TypeManager.getInstance().get("SM2Cipher");

    private Sequence seq;
    
    /**
     * Only the coordinates are checked: zero is allowed and negatives throw. The byte arrays are
     * stored as octet strings with no length checks.
     */
    public SM2Cipher(BigInteger x,
                     BigInteger y,
                     byte[] hash,
                     byte[] cipherText) throws PkiException{
        if (x.signum()<0){
            throw new PkiException("x is negative number");
        }
        if (y.signum()<0){
            throw new PkiException("y is negative number");
        }
        seq=new Sequence(type);
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(x));
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(y));
        seq.add(new OctetString(hash));
        seq.add(new OctetString(cipherText));
    }
    
    public SM2Cipher(Sequence seq) throws PkiException{
        if (!type.match(seq)){
            throw new PkiException("not SM2Cipher");
        }
        this.seq=seq;
    }
    
    /**
     * Private, so callers decode through the static method; the schema-driven decode does the
     * validation that the Sequence constructor does with match.
     */
    private SM2Cipher(byte[] data) throws PkiException{
        seq=(Sequence)ASN1Object.decode(data,type);
    }
    
    public static SM2Cipher decode(byte[] data) throws PkiException{
        return new SM2Cipher(data);
    }
    
    /**
     * Returns the held sequence itself, not a copy.
     */
    public Sequence getASN1Object() throws PkiException{
        return seq;
    }
    
    /**
     * Index 0 is x, 1 is y, 2 is the hash and 3 the ciphertext; the casts assume the schema order.
     */
    public BigInteger getX() throws PkiException{
        return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getValue();
    }
    
    public BigInteger getY() throws PkiException{
        return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getValue();
    }
    
    public byte[] getHash() throws PkiException{
        return ((OctetString)seq.get(2)).getValue();
    }
    
    public byte[] getCipherText() throws PkiException{
        return ((OctetString)seq.get(3)).getValue();
    }
    
    public static SequenceType getASN1Type(){
        return type;
    }
}
