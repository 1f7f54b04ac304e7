/*
 * Adapts a native block cipher to the JCE CipherSpi contract for DES, triple DES, RC2, AES (any
 * key size or one fixed size) and SM4 in ECB, CBC or OFB mode, and adds key wrapping with SM4 and
 * AES. Nested final subclasses choose the algorithm and whether only wrap and unwrap are allowed.
 * The JCE framework then calls engineSetMode and engineSetPadding, then one of the engineInit
 * overloads, then update and doFinal. For encrypt and decrypt, init builds a native Cipher from
 * the key, IV, RC2 effective bits and padding, and keeps those values so doFinal can free the used
 * cipher and build a fresh one for the next message. For wrap and unwrap no native cipher is made;
 * init only records the key and the native algorithm code for Util.keywrap and Util.keyunwrap.
 */
package net.belrerix.pki.jce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

class BlockCipherBase extends CipherSpi {
	/**
	 * Native cipher used by every update and doFinal; it is null before init, in wrap and unwrap
	 * modes, and after a rebuild in doFinal has failed.
	 */
	private Cipher cipher = null;
	/**
	 * One of the algorithm constants below, fixed by the constructor; it selects the block size,
	 * the parameter class and the native code.
	 */
	private int algo;
	/**
	 * Holds ECB_MODE, CBC_MODE or OFB_MODE; only engineSetMode changes it, and only when mustMode
	 * allows the new value.
	 */
	private int mode = ECB_MODE;// 当前ecb、cbc和ofb共用
	private int padding = 1;// 1: no padding, 2: pkcs7 padding
	/**
	 * RC2 effective key bits, -1 until an RC2 init sets it; getRC2Parameters returns null while it
	 * is negative.
	 */
	private int effectiveBits = -1;// for rc2

	/**
	 * Algorithm codes passed by the subclasses; AES accepts any key length, while AES_128, AES_192
	 * and AES_256 also require 16, 24 or 32 key bytes on the encrypt/decrypt path.
	 */
	static final int DES = 1;
	static final int TDES = 2;
	static final int RC2 = 3;
	static final int AES = 4;
	static final int SM4 = 5;
	static final int AES_128 = 6;
	static final int AES_192 = 7;
	static final int AES_256 = 8;

	static final int ECB_MODE = 1;
	static final int CBC_MODE = 2;
	static final int OFB_MODE = 4;

	// 子类要求的mode和padding
	// 要求的模式-1，为任意
	private int mustMode = -1;
	private int mustPadding = -1;

	// 内部保留的值
	private int opmode = javax.crypto.Cipher.ENCRYPT_MODE;
	// wrap用
	private final boolean mustUseWrap;
	/**
	 * Native algorithm-and-mode code stored only by a wrap or unwrap init and passed to
	 * Util.keywrap and Util.keyunwrap; it is -1 otherwise.
	 */
	private int algoWithmode = -1;
	/**
	 * Raw key bytes, kept for wrap and unwrap and for setting up the cipher again after doFinal.
	 */
	private byte[] key;
	/**
	 * IV from the last successful encrypt or decrypt init with parameters; newInitedCipher reuses
	 * it, and engineGetIV and engineGetParameters report it.
	 */
	private byte[] iv;

	private final Logger logger = LoggerFactory.getLogger(BlockCipherBase.class);

	// 父类要求的算法，默认不用wrap
	BlockCipherBase(boolean mustUseWrap, int algo) {
		// Wrap variants pass true; mode stays ECB, padding stays 1 and mustMode and mustPadding
		// stay -1, so the caller may still choose mode and padding.
		logger.debug("new BlockCipherBase(int algo),mustUseWrap={},algo={}", mustUseWrap, algo);
		this.mustUseWrap = mustUseWrap;
		this.algo = algo;
	}

	/**
	 * Plain encrypt/decrypt constructor, used by every subclass that does not wrap.
	 */
	BlockCipherBase(int algo) {
		this(false, algo);
	}

	// 父类同时要求算法，mode和padding，内部使用
	BlockCipherBase(int algo, int mode, int padding) {
		// Pins both mode and padding, so a later engineSetMode or engineSetPadding with any other
		// value throws; wrap is never enabled here.
		logger.debug("new BlockCipherBase(int algo),algo={},mode={},padding={}",
				new Object[]{algo, mode, padding});
		this.algo = algo;
		this.mode = mode;
		this.padding = padding;
		this.mustMode = mode;
		this.mustPadding = padding;
		this.mustUseWrap = false;
	}

