/*
 * Derives secret keys with PBKDF2 through the JCE SecretKeySpi contract. Each nested subclass
 * fixes the HMAC hash and the algorithm name stored in the keys it produces. engineGenerateSecret
 * takes the password, salt, iteration count and bit length from a PBEKeySpec. It runs Pkcs5PBKDF2
 * on them and wraps the result in a SecretKeySpec. The other two engine methods accept only
 * SecretKeySpec keys and return copies of them.
 */
package net.belrerix.pki.jce.software;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PBKDF2SecretKeyFactory extends SecretKeyFactorySpi{
    private final net.belrerix.pki.algorithm.Hash hashObject;
    /**
     * Algorithm name given to every derived key, e.g. "PBKDF2WithHmacSHA256", not the name of a
     * cipher.
     */
    private final String algoName;
    protected PBKDF2SecretKeyFactory(net.belrerix.pki.algorithm.Hash hashObject,String algoName){
        this.hashObject=hashObject;
        this.algoName=algoName;
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if(keySpec instanceof PBEKeySpec){
            final PBEKeySpec pbeKeySpec=(PBEKeySpec)keySpec;
            final char[] pwd=pbeKeySpec.getPassword();
            final int bitLen=pbeKeySpec.getKeyLength();
            // Only whole bytes can be produced: 256 bits passes and yields 32 bytes, while 250
            // bits is rejected.
            if(bitLen%8!=0){
                throw new InvalidKeySpecException("bad keyLength:"+bitLen);
            }

            final byte[] salt=pbeKeySpec.getSalt();
            final int count=pbeKeySpec.getIterationCount();
            // The hash object, salt and iteration count are taken from the spec and passed on as
            // given; only the key length is checked here.
            final net.belrerix.pki.algorithm.kdf.Pkcs5PBKDF2 kdf=new net.belrerix.pki.algorithm.kdf.Pkcs5PBKDF2(this.hashObject,salt,count);

            byte[] b2;
            try {
                // The password characters are encoded as UTF-8 before derivation, so a character
                // outside ASCII, such as é, contributes two bytes.
                b2=kdf.kdf(new String(pwd).getBytes("UTF-8"), bitLen/8);
            } catch (UnsupportedEncodingException e) {
                throw new InvalidKeySpecException("bad pwd",e);
            }

            return new SecretKeySpec(b2,this.algoName);
        }else{
            throw new InvalidKeySpecException("unsupport keySpec");
        }
    }
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec)throws InvalidKeySpecException {
        if(!(key instanceof SecretKeySpec)){
            throw new InvalidKeySpecException("unsupport key");
        }

        // Any class assignable to SecretKeySpec is accepted, but the result is always a plain
        // SecretKeySpec.
        if(keySpec==null || !SecretKeySpec.class.isAssignableFrom(keySpec)){
            throw new InvalidKeySpecException("unsupport keySpec");
        }

        // The bytes are cloned, so the returned key does not share its array with the argument.
        byte[] b2=((SecretKeySpec)key).getEncoded().clone();
        return new SecretKeySpec(b2, ((SecretKeySpec)key).getAlgorithm());
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        if(!(key instanceof SecretKeySpec)){
            throw new InvalidKeyException("unsupport key");
        }

        byte[] b2=((SecretKeySpec)key).getEncoded().clone();
        return new SecretKeySpec(b2, ((SecretKeySpec)key).getAlgorithm());
    }

    public static final class PBKDF2WithHmacSM3 extends PBKDF2SecretKeyFactory{
        public PBKDF2WithHmacSM3(){
            super(new net.belrerix.pki.algorithm.SM3(),"PBKDF2WithHmacSM3");
        }
    }

    public static final class PBKDF2WithHmacSHA512 extends PBKDF2SecretKeyFactory{
        public PBKDF2WithHmacSHA512(){
            super(new net.belrerix.pki.algorithm.SHA512(),"PBKDF2WithHmacSHA512");
        }
    }

    public static final class PBKDF2WithHmacSHA384 extends PBKDF2SecretKeyFactory{
        public PBKDF2WithHmacSHA384(){
            super(new net.belrerix.pki.algorithm.SHA384(),"PBKDF2WithHmacSHA384");
        }
    }

    public static final class PBKDF2WithHmacSHA256 extends PBKDF2SecretKeyFactory{
        public PBKDF2WithHmacSHA256(){
            super(new net.belrerix.pki.algorithm.SHA256(),"PBKDF2WithHmacSHA256");
        }
    }

    public static final class PBKDF2WithHmacSHA224 extends PBKDF2SecretKeyFactory{
        public PBKDF2WithHmacSHA224(){
            super(new net.belrerix.pki.algorithm.SHA224(),"PBKDF2WithHmacSHA224");
        }
    }

    public static final class PBKDF2WithHmacSHA1 extends PBKDF2SecretKeyFactory{
        public PBKDF2WithHmacSHA1(){
            super(new net.belrerix.pki.algorithm.SHA1(),"PBKDF2WithHmacSHA1");
        }
    }
}
