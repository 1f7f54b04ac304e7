/*
 * Implements JCA SignatureSpi on top of net.belrerix.pki.Signature for the RSA, ECDSA and SM2
 * digest-and-sign algorithms, with one public nested class per algorithm id. Unlike SignHash, each
 * update streams its input straight into the library object instead of buffering it. An init
 * converts the JCA key through getKeyPair or getPublicKey, which accept only the ids in their
 * lists, then frees any earlier library object and builds a new one. engineSign frees the object
 * afterwards, so each signature needs its own initSign, while engineVerify rebuilds it from the
 * saved verifyKey, so repeated verifies need only one initVerify.
 */
package net.belrerix.pki.jce;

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

/**
 * Package-private; outside the package it is reached through its public nested subclasses.
 */
class Signature extends SignatureSpi {
	/**
	 * Library object for the current session; null before init, after a sign, after a failed
	 * update, or when a rebuild after verify fails.
	 */
	private  net.belrerix.pki.Signature sign;
	/**
	 * Public key of the last initVerify whose library object was built, kept so engineVerify can
	 * rebuild; engineInitSign clears it.
	 */
	private java.security.PublicKey verifyKey;
	/**
	 * Algorithm id fixed by the nested subclass constructor; it decides which key types the two
	 * converters accept.
	 */
	private int signAlgo;
	private final Logger logger = LoggerFactory.getLogger(Signature.class);

	Signature(int algo) {
		this.signAlgo=algo;
		logger.debug("new Signature,algo={}",algo);
	}

	/**
	 * Always throws; being final, the nested subclasses cannot change this either.
	 */
	@Deprecated
	@Override
	protected final Object engineGetParameter(String param) throws InvalidParameterException {
		logger.debug("engineGetParameter(String param),param={}",param);
		throw new InvalidParameterException("Parameter not supported");
	}

