/*
 * Signature engine that hashes the message step by step with the Hash object given by a nested
 * subclass (SM3 or a SHA variant), then signs or checks that digest with ECDSA through
 * ECCKeyPair.ECDSASignHash or ECCPublicKey.ECDSAVerifyHash. The init methods set the key and reset
 * the hash, update feeds the hash, and sign or verify finish the digest and reset it, so one
 * instance can process several messages in turn. Signatures go to and from bytes through
 * ECCSignature.encode and parse.
 */
package net.belrerix.pki.jce.software;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SHA1;
import net.belrerix.pki.algorithm.SHA224;
import net.belrerix.pki.algorithm.SHA256;
import net.belrerix.pki.algorithm.SHA384;
import net.belrerix.pki.algorithm.SHA512;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;

public class ECDSA extends SignatureSpi {
	/**
	 * One digest object per instance, shared by the sign and verify paths; it holds the running
	 * state of the current message.
	 */
	private Hash hashObj;
	private ECCPublicKey publicKey=null;
	private ECCKeyPair privateKey=null;
	private JCESecureRandomGenerator randomObj=null;
	
	protected ECDSA(Hash hashObj){
		this.hashObj=hashObj;
	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		try {
			this.publicKey=ECPublicKey.GetECCPublicKey(key);
		} catch (PkiException e) {
			throw new InvalidKeyException("bad public key", e);
		}
		
		// Drops any data fed before this init, so only bytes given after it are covered by the
		// signature.
		this.hashObj.reset();
	}

	@Override
	protected void engineInitSign(PrivateKey key, SecureRandom random)
			throws InvalidKeyException {
			// A caller-supplied SecureRandom replaces any earlier one; with none, a generator is
			// kept from a previous init or created once with getInstance.
			if(random!=null) this.randomObj=new JCESecureRandomGenerator(random);
			else
		        if((this.randomObj)==null) this.randomObj=JCESecureRandomGenerator.getInstance();
			
			this.privateKey=ECPrivateKey.GetECPrivateKey(key);
			this.hashObj.reset();
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		engineInitSign(key, null);

	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		// Hash only takes array ranges, so the single byte is put into a one-element array.
		byte[] buf=new byte[1];
		buf[0]=b;
		this.hashObj.update(buf, 0, 1);

	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		this.hashObj.update(b, off, len);

	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] hash=this.hashObj.doFinal();
		// Reset right after finishing so the next message starts from an empty digest whether or
		// not signing below succeeds.
		this.hashObj.reset();
		ECCSignature sig=this.privateKey.ECDSASignHash(hash,this.randomObj);
		if(sig==null)
			throw new SignatureException("sign fail");
		
		byte[] sigvalue=sig.encode();
		if(sigvalue==null)
			throw new SignatureException("encode signature fail");
		return sigvalue;
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		byte[] hash=this.hashObj.doFinal();
		this.hashObj.reset();
		ECCSignature sig=ECCSignature.parse(sigBytes);
		// A signature that cannot be parsed counts as a failed check rather than an exception; the
		// hash has already been reset.
		if(sig==null)
			return false;
		
		return this.publicKey.ECDSAVerifyHash(hash, sig);
	}

	@Override
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		// This engine has no settable parameters; the hash is fixed by the subclass.
		throw new InvalidParameterException("Parameter not supported");

	}
    /**
     * Each nested class fixes the digest algorithm by passing a new Hash instance to the protected
     * constructor.
     */
    public static final class ECDSAWithSM3 extends ECDSA{
    	public ECDSAWithSM3() {
			super(new SM3());
			
		}
    }

    public static final class ECDSAWithSHA512 extends ECDSA{
    	public ECDSAWithSHA512() {
			super(new SHA512());
		}
    }

    public static final class ECDSAWithSHA384 extends ECDSA{
        public ECDSAWithSHA384(){
        	super(new SHA384());
        }
    }

    public static final class ECDSAWithSHA256 extends ECDSA{
    	public ECDSAWithSHA256() {
			super(new SHA256());
		}
    }

    public static final class ECDSAWithSHA224 extends ECDSA{
    	public ECDSAWithSHA224() {
			super(new SHA224());
		}
    }

    public static final class ECDSAWithSHA1 extends ECDSA{
    	public ECDSAWithSHA1() {
			super(new SHA1());
		}
    }

	@Override
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		throw new InvalidParameterException("Parameter not supported");
	}

}
