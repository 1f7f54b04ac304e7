/*
 * Provides a JCE CipherSpi for RSA that gathers input into a buffer one modulus long and runs a
 * single encrypt or decrypt over it at doFinal, handing the RSA work to the package's own key
 * objects. init picks the key and direction from the opmode and sizes the buffer, the update
 * methods only append to it, and doFinal passes the gathered bytes to the public key to encrypt or
 * the private key to decrypt. Padding is held as an id chosen by engineSetPadding, or fixed to
 * OAEP by the nested subclasses, which each carry a preset OAEPParameterSpec. For OAEP the JCA
 * spec is turned into native hash and MGF1 ids at the moment of each operation, not at init.
 */
package net.belrerix.pki.jce;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.RSAOAEPParam;

/**
 * State lives across calls, so an init must come before any update or doFinal: the buffer and key
 * fields are only set there.
 */
public class RSACipher extends CipherSpi {

	/**
	 * Padding id as set by engineSetPadding: 0x10 for PKCS1Padding (the default), 0x20 for
	 * OAEPPadding and 0x30 for NoPadding.
	 */
	private int algo = 0x10;
	/**
	 * Replaced by the real key size in init, so block and output sizes asked for before init come
	 * out as 128 bytes.
	 */
	private int rsaBits = 1024;
	/** true=encrypt mode, false=decrypt mode */
	private boolean enc = true;
	/**
	 * Only the key matching the direction from the last init is used; the other may be left over
	 * from an earlier init.
	 */
	private RSAPrivateKey privKey;
	private RSAPublicKey pubKey;
	/**
	 * Input gathered by update, exactly one modulus length long and allocated anew by each init.
	 */
	private byte[] buffer;
	/**
	 * Set when an update would overflow buffer; reported and cleared by the next doFinal.
	 */
	private boolean error = false;
	private int pos = 0;

	/**
	 * A null value stands for OAEPParameterSpec.DEFAULT and is filled in lazily by toRSAOAEPParam
	 * or engineInit.
	 */
	private OAEPParameterSpec oaepParam = null;

	private final Logger logger = LoggerFactory.getLogger(RSACipher.class);

	public RSACipher() {
		logger.debug("new RSACipher()");
	}

	/**
	 * Lets the nested subclasses start with OAEP padding and a preset spec.
	 */
	protected RSACipher(OAEPParameterSpec oaepParam) {
		this.algo = 0x20;
		this.oaepParam = oaepParam;
	}

	/** Maps a JCA digest name or OID to the native hash algorithm id, or -1 if unknown. */
	static int GetHashAlgoFromName(String hashAlgoName) {
		// Matching is exact and case-sensitive: each digest takes its hyphenated JCA name, the
		// name without the hyphen (underscore for SHA-3) or its dotted OID, so "SHA-256" gives
		// 0x4000 but "sha-256" gives -1, and a null name throws NullPointerException.
		if (hashAlgoName.equals("SHA-1") || hashAlgoName.equals("SHA1") || hashAlgoName.equals("1.3.14.3.2.26")) {
			return 0x2000;
		}
		if (hashAlgoName.equals("SHA-224") || hashAlgoName.equals("SHA224")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.4")) {
			return 0x3000;
		}
		if (hashAlgoName.equals("SHA-256") || hashAlgoName.equals("SHA256")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.1")) {
			return 0x4000;
		}
		if (hashAlgoName.equals("SHA-384") || hashAlgoName.equals("SHA384")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.2")) {
			return 0x5000;
		}
		if (hashAlgoName.equals("SHA-512") || hashAlgoName.equals("SHA512")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.3")) {
			return 0x6000;
		}
		// SM3 is accepted as the OAEP digest here but has no entry in GetMGF1AlgoFromHashName.
		if (hashAlgoName.equals("SM3") || hashAlgoName.equals("1.2.156.10197.1.401")) {
			return 0x7000;
		}
		if (hashAlgoName.equals("SHA-512/224") || hashAlgoName.equals("SHA512/224")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.5")) {
			return 0x8000;
		}
		if (hashAlgoName.equals("SHA-512/256") || hashAlgoName.equals("SHA512/256")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.6")) {
			return 0x9000;
		}
		if (hashAlgoName.equals("SHA3-224") || hashAlgoName.equals("SHA3_224")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.7")) {
			return 0xA000;
		}
		if (hashAlgoName.equals("SHA3-256") || hashAlgoName.equals("SHA3_256")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.8")) {
			return 0xB000;
		}
		if (hashAlgoName.equals("SHA3-384") || hashAlgoName.equals("SHA3_384")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.9")) {
			return 0xC000;
		}
		if (hashAlgoName.equals("SHA3-512") || hashAlgoName.equals("SHA3_512")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.10")) {
			return 0xD000;
		}
		return -1;
	}

