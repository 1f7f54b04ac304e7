/*
 * Provides RSA as a JCE CipherSpi with no padding, PKCS#1 v1.5 or OAEP padding, and one RSA
 * operation per doFinal. engineInit chooses encryption with a public key or decryption with a
 * private key, converts the key to the library's RSA types and creates a fresh input buffer.
 * engineUpdate only appends to that buffer. engineDoFinal runs the whole buffer through a single
 * RSA operation and empties the buffer. The nested subclasses fix OAEP digest settings through the
 * protected constructor. engineInit must run before update or doFinal, because the buffer is
 * created there.
 */
package net.belrerix.pki.jce.software;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.rsa.MGF1;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;

public class RSACipher extends CipherSpi{

	private boolean enc = true;//true表示加密，false表示解密
	private static final int NO_PADDING      = 0;
    private static final int PKCS1_V1_5_PADDING      = 1;
    private static final int OAEP_PADDING = 2;
    private OAEPParameterSpec oaepParam = null;
    /**
     * Starts as PKCS1_V1_5_PADDING, the mode used when no padding is set.
     */
    private int padding = 1;
    /**
     * Only the key for the current direction is set by engineInit; the other keeps whatever an
     * earlier init left.
     */
    private net.belrerix.pki.algorithm.rsa.RSAPublicKey publicKey = null;
    private net.belrerix.pki.algorithm.rsa.RSAPrivateKey privateKey = null;
    /**
     * All input since the last doFinal or init; engineInit replaces it, which discards any pending
     * input.
     */
    private ByteArrayOutputStream stream;
    /**
     * Randomness for encryption padding; it is kept across inits when no SecureRandom is supplied.
     */
    private JCESecureRandomGenerator jceRandGenerator = null;
    
	public RSACipher(){
	}
	
	/**
	 * OAEPParameterSpec.DEFAULT is SHA-1 for both OAEP and MGF1, with an empty label.
	 */
	public static final class OAEPWithSHA1AndMGF1Padding extends RSACipher{
		public OAEPWithSHA1AndMGF1Padding(){
			super(OAEPParameterSpec.DEFAULT);
		}
	}
	
