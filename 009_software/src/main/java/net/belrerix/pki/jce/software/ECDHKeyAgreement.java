/*
 * Two-party elliptic-curve key agreement for the JCA KeyAgreement API. engineInit stores the local
 * private key as an ECCKeyPair, engineDoPhase stores exactly one peer public key, and
 * engineGenerateSecret combines them through ECCKeyPair.ECDH or ECCKeyPair.ECCDH. The choice
 * between those two is fixed by the isECDH flag that the nested ECDH and ECCDH classes pass to the
 * constructor.
 */
package net.belrerix.pki.jce.software;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;

public class ECDHKeyAgreement extends KeyAgreementSpi {
	private ECCPublicKey publicKey=null;
	private ECCKeyPair privateKey=null;
	
	/**
	 * Picks which ECCKeyPair method derives the secret; set once by the constructor.
	 */
	private boolean isECDH=true;

	protected ECDHKeyAgreement(boolean isECDH) {
		super();
		this.isECDH = isECDH;
	}

	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase)
			throws InvalidKeyException, IllegalStateException {
		if(privateKey==null)
			throw new IllegalStateException("Not initialized");
		// Only one peer key per instance: nothing in this class clears publicKey, so a second
		// doPhase is rejected.
		if(publicKey!=null)
			throw new IllegalStateException("Phase already executed");
		if(!lastPhase)
			throw new IllegalStateException("Only two party agreement supported, lastPhase must be true");
	
		if(!(key instanceof PublicKey))
			throw new InvalidKeyException("not public key");
		try {
			publicKey=ECPublicKey.GetECCPublicKey((PublicKey) key);
		} catch (PkiException e) {
			throw new InvalidKeyException("bad public key");
		}
		
		// With only two parties there is no intermediate key to hand back.
		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		byte[] iso_secret=null;
		if(this.isECDH)
		   	iso_secret=privateKey.ECDH(publicKey);
		else
			iso_secret=privateKey.ECCDH(publicKey);
		
		if(iso_secret==null)
		    throw new IllegalStateException("ecdh fail");
		// The raw derived bytes are returned as they are; the offset variant below wipes its own
		// copy after use.
		return iso_secret;
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException {
	   byte[] key=engineGenerateSecret();
        
       // Example: a 32-byte secret at offset 10 into a 40-byte buffer needs 42 bytes, so the
       // secret is zeroed and ShortBufferException is thrown.
       if(key.length+offset>sharedSecret.length){
           Arrays.fill(key, (byte)0);
           throw new ShortBufferException();
           
       }
       System.arraycopy(key,0,sharedSecret,offset,key.length);
       Arrays.fill(key, (byte)0);
       return key.length;
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException {
		// The name is matched exactly and case-sensitively; any other algorithm name is refused.
		if(!"TlsPremasterSecret".equals(algorithm))
			throw new NoSuchAlgorithmException("Only supported for algorithm TlsPremasterSecret");
        return new SecretKeySpec(engineGenerateSecret(), "TlsPremasterSecret");
	}

	@Override
	protected void engineInit(Key key, SecureRandom random)
			throws InvalidKeyException {

		  // The SecureRandom is not used; the key is only converted into this library's
		  // ECCKeyPair.
		  if(key instanceof PrivateKey)
	        	this.privateKey=ECPrivateKey.GetECPrivateKey((PrivateKey)key);
	        else
	        	throw new InvalidKeyException("not private key");
	        
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		
		// The parameter spec is ignored, because the curve comes with the private key.
		engineInit(key, random);
		
	}
	
	public static final class ECCDH extends ECDHKeyAgreement {
		public ECCDH() {
			super(false);
		}
	}

	public static final class ECDH extends ECDHKeyAgreement{
		public ECDH() {
			super(true);
		}
	}

}