	/**
	 * Returns all output for the pending data: the input goes through update, then the native
	 * doFinal adds the last block. A PkiException from either call is reported as
	 * BadPaddingException, and in that case the cipher is not freed or rebuilt.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		logger.debug("in engineDoFinal(byte[] input, int inputOffset, int inputLen),inputOffset={},inputLen={}",
				inputOffset,inputLen);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] data = cipher.update(input, inputOffset, inputLen);
			out.write(data);
			data = cipher.doFinal();
			out.write(data);
		} catch (IOException ioException) {
			logger.error("io error",ioException);
			throw new RuntimeException(ioException);
		} catch (PkiException pkiException) {
			logger.error("cipher fail",pkiException);
			throw new BadPaddingException(pkiException.getMessage());
		}
		// The native cipher is released after a successful final call and a new one is set up
		// with the same key and parameters, so the instance can be used again without init.
		cipher.free();
		// Cleared before the rebuild so the field never holds the freed object; if newInitedCipher
		// throws, the error is only logged, the field stays null and the output is still returned.
		cipher = null;
		try {
			cipher = newInitedCipher();
		} catch (PkiException pkiException) {
			logger.error("cipher fail",pkiException);
		}
		return out.toByteArray();
	}

	/**
	 * Rebuilds a native cipher from the stored key, effectiveBits, iv, padding and opmode in the
	 * same step order as engineInit: key, RC2 bits, IV for CBC and OFB, padding for ECB and CBC,
	 * then init. Every opmode other than DECRYPT_MODE inits for encryption. If a step fails, the
	 * half-built cipher is freed before the exception propagates.
	 */
	private Cipher newInitedCipher() throws PkiException {
		Cipher c = new Cipher(getAlgoWithMode(algo, mode));
		try {
			c.setKey(key);
			if (algo == RC2) {
				c.setEffectiveKeyBits(effectiveBits);
			}
			if (mode == CBC_MODE || mode == OFB_MODE) {
				c.setIV(iv);
			}
			if (mode == ECB_MODE || mode == CBC_MODE) {
				c.setPadding(padding);
			}
			c.init(opmode != javax.crypto.Cipher.DECRYPT_MODE);
		} catch (PkiException e) {
			c.free();
			throw e;
		}
		return c;
	}

