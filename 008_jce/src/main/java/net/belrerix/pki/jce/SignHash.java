/*
 * Adapts the JCA SignatureSpi contract to data that is already a hash, for algorithm id 32
 * (NONEWITHRSA) or 44 (NONEWITHECDSA), as fixed by the two public nested classes. An init call
 * converts the JCA key into a library key, frees any earlier net.belrerix.pki.Signature, clears
 * the buffer and builds a new one. Update calls only append bytes to outStream. engineSign or
 * engineVerify then hands the whole buffer to signHash or verifyHash and always frees the library
 * object, so every sign or verify needs its own init, and updates before an init throw.
 */
package net.belrerix.pki.jce;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;

import net.belrerix.pki.KeyPair;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PublicKey;

class SignHash extends SignatureSpi {
	
	/**
	 * Null before any init and after every sign or verify; each update, sign and verify checks it
	 * first and throws when it is null.
	 */
	private  net.belrerix.pki.Signature sign;
	/**
	 * Library algorithm id fixed at construction; it picks the key conversion branch in
	 * getPublicKey and getKeyPair and is passed to the library Signature.
	 */
	private int signAlgo;
	private final Logger logger = LoggerFactory.getLogger(SignHash.class);
	// input is collected here and signed or verified as a ready hash value
	private ByteArrayOutputStream outStream;

	SignHash(int algo) {
		this.signAlgo=algo;
		logger.debug("new SignHash,algo={}",algo);
		
		outStream = new ByteArrayOutputStream();
	}
	
