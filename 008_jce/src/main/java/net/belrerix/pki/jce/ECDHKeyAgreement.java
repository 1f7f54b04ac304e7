/*
 * Implements two-party elliptic-curve Diffie-Hellman as a JCA KeyAgreementSpi. engineInit stores
 * the local private key and clears any peer key. It converts standard and generic private keys to
 * the package's ECPrivateKey. engineDoPhase then accepts exactly one peer public key, and
 * lastPhase must be true. The secret methods run ecDH from the private key's key pair against the
 * peer key. The result is returned as raw bytes, copied into a caller buffer, or wrapped as a
 * TlsPremasterSecret key.
 */
package net.belrerix.pki.jce;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;

public final class ECDHKeyAgreement extends KeyAgreementSpi {

	private ECPrivateKey privateKey;
	private ECPublicKey publicKey;
	
	private final Logger logger = LoggerFactory.getLogger(ECDHKeyAgreement.class);
	
	public ECDHKeyAgreement(){
		logger.debug("new ECDHKeyAgreement()");
	}

	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase)
			throws InvalidKeyException, IllegalStateException {
		
		logger.debug("engineDoPhase(Key key, boolean lastPhase),key={},lastPhase={}",key,lastPhase);
		
		// Checks run in order: init must have run, no peer key may be stored yet, and only a final
		// phase is allowed. A second doPhase without a new init therefore fails.
		if(privateKey == null){
			throw new IllegalStateException("Not initialized");
		}
		
		if(publicKey != null){
			throw new IllegalStateException("Phase already executed");
		}
		
		if(!lastPhase){
			throw new IllegalStateException("Only two party agreement supported, lastPhase must be true");
		}
		
		if(key instanceof ECPublicKey){
			publicKey = (ECPublicKey)key;
		}else{
			try{
				// Any other key type is rebuilt from its encoded form; a conversion failure is
				// reported as IllegalStateException, not InvalidKeyException.
				publicKey = new ECPublicKey(key.getEncoded());
			}catch(Exception e){
				logger.error("new ECPublicKey fail",e);
				throw new IllegalStateException("bad public key",e);
			}
		}

		// With only two parties there is no intermediate key to hand back.
		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		logger.debug("engineGenerateSecret()");
		
		try{
			// Any failure here, including a call before init or doPhase, surfaces as
			// IllegalStateException wrapping the cause.
			return privateKey.getKeyPair().ecDH(publicKey.getPublicKey());
		}catch(Exception e){
			logger.error("ecdh fail",e);
			throw new IllegalStateException("ecdh fail",e);
		}
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException {
		logger.debug("engineGenerateSecret(String algorithm),algorithm={}",
				algorithm);
		
		// Only the exact, case-sensitive name TlsPremasterSecret is accepted.
		if("TlsPremasterSecret".equals(algorithm) == false){
			throw new NoSuchAlgorithmException("Only supported for algorithm TlsPremasterSecret");
		}
		
		return new SecretKeySpec(engineGenerateSecret(), "TlsPremasterSecret");
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException {
		logger.debug("engineGenerateSecret(byte[] sharedSecret, int offset),offset={}",offset);
		
		byte[] secret = engineGenerateSecret();
		
		// The secret must fit between offset and the end of the buffer; for example, a 32-byte
		// secret at offset 10 needs at least 42 bytes. The local copy is zeroed on both paths.
		if( (secret.length + offset) > sharedSecret.length){
			Arrays.fill(secret, (byte)0);
			throw new ShortBufferException();
		}
		
		System.arraycopy(secret,0,sharedSecret,offset,secret.length);
		Arrays.fill(secret, (byte)0);
		
		return secret.length;
	}

	@Override
	protected void engineInit(Key key, SecureRandom random)
			throws InvalidKeyException {
		
		logger.debug("engineInit(Key key, SecureRandom random),key={},random={}",key,random);

		try{
			// The three-argument form never throws InvalidAlgorithmParameterException here, so the
			// empty catch only satisfies the checked exception.
			engineInit(key, null, random);
		}catch(InvalidAlgorithmParameterException e){}
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		
		logger.debug("engineInit(Key key, AlgorithmParameterSpec params,SecureRandom random),key={},params={},random={}",key,params,random);
		
		// Clearing the peer key is what lets doPhase run again after each init.
		publicKey = null;
		
		// A key already of the package type is used as is but must carry the agreement bit; keys
		// converted in the branches below skip that check.
		if(key instanceof ECPrivateKey){
			privateKey = (ECPrivateKey)key;
			/* key agreement usage bit */
			if( 0 == (privateKey.getkeyUsage() & 0x10)){
				logger.error("not keyagreement key");
				throw new InvalidKeyException("no keyagreement keypair");
			}
		}else if(key instanceof java.security.interfaces.ECPrivateKey){
			try{
				privateKey = new ECPrivateKey((java.security.interfaces.ECPrivateKey)key);
			}catch(Exception e){
				logger.error("unsupport ecc keypair");
				throw new InvalidKeyException("unsupport ecc keypair", e);
			}
		}else if(key instanceof PrivateKey){
			try{
				privateKey = new ECPrivateKey((PrivateKey)key);
			}catch(Exception e){
				logger.error("unsupport ecc keypair");
				throw new InvalidKeyException("unsupport ecc keypair", e);
			}
		}else{
			logger.error("not privatekey");
			throw new InvalidKeyException("Key must be instance of PrivateKey");
		}
	}
}
