/*
 * Encrypts with a public key and chooses the method by algorithm OID. The OID that
 * SM2EnvelopedKey.create passes is handled here in software, using this instance's
 * JCESecureRandomGenerator, and every other OID goes to a new JCEPublicKeyEncrypter on each call.
 * The SM2 path copies the requested range, encrypts the copy, zeroes it, and returns the encoded
 * SM2 ciphertext.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public class SoftwarePublicKeyEncrypter implements PublicKeyEncrypter{
    
    private JCESecureRandomGenerator rand;
    
    public SoftwarePublicKeyEncrypter(){
        rand=new JCESecureRandomGenerator();
    }

    @Override
    public byte[] encrypt(PublicKey pubkey,
                          AlgorithmIdentifier algo, 
                          byte[] data, 
                          int offset, 
                          int length) throws PkiException {
        if (algo.getOid().equals("1.2.156.10197.1.301.3")){
            return sm2Encrypt(pubkey, data, offset, length);
        }else{
            return new JCEPublicKeyEncrypter().encrypt(pubkey, algo, data, offset, length);
        }
    }
    
    /**
     * Converts the key through SoftwareVerifier.ToSM2PublicKey, so a key that is not SM2 fails
     * there.
     */
    private byte[] sm2Encrypt(PublicKey pubkey,
                              byte[] data, 
                              int offset, 
                              int length) throws PkiException {
        net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2PublicKey=SoftwareVerifier.ToSM2PublicKey(pubkey);
        // Copying extracts exactly the range from offset to offset+length, and the zeroing
        // afterwards touches only this copy, never the caller's array.
        byte[] clear=new byte[length];
        System.arraycopy(data, offset, clear, 0, length);
        net.belrerix.pki.algorithm.ecc.SM2Cipher sm2Cipher=sm2PublicKey.SM2Encrypt(clear, rand);
        for (int i=0;i<length;i++){
            clear[i]=0;
        }
        return sm2Cipher.encode();
    }
    
}