	/**
	 * Returns a library public key for the current id, or null for any key it cannot convert, so
	 * engineInitVerify can report every failure as one InvalidKeyException. For id 44, a key of
	 * another class is still accepted when its format is X.509, by reparsing its encoding; a null
	 * encoding or a parse failure yields null.
	 */
	private PublicKey getPublicKey(java.security.PublicKey publicKey) {
		
		if(signAlgo==32 /* NONEWITHRSA */) {
			if(publicKey instanceof RSAPublicKey) {
				return ((RSAPublicKey)publicKey).getPublicKey();
			} else if(publicKey instanceof java.security.interfaces.RSAPublicKey) {
				java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey)publicKey;
				return PublicKey.getRSAPublicKey(k.getModulus(), k.getPublicExponent());
			} else {
				return null;
			}
		} else if(signAlgo==44 /* NONEWITHECDSA */) {
			if(publicKey instanceof ECPublicKey) {
				ECPublicKey key = (ECPublicKey)publicKey;
				return key.getPublicKey();
			}else if("X.509".equals(publicKey.getFormat())) {
				ECPublicKey key = null;
				byte[] encode = publicKey.getEncoded();
				if(encode==null) return null;
				
				try {
					key = new ECPublicKey(encode);
				} catch (Exception e) {
					return null;
				}
				return key.getPublicKey();
			}else {
				return null;
			}
		}else {
			return null;
		}
	}
	
	@Override
	protected void engineInitVerify(java.security.PublicKey publicKey) throws InvalidKeyException {
		logger.debug("in engineInitVerify(PublicKey publicKey)");
		
		// The key is converted before the old library object is freed, so a rejected key leaves
		// the previous session and buffer untouched.
		PublicKey pubkey =getPublicKey(publicKey);
		if(pubkey==null) {
			logger.error("unsupported public key");
			throw new InvalidKeyException("Bad Key Type");
		}
		
		if(sign!=null) {
			sign.free();
			sign=null;
		}
		// The buffer is cleared only here and in engineInitSign; sign and verify null the library
		// object instead, so no update can reach stale bytes before the next init resets them.
		outStream.reset();

		try {
			sign = new net.belrerix.pki.Signature(signAlgo,pubkey);
		} catch (PkiException e) {
			logger.error("new Signature fail",e);
			throw new InvalidKeyException("new  net.belrerix.pki.Signature fail",e);
		}finally {
			// The converted key is freed whether construction succeeded or threw.
			pubkey.free();
		}
	}

	/**
	 * Maps a JCA private key to a library KeyPair or throws InvalidKeyException. Keys of this
	 * package's own classes must have at least one of the 0x63 usage bits set, so a usage value of
	 * 0 is rejected; keys of other classes are wrapped first and skip that check.
	 */
	private KeyPair getKeyPair(PrivateKey key) throws InvalidKeyException {
		if(signAlgo==32 /* NONEWITHRSA */) {
			if(key instanceof RSAPrivateKey) {
				RSAPrivateKey rsakey = (RSAPrivateKey) key;
				if( 0 == (rsakey.getkeyUsage() & 0x63)) {
					logger.error("not signature key");
					throw new InvalidKeyException("no signature keypair");
				}

				try {
					return rsakey.getKeyPair();
				} catch (PkiException e) {
					throw new InvalidKeyException("get rsa keypair in pool fail");
				}
			}
			else  if (key instanceof RSAPrivateCrtKey) {
				try {
					RSAPrivateKey rsakey = new RSAPrivateKey((RSAPrivateCrtKey)key);
					return rsakey.getKeyPair();
				} catch (Exception e) {
					throw new InvalidKeyException("get rsa keypair fail",e);
				}
			}
			else {
				logger.error("Bad Key Type");
				throw new InvalidKeyException("Bad Key Type");
			}
		}
		else if(signAlgo==44 /* NONEWITHECDSA */) {
			if(key instanceof ECPrivateKey) {
				ECPrivateKey sm2Key = (ECPrivateKey) key;
				if( 0 == (sm2Key.getkeyUsage() & 0x63)) {
					logger.error("not signature key");
					throw new InvalidKeyException("no signature keypair");
				}

				try {
					return sm2Key.getKeyPair();
				} catch (PkiException e) {
					throw new InvalidKeyException("get sm2 keypair in pool fail",e);
				}
			}
			else  if (key instanceof java.security.interfaces.ECPrivateKey) {
				ECPrivateKey sm2Key=null;
				try {
					sm2Key = new ECPrivateKey((java.security.interfaces.ECPrivateKey)key);
				}catch (Exception e) {
					logger.error("unsupport ecc keypair");
					throw new InvalidKeyException("unsupport ecc keypair",e);
				}
				try {
					return sm2Key.getKeyPair();
				} catch (PkiException e) {
					throw new InvalidKeyException("get sm2 keypair in pool fail",e);
				}
			}
			else {
				// For id 44 any other private key type is still tried through the generic EC
				// constructor; a failure there becomes "unsupport ecc keypair".
				ECPrivateKey sm2Key=null;
				try {
					sm2Key = new ECPrivateKey(key);
				}catch (Exception e) {
					logger.error("unsupport ecc keypair");
					throw new InvalidKeyException("unsupport ecc keypair",e);
				}
				try {
					return sm2Key.getKeyPair();
				} catch (PkiException e) {
					throw new InvalidKeyException("get sm2 keypair in pool fail",e);
				}
			}
		}
		else {
			logger.error("Bad Key Type");
			throw new InvalidKeyException("Bad Key Type");
		}
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		logger.debug("in engineInitSign(PrivateKey key)");
		
		// Key checks run first, so a rejected key leaves any existing library object and buffered
		// input in place.
		KeyPair keypair = getKeyPair(privateKey);
		
		if(sign!=null) {
			sign.free();
			sign=null;
		}
		outStream.reset();

		try {
			sign = new net.belrerix.pki.Signature(signAlgo,keypair);
		} catch (PkiException e) {
			logger.error("new Signature fail",e);
			throw new InvalidKeyException("new  net.belrerix.pki.Signature fail",e);
		}finally {
			// Only keypairs reporting isInPool are freed here.
			if(keypair.isInPool()) keypair.free();
		}
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		logger.debug("in engineUpdate(byte b)");
		
		if(sign==null) {
			throw new SignatureException("sign update fail,no sign object");
		}
		
		outStream.write(b); 
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		logger.debug("in engineUpdate(byte[] b, int off, int len)");
		
		if(sign==null) {
			throw new SignatureException("sign update fail,no sign object");
		}
		
		// Updates are concatenated with no length check: writing 20 bytes and then 12 hands one
		// 32-byte value to signHash or verifyHash.
		outStream.write(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		logger.debug("in engineSign()");
		if(sign==null) {
			throw new SignatureException("sign fail,no sign object");
		}
		try {
			// The array holds every byte written since the last init; with no update at all an
			// empty array is passed.
			return sign.signHash(outStream.toByteArray());
		} catch (PkiException e) {
			 logger.error("signHash fail",e);
			 throw new SignatureException("signHash fail",e);
		}
		finally {
			// Freed on success and failure alike, so a retry needs a new initSign.
			sign.free();
			sign=null;
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		logger.debug("in engineVerify(byte[] sigBytes)");
		if(sign==null) {
			throw new SignatureException("verify fail,no sign object");
		}
		try {
			// As in engineSign, verify without init, or a second verify, throws until init is
			// called again.
			return sign.verifyHash(outStream.toByteArray(),sigBytes);
		} catch (PkiException e) {
			 logger.error("verify fail",e);
			 throw new SignatureException("verify fail",e);
		}
		finally {
			sign.free();
			sign=null;
		}
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		logger.debug("engineSetParameter(String param, Object value),param={},value={}",param,value);
		throw new InvalidParameterException("Parameter not supported");
	}

	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		logger.debug("engineGetParameter(String param),param={}",param);
		throw new InvalidParameterException("Parameter not supported");
	}
	

	/**
	 * Any spec is accepted and ignored apart from the log line.
	 */
	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		logger.debug("engineSetParameter(AlgorithmParameterSpec params),params={}",params);
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		logger.debug("engineGetParameters()");
		return null;
	}
	
	
	/**
	 * Each nested class only fixes the algorithm id: 32 here, 44 below.
	 */
	public static final class NONEWITHRSA extends SignHash{
		public NONEWITHRSA() {
			super(32);
		}
	}
	
	public static final class NONEWITHECDSA extends SignHash{
		public NONEWITHECDSA() {
			super(44);
		}
	}

}