	/** Maps a JCA digest name or OID to the native MGF1 algorithm id, or -1 if unknown. */
	static int GetMGF1AlgoFromHashName(String hashAlgoName) {
		// Takes the same name and OID forms as GetHashAlgoFromName but numbers them 1 to 11 and
		// leaves out SM3, so an MGF1 spec naming SM3 yields -1.
		if (hashAlgoName.equals("SHA-1") || hashAlgoName.equals("SHA1") || hashAlgoName.equals("1.3.14.3.2.26")) {
			return 1;
		}
		if (hashAlgoName.equals("SHA-224") || hashAlgoName.equals("SHA224")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.4")) {
			return 2;
		}
		if (hashAlgoName.equals("SHA-256") || hashAlgoName.equals("SHA256")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.1")) {
			return 3;
		}
		if (hashAlgoName.equals("SHA-384") || hashAlgoName.equals("SHA384")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.2")) {
			return 4;
		}
		if (hashAlgoName.equals("SHA-512") || hashAlgoName.equals("SHA512")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.3")) {
			return 5;
		}
		if (hashAlgoName.equals("SHA-512/224") || hashAlgoName.equals("SHA512/224")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.5")) {
			return 6;
		}
		if (hashAlgoName.equals("SHA-512/256") || hashAlgoName.equals("SHA512/256")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.6")) {
			return 7;
		}
		if (hashAlgoName.equals("SHA3-224") || hashAlgoName.equals("SHA3_224")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.7")) {
			return 8;
		}
		if (hashAlgoName.equals("SHA3-256") || hashAlgoName.equals("SHA3_256")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.8")) {
			return 9;
		}
		if (hashAlgoName.equals("SHA3-384") || hashAlgoName.equals("SHA3_384")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.9")) {
			return 10;
		}
		if (hashAlgoName.equals("SHA3-512") || hashAlgoName.equals("SHA3_512")
				|| hashAlgoName.equals("2.16.840.1.101.3.4.2.10")) {
			return 11;
		}
		return -1;
	}

	/**
	 * Checks the OAEP digest, the MGF name, the MGF parameters and the label source in that order,
	 * throwing BadPaddingException at the first part it cannot map.
	 */
	private RSAOAEPParam toRSAOAEPParam() throws BadPaddingException {

		// Writes the default back into the field, so later calls see a spec as already set;
		// DEFAULT means SHA-1, MGF1 over SHA-1 and an empty label.
		if (oaepParam == null) {
			oaepParam = OAEPParameterSpec.DEFAULT;
		}

		String hashAlgoName = oaepParam.getDigestAlgorithm();
		int hashAlgo = GetHashAlgoFromName(hashAlgoName);
		if (hashAlgo == -1) {
			throw new BadPaddingException("bad hash algo:" + hashAlgoName);
		}

		// Only MGF1 is supported, and its digest is mapped on its own, so it may differ from the
		// OAEP digest.
		if (!oaepParam.getMGFAlgorithm().equals("MGF1")) {
			throw new BadPaddingException("not mgf1");
		}

		if (!(oaepParam.getMGFParameters() instanceof MGF1ParameterSpec)) {
			throw new BadPaddingException("not MGF1ParameterSpec");
		}
		MGF1ParameterSpec mgf1Param = (MGF1ParameterSpec) oaepParam.getMGFParameters();

		hashAlgoName = mgf1Param.getDigestAlgorithm();
		int mgfAlgo = GetMGF1AlgoFromHashName(hashAlgoName);
		if (mgfAlgo == -1) {
			throw new BadPaddingException("bad mgf1 hash algo:" + hashAlgoName);
		}

		// The label must be given explicitly; for example OAEPWithSHA256AndMGF1Padding gives hash
		// id 0x4000, MGF1 id 3 and an empty label.
		if (!(oaepParam.getPSource() instanceof PSource.PSpecified)) {
			throw new BadPaddingException("not PSpecified");
		}
		byte[] label = ((PSource.PSpecified) oaepParam.getPSource()).getValue();

		return new RSAOAEPParam(hashAlgo, mgfAlgo, label);

	}

