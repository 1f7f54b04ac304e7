/*
 * Implements a JCE cipher that buffers all input and runs one EC public-key encryption or
 * private-key decryption over the whole message at doFinal. init picks the direction and key and
 * creates a fresh buffer, so it must run before any update or doFinal. update only appends to that
 * buffer and never returns output. After each doFinal the buffer is emptied, leaving the cipher as
 * just initialized, with the same key. Mode is limited to ECB and padding to NoPadding.
 */
package net.belrerix.pki.jce;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;

public final class SM2Cipher extends CipherSpi {
	/**
	 * Algorithm code passed unchanged to the key's encrypt and decrypt calls.
	 */
	private int algo = 64;
	private boolean enc = true;
	private ECPrivateKey privKey;
	private ECPublicKey pubKey;
	private ByteArrayOutputStream stream;//追加模式
	private final Logger logger = LoggerFactory.getLogger(SM2Cipher.class);

	public SM2Cipher() {
		logger.debug("new SM2Cipher()");
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		logger.debug("in engineDoFinal(byte[] input, int inputOffset, int inputLen),inputOffset={},inputLen={}",inputOffset,inputLen);
		update(input, inputOffset, inputLen);
		byte[] buffer = stream.toByteArray();
		//doFinal之后恢复到init时的状态
		stream.reset();
		if (enc) {
			try {
				return pubKey.encrypt(algo, buffer, 0, buffer.length);
			} catch (Exception e) {
				logger.error("sm2 encrypt fail",e);
				throw new IllegalBlockSizeException("sm2 encrypt fail");
			}
		} else {
			try {
				return privKey.decrypt(algo, buffer);
			} catch (Exception e) {
				logger.error("sm2 decrypt fail",e);
				throw new IllegalBlockSizeException("sm2 decrypt fail");
			}
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		logger.debug("in engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,int outputOffset),inputOffset={},inputLen={},outputOffset={}",new Object[]{inputOffset,inputLen,outputOffset});
		// The buffer contents are saved first because the three-argument doFinal empties the
		// buffer.
		byte[] pending = stream.toByteArray();
		byte[] data = engineDoFinal(input, inputOffset, inputLen);
		// The size check runs after the operation, so with a short buffer the previously buffered
		// input is put back and the call can be retried with a larger buffer.
		if (outputOffset + data.length > output.length) {
			stream.reset();
			stream.write(pending, 0, pending.length);
			throw new ShortBufferException("output too small");
		}
		System.arraycopy(data, 0, output, outputOffset, data.length);//报错的情况下，不做清除操作
		// The temporary result is zeroed after copying, so the output remains only in the caller's
		// array.
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}
		return data.length;
	}

	@Override
	protected int engineGetBlockSize() {
		logger.debug("in engineGetBlockSize()");
		// Zero block size: the whole message is handled as one unit.
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		logger.debug("in engineGetIV()");
		return null;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		logger.debug("in engineGetOutputSize(int inputLen),inputLen={}",inputLen);
		if (enc == true) {
			// Only inputLen counts, not bytes already buffered by update. For a 256-bit key and 10
			// input bytes: 10 + 128 + (256+7)/4 = 10 + 128 + 65 = 203.
			return inputLen + 128 + (pubKey.getKeyBits() + 7) / 4;
		}
		return inputLen;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		logger.debug("in engineGetParameters()");
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		logger.debug("in engineInit(int opmode, Key key, SecureRandom random),opmode={}",opmode);
		// The random source is ignored, and the two variants below also ignore their parameters.
		init(opmode, key);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		logger.debug("in engineInit(int opmode, Key key, AlgorithmParameterSpec params,SecureRandom random),opmode={}",opmode);
		init(opmode, key);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		logger.debug("in engineInit(int opmode, Key key, AlgorithmParameters params,SecureRandom random),opmode={}",opmode);
		init(opmode, key);
	}