	/**
	 * The variants below all use one digest for both the OAEP hash and MGF1, with an empty label.
	 */
	public static final class OAEPWithSHA224AndMGF1Padding extends RSACipher{
		public OAEPWithSHA224AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA-224", "MGF1",
										new MGF1ParameterSpec("SHA-224"),
										new PSource.PSpecified(new byte[0])));
		}
	}
	
	public static final class OAEPWithSHA256AndMGF1Padding extends RSACipher{
		public OAEPWithSHA256AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA-256", "MGF1",
										new MGF1ParameterSpec("SHA-256"),
										new PSource.PSpecified(new byte[0])));
		}
	}
	
	public static final class OAEPWithSHA384AndMGF1Padding extends RSACipher{
		public OAEPWithSHA384AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA-384", "MGF1",
										new MGF1ParameterSpec("SHA-384"),
										new PSource.PSpecified(new byte[0])));
		}
	}
	
	public static final class OAEPWithSHA512AndMGF1Padding extends RSACipher{
		public OAEPWithSHA512AndMGF1Padding(){
			super(new OAEPParameterSpec("SHA-512", "MGF1",
										new MGF1ParameterSpec("SHA-512"),
										new PSource.PSpecified(new byte[0])));
		}
	}
	
	public static final class OAEPWithSM3AndMGF1Padding extends RSACipher{
		public OAEPWithSM3AndMGF1Padding(){
			super(new OAEPParameterSpec("SM3", "MGF1",
										new MGF1ParameterSpec("SM3"),
										new PSource.PSpecified(new byte[0])));
		}
	}
	
	/**
	 * Forces OAEP with fixed parameters; a later engineSetPadding or engineInit with parameters
	 * can still replace them.
	 */
	protected RSACipher(OAEPParameterSpec param){
		padding = OAEP_PADDING;
		oaepParam = param;
	}
	
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		// The buffer is reset once its contents are read, so each doFinal starts with no earlier
		// data.
		if (input != null) {
			stream.write(input, inputOffset, inputLen);
		}
		byte[] data = stream.toByteArray();
		stream.reset();
		byte[] output = null;
		if (enc) {
			if (padding == NO_PADDING) {
				// Raw RSA on the buffered bytes, with no padding added.
				output = publicKey.rsaep(data);
			} else if (padding == PKCS1_V1_5_PADDING) {
				output = publicKey.rsaes_pkcs1_v1_5_encrypt(data, jceRandGenerator);
			} else {//OAEP_PADDING
				if (null == oaepParam) {
					oaepParam = OAEPParameterSpec.DEFAULT;
				}
				// Parameters are checked in this order: the MGF name must be "MGF1", its
				// parameters an MGF1ParameterSpec, its digest resolvable, and the label source
				// PSpecified. Each failure is thrown as BadPaddingException.
				String MGF = oaepParam.getMGFAlgorithm();
				Hash oaephash = RSAPSSSignature.GetHashObject(oaepParam
						.getDigestAlgorithm());
				if (false == MGF.equals("MGF1")) {
					throw new BadPaddingException("not mgf1");
				}
				if (false == (oaepParam.getMGFParameters() instanceof MGF1ParameterSpec)) {
					throw new BadPaddingException("not MGF1ParameterSpec");
				}
				MGF1ParameterSpec mgf1param = (MGF1ParameterSpec) oaepParam
						.getMGFParameters();
				Hash mgf1hash = RSAPSSSignature.GetHashObject(mgf1param
						.getDigestAlgorithm());
				if (null == mgf1hash) {
					throw new BadPaddingException("unsupport hash algo:"
							+ mgf1param.getDigestAlgorithm());
				}
				if (false == (oaepParam.getPSource() instanceof PSource.PSpecified)) {
					throw new BadPaddingException("not PSpecified");
				}
				PSource.PSpecified psource = (PSource.PSpecified) oaepParam
						.getPSource();
				// The label bytes feed the OAEP encoding; the built-in variants use an empty
				// label.
				byte[] p = psource.getValue();
				MGF1 mgf1 = new MGF1(mgf1hash);
				output = publicKey.rsaes_oaep_encrypt(data, p, oaephash, mgf1, jceRandGenerator);
			}
			// A null result becomes IllegalBlockSizeException when encrypting and
			// BadPaddingException when decrypting.
			if (null == output) {
				throw new IllegalBlockSizeException("encrypt fail");
			}
		}else{
			if (padding == NO_PADDING) {
				output = privateKey.rsadp(data);
			} else if (padding == PKCS1_V1_5_PADDING) {
				output = privateKey.rsaes_pkcs1_v1_5_decrypt(data);
			} else {//OAEP_PADDING
				// Decryption repeats the same parameter checks as encryption but takes no
				// randomness.
				if (null == oaepParam) {
					oaepParam = OAEPParameterSpec.DEFAULT;
				}
				String MGF = oaepParam.getMGFAlgorithm();
				Hash oaephash = RSAPSSSignature.GetHashObject(oaepParam
						.getDigestAlgorithm());
				if (false == MGF.equals("MGF1")) {
					throw new BadPaddingException("not mgf1");
				}
				if (false == (oaepParam.getMGFParameters() instanceof MGF1ParameterSpec)) {
					throw new BadPaddingException("not MGF1ParameterSpec");
				}
				MGF1ParameterSpec mgf1param = (MGF1ParameterSpec) oaepParam
						.getMGFParameters();
				Hash mgf1hash = RSAPSSSignature.GetHashObject(mgf1param
						.getDigestAlgorithm());
				if (null == mgf1hash) {
					throw new BadPaddingException("unsupport hash algo:"
							+ mgf1param.getDigestAlgorithm());
				}
				if (false == (oaepParam.getPSource() instanceof PSource.PSpecified)) {
					throw new BadPaddingException("not PSpecified");
				}
				PSource.PSpecified psource = (PSource.PSpecified) oaepParam
						.getPSource();
				byte[] p = psource.getValue();
				MGF1 mgf1 = new MGF1(mgf1hash);
				output = privateKey.rsaes_oaep_decrypt(data, p, oaephash, mgf1);
			}
			if (null == output) {
				throw new BadPaddingException("decrypt fail");
			}
		}
		return output;
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// The pending bytes are saved first because the next call empties the buffer.
		byte[] pending = stream.toByteArray();
		byte[] ret = engineDoFinal(input, inputOffset, inputLen);
		// With a too-small output the earlier buffered input is put back, so the call can be
		// retried with a larger buffer. The temporary result is zeroed after it is copied.
		if (outputOffset + ret.length > output.length) {
			stream.write(pending, 0, pending.length);
			throw new ShortBufferException("output too small");
		}
		System.arraycopy(ret, 0, output, outputOffset, ret.length);
		Arrays.fill(ret, (byte)0);
		return ret.length;
	}

	@Override
	protected int engineGetBlockSize() {
		// Block size is the modulus length in bytes of the current direction's key; for example,
		// 2048 bits gives (2048+7)/8 = 256, and 2047 bits also gives 256.
		if (enc == true) {
			//rsa模的位数，已转换为字节数
			return (publicKey.getBits() + 7) / 8;
		}
		return (privateKey.getBits() + 7) / 8;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// inputLen is ignored: one RSA block is the most a single doFinal can produce in either
		// direction.
		if (enc == true) {
			// 因为不支持分段，直接返回最大块长度
			return engineGetBlockSize();
		}
		return engineGetBlockSize();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		// No parameters are reported, even when OAEP parameters are in use.
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// When encrypting, a supplied SecureRandom always replaces the generator; otherwise the
		// previous generator is kept, or the library default is fetched the first time.
		if (opmode == Cipher.ENCRYPT_MODE ) {
			enc = true;
			if (null != random) {
				jceRandGenerator = new JCESecureRandomGenerator(random);
			}else{
				if (null == jceRandGenerator) {
					jceRandGenerator = JCESecureRandomGenerator.getInstance();
				}
			}
			if (!(key instanceof java.security.PublicKey)){
				throw new InvalidKeyException("not public key");
			}
			publicKey = RSAPublicKey.GetRSAPublicKey((java.security.PublicKey)key).getPublicKey();
		} else if (opmode == Cipher.DECRYPT_MODE ) {
			enc = false;
			if (!(key instanceof java.security.PrivateKey)){
				throw new InvalidKeyException("not private key");
			}
			privateKey = RSAPrivateKey.GetRSAPrivateKey((java.security.PrivateKey)key);
		} else {
			throw new InvalidKeyException("unsupport mode");
		}
		// A new buffer on every init, so bytes from an unfinished operation are dropped.
		stream = new ByteArrayOutputStream();
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// The key is checked before the parameters, and the parameters matter only in OAEP mode;
		// other paddings ignore them.
		engineInit(opmode, key, random);
		if (padding == OAEP_PADDING) {
			if (params == null) {
				if (null == oaepParam) {
					oaepParam = OAEPParameterSpec.DEFAULT;
				}
			}else{
				if (false == (params instanceof OAEPParameterSpec)) {
					throw new InvalidAlgorithmParameterException("not OAEPParameterSpec");
				}
				// A caller's spec replaces the spec fixed by a subclass.
				oaepParam = (OAEPParameterSpec)params;
			}
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit(opmode, key, random);
		if (padding == OAEP_PADDING) {
			if (params == null) {
				if (null == oaepParam) {
					oaepParam = OAEPParameterSpec.DEFAULT;
				}
			}else{
				try{
					// Any AlgorithmParameters that cannot yield an OAEPParameterSpec are rejected.
					oaepParam = params.getParameterSpec(OAEPParameterSpec.class);
				}catch(InvalidParameterSpecException e){
					throw new InvalidAlgorithmParameterException("not oaep param");
				}
			}
		}
	}

	@Override
	protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
		// Only "ECB" is accepted, in any case; it does not change how the cipher works.
		if (modeName.equalsIgnoreCase("ECB")==false) {
			throw new NoSuchAlgorithmException("Unsupported mode " + modeName);
		}
	}

	@Override
	protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
		// Padding names are matched without regard to case.
		if(paddingName.equalsIgnoreCase("NoPadding")){
			padding = NO_PADDING;
		}else if(paddingName.equalsIgnoreCase("PKCS1Padding")){
			padding = PKCS1_V1_5_PADDING;
		}else if(paddingName.equalsIgnoreCase("OAEPPadding")){
			//默认使用OAEPParameterSpec.DEFAULT参数
			padding = OAEP_PADDING;
			// Selecting OAEP here also resets the parameters to DEFAULT, overriding a subclass's
			// digest choice.
			oaepParam = OAEPParameterSpec.DEFAULT;
		}else{
			throw new NoSuchPaddingException("Unsupported padding " + paddingName);
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Updates only buffer the input and produce no output; all work happens in doFinal.
		stream.write(input, inputOffset, inputLen);
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		stream.write(input, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Returns the modulus length in bits for either key type, after the same conversion that
		// engineInit uses.
		if (key instanceof PublicKey) {
			RSAPublicKey pubkey = RSAPublicKey.GetRSAPublicKey((PublicKey)key);
			return pubkey.getPublicKey().getBits();
		} else if (key instanceof PrivateKey) {
			net.belrerix.pki.algorithm.rsa.RSAPrivateKey prikey = RSAPrivateKey.GetRSAPrivateKey((PrivateKey)key);
			return prikey.getBits();
		} else {
			throw new InvalidKeyException("unsupported key");
		}
	}
}
