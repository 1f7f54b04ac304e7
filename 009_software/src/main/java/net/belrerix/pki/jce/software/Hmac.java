/*
 * Adapts the library Hmac to the JCE MacSpi contract, with nested subclasses that each fix the
 * digest: SM3, SHA-1, SHA-224, SHA-256, SHA-384 or SHA-512. engineInit must run before any update.
 * It builds the underlying Hmac from the key's encoded bytes and sets the output length, which
 * engineDoFinal uses to truncate the tag. engineReset recreates the Hmac from the stored key
 * bytes.
 */
package net.belrerix.pki.jce.software;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.spec.HMACParameterSpec;

public class Hmac extends javax.crypto.MacSpi{
    private net.belrerix.pki.algorithm.Hmac hmacObject=null;
    private net.belrerix.pki.algorithm.Hash hashObject=null;
    /**
     * Output length in bytes. It stays -1 until engineInit, and engineGetMacLength reports the
     * full hash length while it is -1.
     */
    private int outLen=-1;
    /**
     * Kept so engineReset can rebuild the Hmac with the same key.
     */
    private byte[] key;

    protected Hmac(net.belrerix.pki.algorithm.Hash h){
        this.hashObject=h;
    }

    @Override
    protected byte[] engineDoFinal() {
        byte[] sign=this.hmacObject.doFinal();
        if(sign.length==this.outLen){
            return sign;
        }
        // truncate to the requested output length
        byte[] out=new byte[this.outLen];
        // Keeps the leading bytes of the full tag, e.g. the first 16 of 32 for a 128-bit output.
        System.arraycopy(sign, 0, out, 0, out.length);
        return out;
    }

    @Override
    protected int engineGetMacLength() {
        if(this.outLen<0){
            return this.hashObject.getHashLength();
        }
        return this.outLen;
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.key=key.getEncoded();
        this.hmacObject=new net.belrerix.pki.algorithm.Hmac(this.key,this.hashObject);

        if(params instanceof HMACParameterSpec){
            final HMACParameterSpec p2=(HMACParameterSpec)params;
            // the spec gives the output length in bits
            final int outlen=(p2.getOutputLength()+7)/8;
            // Rounding up means 160 bits gives 20 bytes and 161 gives 21. Anything longer than the
            // hash, such as 33 bytes with a 32-byte hash, is rejected.
            if(outlen>this.hashObject.getHashLength()){
                throw new InvalidAlgorithmParameterException("OutputLength too long");
            }
            this.outLen=outlen;
        }else{
            this.outLen=this.hashObject.getHashLength();
        }
    }

    @Override
    protected void engineReset() {
        this.hmacObject=new net.belrerix.pki.algorithm.Hmac(this.key,this.hashObject);
    }

    @Override
    protected void engineUpdate(byte input) {
        // A single byte goes through the array update in a one-element buffer.
        byte[] buf=new byte[1];
        buf[0]=input;
        this.hmacObject.update(buf, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        this.hmacObject.update(input, offset, len);
    }

    public static final class Hmac_SM3 extends Hmac{
        public Hmac_SM3(){
            super(new net.belrerix.pki.algorithm.SM3());
        }
    }

    public static final class Hmac_SHA512 extends Hmac{
        public Hmac_SHA512(){
            super(new net.belrerix.pki.algorithm.SHA512());
        }
    }

    public static final class Hmac_SHA384 extends Hmac{
        public Hmac_SHA384(){
            super(new net.belrerix.pki.algorithm.SHA384());
        }
    }

    public static final class Hmac_SHA256 extends Hmac{
        public Hmac_SHA256(){
            super(new net.belrerix.pki.algorithm.SHA256());
        }
    }

    public static final class Hmac_SHA224 extends Hmac{
        public Hmac_SHA224(){
            super(new net.belrerix.pki.algorithm.SHA224());
        }
    }

    public static final class Hmac_SHA1 extends Hmac{
        public Hmac_SHA1(){
            super(new net.belrerix.pki.algorithm.SHA1());
        }
    }
}