	/**
	 * Appends the last input through update, then runs one RSA operation over the whole buffer.
	 * Every failure, including a BadPaddingException from an unusable OAEP spec, is logged and
	 * rethrown as IllegalBlockSizeException, so this method never lets BadPaddingException out.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException
	{
		logger.debug("in engineDoFinal(byte[] input, int inputOffset, int inputLen),inputOffset={},inputLen={}"
				, Integer.valueOf(inputOffset), Integer.valueOf(inputLen));
		this.update(input, inputOffset, inputLen);
		// pos and error are reset after doFinal, so a second doFinal without init starts from an
		// empty buffer.
		int len = this.pos;
		boolean failed = this.error;
		this.pos = 0;
		this.error = false;
		// An overflow from any earlier update surfaces here, and the buffered bytes are dropped
		// with it since pos is already zero.
		if (failed) {
			logger.error("data too long");
			throw new IllegalBlockSizeException("data too long");
		}
		if (enc) {
			try {
				if (algo == 0x20) {
					return this.pubKey.encrypt(toRSAOAEPParam(),this.buffer,0,len);
				}
				// Non-OAEP ids go to the key as they are; with a 2048-bit key and PKCS1Padding the
				// buffer holds up to 256 bytes.
				return this.pubKey.encrypt(algo,this.buffer,0,len);
			}catch (Exception e) {
				logger.error("rsa encrypt fail",e);
				throw new IllegalBlockSizeException("rsa encrypt fail");
			}
		} 

		try {
			if (algo == 0x20) {
				return this.privKey.decrypt(toRSAOAEPParam(),this.buffer,0,len);
			}
			return this.privKey.decrypt(algo,this.buffer,0,len);
		} catch (Exception e) {
			logger.error("rsa decrypt fail",e);
			throw new IllegalBlockSizeException("rsa decrypt fail");
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
					throws ShortBufferException, IllegalBlockSizeException,
					BadPaddingException
	{
		logger.debug("in engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,int outputOffset),inputOffset={},inputLen={},outputOffset={}"
				, new Object[]{Integer.valueOf(inputOffset), Integer.valueOf(inputLen), Integer.valueOf(outputOffset)});
		int pending = this.pos;
		// Runs the full operation first; the output array is only checked once the result's length
		// is known.
		byte[] data = engineDoFinal(input,inputOffset,inputLen);
		// The size check runs only after the operation has finished, so with a too-small output
		// buffer the earlier buffered input is put back and the call can be retried.
		if (outputOffset + data.length > output.length) {
			this.pos = pending;
			logger.error("output too small");
			throw new ShortBufferException("output too small");
		}
		System.arraycopy(data,0,output,outputOffset,data.length);
		// Wipes this method's temporary copy of the result, which may be plaintext, once it has
		// been copied out.
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}
		return data.length;
	}

	@Override
	protected int engineGetBlockSize() {
		logger.debug("in engineGetBlockSize()");
		// Modulus length in bytes, rounded up: 2048 bits gives (2048+7)/8 = 256, and 2047 bits
		// also gives 256.
		return (this.rsaBits + 7) / 8;
	}

	@Override
	protected byte[] engineGetIV() {
		logger.debug("in engineGetIV()");
		return null;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		logger.debug("in engineGetOutputSize(int inputLen),inputLen={}", Integer.valueOf(inputLen));
		// inputLen is ignored, since every doFinal yields exactly one RSA block of modulus length.
		return (this.rsaBits + 7) / 8;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		logger.debug("in engineGetParameters()");
		// Returns null even in OAEP mode, so the spec in use is not exposed through getParameters.
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException
	{
		logger.debug("in engineInit(int opmode, Key key, SecureRandom random),opmode={}", Integer.valueOf(opmode));
		// The SecureRandom is ignored, and any oaepParam already set, such as a subclass preset,
		// is kept.
		init(opmode, key);
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
					throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		logger.debug("in engineInit(int opmode, Key key, AlgorithmParameterSpec params,SecureRandom random),opmode={}", Integer.valueOf(opmode));
		init(opmode, key);
		// For OAEP a given spec replaces the current one, while null keeps an existing spec and
		// only fills in the default when none is set; other paddings ignore params.
		if (this.algo == 0x20) {
			if (params == null) {
				if (this.oaepParam == null) {
					this.oaepParam = OAEPParameterSpec.DEFAULT;
				}
			}else {
				if (!(params instanceof OAEPParameterSpec)) {
					throw new InvalidAlgorithmParameterException("not OAEPParameterSpec");
				}
				this.oaepParam = (OAEPParameterSpec)params;
			}
		}
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
					throws InvalidKeyException,
					InvalidAlgorithmParameterException
	{
		logger.debug("in engineInit(int opmode, Key key, AlgorithmParameters params,SecureRandom random),opmode={}", Integer.valueOf(opmode));
		init(opmode, key);
		// The parameters must convert to OAEPParameterSpec; a failed conversion becomes
		// InvalidAlgorithmParameterException.
		if (this.algo == 0x20) {
			if (params == null) {
				if (this.oaepParam == null) {
					this.oaepParam = OAEPParameterSpec.DEFAULT;
				}
			}else {
				try {
					this.oaepParam = params.getParameterSpec(OAEPParameterSpec.class);
				}catch (InvalidParameterSpecException ex) {
					throw new InvalidAlgorithmParameterException("not oaep param");
				}
			}
		}
	}

	private void init(int opmode, Key key) throws InvalidKeyException {
		// Cipher.PRIVATE_KEY equals DECRYPT_MODE and PUBLIC_KEY equals ENCRYPT_MODE, so decrypt
		// and unwrap modes take a private key, encrypt mode takes a public key, and any other
		// opmode is rejected.
		if (opmode == Cipher.PRIVATE_KEY || opmode == Cipher.UNWRAP_MODE) {
			if(key instanceof RSAPrivateKey){
				this.privKey = (RSAPrivateKey)key;
			}else if (key instanceof RSAPrivateCrtKey){
				try {
					this.privKey = new RSAPrivateKey((RSAPrivateCrtKey)key);
				}catch (Exception e) {
					logger.error("unsupport rsa keypair",e);
					throw new InvalidKeyException("bad private key", e);
				}
			}else{
				logger.error("key is not RSAPrivateKey,key={}",key);
				throw new InvalidKeyException("bad private key type");
			}
			this.rsaBits = this.privKey.getKeyBits();
			this.enc = false;
		} else if (opmode == Cipher.PUBLIC_KEY || opmode == Cipher.ENCRYPT_MODE) {

			this.enc = true;
			if(key instanceof RSAPublicKey){
				this.pubKey = (RSAPublicKey)key;
			}else if (key instanceof java.security.interfaces.RSAPublicKey) {
				java.security.interfaces.RSAPublicKey rsa 
				= (java.security.interfaces.RSAPublicKey)key;
				try {
					this.pubKey = new RSAPublicKey(PublicKey.getRSAPublicKey(rsa.getModulus(), rsa.getPublicExponent()));
				}catch (Exception e) {
					logger.error("new RSAPublicKey fail",e);
					throw new InvalidKeyException("Unsupported rsa", e);
				}
			}else {
				logger.error("key is not RSAPublicKey,key={}",key);
				throw new InvalidKeyException("bad public key type");
			}
			this.rsaBits = this.pubKey.getModulus().bitLength();
		} else {
			logger.error("Unsupported mode: {}", Integer.valueOf(opmode));
			throw new InvalidKeyException("Unsupported mode: " + opmode);
		}
		// A fresh buffer per init drops data from any earlier operation; a 3072-bit key gives
		// (3072+7)/8 = 384 bytes.
		this.buffer = new byte[(this.rsaBits + 7) / 8];
		this.pos = 0;
		this.error = false;
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		logger.debug("in engineSetMode(String mode),mode={}", mode);
		// Only ECB is allowed, matched case-insensitively, because each operation covers a single
		// block.
		if (!mode.equalsIgnoreCase("ECB")) {
			logger.error("Unsupported mode {}", mode);
			throw new NoSuchAlgorithmException("Unsupported mode " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException
	{
		logger.debug("in engineSetPadding(String padding),padding={}", padding);
		// Matched case-insensitively; calling this on an OAEP subclass can switch it away from
		// OAEP, leaving its preset spec unused.
		if(padding.equalsIgnoreCase("NoPadding")){
			this.algo = 0x30;
		}
		else if(padding.equalsIgnoreCase("PKCS1Padding"))
			this.algo = 0x10;
		else if(padding.equalsIgnoreCase("OAEPPadding"))
			this.algo = 0x20;
		else {
			logger.error("Unsupported padding {}", padding);
			throw new NoSuchPaddingException("Unsupported padding " + padding);
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		logger.debug("in engineUpdate(byte[] input, int inputOffset, int inputLen),inputOffset={},inputLen={}",
				Integer.valueOf(inputOffset), Integer.valueOf(inputLen));
		// Update never emits output because all data waits for doFinal, so these overloads return
		// an empty array or 0.
		update(input, inputOffset, inputLen);
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		logger.debug("in engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,int outputOffset),inputOffset={},inputLen={},outputOffset={}",
				new Object[]{Integer.valueOf(inputOffset), Integer.valueOf(inputLen), Integer.valueOf(outputOffset)});
		update(input, inputOffset, inputLen);
		return 0;
	}
	
	/**
	 * Overflow is flagged rather than thrown, because engineUpdate cannot throw
	 * IllegalBlockSizeException, and the chunk that does not fit is dropped whole. With a 256-byte
	 * buffer, 200 bytes then 100 bytes gives 300 > 256, so error is set, pos stays 200 and the
	 * next doFinal throws.
	 */
	private void update(byte[] input, int inputOffset, int inputLen) {
		// Cipher.doFinal() passes a null input with zero length
		if (inputLen == 0) {
			return;
		}
		if (inputLen + this.pos > this.buffer.length) {
			logger.error("update data too long");
			this.error = true;
			return;
		}
		System.arraycopy(input, inputOffset, this.buffer, this.pos, inputLen);
		this.pos += inputLen;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		logger.debug("in engineGetKeySize(Key key)");
		// The package's private key type reports getKeyBits; any other RSAKey uses its modulus bit
		// length, such as 2048, and other keys are rejected.
		if (key instanceof RSAPrivateKey) {
			return ((RSAPrivateKey)key).getKeyBits();
		} else if (key instanceof RSAKey) {
			return ((RSAKey)key).getModulus().bitLength();
		}
		logger.error("unsupported key");
		throw new InvalidKeyException("unsupported key");		
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
	NoSuchAlgorithmException
	{
		logger.debug("in engineUnwrap(byte[] wrappedKey,String wrappedKeyAlgorithm,int wrappedKeyType),wrappedKeyAlgorithm={},wrappedKeyType={}",
				wrappedKeyAlgorithm, Integer.valueOf(wrappedKeyType));
		// Other key types throw the unchecked UnsupportedOperationException rather than
		// InvalidKeyException.
		if (wrappedKeyType != Cipher.SECRET_KEY){
			logger.error("wrappedKeyType is not SECRET_KEY");
			throw new UnsupportedOperationException("not secret key");    
		}
		byte[] clear = null;
		// Decrypts all of wrappedKey in one call and does not touch buffer or pos, so data from
		// earlier update calls is neither used nor cleared.
		try {
			// OAEP passes a parameter object built from oaepParam, while the other ids go to the
			// native call as they are.
			if (this.algo == 0x20) {
				clear = this.privKey.decrypt(toRSAOAEPParam(), wrappedKey, 0, wrappedKey.length);
			} else {
				clear = this.privKey.decrypt(this.algo, wrappedKey, 0, wrappedKey.length);
			}
		} catch (Exception e) {
			logger.error("decrypt key fail",e);
			throw new InvalidKeyException("decrypt key fail",e);
		} 
		// The decrypted bytes become raw key material under the caller's algorithm name, and
		// nothing checks their length against that algorithm.
		return new SecretKeySpec(clear, wrappedKeyAlgorithm);    
	}

	/**
	 * Each nested class fixes OAEP with one digest for both the OAEP hash and MGF1 and an empty
	 * label; DEFAULT makes this one SHA-1 throughout.
	 */
	public static final class OAEPWithSHA1AndMGF1Padding extends RSACipher { 

		public OAEPWithSHA1AndMGF1Padding(){
			super(OAEPParameterSpec.DEFAULT);
		}
	}

	public static final class OAEPWithSHA224AndMGF1Padding extends RSACipher {    	
		public OAEPWithSHA224AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA-224", "MGF1",
					new MGF1ParameterSpec("SHA-224"), new PSource.PSpecified(new byte[0])));
		}
	}

	public static final class OAEPWithSHA256AndMGF1Padding extends RSACipher {    	
		public OAEPWithSHA256AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA-256", "MGF1",
					new MGF1ParameterSpec("SHA-256"), new PSource.PSpecified(new byte[0])));
		}
	}

	public static final class OAEPWithSHA384AndMGF1Padding extends RSACipher {    	
		public OAEPWithSHA384AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA-384", "MGF1",
					new MGF1ParameterSpec("SHA-384"), new PSource.PSpecified(new byte[0])));
		}
	}

	public static final class OAEPWithSHA512AndMGF1Padding extends RSACipher {    	
		public OAEPWithSHA512AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA-512","MGF1", 
					new MGF1ParameterSpec("SHA-512"), new PSource.PSpecified(new byte[0])));
		}
	}
	
	/**
	 * These names are only mapped to native ids at doFinal or unwrap time, so the preset is not
	 * checked when the object is built.
	 */
	public static final class OAEPWithSHA512_224AndMGF1Padding extends RSACipher {
		public OAEPWithSHA512_224AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA-512/224", "MGF1",
					new MGF1ParameterSpec("SHA-512/224"), new PSource.PSpecified(new byte[0])));
		}
	}
	
	public static final class OAEPWithSHA512_256AndMGF1Padding extends RSACipher {
		public OAEPWithSHA512_256AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA-512/256", "MGF1",
					new MGF1ParameterSpec("SHA-512/256"), new PSource.PSpecified(new byte[0])));
		}
	}
	
	public static final class OAEPWithSHA3_224AndMGF1Padding extends RSACipher {
		public OAEPWithSHA3_224AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA3-224", "MGF1",
					new MGF1ParameterSpec("SHA3-224"), new PSource.PSpecified(new byte[0])));
		}
	}
	
	public static final class OAEPWithSHA3_256AndMGF1Padding extends RSACipher {
		public OAEPWithSHA3_256AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA3-256", "MGF1",
					new MGF1ParameterSpec("SHA3-256"), new PSource.PSpecified(new byte[0])));
		}
	}
	
	public static final class OAEPWithSHA3_384AndMGF1Padding extends RSACipher {
		public OAEPWithSHA3_384AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA3-384", "MGF1",
					new MGF1ParameterSpec("SHA3-384"), new PSource.PSpecified(new byte[0])));
		}
	}
	
	public static final class OAEPWithSHA3_512AndMGF1Padding extends RSACipher {
		public OAEPWithSHA3_512AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA3-512", "MGF1",
					new MGF1ParameterSpec("SHA3-512"), new PSource.PSpecified(new byte[0])));
		}
	}
}
