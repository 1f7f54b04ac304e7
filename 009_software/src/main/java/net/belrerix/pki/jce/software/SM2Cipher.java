/*
 * Adapts the library's SM2 public-key encryption to the JCE Cipher interface. init checks the mode
 * and the key: encryption needs an SM2 public key and a random source, and decryption needs an SM2
 * key pair taken from a private key. Update calls only buffer input. doFinal then encrypts or
 * decrypts the whole buffer at once and clears it, so the instance can be reused after a final
 * call. Mode and padding accept only ECB and NoPadding, and algorithm parameters passed to init
 * are ignored.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;

public final class SM2Cipher extends CipherSpi {

	/**
	 * Set only in encrypt mode; the decrypt path reaches the public key through the key pair
	 * instead.
	 */
	private ECCPublicKey sm2PublicKey;
	private ECCKeyPair sm2PrivateKey;
	private JCESecureRandomGenerator jceRandGenerator;
	private boolean enc;
	private ByteArrayOutputStream stream;

    /**
     * Fields from an earlier init are not cleared, but enc decides which key is used. A new buffer
     * is created on every successful init, so leftover input from a previous operation is dropped.
     */
    private void init(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        if (opmode == Cipher.DECRYPT_MODE) {
            if(!(key instanceof PrivateKey)) {
            	throw new InvalidKeyException("bad key,not private key");
            }
            PrivateKey privKey = (PrivateKey)key;
            sm2PrivateKey = ECPrivateKey.GetECPrivateKey(privKey);
            if(!sm2PrivateKey.isSM2()) {
            	throw new InvalidKeyException("not sm2 private key");
            }
            this.enc = false;
        } else if (opmode == Cipher.ENCRYPT_MODE) {
            if(!(key instanceof PublicKey)) {
            	throw new InvalidKeyException("bad key,not public key");
            }
            PublicKey pubKey = (PublicKey)key;
            try {
            	sm2PublicKey = ECPublicKey.GetECCPublicKey(pubKey);
			} catch (PkiException e) {
				throw new InvalidKeyException(e);
			}
            if (!sm2PublicKey.isSM2()) {
            	throw new InvalidKeyException("not sm2 public key");
            }
            // Without a caller-supplied source, the generator's getInstance default is used.
            if(random == null) {
            	jceRandGenerator = JCESecureRandomGenerator.getInstance();
            }else {
            	jceRandGenerator = new JCESecureRandomGenerator(random);
            }
            this.enc = true;
        } else {
            // Modes other than encrypt and decrypt, such as wrap or unwrap, are rejected.
            throw new InvalidKeyException("Unsupported mode: " + opmode);
        }
        this.stream = new ByteArrayOutputStream();
    }

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		// A null input is allowed, so doFinal can finish using only what the update calls
		// buffered.
		if(input != null) {
			this.stream.write(input, inputOffset, inputLen);
		}
		input = this.stream.toByteArray();
		// The buffer is cleared before processing, so a failed encrypt or decrypt still discards
		// the buffered input.
		this.stream.reset();

		if(enc) {
			net.belrerix.pki.algorithm.ecc.SM2Cipher encRet = sm2PublicKey.SM2Encrypt(input, this.jceRandGenerator);
			if(encRet == null)
				throw new BadPaddingException("encrypt fail");
			
			return encRet.encode();
		}else {
			// The ciphertext is parsed on the curve of the private key's own public key. Bytes
			// that do not parse as an SM2 ciphertext raise BadPaddingException instead of reaching
			// decryption.
			net.belrerix.pki.algorithm.ecc.SM2Cipher cipher = net.belrerix.pki.algorithm.ecc.SM2Cipher.parse(this.sm2PrivateKey.getPublicKey().getCurve(), input);
			if(cipher == null) {
				throw new BadPaddingException("decrypt fail,not SM2Cipher");
			}
			byte[] ret = this.sm2PrivateKey.SM2Decrypt(cipher);
			if(ret == null) {
				throw new BadPaddingException("decrypt fail");
			}
			return ret;
		}
	}
	
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		// The output is computed before the size check, so with a short buffer the previously
		// buffered input is put back and the call can be retried with a larger buffer.
		byte[] pending = this.stream.toByteArray();
		byte[] result = engineDoFinal(input, inputOffset, inputLen);
		if(outputOffset+result.length > output.length) {
			this.stream.write(pending, 0, pending.length);
			throw new ShortBufferException("output too small");
		}
		
		System.arraycopy(result, 0, output, outputOffset, result.length);
		// The temporary result array is zeroed once it has been copied, so the output bytes are
		// not left in it.
		for(int i=0;i<result.length;i++) {
			result[i] = 0;
		}
		return result.length;
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// Adds a fixed 96 + 32 = 128 bytes to the input length; for example, 20 input bytes give
		// 148.
		return inputLen + 96 + 32;
	}
	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		init(opmode, key, random);
	}
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		init(opmode, key, random);
	}
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		init(opmode, key, random);
	}
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!mode.equalsIgnoreCase("ECB")) {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
	}
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (!padding.equalsIgnoreCase("NoPadding")) {
            throw new NoSuchPaddingException("Unsupported padding " + padding);
        }
	}
	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// No output is produced here because all data is held for doFinal, which is why the array
		// form returns an empty array and the buffer form returns 0.
		stream.write(input, inputOffset, inputLen);
		return new byte[] { };
	}
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		stream.write(input, inputOffset, inputLen);
		return 0;
	}
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Reports the curve's field size in bits, for example 256 for a curve over a 256-bit
		// field. Only the standard JCE EC key interfaces are accepted.
		if (key instanceof java.security.interfaces.ECPublicKey) {
			java.security.interfaces.ECPublicKey ecKey = (java.security.interfaces.ECPublicKey)key;
			return ecKey.getParams().getCurve().getField().getFieldSize();
		}else if(key instanceof java.security.interfaces.ECPrivateKey) {
			java.security.interfaces.ECPrivateKey ecKey = (java.security.interfaces.ECPrivateKey)key;
			return ecKey.getParams().getCurve().getField().getFieldSize();
		}
		throw new InvalidKeyException("unsupported key");
	}
}
