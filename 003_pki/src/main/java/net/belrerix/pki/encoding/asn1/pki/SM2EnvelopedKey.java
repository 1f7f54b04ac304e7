/*
 * Builds and reads the SM2 enveloped key structure, which has four parts: a symmetric algorithm
 * identifier, an SM2Cipher holding a random symmetric key, the SM2 public key bytes and the
 * symmetrically encrypted private key. create runs the full wrapping flow. It validates the
 * inputs, draws a random key, encrypts that key to the recipient's public key, encrypts the
 * 32-byte private key under it, wipes the key, and derives the stored public key from the private
 * key. The remaining constructors and decode wrap existing data, and the bit-string getters
 * require whole bytes.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class SM2EnvelopedKey {
    

    private final static SequenceType type
        =(SequenceType)ASN1TypeManager.getInstance().get("SM2EnvelopedKey");

    private Sequence seq;

    /**
     * Both byte arrays go into bit strings with zero unused bits, which the two bit-string getters
     * later require.
     */
    public SM2EnvelopedKey(AlgorithmIdentifier symAlgID, 
                          SM2Cipher symEncryptedKey,
                          byte[] sm2PublicKey,
                          byte[] sm2EncryptedPrivateKey) 
                         throws PkiException{
        seq=new Sequence(type);
        seq.add(symAlgID.getASN1Object());
        seq.add(symEncryptedKey.getASN1Object());
        seq.add(new BitString(0,sm2PublicKey));
        seq.add(new BitString(0,sm2EncryptedPrivateKey));
    }
    
    /**
     * sm2PublicKey is only used to encrypt the symmetric key, while the public key stored in the
     * result is computed from sm2PrivateKey.
     */
    public static SM2EnvelopedKey create(AlgorithmIdentifier symAlgID,
                                         ECCPublicKey sm2PublicKey,
                                         byte[] sm2PrivateKey,
                                         SecureRandomGenerator secureRandomGenerator,
                                         PublicKeyEncrypter publicKeyEncrypter,
                                         SymEncrypter symEncrypter) 
                                        throws PkiException{
        if (!sm2PublicKey.isSM2()){
            throw new PkiException("not sm2 public key");
        }
        if (sm2PrivateKey.length!=32){
            throw new PkiException("the length of sm2PrivateKey is not 32");
        }
        // Each of the three accepted algorithm OIDs gives a 16-byte key; any other OID throws
        // before any random bytes are drawn.
        String oid=symAlgID.getOid();
        int keyLen;
        if (oid.equals("1.2.156.10197.1.102")){
            keyLen=16;
        }else if (oid.equals("1.2.156.10197.1.103")){
            keyLen=16;
        }else if (oid.equals("1.2.156.10197.1.104")){
            keyLen=16;
        }else{
            throw new PkiException("unknown algo:"+oid);
        }
        byte[] key=secureRandomGenerator.generate(keyLen);
        // Uses the OID that SoftwarePublicKeyEncrypter sends to SM2 encryption. The output must be
        // a DER SM2Cipher, because it is decoded on the next line and decode throws otherwise.
        byte[] encKey=publicKeyEncrypter.encrypt(sm2PublicKey, 
                                                 AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.301.3"),
                                                 key, 
                                                 0, 
                                                 keyLen);
        SM2Cipher symEncryptedKey=SM2Cipher.decode(encKey);
        byte[] sm2EncryptedPrivateKey=symEncrypter.cipher(true, 
                                                          key, 
                                                          symAlgID, 
                                                          sm2PrivateKey, 
                                                          0, 
                                                          sm2PrivateKey.length);
        // Wiped only after both the public-key and symmetric encryptions have used it.
        Arrays.fill(key, (byte)0);
        
        // The sign argument 1 reads the 32 bytes as an unsigned big-endian number, so a first byte
        // of 0x80 or more still gives a positive scalar.
        ECCKeyPair sm2KeyPair=new ECCKeyPair(new BigInteger(1,sm2PrivateKey));
        byte[] sm2PublicKeyEncode=sm2KeyPair.getPublicKey().encode();
        
        return new SM2EnvelopedKey(symAlgID, 
                                   symEncryptedKey, 
                                   sm2PublicKeyEncode, 
                                   sm2EncryptedPrivateKey);
    }
        
    
    /**
     * Keeps a matching sequence as given; the getters then build wrapper objects from its elements
     * on each call.
     */
    public SM2EnvelopedKey(Sequence seq) throws PkiException{
        if (!type.match(seq)){
            throw new PkiException("not SM2EnvelopedKey");
        }
        this.seq=seq;
    }
    
    private SM2EnvelopedKey(byte[] data) throws PkiException{
        seq=(Sequence)ASN1Object.decode(data,type);
    }
    
    public static SM2EnvelopedKey decode(byte[] data) throws PkiException{
        return new SM2EnvelopedKey(data);
    }
    
    public Sequence getASN1Object() throws PkiException{
        return seq;
    }
    
    public AlgorithmIdentifier getSymAlgID() throws PkiException{
        return new AlgorithmIdentifier((Sequence)seq.get(0));
    }
    
    public SM2Cipher getSymEncryptedKey() throws PkiException{
        return new SM2Cipher((Sequence)seq.get(1));
    }
    
    /**
     * Rejects padding bits because the value is used as whole bytes.
     */
    public byte[] getSm2PublicKey() throws PkiException{
        BitString bits=(BitString)seq.get(2);
        if (bits.getUnusedBits()!=0){
            throw new PkiException("unused bit is not zero");
        }else{
            return bits.getValue();
        }
    }
    
    public byte[] getSm2EncryptedPrivateKey() throws PkiException{
        BitString bits=(BitString)seq.get(3);
        if (bits.getUnusedBits()!=0){
            throw new PkiException("unused bit is not zero");
        }else{
            return bits.getValue();
        }
    }
    
    public static SequenceType getASN1Type(){
        return type;
    }
}
