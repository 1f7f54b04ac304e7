/*
 * Adapts a native cipher object to the JCE CipherSpi contract as a byte-oriented stream cipher.
 * Each engineInit overload checks that the key is a SecretKey, loads its encoded bytes into the
 * native cipher and starts it in the chosen direction, which is remembered in enc. Updates pass
 * bytes straight through to the native cipher. doFinal feeds the last input, appends the native
 * final output, then restarts the native cipher in the stored direction. Only ECB and NoPadding
 * are accepted, no IV or parameters exist, the block size is 1 and the output size equals the
 * input size.
 */
package net.belrerix.pki.jce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PkiException;

class StreamCipherBase extends CipherSpi {
    /**
     * Native cipher that every engine call delegates to; the constructor sets it once.
     */
    private Cipher cipher = null;
    /**
     * True only after init with ENCRYPT_MODE; reinit reuses it so each doFinal restarts the cipher
     * in the same direction.
     */
    private boolean enc;

    private final Logger logger = LoggerFactory.getLogger(StreamCipherBase.class);

    StreamCipherBase(Cipher cipher) {
        logger.debug("new StreamCipherBase()");
        this.cipher = cipher;
    }

    /**
     * Joins update output and final output into one array, so 5 input bytes giving 5 update bytes
     * and 0 final bytes return 5 bytes. A PkiException becomes a BadPaddingException, so callers
     * only see JCE exception types.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        logger.debug("in engineDoFinal(byte[] input, int inputOffset, int inputLen),inputOffset={},inputLen={}", inputOffset, inputLen);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] data = cipher.update(input, inputOffset, inputLen);
            out.write(data);

            data = cipher.doFinal();
            out.write(data);
        } catch (IOException e1) {
            logger.error("io error", e1);
            //should never happen
            throw new RuntimeException(e1);
        } catch (PkiException e2) {
            logger.error("cipher fail", e2);
            throw new BadPaddingException(e2.getMessage());
        }
        // The native cipher is set up again with the same key and direction, so the object can be
        // used again without init.
        reinit();
        return out.toByteArray();
    }

    /**
     * The caller must leave room in output from outputOffset for the update output plus the final
     * output; otherwise arraycopy throws IndexOutOfBoundsException.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        logger.debug("in engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,int outputOffset),inputOffset={},inputLen={},outputOffset={}", new Object[]{inputOffset, inputLen, outputOffset});
        try {
            byte[] data = cipher.update(input, inputOffset, inputLen);
            int dataLen = data.length;
            System.arraycopy(data, 0, output, outputOffset, dataLen);
            data = cipher.doFinal();
            System.arraycopy(data, 0, output, outputOffset + dataLen, data.length);
        } catch (PkiException e) {
            logger.error("cipher fail", e);
            throw new BadPaddingException(e.getMessage());
        }
        reinit();
        // The reported count is inputLen, which equals the bytes written when the update and final
        // outputs together are as long as the input.
        return inputLen;
    }

    /**
     * Passes only the direction; the key loaded by setKey in init is not sent again. A failure is
     * logged and not rethrown, so the calling doFinal still returns its result.
     */
    private void reinit() {
        try {
            cipher.init(enc);
        } catch (PkiException e) {
            logger.error("cipher fail", e);
        }
    }

    protected int engineGetBlockSize() {
        logger.debug("in engineGetBlockSize()");
        // One-byte blocks match a stream cipher, so there are no partial blocks to buffer.
        return 1;
    }

    protected byte[] engineGetIV() {
        logger.debug("in engineGetIV()");
        return null;
    }

    protected int engineGetOutputSize(int inputLen) {
        logger.debug("in engineGetOutputSize(int inputLen),inputLen={}", inputLen);
        // No padding or tag is added, so the output is sized exactly like the input.
        return inputLen;
    }

    /**
     * Key size in bits comes from the encoded length; a 16-byte key gives 16 * 8 = 128.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        logger.debug("in engineGetKeySize(Key key)");
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException("bad key type");
        }
        byte[] keyData = key.getEncoded();
        return keyData.length * 8;
    }

    protected AlgorithmParameters engineGetParameters() {
        logger.debug("in engineGetParameters()");
        return null;
    }

    /**
     * The key is loaded before the direction is started. Opmodes other than encrypt or decrypt,
     * such as wrap or unwrap, are rejected only after setKey has run.
     */
    private void init(int opmode, Key key) throws InvalidKeyException {
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException("bad key type");
        }

        byte[] keyData = key.getEncoded();

        try {
            cipher.setKey(keyData);
            // This is computed before the mode check, so a rejected opmode leaves enc false.
            enc = opmode == javax.crypto.Cipher.ENCRYPT_MODE;
            if (opmode == javax.crypto.Cipher.DECRYPT_MODE) {
                cipher.init(false);
            } else if (opmode == javax.crypto.Cipher.ENCRYPT_MODE) {
                cipher.init(true);
            } else {
                throw new InvalidKeyException("Unsupported mode: " + opmode);
            }
        } catch (PkiException e1) {
            logger.error("cipher fail", e1);
            throw new InvalidKeyException(e1);
        }
    }

    /**
     * The SecureRandom is not used, since this cipher has no IV to generate.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        logger.debug("in engineInit(int opmode, Key key, SecureRandom random),opmode={}", opmode);
        init(opmode, key);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        logger.debug("in engineInit(int opmode, Key key, AlgorithmParameterSpec params,SecureRandom random),opmode={}", opmode);
        // Only null is allowed here, because the cipher takes no parameters; any spec at all is
        // rejected.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("bad AlgorithmParameterSpec");
        }
        init(opmode, key);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        logger.debug("in engineInit(int opmode, Key key, AlgorithmParameters params,SecureRandom random),opmode={}", opmode);
        if (params != null) {
            throw new InvalidAlgorithmParameterException("bad AlgorithmParameterSpec");
        }
        init(opmode, key);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        logger.debug("in engineSetMode(String mode),mode={}", mode);
        // The match ignores case, so "ecb" is accepted and "CBC" throws.
        if (!mode.equalsIgnoreCase("ECB")) {
            logger.error("Unsupported mode {}", mode);
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        logger.debug("in engineSetPadding(String padding),padding={}", padding);
        // Only NoPadding, in any case, is accepted, since a stream cipher output is exactly as
        // long as its input.
        if (!padding.equalsIgnoreCase("NoPadding")) {
            throw new NoSuchPaddingException("Unsupported padding " + padding);
        }
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        logger.debug("in engineUpdate(byte[] input, int inputOffset, int inputLen),inputOffset={},inputLen={}", inputOffset, inputLen);
        try {
            // A PkiException is wrapped in an unchecked exception because this overload declares
            // no checked exceptions.
            return cipher.update(input, inputOffset, inputLen);
        } catch (PkiException e) {
            throw new RuntimeException(e);
        }
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        logger.debug("in engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,int outputOffset),inputOffset={},inputLen={},outputOffset={}", new Object[]{inputOffset, inputLen, outputOffset});
        byte[] data = engineUpdate(input, inputOffset, inputLen);
        // The caller must leave data.length bytes free from outputOffset; the count returned is
        // the native output length, not inputLen.
        System.arraycopy(data, 0, output, outputOffset, data.length);
        return data.length;
    }

    /**
     * Binds a fixed native algorithm id through a public no-argument constructor, which a JCE
     * provider needs to create the instance.
     */
    public final static class RC4 extends StreamCipherBase {
        public RC4() throws PkiException {
            // native algorithm id of RC4
            super(new Cipher(25165824));
        }
    }

}