	/**
	 * Accepts an RSA key for the RSA ids, and an EC key for the ECDSA ids and id 25, throwing
	 * InvalidKeyException for any other id or key. Keys of this package's own classes must carry
	 * one of the 0x63 usage bits, while wrapped keys skip that check. For id 25 the key must also
	 * report isSM2, which is checked after wrapping, so a converted EC key for which isSM2 is
	 * false is rejected too.
	 */
	private KeyPair getKeyPair(PrivateKey key) throws InvalidKeyException {
		if(    signAlgo == 1	/* MD5WithRSA */
			|| signAlgo == 21	/* MD5ANDSHA1WITHRSA */
			|| signAlgo == 2	/* SHA1WithRSA */
			|| signAlgo == 3	/* SHA224WithRSA */
			|| signAlgo == 4	/* SHA256WithRSA */
			|| signAlgo == 5	/* SHA384WithRSA */
			|| signAlgo == 36	/* SHA3_224WithRSA */
			|| signAlgo == 37	/* SHA3_256WithRSA */
			|| signAlgo == 38	/* SHA3_384WithRSA */
			|| signAlgo == 39	/* SHA3_512WithRSA */
			|| signAlgo == 6	/* SHA512WithRSA */
			|| signAlgo == 34	/* SHA512_224WithRSA */
			|| signAlgo == 35	/* SHA512_256WithRSA */
			|| signAlgo == 31	/* SM3WithRSA */
		){
			if(key instanceof RSAPrivateKey) {
				RSAPrivateKey rsakey = (RSAPrivateKey) key;
				if( 0 == (rsakey.getkeyUsage() & 0x63)) {
					logger.error("not signature key");
					throw new InvalidKeyException("no signature keypair");
				}

				try {
					return rsakey.getKeyPair();
				} catch (PkiException e) {
					throw new InvalidKeyException("get rsa keypair fail",e);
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

		else if(	signAlgo == 16	/* ECDSAWITHSHA1 */
				||	signAlgo == 17	/* ECDSAWITHSHA224 */
				||	signAlgo == 18	/* ECDSAWITHSHA256 */
				||	signAlgo == 19	/* ECDSAWITHSHA384 */
				||	signAlgo == 20	/* ECDSAWITHSHA512 */
				||	signAlgo == 40	/* ECDSAWITHSHA3_224 */
				||	signAlgo == 41	/* ECDSAWITHSHA3_256 */
				||	signAlgo == 42	/* ECDSAWITHSHA3_384 */
				||	signAlgo == 43	/* ECDSAWITHSHA3_512 */
				||	signAlgo == 25	/* SM3WithSM2, needs an SM2 key */
				){
			if(key instanceof ECPrivateKey) {
				ECPrivateKey sm2Key = (ECPrivateKey) key;
				if( 0 == (sm2Key.getkeyUsage() & 0x63)) {
					logger.error("not signature key");
					throw new InvalidKeyException("no signature keypair");
				}
				if(signAlgo==25&& !sm2Key.isSM2()) {
					logger.error("not sm2 key");
					throw new InvalidKeyException("no sm2 keypair");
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
				if(signAlgo==25&& !sm2Key.isSM2()) {
					logger.error("not sm2 key");
					throw new InvalidKeyException("no sm2 keypair");
				}

				try {
					return sm2Key.getKeyPair();
				} catch (PkiException e) {
					throw new InvalidKeyException("get sm2 keypair in pool fail",e);
				}
			}
			else {
				// Any other private key is still tried through the generic EC constructor; a
				// failure there becomes "unsupport ecc keypair".
				ECPrivateKey sm2Key=null;
				try {
					sm2Key = new ECPrivateKey(key);
				}catch (Exception e) {
					logger.error("unsupport ecc keypair");
					throw new InvalidKeyException("unsupport ecc keypair",e);
				}
				if(signAlgo==25&& !sm2Key.isSM2()) {
					logger.error("not sm2 key");
					throw new InvalidKeyException("no sm2 keypair");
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
	protected final void engineInitSign(PrivateKey key) throws InvalidKeyException {
		logger.debug("in engineInitSign(PrivateKey key)");
		// Key checks come before anything is freed, so a rejected key leaves the current session
		// as it was.
		KeyPair keypair = getKeyPair(key);
		// Clearing verifyKey stops engineVerify's finally block from rebuilding a verify session
		// once the object has switched to signing.
		verifyKey=null;
		if(sign!=null) {
			sign.free();
			sign=null;
		}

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

	/**
	 * Returns a library public key, or null for an unsupported id or key, a key for which isSM2 is
	 * false under id 25, a null X.509 encoding, or an encoding that fails to parse;
	 * engineInitVerify turns every null into one "Bad Key Type" exception.
	 */
	private PublicKey getPublicKey(java.security.PublicKey publicKey) {
		if(    signAlgo == 1	/* MD5WithRSA */
			|| signAlgo == 21	/* MD5ANDSHA1WITHRSA */
			|| signAlgo == 2	/* SHA1WithRSA */
			|| signAlgo == 3	/* SHA224WithRSA */
			|| signAlgo == 4	/* SHA256WithRSA */
			|| signAlgo == 5	/* SHA384WithRSA */
			|| signAlgo == 36	/* SHA3_224WithRSA */
			|| signAlgo == 37	/* SHA3_256WithRSA */
			|| signAlgo == 38	/* SHA3_384WithRSA */
			|| signAlgo == 39	/* SHA3_512WithRSA */
			|| signAlgo == 6	/* SHA512WithRSA */
			|| signAlgo == 34	/* SHA512_224WithRSA */
			|| signAlgo == 35	/* SHA512_256WithRSA */
			|| signAlgo == 31	/* SM3WithRSA */)
		{
			if(publicKey instanceof RSAPublicKey) {
				return ((RSAPublicKey)publicKey).getPublicKey();
			} else if(publicKey instanceof java.security.interfaces.RSAPublicKey) {
				java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey)publicKey;
				return PublicKey.getRSAPublicKey(k.getModulus(), k.getPublicExponent());
			} else {
				return null;
			}
		}else if(	signAlgo == 16	/* ECDSAWITHSHA1 */
				||	signAlgo == 17	/* ECDSAWITHSHA224 */
				||	signAlgo == 18	/* ECDSAWITHSHA256 */
				||	signAlgo == 19	/* ECDSAWITHSHA384 */
				||	signAlgo == 20	/* ECDSAWITHSHA512 */
				||	signAlgo == 40	/* ECDSAWITHSHA3_224 */
				||	signAlgo == 41	/* ECDSAWITHSHA3_256 */
				||	signAlgo == 42	/* ECDSAWITHSHA3_384 */
				||	signAlgo == 43	/* ECDSAWITHSHA3_512 */
				||	signAlgo == 25	/* SM3WithSM2 */)
		{
			if(publicKey instanceof ECPublicKey) {
				ECPublicKey key = (ECPublicKey)publicKey;
				if(signAlgo==25&& !key.isSM2()) {
					return null;
				}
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
				if(key != null && signAlgo==25&& !key.isSM2()) {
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
	protected final void engineInitVerify(java.security.PublicKey publicKey) throws InvalidKeyException {
		logger.debug("in engineInitVerify(PublicKey key)");
		// Conversion runs first, so a rejected key keeps the previous library object and
		// verifyKey.
		PublicKey pubkey =getPublicKey(publicKey);
		if(pubkey==null) {
			logger.error("unsupported public key");
			throw new InvalidKeyException("Bad Key Type");
		}
		
		if(sign!=null) {
			sign.free();
			sign=null;
		}

		try {
			sign = new net.belrerix.pki.Signature(signAlgo,pubkey);
			// Assigned only after construction succeeds; if construction throws, the earlier
			// verifyKey stays while sign is already null.
			verifyKey = publicKey;
		} catch (PkiException e) {
			logger.error("new Signature fail",e);
			throw new InvalidKeyException("new  net.belrerix.pki.Signature fail",e);
		}finally {
			// The converted key is freed whether or not construction succeeded.
			pubkey.free();
		}
	}

	@Deprecated
	@Override
	protected final void engineSetParameter(String param, Object value) throws InvalidParameterException {
		logger.debug("engineSetParameter(String param, Object value),param={},value={}",param,value);
		throw new InvalidParameterException("Parameter not supported");
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		// Any spec is accepted and ignored apart from the log line.
		logger.debug("engineSetParameter(AlgorithmParameterSpec params),params={}",params);
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		logger.debug("engineGetParameters()");
		return null;
	}

	@Override
	protected final byte[] engineSign() throws SignatureException {
		logger.debug("in engineSign()");
		if(sign==null) {
			throw new SignatureException("sign fail,no sign object");
		}
		try {
			return sign.sign();
		} catch (PkiException e) {
			 logger.error("sign fail",e);
			 throw new SignatureException("sign fail",e);
		}
		finally {
			// Freed on success and failure alike, so the next signature needs a new initSign;
			// unlike engineVerify, nothing is rebuilt here.
			sign.free();
			sign=null;
		}
	}

	@Override
	protected final void engineUpdate(byte b) throws SignatureException {
		logger.debug("in engineUpdate(byte b)");
		if(sign==null) {
			throw new SignatureException("sign update fail,no sign object");
		}
		// sign.update is given a one-element array holding the byte.
		byte[] data = new byte[1];
		data[0] = b;
		try {
			sign.update(data);
		} catch (PkiException e) {
			// A failed update ends the session: the library object is freed and nulled, so later
			// updates, sign or verify throw until init is called again.
			sign.free();
			sign=null;
			logger.error("sign update fail", e);
			throw new SignatureException("update fail", e);
		}
	}

	@Override
	protected final void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		logger.debug("in engineUpdate(byte[] b, int off, int len)");
		if(sign==null) {
			throw new SignatureException("sign update fail,no sign object");
		}
		try {
			sign.update(b, off, len);
		} catch (PkiException e) {
			// Same teardown as in the single-byte update.
			sign.free();
			sign=null;
			logger.error("sign update fail",e);
			throw new SignatureException("update fail",e);
		}
	}

	@Override
	protected final boolean engineVerify(byte[] data) throws SignatureException {
		logger.debug("in engineVerify(byte[] sigBytes)");
		if(sign==null) {
			throw new SignatureException("verify fail,no sign object");
		}
		try {
			// As in engineSign, verify without init fails with "no sign object".
			return sign.verify(data);
		} catch (PkiException e) {
			 logger.error("verify fail",e);
			 throw new SignatureException("verify fail",e);
		}
		finally {
			// The engine is freed after each verify whatever the result, then rebuilt from the
			// same public key so further verifies need no new init.
			sign.free();
			sign=null;
			// engineInitVerify runs inside finally, so a rebuild failure is only logged; sign then
			// stays null and the next verify throws "no sign object". Each rebuild converts
			// verifyKey again, and after an initSign verifyKey is null, so no rebuild happens.
			if(verifyKey!=null) {
				try {
					engineInitVerify(verifyKey);
				} catch (InvalidKeyException e) {
					logger.error("reinit verify fail",e);
				}
			}
		}
	}
	
	/**
	 * Each public nested class fixes one algorithm id through its constructor, and an id missing
	 * from the lists in getKeyPair and getPublicKey makes every init throw "Bad Key Type". For
	 * example, SHA256WithRSA passes 4, which falls in the RSA lists, so it takes only RSA keys.
	 */
	public static final class MD5WithRSA extends Signature{
		public MD5WithRSA() {
			super(1);
		}
	}
	
	public static final class SHA1WithRSA extends Signature{
		public SHA1WithRSA() {
			super(2);
		}
	}
	
	public static final class SHA224WithRSA extends Signature{
		public SHA224WithRSA() {
			super(3);
		}
	}
	
	public static final class SHA256WithRSA extends Signature{
		public SHA256WithRSA() {
			super(4);
		}
	}
	
	public static final class SHA384WithRSA extends Signature{
		public SHA384WithRSA() {
			super(5);
		}
	}
	
	public static final class SHA512WithRSA extends Signature{
		public SHA512WithRSA() {
			super(6);
		}
	}
	
	public static final class SM3WithRSA extends Signature{
		public SM3WithRSA() {
			super(31);
		}
	}
	
	/**
	 * Id 25 takes the EC branches plus the isSM2 check, so an EC key for which isSM2 is false is
	 * rejected in both init paths.
	 */
	public static final class SM3WithSM2 extends Signature{
		public SM3WithSM2() {
			super(25);
		}
	}
	
	public static final class MD5ANDSHA1WITHRSA extends Signature{
		public MD5ANDSHA1WITHRSA() {
			super(21);
		}
	}
	
	public static final class ECDSAWITHSHA1 extends Signature{
		public ECDSAWITHSHA1() {
			super(16);
		}
	}
	
	public static final class ECDSAWITHSHA224 extends Signature{
		public ECDSAWITHSHA224() {
			super(17);
		}
	}
	
	public static final class ECDSAWITHSHA256 extends Signature{
		public ECDSAWITHSHA256() {
			super(18);
		}
	}
	
	public static final class ECDSAWITHSHA384 extends Signature{
		public ECDSAWITHSHA384() {
			super(19);
		}
	}
	
	public static final class ECDSAWITHSHA512 extends Signature{
		public ECDSAWITHSHA512() {
			super(20);
		}
	}

	
	public static final class SHA512_224WithRSA extends Signature{
		public SHA512_224WithRSA() {
			super(34);
		}
	}
	
	public static final class SHA512_256WithRSA extends Signature{
		public SHA512_256WithRSA() {
			super(35);
		}
	}
	
	public static final class SHA3_224WithRSA extends Signature{
		public SHA3_224WithRSA() {
			super(36);
		}
	}
	
	public static final class SHA3_256WithRSA extends Signature{
		public SHA3_256WithRSA() {
			super(37);
		}
	}
	
	public static final class SHA3_384WithRSA extends Signature{
		public SHA3_384WithRSA() {
			super(38);
		}
	}
	
	public static final class SHA3_512WithRSA extends Signature{
		public SHA3_512WithRSA() {
			super(39);
		}
	}
	
	public static final class ECDSAWITHSHA3_224 extends Signature{
		public ECDSAWITHSHA3_224() {
			super(40);
		}
	}
	
	public static final class ECDSAWITHSHA3_256 extends Signature{
		public ECDSAWITHSHA3_256() {
			super(41);
		}
	}
	
	public static final class ECDSAWITHSHA3_384 extends Signature{
		public ECDSAWITHSHA3_384() {
			super(42);
		}
	}
	
	public static final class ECDSAWITHSHA3_512 extends Signature{
		public ECDSAWITHSHA3_512() {
			super(43);
		}
	}
}