	/**
	 * Decryption takes this package's ECPrivateKey or converts a JDK EC private key. Encryption
	 * takes this package's ECPublicKey or any key in X.509 format, parsed from its encoded bytes.
	 * Any other mode, such as wrap or unwrap, is rejected.
	 */
	private void init(int opmode, Key key) throws InvalidKeyException {
		if (opmode == Cipher.DECRYPT_MODE) {//私钥解密
			if (key instanceof ECPrivateKey) {
				privKey = (ECPrivateKey) key;
			} else if (key instanceof java.security.interfaces.ECPrivateKey) {
				try {
					privKey = new ECPrivateKey((java.security.interfaces.ECPrivateKey) key);
				} catch (Exception e1) {
					logger.error("unsupport ecc keypair");
					throw new InvalidKeyException("unsupport ecc keypair", e1);
				}
			} else {
				logger.error("key is not ECPrivateKey");
				throw new InvalidKeyException("bad private key type");
			}
			this.enc = false;
		} else if (opmode == Cipher.ENCRYPT_MODE) {//公钥加密
			// enc is set before the key is checked, so a failed encrypt init still leaves enc
			// true.
			this.enc = true;
			if (key instanceof ECPublicKey) {
				pubKey = (ECPublicKey) key;
			} else if ("X.509".equals(key.getFormat())) {
				byte[] encode = key.getEncoded();
				if (encode == null) {
					logger.error("key encode fail");
					throw new InvalidKeyException("Unsupported public key");
				}
				pubKey = null;
				try {
					pubKey = new ECPublicKey(encode);
				} catch (Exception e) {
					logger.error("new ECPublicKey fail",e);
					throw new InvalidKeyException("Unsupported public key");

				}
			} else {
				logger.error("key is not ECPublicKey,key={}",key);
				throw new InvalidKeyException("bad public key type");
			}
		} else {
			logger.error("Unsupported mode: {}",opmode);
			throw new InvalidKeyException("Unsupported mode: " + opmode);
		}
		// Input buffered under an earlier init is discarded; this point is reached only when init
		// succeeds.
		this.stream = null;
		this.stream = new ByteArrayOutputStream();
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		logger.debug("in engineSetMode(String mode),mode={}",mode);
		// Case is ignored; only ECB is accepted.
		if (mode.equalsIgnoreCase("ECB") == false) {
			logger.error("Unsupported mode {}",mode);
			throw new NoSuchAlgorithmException("Unsupported mode " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		logger.debug("in engineSetPadding(String padding),padding={}",padding);
		if (padding.equalsIgnoreCase("NoPadding") == false) {
			logger.error("Unsupported padding {}",padding);
			throw new NoSuchPaddingException("Unsupported padding " + padding);
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		logger.debug("in engineUpdate(byte[] input, int inputOffset, int inputLen),inputOffset={},inputLen={}",inputOffset,inputLen);
		update(input, inputOffset, inputLen);
		// Output arrives only at doFinal, so update returns an empty array here and 0 in the
		// variant below.
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		logger.debug("in engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,int outputOffset),inputOffset={},inputLen={},outputOffset={}",new Object[]{inputOffset,inputLen,outputOffset});
		update(input, inputOffset, inputLen);
		return 0;
	}

	private void update(byte[] input, int inputOffset, int inputLen) {
		stream.write(input, inputOffset, inputLen);
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		logger.debug("in engineGetKeySize(Key key)");
		if (key instanceof ECPrivateKey) {
			return ((ECPrivateKey) key).getKeyBits();
		} else if (key instanceof ECPublicKey) {
			return ((ECPublicKey) key).getKeyBits();
		} else if (key instanceof java.security.interfaces.ECPublicKey) {
			java.security.interfaces.ECPublicKey ecc = (java.security.interfaces.ECPublicKey) key;
			return ecc.getParams().getCurve().getField().getFieldSize();
		}
		logger.error("unsupported key");
		throw new InvalidKeyException("unsupported key");
	}
}