	/**
	 * Runs the byte-array doFinal, copies its result into output at outputOffset and returns the
	 * byte count; for example, 32 result bytes at outputOffset 10 need an output length of at
	 * least 42.
	 */
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		logger.debug("in engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,int outputOffset),inputOffset={},inputLen={},outputOffset={}",
				new Object[]{inputOffset, inputLen, outputOffset});
		byte[] data = engineDoFinal(input, inputOffset, inputLen);
		// The output is already fully computed at this point, so a short buffer is detected only
		// after the cipher has been consumed and reset.
		if (outputOffset + data.length > output.length) {
			throw new ShortBufferException("output too small");
		}
		System.arraycopy(data, 0, output, outputOffset, data.length);
		// Zeroes the temporary result after the copy, so the processed data is not left in that
		// array.
		for (int i = 0; i < data.length; ++i) {
			data[i] = 0;
		}
		return data.length;
	}

	// *getter
	@Override
	protected int engineGetBlockSize() {
		// Block size in bytes: 8 for DES, triple DES and RC2, 16 for every AES variant and SM4,
		// and 0 for an unknown code.
		logger.debug("in engineGetBlockSize()");
		switch(algo) {
		case DES:
		case TDES:
		case RC2:
			return 8;
		case AES:
		case SM4:
		case AES_128:
		case AES_192:
		case AES_256:
			return 16;
		default:
			return 0;
		}
	}

	/**
	 * Returns the stored array itself; it is null before an init with parameters and in wrap
	 * modes.
	 */
	@Override
	protected byte[] engineGetIV() {
		logger.debug("in engineGetIV()");
		return iv;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// A fixed margin of 64 bytes over the input length, whatever the mode and padding; for
		// inputLen 100 this gives 164.
		logger.debug("in engineGetOutputSize(int inputLen),inputLen={}",inputLen);
		return inputLen + 64;
	}

	/**
	 * RC2 is checked before the mode, so RC2 parameters are returned even in ECB; other algorithms
	 * return parameters only in CBC or OFB with an IV. Any exception, such as no provider for the
	 * algorithm name, yields null.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		logger.debug("in engineGetParameters()");
		try {
			if (this.algo == RC2) {
				return getRC2Parameters();
			} else if (this.mode == CBC_MODE || this.mode == OFB_MODE) {
				return getCBCParameters();
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds IV-only parameters under the name "DES", "DESede", "AES" or "SM4", looked up in the
	 * installed providers; returns null when no IV is stored or the algorithm is RC2 or unknown.
	 */
	private AlgorithmParameters getCBCParameters() throws InvalidParameterSpecException, NoSuchAlgorithmException {
		if (this.iv == null) {
			return null;
		}
		AlgorithmParameters param;
		if (this.algo == DES) {
			param = AlgorithmParameters.getInstance("DES");
		} else if (this.algo == TDES) {
			param = AlgorithmParameters.getInstance("DESede");
		} else if (this.algo == AES || this.algo == AES_128 || this.algo == AES_192 || this.algo == AES_256) {
			param = AlgorithmParameters.getInstance("AES");
		} else if (this.algo == SM4) {
			param = AlgorithmParameters.getInstance("SM4");
		} else {
			return null;
		}
		IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
		param.init(ivSpec);
		return param;
	}

	/**
	 * Returns null until effectiveBits has been set and, in CBC mode, until an IV is stored; in
	 * other modes this check asks for no IV.
	 */
	private AlgorithmParameters getRC2Parameters() throws NoSuchAlgorithmException, InvalidParameterSpecException {
		if (this.effectiveBits < 0) {// 无效值
			return null;
		}
		// cbc mode的时候，要有iv
		if ((this.mode == CBC_MODE) && (this.iv == null)) {
			return null;
		}
		AlgorithmParameters param = AlgorithmParameters.getInstance("RC2");
		RC2ParameterSpec spec = new RC2ParameterSpec(this.effectiveBits, this.iv);
		param.init(spec);
		return param;
	}

	// 底层库的算法和模式编号
	private int getAlgoWithMode(int algo, int mode) {
		// Maps the algorithm and mode to the native library's numeric algorithm code, and returns
		// -1 for any pair not listed, such as OFB with DES, triple DES or RC2. All four AES
		// constants share the same codes, because key length is not part of them.
		int algoWithMode = -1;
		if (algo == DES) {
			if (mode == ECB_MODE) {
				algoWithMode = 4194304;
			} else if (mode == CBC_MODE) {
				algoWithMode = 8388608;
			} else {
				algoWithMode = -1;
			}
		} else if (algo == TDES) {
			if (mode == ECB_MODE) {
				algoWithMode = 12582912;
			} else if (mode == CBC_MODE) {
				algoWithMode = 16777216;
			} else {
				algoWithMode = -1;
			}
		} else if (algo == RC2) {
			if (mode == ECB_MODE) {
				algoWithMode = 29360128;
			} else if (mode == CBC_MODE) {
				algoWithMode = 33554432;
			} else {
				algoWithMode = -1;
			}
		} else if (algo == SM4) {
			if (mode == ECB_MODE) {
				algoWithMode = 75497472;
			} else if (mode == CBC_MODE) {
				algoWithMode = 79691776;
			} else if (mode == OFB_MODE) {
				algoWithMode = 138412032;
			} else {
				algoWithMode = -1;
			}
		} else if (algo == AES || algo == AES_128 || algo == AES_192 || algo == AES_256) {
			if (mode == ECB_MODE) {
				algoWithMode = 37748736;
			} else if (mode == CBC_MODE) {
				algoWithMode = 41943040;
			} else if (mode == OFB_MODE) {
				algoWithMode = 130023424;
			} else {
				algoWithMode = -1;
			}
		} else {
			algoWithMode = -1;
		}
		return algoWithMode;
	}

	/**
	 * True when the subclass pinned no mode (mustMode is -1) or the given mode equals the pinned
	 * one.
	 */
	private boolean isExpectMode(int mode) {
		if (mustMode == -1) {
			return true;
		} else if (mustMode == mode) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Init without parameters, accepted only while the mode is ECB; in CBC or OFB it throws before
	 * the key is read.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		logger.debug("in engineInit(int opmode, Key key, SecureRandom random),opmode={}",
				opmode);
		// Wrap-only subclasses reject every opmode except wrap and unwrap before the key is
		// examined.
		if ((mustUseWrap) && (opmode != javax.crypto.Cipher.WRAP_MODE) && (opmode != javax.crypto.Cipher.UNWRAP_MODE)) {
			throw new InvalidKeyException("Unsupported mode: " + opmode);
		}
		if (!isExpectMode(mode)) {
			throw new InvalidKeyException("not expect mode");
		}
		if (mode != ECB_MODE) {// ecb可以不要参数
			throw new InvalidKeyException("not ecb mode");
		}
		// Stored before the key checks, so it changes even when the init below then throws.
		this.opmode = opmode;// for restore
		if (!(key instanceof SecretKey)) {
			throw new InvalidKeyException("bad key type");
		}
		byte[] keyData = key.getEncoded();
		int algoWithmode = getAlgoWithMode(algo, mode);
		// Wrap and unwrap only keep the key bytes and the native code; no native cipher is
		// created, so update and doFinal have no cipher in these modes.
		if ((opmode == javax.crypto.Cipher.WRAP_MODE) || (opmode == javax.crypto.Cipher.UNWRAP_MODE)) {
			this.algoWithmode = algoWithmode;
			this.key = keyData;
		} else {
			try {
				this.cipher = new Cipher(algoWithmode);
				cipher.setKey(keyData);
				this.key = keyData;
				if (algo == RC2) {
					// Without an RC2ParameterSpec the effective bits follow the key length: a
					// 16-byte key gives 128 bits, a 5-byte key gives 40.
					effectiveBits = keyData.length * 8;
					cipher.setEffectiveKeyBits(effectiveBits);
				}
				// Padding is set without a mode check, because this path runs only in ECB.
				cipher.setPadding(padding);
				// Fixed-size AES checks run after setKey and before init, so a wrong length is
				// rejected before the cipher starts; plain AES skips them.
				if (algo == AES_128) {
					if (keyData.length != 16) {
						throw new InvalidKeyException("bad aes_128 key length:" + keyData.length);
					}
				} else if (algo == AES_192) {
					if (keyData.length != 24) {
						throw new InvalidKeyException("bad aes_192 key length:" + keyData.length);
					}
				} else if (algo == AES_256) {
					if (keyData.length != 32) {
						throw new InvalidKeyException("bad aes_256 key length:" + keyData.length);
					}
				}
				// Only ENCRYPT_MODE and DECRYPT_MODE reach a native init; any other opmode is
				// rejected here, after the cipher has been created.
				if (opmode == javax.crypto.Cipher.DECRYPT_MODE) {
					cipher.init(false);
				} else if (opmode == javax.crypto.Cipher.ENCRYPT_MODE) {
					cipher.init(true);
				} else {
					throw new InvalidKeyException("Unsupported mode: " + opmode);
				}
			} catch (PkiException e) {
				// Frees and clears a partly set-up cipher so a failed init leaves no native object
				// in the field, then wraps the cause in InvalidKeyException.
				if (cipher != null) {
					cipher.free();
					cipher = null;
				}
				logger.error("cipher fail",e);
				throw new InvalidKeyException(e);
			}
		}
	}

	/**
	 * Reads the IV and the RC2 bits from params, checks their type against the mode, then builds
	 * the native cipher in the same step order as newInitedCipher. The AlgorithmParameters
	 * overload forwards here for RC2, CBC and OFB.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		logger.debug("in engineInit(int opmode, Key key, AlgorithmParameterSpec params,SecureRandom random),opmode={}",
				opmode);
		if ((mustUseWrap) && (opmode != javax.crypto.Cipher.WRAP_MODE) && (opmode != javax.crypto.Cipher.UNWRAP_MODE)) {
			throw new InvalidKeyException("Unsupported mode: " + opmode);
		}

		// The IV is copied to the field only after a successful native init, so a failed call
		// keeps the previous IV.
		byte[] iv = null;
		if (!isExpectMode(mode)) {
			throw new InvalidKeyException("not expect mode");
		}
		this.opmode = opmode;// for restore

		// RC2 needs an RC2ParameterSpec in every mode, including ECB; its IV is null when the spec
		// was built without one.
		if (algo == RC2) {
			if (!(params instanceof RC2ParameterSpec)) {
				throw new InvalidAlgorithmParameterException("not rc2 param");
			}
			RC2ParameterSpec rc2Param = (RC2ParameterSpec) params;
			iv = rc2Param.getIV();
			effectiveBits = rc2Param.getEffectiveKeyBits();
		} else {
			// For the other algorithms, ECB must get no parameters and CBC or OFB must get an
			// IvParameterSpec; the IV length is not checked here.
			if (mode == ECB_MODE) {
				if (params != null) {
					throw new InvalidAlgorithmParameterException("ecb has param");
				}
			} else if (mode == CBC_MODE || mode == OFB_MODE) {
				if (!(params instanceof IvParameterSpec)) {
					throw new InvalidAlgorithmParameterException("not iv param");
				}
				IvParameterSpec ivParam = (IvParameterSpec) params;
				iv = ivParam.getIV();
			} else {
				throw new InvalidAlgorithmParameterException("unsupport mode");
			}
		}

		if (!(key instanceof SecretKey)) {
			throw new InvalidKeyException("bad key type");
		}
		byte[] keyData = key.getEncoded();
		int algoWithmode = getAlgoWithMode(algo, mode);
		if ((opmode == javax.crypto.Cipher.WRAP_MODE) || (opmode == javax.crypto.Cipher.UNWRAP_MODE)) {
			// for restore
			this.algoWithmode = algoWithmode;
			this.key = keyData;
		} else {
			try {
				this.cipher = new Cipher(algoWithmode);
				cipher.setKey(keyData);
				this.key = keyData;
				if (algo == RC2) {
					cipher.setEffectiveKeyBits(effectiveBits);
				}
				// The IV goes only to CBC and OFB, and padding only to ECB and CBC, so OFB always
				// runs unpadded.
				if (mode == CBC_MODE || mode == OFB_MODE) {
					cipher.setIV(iv);
				}
				if (mode == ECB_MODE || mode == CBC_MODE) {
					cipher.setPadding(padding);
				}
				if (algo == AES_128) {
					if (keyData.length != 16) {
						throw new InvalidKeyException("bad aes_128 key length:" + keyData.length);
					}
				} else if (algo == AES_192) {
					if (keyData.length != 24) {
						throw new InvalidKeyException("bad aes_192 key length:" + keyData.length);
					}
				} else if (algo == AES_256) {
					if (keyData.length != 32) {
						throw new InvalidKeyException("bad aes_256 key length:" + keyData.length);
					}
				}

				if (opmode == javax.crypto.Cipher.DECRYPT_MODE) {
					cipher.init(false);
				} else if (opmode == javax.crypto.Cipher.ENCRYPT_MODE) {
					cipher.init(true);
				} else {
					throw new InvalidKeyException("Unsupported mode: " + opmode);
				}
				this.iv = iv;// for getiv
			} catch (PkiException e) {
				if (cipher != null) {
					cipher.free();
					cipher = null;
				}
				logger.error("cipher fail",e);
				throw new InvalidKeyException(e);
			}

		}
	}

	/**
	 * Converts AlgorithmParameters into a spec and forwards: RC2, CBC and OFB go to the spec
	 * overload, and ECB, which must get null, goes to the parameterless init. A failed spec
	 * extraction becomes InvalidAlgorithmParameterException.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		logger.debug("in engineInit(int opmode, Key key, AlgorithmParameters params,SecureRandom random),opmode={}",
				opmode);
		if ((mustUseWrap) && (opmode != javax.crypto.Cipher.WRAP_MODE) && (opmode != javax.crypto.Cipher.UNWRAP_MODE)) {
			throw new InvalidKeyException("Unsupported mode: " + opmode);
		}
		if (!isExpectMode(mode)) {
			throw new InvalidKeyException("not expect mode");
		}

		this.opmode = opmode;// for restore
		if (algo == RC2) {
			RC2ParameterSpec rc2Param = null;
			try {
				rc2Param = params.getParameterSpec(RC2ParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException("get getParameterSpec fail", e);
			}
			engineInit(opmode, key, rc2Param, random);
		} else {
			if (mode == ECB_MODE) {
				if (params != null) {
					throw new InvalidAlgorithmParameterException("ecb has param");
				}
				engineInit(opmode, key, random);
			} else if (mode == CBC_MODE || mode == OFB_MODE) {
				IvParameterSpec iv = null;
				try {
					iv = params.getParameterSpec(IvParameterSpec.class);
				} catch (InvalidParameterSpecException e) {
					throw new InvalidAlgorithmParameterException("get getParameterSpec fail", e);
				}
				engineInit(opmode, key, iv, random);
			} else {
				throw new InvalidAlgorithmParameterException("unknown param");
			}
		}
	}

	/**
	 * Maps ECB, CBC and OFB without regard to case; any other name, or a mode different from one
	 * pinned by the constructor, throws and leaves the mode unchanged.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		logger.debug("in engineSetMode(String mode),mode={}",mode);
		int trueMode;
		if (mode.equalsIgnoreCase("ECB")) {
			trueMode = ECB_MODE;
		} else if (mode.equalsIgnoreCase("CBC")) {
			trueMode = CBC_MODE;
		} else if (mode.equalsIgnoreCase("OFB")) {
			trueMode = OFB_MODE;
		} else {
			logger.error("Unsupported mode {}",mode);
			throw new NoSuchAlgorithmException("Unsupported mode " + mode);
		}
		if (!isExpectMode(trueMode)) {
			throw new NoSuchAlgorithmException("not expect mode");
		}
		this.mode = trueMode;
	}

	/**
	 * Same rule as isExpectMode, applied to the padding code.
	 */
	private boolean isExpectPadding(int padding) {
		if (mustPadding == -1) {
			return true;
		} else if (mustPadding == padding) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * NoPadding maps to 1, and PKCS5Padding or PKCS7Padding map to 2, without regard to case. The
	 * OFB check sees only a mode already set by engineSetMode, so it depends on that call coming
	 * first.
	 */
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		logger.debug("in engineSetPadding(String padding),padding={}",padding);
		int truePadding;
		if (padding.equalsIgnoreCase("NoPadding")) {
			truePadding = 1;
		} else if (padding.equalsIgnoreCase("PKCS5PADDING") || padding.equalsIgnoreCase("PKCS7PADDING")) {
			if (mode == OFB_MODE) {
				throw new NoSuchPaddingException("OFB should no padding");
			}
			truePadding = 2;
		} else {
			throw new NoSuchPaddingException("Unsupported padding " + padding);
		}
		if (!isExpectPadding(truePadding)) {
			throw new NoSuchPaddingException("not expect padding");
		}
		this.padding = truePadding;
	}

	/**
	 * Passes the slice to the native cipher and returns whatever it emits; a PkiException is
	 * rethrown unchecked because this signature allows no checked cipher error.
	 */
	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		logger.debug("in engineUpdate(byte[] input, int inputOffset, int inputLen),inputOffset={},inputLen={}",
				inputOffset,inputLen);
		try {
			return cipher.update(input, inputOffset, inputLen);
		} catch (PkiException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies the update output into output at outputOffset and returns its length.
	 */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		logger.debug("in engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,int outputOffset),inputOffset={},inputLen={},outputOffset={}",
				new Object[]{inputOffset, inputLen, outputOffset});
		byte[] data = engineUpdate(input, inputOffset, inputLen);
		System.arraycopy(data, 0, output, outputOffset, data.length);
		return data.length;
	}

	/**
	 * Array-backed input is processed in one call straight from its backing array; other input is
	 * copied out in 8192-byte chunks. Results are written with put, which advances the output
	 * position.
	 */
	@Override
	protected int engineUpdate(ByteBuffer input, ByteBuffer output) throws ShortBufferException {
		logger.debug("in engineUpdate(ByteBuffer input, ByteBuffer output)");
		if ((input == null) || (output == null)) {
			throw new NullPointerException("Input and output buffers must not be null");
		}
		int inPos = input.position();
		int inLimit = input.limit();
		int inLen = inLimit - inPos;
		if (input.hasArray()) {
			byte[] inArray = input.array();
			int inOff = input.arrayOffset() + inPos;

			byte[] outputData = engineUpdate(inArray, inOff, inLen);

			// When input and output are the same buffer, only the put below moves its position.
			if (input != output) {
				input.position(inLimit); // input fully consumed
			}
			output.put(outputData, 0, outputData.length);
			return outputData.length;
		} else {// need to buffer input
			byte[] inArray = new byte[8192];
			// The chunk count is rounded up. For inLen 20000, count is 3: the loop handles two
			// full 8192-byte chunks and the remainder step handles the last 3616 bytes. For inLen
			// 8192, count is 1 and all input goes through the remainder step; for 0 nothing is
			// read.
			int count = (inLen + inArray.length - 1) / inArray.length;
			int sumLen = 0;
			int i;
			for (i = 0; i < count - 1; ++i) {
				input.get(inArray, 0, inArray.length);
				byte[] data = engineUpdate(inArray, 0, inArray.length);
				output.put(data, 0, data.length);
				sumLen += data.length;
			}
			int remLen = inLen - i * inArray.length;
			if (remLen > 0) {
				input.get(inArray, 0, remLen);
				byte[] data = engineUpdate(inArray, 0, remLen);
				output.put(data, 0, data.length);
				sumLen += data.length;
			}
			return sumLen;
		}
	}

	/**
	 * Reports the encoded key length in bits, so a 24-byte key gives 192; the algorithm is not
	 * consulted.
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		logger.debug("in engineGetKeySize(Key key)");
		if (!(key instanceof SecretKey)) {
			throw new InvalidKeyException("bad key type");
		}
		byte[] keyData = key.getEncoded();
		return keyData.length * 8;
	}

	// wrap
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		// Allowed only after an init in WRAP_MODE; the wrapping is done by Util.keywrap with the
		// init key and native code, not by the native cipher.
		if (opmode != javax.crypto.Cipher.WRAP_MODE) {
			throw new InvalidKeyException("not init wrap");
		}
		if (!(key instanceof SecretKey)) {
			throw new InvalidKeyException("bad key type");
		}
		byte[] keyData = ((SecretKey) key).getEncoded();
		try {
			return Util.keywrap(algoWithmode, false, this.key, keyData);
		} catch (PkiException e) {
			throw new InvalidKeyException("wrap fail", e);
		}
	}

	/**
	 * Unwraps with the key and native code from an UNWRAP_MODE init and returns the result as a
	 * SecretKeySpec under the caller's algorithm name; only secret keys are supported.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		if (opmode != javax.crypto.Cipher.UNWRAP_MODE) {
			throw new InvalidKeyException("not init unwrap");
		}
		if (wrappedKeyType != javax.crypto.Cipher.SECRET_KEY) {
			throw new InvalidKeyException("bad wrappedKeyType:" + wrappedKeyType);
		}
		byte[] keyData = null;
		try {
			keyData = Util.keyunwrap(algoWithmode, false, this.key, wrappedKey);
		} catch (PkiException e) {
			throw new InvalidKeyException("unwrap fail", e);
		}
		return new SecretKeySpec(keyData, wrappedKeyAlgorithm);
	}

	// 子类
	public final static class DES extends BlockCipherBase {
		/**
		 * Each encrypt/decrypt subclass below fixes one algorithm code and allows any mode and
		 * padding.
		 */
		public DES() throws PkiException {
			super(BlockCipherBase.DES);
		}
	}

	public final static class TDES extends BlockCipherBase {
		public TDES() throws PkiException {
			super(BlockCipherBase.TDES);
		}
	}

	public final static class RC2 extends BlockCipherBase {
		public RC2() throws PkiException {
			super(BlockCipherBase.RC2);
		}
	}

	public final static class AES extends BlockCipherBase {
		public AES() throws PkiException {
			super(BlockCipherBase.AES);
		}
	}

	public final static class AES_128 extends BlockCipherBase {
		public AES_128() throws PkiException {
			super(BlockCipherBase.AES_128);
		}
	}

	public final static class AES_192 extends BlockCipherBase {
		public AES_192() throws PkiException {
			super(BlockCipherBase.AES_192);
		}
	}

	public final static class AES_256 extends BlockCipherBase {
		public AES_256() throws PkiException {
			super(BlockCipherBase.AES_256);
		}
	}

	public final static class SM4 extends BlockCipherBase {
		public SM4() throws PkiException {
			super(BlockCipherBase.SM4);
		}
	}

	// for key wrap
	public final static class SM4Wrap extends BlockCipherBase {
		/**
		 * Wrap-only variants: init rejects the encrypt and decrypt opmodes, and the mode stays ECB
		 * unless engineSetMode changes it.
		 */
		public SM4Wrap() {
			super(true, BlockCipherBase.SM4);
		}
	}

	public final static class AESWrap extends BlockCipherBase {
		public AESWrap() {
			super(true, BlockCipherBase.AES);
		}
	}

	public final static class AESWrap128 extends BlockCipherBase {
		public AESWrap128() {
			super(true, BlockCipherBase.AES_128);
		}
	}

	public final static class AESWrap192 extends BlockCipherBase {
		public AESWrap192() {
			super(true, BlockCipherBase.AES_192);
		}
	}

	public final static class AESWrap256 extends BlockCipherBase {
		public AESWrap256() {
			super(true, BlockCipherBase.AES_256);
		}
	}
}
