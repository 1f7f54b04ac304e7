/*
 * Adapts the native net.belrerix.pki.Mac to the JCE MacSpi contract, with one nested subclass per
 * algorithm code. engineInit accepts only a SecretKey, keeps its encoded bytes and builds a native
 * Mac for the subclass's code. The update methods feed that Mac, and engineDoFinal returns the
 * value, then frees and drops it. engineReset rebuilds the Mac from the stored key bytes, so init
 * must come before any reset, update or final.
 */
package net.belrerix.pki.jce;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.Mac;
import net.belrerix.pki.PkiException;

class Hmac extends MacSpi {
	/**
	 * Native MAC state owned by this instance; null before the first init and after engineDoFinal
	 * until reset or init builds a new one.
	 */
	private Mac mac;
	/**
	 * Algorithm code fixed by the subclass constructor and passed unchanged to every native Mac
	 * built here.
	 */
	private int algo;
	/**
	 * Output length read from the native Mac at init; 0 before any init.
	 */
	private int macLen;
	/**
	 * Encoded key kept after init so engineReset can rebuild the native Mac without the original
	 * Key object.
	 */
	private byte[] key;
	
    private final Logger logger =
            LoggerFactory.getLogger(Hmac.class);
	
	protected Hmac(int algo) {
		logger.debug("Hmac(int algo),algo={}",algo);
		this.algo = algo;
		logger.debug("new Hmac,algo={}",this.algo);
	}
	
    @Override
    protected byte[] engineDoFinal() {
        logger.debug("in engineDoFinal()");
        byte[] macValue;  
        try {
            macValue = mac.doFinal();  
        } catch (PkiException ex) {   
            logger.error("mac final fail",ex);
            throw new RuntimeException(ex);  
        }
        // The native object is freed right after its value is taken, so further updates need
        // engineReset or engineInit first; javax.crypto.Mac.doFinal calls engineReset after this
        // method.
        mac.free();
        mac = null;
        return macValue;  
    }

    @Override
    protected int engineGetMacLength() {
        logger.debug("in engineGetMacLength()");
        return macLen;  
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec param)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        logger.debug("in engineInit(Key key, AlgorithmParameterSpec param)");
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException("bad key type");
        }
        this.key = key.getEncoded();
        // Frees the Mac from an earlier init so that re-initialising with a new key does not leave
        // the old native object allocated.
        if (mac != null) {
            mac.free();
            mac = null;
        }
        try {  
            mac = new Mac(algo, this.key);
        } catch (PkiException ex) {
            logger.error("new  Mac fail",ex);
            throw new InvalidKeyException("new  Mac fail", ex);
        }  
       
        macLen = mac.getMacLength();
    }

    @Override
    protected void engineReset() {
        logger.debug("in engineReset()");
        net.belrerix.pki.Mac newMac = null;
        try {  
        	// The replacement is built before the old Mac is freed, so a failed build leaves the
        	// current Mac in place and surfaces as a RuntimeException.
        	newMac = new net.belrerix.pki.Mac(algo, key);
        } catch (PkiException ex) {   
        	logger.warn("new mac fail",ex);
            throw new RuntimeException(ex);
        }
        if(mac !=null){
            mac.free();
            mac = null;
        }
        mac = newMac;
    }

    @Override
    protected void engineUpdate(byte input) {
        // Wraps the single byte in a one-element array because the native update works on arrays.
        byte[] data = new byte[1];  
        data[0] = input;  
        logger.debug("in engineUpdate(byte input),input={}",input);
        try {   
            mac.update(data); 
        } catch (PkiException ex) {  
            logger.error("mac update fail",ex);
            throw new RuntimeException(ex); 
        }  
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        try { 
            logger.debug("in engineUpdate(byte[] input, int offset, int len),offset={},len={}",offset,len);
        	mac.update(input, offset,len);
        }catch (PkiException ex) {   
        	logger.error("mac update fail",ex);
        	throw new RuntimeException(ex);
        }  
    }

    /**
     * Each nested subclass fixes one algorithm code for the native Mac and has the public
     * no-argument constructor the JCE needs to instantiate a MacSpi by class.
     */
    public static final class Hmac_MD5 extends Hmac {
        public Hmac_MD5() {
            super(131072);
        }
    }

    public static final class Hmac_SHA1 extends Hmac {
        public Hmac_SHA1() {
            super(262144);
        }
    }

    public static final class Hmac_SHA224 extends Hmac {
        public Hmac_SHA224(){
            super(393216);
        }
    }

    public static final class Hmac_SHA256 extends Hmac {
        public Hmac_SHA256(){
            super(524288);
        }
    }

    public static final class Hmac_SHA384 extends Hmac {
        public Hmac_SHA384(){
            super(655360);
        }
    }

    public static final class Hmac_SHA512 extends Hmac {
        public Hmac_SHA512(){
            super(786432);
        }
    }

    public static final class Hmac_SM3 extends Hmac {
        public Hmac_SM3() {
            super(1048576);
        }
    }

    public static final class Hmac_SHA512_224 extends Hmac {
        public Hmac_SHA512_224(){
            super(1310720);
        }
    }

    public static final class Hmac_SHA512_256 extends Hmac {
        public Hmac_SHA512_256() {
            super(1572864);
        }
    }

    public static final class Hmac_SHA3_224 extends Hmac {
        public Hmac_SHA3_224() {
            super(2359296);
        }
    }

    public static final class Hmac_SHA3_256 extends Hmac {
        public Hmac_SHA3_256() {
            super(2621440);
        }
    }

    public static final class Hmac_SHA3_384 extends Hmac {
        public Hmac_SHA3_384() {
            super(2752512);
        }
    }

    public static final class Hmac_SHA3_512 extends Hmac {
        public Hmac_SHA3_512() {
            super(2883584);
        }
    }
}
