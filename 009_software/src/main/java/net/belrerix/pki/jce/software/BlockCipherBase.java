/*
 * Adapts the library's AES and SM4 block ciphers to the JCE CipherSpi contract in ECB, CBC, OFB or
 * GCM mode, and adds key wrapping. engineSetMode and engineSetPadding set the mode flags and a
 * padding object. An engineInit overload then checks the operation mode and key, builds the raw
 * cipher and one mode object, and stores opmode. engineUpdate and engineDoFinal dispatch on the
 * mode flags to that object, except in GCM, which buffers input and AAD in two streams and
 * processes everything at doFinal, appending the tag to the ciphertext. The nested classes fix the
 * algorithm, an optional required key length in bytes, and a wrap-only flag.
 */
package net.belrerix.pki.jce.software;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.KeyWrap;
import net.belrerix.pki.algorithm.blockcipher.ICipher;
import net.belrerix.pki.algorithm.blockcipher.mode.CBC;
import net.belrerix.pki.algorithm.blockcipher.mode.ECB;
import net.belrerix.pki.algorithm.blockcipher.mode.GCM;
import net.belrerix.pki.algorithm.blockcipher.mode.IPadding;
import net.belrerix.pki.algorithm.blockcipher.mode.NoPadding;
import net.belrerix.pki.algorithm.blockcipher.mode.OFB;
import net.belrerix.pki.algorithm.blockcipher.mode.Pkcs7Padding;

/**
 * 分组密码算法实现,gcm模式密文后直接追加tag值
 */
public class BlockCipherBase extends CipherSpi {
    /**
     * Algorithm selectors stored in algo; engineInit builds AES only for the AES value and SM4 for
     * any other value.
     */
    private static final int AES = 1;
    private static final int SM4 = 2;
    /*-------------------------------------------------------------------------*/
    private int algo;
    /**
     * The length is counted in bytes of key.getEncoded(), e.g. 32 for AES256.
     */
    private int mustKeyLen = -1;        //-1为不限制key长度
    /**
     * The default when engineSetPadding is never called; it is handed to the ECB or CBC object at
     * init, so a padding change only takes effect at the next init.
     */
    private IPadding paddingObject = new NoPadding();
    /**
     * Set from the parameter spec by CBC, OFB and GCM init; an ECB or wrap init leaves the
     * previous value in place.
     */
    private byte[] iv = null;
    /**
     * Only the object that matches the current mode flag is used; the others keep whatever an
     * earlier init left in them.
     */
    private ECB ecbObject = null;
    private CBC cbcObject = null;
    private OFB ofbObject = null;
    private GCM gcmObject = null;
    private ByteArrayOutputStream aadStream;    //gcm附加数据
    private ByteArrayOutputStream inStream;    //gcm输入数据
    /**
     * Exactly one of these four flags is true, because engineSetMode switches them together; ECB
     * is the default, so a cipher with no mode set behaves as ECB.
     */
    private boolean isEcb = true;
    private boolean isCbc = false;
    private boolean isOfb = false;
    private boolean isGcm = false;
    /**
     * Written by every engineInit overload after its mode check; update, doFinal, wrap and unwrap
     * all branch on it.
     */
    private int opmode = Cipher.ENCRYPT_MODE;      //2:解密  1:加密
    /**
     * Created only by a WRAP_MODE or UNWRAP_MODE init, and used by engineWrap and engineUnwrap.
     */
    private KeyWrap keyWrapObj = null;
    /**
     * When true, every engineInit overload rejects any opmode other than WRAP_MODE and
     * UNWRAP_MODE.
     */
    private boolean mustUseWrap = false;    //该算法对象是否只能用于密钥包装

    /**
     * 构造方法
     *
     * @param algo 算法
     */
    protected BlockCipherBase(int algo) {
        super();
        this.algo = algo;
    }

    /**
     * mustKeyLen is a key length in bytes that init enforces through matchKeyLength.
     */
    protected BlockCipherBase(int algo, int mustKeyLen) {
        super();
        this.algo = algo;
        this.mustKeyLen = mustKeyLen;
    }

    /**
     * Used by the wrap classes; the leading boolean sets mustUseWrap.
     */
    protected BlockCipherBase(boolean mustUseWrap, int algo, int mustKeyLen) {
        super();
        this.algo = algo;
        this.mustKeyLen = mustKeyLen;
        this.mustUseWrap = mustUseWrap;
    }

    /*-------------------------------------------------------------------------*/
    //检查密钥长度
    private boolean matchKeyLength(int keyLength) {
        // Example: AES192 has mustKeyLen 24, so a 16-byte key returns false and init throws
        // InvalidKeyException; the plain AES and SM4 classes pass -1 and accept any length here.
        if (mustKeyLen == -1) {
            return true;
        } else {
            return this.mustKeyLen == keyLength;
        }
    }

    /*-------------------------------------------------------------------------*/
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null input is treated as empty, so doFinal(null) only processes data that is already
        // buffered or pending.
        if (input == null) {
            input = new byte[0];
        }

        // Each non-GCM branch runs update and then final into out, and then re-inits the mode
        // object for the same direction, so the next operation starts from the state right after
        // engineInit.
        if (isEcb) {
            if (ecbObject == null) {
                throw new BadPaddingException("not init");
            }

            try {
                if (opmode == Cipher.ENCRYPT_MODE) {
                    ecbObject.encryptUpdate(input, inputOffset, inputLen, out);
                    ecbObject.encryptFinal(out);
                    // Back to the state after init, so the cipher can be used again without a new init.
                    ecbObject.encryptInit();
                } else if (opmode == Cipher.DECRYPT_MODE) {
                    ecbObject.decryptUpdate(input, inputOffset, inputLen, out);
                    ecbObject.decryptFinal(out);
                    ecbObject.decryptInit();
                } else {
                    throw new RuntimeException("not init");
                }
            } catch (Exception e0) {
                // Any failure, padding errors included, is reported as BadPaddingException in ECB
                // and CBC, while OFB and GCM throw RuntimeException.
                throw new BadPaddingException("encrypt fail");
            }
        } else if (isCbc) {
            if (cbcObject == null) {
                throw new BadPaddingException("not init");
            }

            try {
                if (opmode == Cipher.ENCRYPT_MODE) {
                    cbcObject.encryptUpdate(input, inputOffset, inputLen, out);
                    cbcObject.encryptFinal(out);
                    cbcObject.encryptInit();
                } else if (opmode == Cipher.DECRYPT_MODE) {
                    cbcObject.decryptUpdate(input, inputOffset, inputLen, out);
                    cbcObject.decryptFinal(out);
                    cbcObject.decryptInit();
                } else {
                    throw new RuntimeException("not init");
                }
            } catch (Exception e0) {
                throw new BadPaddingException("decrypt fail");
            }
        } else if (isOfb) {
            if (ofbObject == null) {
                throw new RuntimeException("not init");
            }

            try {
                if (opmode == Cipher.ENCRYPT_MODE) {
                    ofbObject.encryptUpdate(input, inputOffset, inputLen, out);
                    ofbObject.encryptFinal(out);
                    ofbObject.encryptInit();
                } else if (opmode == Cipher.DECRYPT_MODE) {
                    ofbObject.decryptUpdate(input, inputOffset, inputLen, out);
                    ofbObject.decryptFinal(out);
                    ofbObject.decryptInit();
                } else {
                    throw new RuntimeException("not init");
                }
            } catch (Exception e0) {
                throw new RuntimeException("decrypt fail");
            }

        } else if (isGcm) {
            if (gcmObject == null) {
                throw new RuntimeException("not init");
            }
            // Earlier engineUpdate calls only buffered their input, so appending this last chunk
            // gives the whole message; both buffers are emptied before processing so nothing
            // carries into a later operation.
            inStream.write(input, inputOffset, inputLen);
            byte[] realIn = inStream.toByteArray();
            byte[] aad = aadStream.toByteArray();
            inStream.reset();
            aadStream.reset();
            gcmObject.setAad(aad);

            if (opmode == Cipher.ENCRYPT_MODE) {
                byte[] cipher = null;
                try {
                    cipher = gcmObject.encrypt(realIn);
                } catch (PkiException e) {
                    throw new RuntimeException("encrypt fail", e);
                }
                byte[] tag = gcmObject.getTag();
                // The IV must not be used again for encryption; a new init is required.
                this.gcmObject = null;
                // Output is the ciphertext followed by the tag, e.g. 10 bytes of plaintext with a
                // 16-byte tag give 26 bytes.
                byte[] underJavaRet = new byte[cipher.length + tag.length];
                System.arraycopy(cipher, 0, underJavaRet, 0, cipher.length);
                System.arraycopy(tag, 0, underJavaRet, cipher.length, tag.length);
                return underJavaRet;
            } else if (opmode == Cipher.DECRYPT_MODE) {
                // getTlen is in bytes because init passed tLen / 8, e.g. a 128-bit spec gives 16.
                int tLen = gcmObject.getTlen(); //tLen
                // Example: a 40-byte input with a 16-byte tag splits into ciphertext at 0..23 and
                // tag at 24..39; gcmObject is kept here, unlike in encryption, so another decrypt
                // can follow without a new init.
                if (realIn.length < tLen) {
                    throw new RuntimeException("bad cipher length");
                }
                //剥离tag
                byte[] tag = new byte[tLen];
                System.arraycopy(realIn, realIn.length - tLen, tag, 0, tLen);
                //解密
                try {
                    return gcmObject.decrypt(realIn, 0, realIn.length - tLen, tag);
                } catch (PkiException e) {
                    throw new RuntimeException("decrypt fail", e);
                }
            } else {
                throw new RuntimeException("not init");
            }
        } else {
            throw new RuntimeException("not init");
        }
        return out.toByteArray();
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // Produces the complete result through the array overload, then copies it into output
        // starting at outputOffset.
        byte[] tmp = engineDoFinal(input, inputOffset, inputLen);
        if ((outputOffset + tmp.length) > output.length) {
            throw new ShortBufferException("output too small");
        }
        System.arraycopy(tmp, 0, output, outputOffset, tmp.length);
        //清掉无用信息
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = 0;
        }
        return tmp.length;
    }

    @Override
    protected int engineGetBlockSize() {
        // AES and SM4 both have 128-bit blocks, so 16 bytes holds for either algorithm; the PKCS#7
        // padding object is sized from this value.
        return 16;
    }

    /**
     * 返回内部保存的iv值
     */
    @Override
    protected byte[] engineGetIV() {
        // Returns the stored array itself rather than a copy; it stays null until a CBC, OFB or
        // GCM init sets it.
        return iv;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // A fixed margin over the input length rather than an exact size, e.g. 100 input bytes
        // give 164 for GCM and 132 for the other modes.
        if (isGcm) {
            return inputLen + 16 * 4;
        } else {
            return inputLen + 16 * 2;
        }
    }

    /**
     * 获取算法参数  只有AES SM4算法并且CBC或OFB模式会返回
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        // ECB and GCM always get null here; for CBC and OFB, AlgorithmParameters.getInstance looks
        // the name up in the installed providers, and any failure there or in init returns null
        // instead of throwing.
        if (isCbc || isOfb) {
            try {
                AlgorithmParameters out;
                if (this.algo == BlockCipherBase.AES) {
                    out = AlgorithmParameters.getInstance("AES");
                } else if (this.algo == BlockCipherBase.SM4) {
                    out = AlgorithmParameters.getInstance("SM4");
                } else {
                    return null;
                }
                out.init(new IvParameterSpec(iv));
                return out;
            } catch (Exception e) {
                return null;    //认为这个错误可忽略
            }
        }
        return null;
    }

    /*-------------------------------------------------------------------------*/
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // This overload carries no IV, and the ECB check runs first, so even a wrap init made
        // through this overload needs ECB as the current mode.
        if (!this.isEcb) {
            throw new InvalidKeyException("not ecb mode");
        }
        //加强密钥包装算法检查
        if (this.mustUseWrap) {
            // For the wrap-only classes, plain encryption and decryption are refused before any
            // other check.
            if (opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE) {
                throw new InvalidKeyException("Unsupported mode: " + opmode);
            }
        }
        if (opmode != Cipher.DECRYPT_MODE
                && opmode != Cipher.ENCRYPT_MODE
                && opmode != Cipher.WRAP_MODE
                && opmode != Cipher.UNWRAP_MODE
        ) {
            throw new InvalidKeyException("Unsupported mode: " + opmode);
        }
        this.opmode = opmode;
        //检查密钥类型
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException("bad key type");
        }
        //检查密钥长度是否匹配
        byte[] keyBytes = key.getEncoded();
        if (!matchKeyLength(keyBytes.length)) {
            throw new InvalidKeyException("bad key");
        }
        //创建对象
        try {
            ICipher obj = null;
            if (this.algo == BlockCipherBase.AES) {
                obj = new net.belrerix.pki.algorithm.blockcipher.AES(keyBytes);
            } else {
                obj = new net.belrerix.pki.algorithm.blockcipher.SM4(keyBytes);
            }
            // Padding is read from paddingObject at this point, so engineSetPadding must be called
            // before init to take effect.
            if (opmode == Cipher.ENCRYPT_MODE) {    //ECB加密
                this.ecbObject = new net.belrerix.pki.algorithm.blockcipher.mode.ECB(obj, paddingObject);
                this.ecbObject.encryptInit();
            } else if (opmode == Cipher.DECRYPT_MODE) {//ECB解密
                this.ecbObject = new net.belrerix.pki.algorithm.blockcipher.mode.ECB(obj, paddingObject);
                this.ecbObject.decryptInit();
            } else if (opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE) {
                // Wrap and unwrap use the raw cipher directly, so no ECB object is created for
                // them.
                this.keyWrapObj = new net.belrerix.pki.algorithm.KeyWrap(obj);
            }
        } catch (PkiException e0) {
            throw new InvalidKeyException("bad key");
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        //加强密钥包装算法检查
        if (this.mustUseWrap) {
            if (opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE) {
                throw new InvalidKeyException("Unsupported mode: " + opmode);
            }
        }
        if (opmode != Cipher.DECRYPT_MODE
                && opmode != Cipher.ENCRYPT_MODE
                && opmode != Cipher.WRAP_MODE
                && opmode != Cipher.UNWRAP_MODE
        ) {
            throw new InvalidKeyException("Unsupported mode: " + opmode);
        }
        this.opmode = opmode;
        //检查密钥类型
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException("bad key type");
        }
        //检查密钥长度是否匹配
        byte[] keyBytes = key.getEncoded();
        if (!matchKeyLength(keyBytes.length)) {
            throw new InvalidKeyException("bad key");
        }
        try {
            ICipher obj = null;
            if (this.algo == BlockCipherBase.AES) {
                obj = new net.belrerix.pki.algorithm.blockcipher.AES(keyBytes);
            } else {
                obj = new net.belrerix.pki.algorithm.blockcipher.SM4(keyBytes);
            }
            //密钥包装算法
            if (opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE) {
                // Key wrapping takes no parameters, and this branch comes before the mode flags
                // are checked, so in this overload wrapping works whatever mode is selected.
                if (params != null) {
                    if (opmode == Cipher.WRAP_MODE) {
                        throw new InvalidAlgorithmParameterException("wrap has param");
                    } else {
                        throw new InvalidAlgorithmParameterException("unwrap has param");
                    }
                }
                this.keyWrapObj = new net.belrerix.pki.algorithm.KeyWrap(obj);
                return;
            }
            if (this.isEcb) {
                if (params != null) {
                    throw new InvalidAlgorithmParameterException("ecb has param");
                }
                this.ecbObject = new net.belrerix.pki.algorithm.blockcipher.mode.ECB(obj, paddingObject);
                if (opmode == Cipher.ENCRYPT_MODE) {
                    this.ecbObject.encryptInit();
                } else {
                    this.ecbObject.decryptInit();
                }
            } else if (isCbc || isOfb) {    //CBC模式和OFB模式
                // A null params also fails the instanceof test, so CBC and OFB always require an
                // IV.
                if (!(params instanceof IvParameterSpec)) {
                    throw new InvalidAlgorithmParameterException("not iv param");
                }
                IvParameterSpec ivParam = (IvParameterSpec) params;
                this.iv = ivParam.getIV();
                // OFB receives no padding object, which matches engineSetPadding refusing PKCS
                // padding for OFB.
                if (isCbc) {
                    this.cbcObject = new net.belrerix.pki.algorithm.blockcipher.mode.CBC(obj, iv, paddingObject);
                    if (opmode == Cipher.ENCRYPT_MODE) {
                        this.cbcObject.encryptInit();
                    } else {
                        this.cbcObject.decryptInit();
                    }
                } else {
                    this.ofbObject = new net.belrerix.pki.algorithm.blockcipher.mode.OFB(obj, iv);
                    if (opmode == Cipher.ENCRYPT_MODE) {
                        this.ofbObject.encryptInit();
                    } else {
                        this.ofbObject.decryptInit();
                    }
                }
            } else if (isGcm) {    //GCM模式
                if (!(params instanceof GCMParameterSpec)) {
                    throw new InvalidAlgorithmParameterException("not iv param");
                }
                GCMParameterSpec gcmParams = (GCMParameterSpec) params;
                int tLen = gcmParams.getTLen();
                // GCMParameterSpec gives the tag length in bits, and it must be a whole number of
                // bytes, e.g. 96 is accepted and becomes 12 while 100 is rejected.
                if (tLen % 8 != 0) {
                    throw new InvalidAlgorithmParameterException("bad tLen");
                }
                this.iv = gcmParams.getIV();
                this.gcmObject = new net.belrerix.pki.algorithm.blockcipher.mode.GCM(obj, iv, tLen / 8);
                // Every GCM init creates fresh AAD and input buffers, so data from an abandoned
                // operation is dropped.
                this.aadStream = new ByteArrayOutputStream();
                this.inStream = new ByteArrayOutputStream();
            }
        } catch (PkiException e0) {
            throw new InvalidKeyException("bad key or iv");
        }

    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        //加强密钥包装算法检查
        if (this.mustUseWrap) {
            if (opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE) {
                throw new InvalidKeyException("Unsupported mode: " + opmode);
            }
        }
        if (opmode != Cipher.DECRYPT_MODE
                && opmode != Cipher.ENCRYPT_MODE
                && opmode != Cipher.WRAP_MODE
                && opmode != Cipher.UNWRAP_MODE
        ) {
            throw new InvalidKeyException("Unsupported mode: " + opmode);
        }
        this.opmode = opmode;
        //密钥包装算法
        if (opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (params != null) {
                if (opmode == Cipher.WRAP_MODE) {
                    throw new InvalidAlgorithmParameterException("wrap has param");
                } else {
                    throw new InvalidAlgorithmParameterException("unwrap has param");
                }
            }
            engineInit(opmode, key, random);
            return;
        }

        if (this.isEcb) {
            if (params != null) {
                throw new InvalidAlgorithmParameterException("ecb has param");
            }
            engineInit(opmode, key, random);
        } else if (isCbc || isOfb) {
            IvParameterSpec ivParams = null;
            try {
                // getParameterSpec converts the stored parameters into the requested spec class; a
                // failed conversion is reported as InvalidAlgorithmParameterException with the
                // cause kept.
                ivParams = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("get getParameterSpec fail", e);
            }
            engineInit(opmode, key, ivParams, random);
        } else if (isGcm) {
            GCMParameterSpec ivParams = null;
            try {
                ivParams = params.getParameterSpec(GCMParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("get getParameterSpec fail", e);
            }
            engineInit(opmode, key, ivParams, random);
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Mode names are matched without regard to case; any other name throws and leaves the
        // current flags unchanged.
        if (mode.equalsIgnoreCase("ECB")) {
            this.isEcb = true;
            this.isCbc = false;
            this.isOfb = false;
            this.isGcm = false;
        } else if (mode.equalsIgnoreCase("CBC")) {
            this.isEcb = false;
            this.isCbc = true;
            this.isOfb = false;
            this.isGcm = false;
        } else if (mode.equalsIgnoreCase("OFB")) {
            this.isEcb = false;
            this.isCbc = false;
            this.isOfb = true;
            this.isGcm = false;
        } else if (mode.equalsIgnoreCase("GCM")) {
            this.isEcb = false;
            this.isCbc = false;
            this.isOfb = false;
            this.isGcm = true;
        } else {
            throw new NoSuchAlgorithmException("Unsupported mode " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding.equalsIgnoreCase("NoPadding")) {
            this.paddingObject = new NoPadding();
        } else if (padding.equalsIgnoreCase("PKCS5PADDING") ||
                padding.equalsIgnoreCase("PKCS7PADDING")) {
            // The check reads the current mode flags, so it depends on the mode being set before
            // the padding; PKCS5 and PKCS7 both map to the same 16-byte PKCS#7 padding object.
            if (this.isOfb || this.isGcm) {
                throw new NoSuchPaddingException("Unsupported padding " + padding);
            }
            this.paddingObject = new Pkcs7Padding(this.engineGetBlockSize());
        } else {
            throw new NoSuchPaddingException("Unsupported padding " + padding);
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Dispatches like engineDoFinal but skips the final step and the re-init, so the mode
        // object carries its state into later calls.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (isEcb) {
            if (ecbObject == null) {
                throw new RuntimeException("not init");
            }

            try {
                if (opmode == Cipher.ENCRYPT_MODE) {
                    ecbObject.encryptUpdate(input, inputOffset, inputLen, out);
                } else if (opmode == Cipher.DECRYPT_MODE) {
                    ecbObject.decryptUpdate(input, inputOffset, inputLen, out);
                } else {
                    throw new RuntimeException("not init");
                }
            } catch (Exception e0) {
                throw new RuntimeException("encrypt fail");
            }
        } else if (isCbc) {
            if (cbcObject == null) {
                throw new RuntimeException("not init");
            }

            try {
                if (opmode == Cipher.ENCRYPT_MODE) {
                    cbcObject.encryptUpdate(input, inputOffset, inputLen, out);
                } else if (opmode == Cipher.DECRYPT_MODE) {
                    cbcObject.decryptUpdate(input, inputOffset, inputLen, out);
                } else {
                    throw new RuntimeException("not init");
                }
            } catch (Exception e0) {
                throw new RuntimeException("decrypt fail");
            }
        } else if (isOfb) {
            if (ofbObject == null) {
                throw new RuntimeException("not init");
            }

            try {
                if (opmode == Cipher.ENCRYPT_MODE) {
                    ofbObject.encryptUpdate(input, inputOffset, inputLen, out);
                } else if (opmode == Cipher.DECRYPT_MODE) {
                    ofbObject.decryptUpdate(input, inputOffset, inputLen, out);
                } else {
                    throw new RuntimeException("not init");
                }
            } catch (Exception e0) {
                throw new RuntimeException("decrypt fail");
            }

        } else if (isGcm) {
            if (gcmObject == null) {
                throw new RuntimeException("not init");
            }
            // In GCM, output only appears at doFinal: input is buffered here and an empty array is
            // returned, so the caller receives all of the result at the end.
            this.inStream.write(input, inputOffset, inputLen);
            return new byte[0];
        } else {
            throw new RuntimeException("not init");
        }

        return out.toByteArray();
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        // Copies the array result into output at outputOffset and returns its length, which is
        // always 0 in GCM.
        byte[] tmp = engineUpdate(input, inputOffset, inputLen);
        System.arraycopy(tmp, 0, output, outputOffset, tmp.length);
        return tmp.length;
    }

    @Override
    protected void engineUpdateAAD(byte[] input, int inputOffset, int inputLen) {
        // AAD is only collected here and passed to the GCM object at doFinal, so it may be
        // supplied before or between update calls; the null check catches GCM mode selected but
        // never initialised.
        if (!this.isGcm) {
            throw new IllegalStateException("not gcm");
        }
        if (this.aadStream == null) {
            throw new IllegalStateException("not init");
        }
        aadStream.write(input, inputOffset, inputLen);
    }

    /**
     * 密钥包装
     */
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        // Requires an init in WRAP_MODE, which is also what created keyWrapObj; the key's encoded
        // bytes are what gets wrapped.
        if (opmode != Cipher.WRAP_MODE) {
            throw new InvalidKeyException("not init wrap");
        }
        //检查密钥类型
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException("bad key type");
        }
        byte[] keyBytes = key.getEncoded();
        try {
            return this.keyWrapObj.wrap(keyBytes);
        } catch (PkiException e) {
            throw new InvalidKeyException("wrap fail", e);
        }
    }

    /**
     * 密钥解包装
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException {
        if (opmode != Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException("not init unwrap");
        }
        // Only secret keys can be rebuilt; the unwrapped bytes become a SecretKeySpec carrying the
        // caller's wrappedKeyAlgorithm name.
        if (wrappedKeyType != Cipher.SECRET_KEY) {
            throw new InvalidKeyException("bad wrappedKeyType:" + wrappedKeyType);
        }
        byte[] keyBytes = null;
        try {
            keyBytes = this.keyWrapObj.unwrap(wrappedKey);
        } catch (PkiException e) {
            throw new InvalidKeyException("unwrap fail", e);
        }
        return new SecretKeySpec(keyBytes, wrappedKeyAlgorithm);
    }
    /*-------------------------------------------------------------------------*/
    /**
     * SM4 算法实现 内部类,用于实现算法实现类
     */
    final public static class SM4 extends BlockCipherBase {
        /**
         * Unrestricted SM4: any key length passes matchKeyLength, and every mode as well as
         * wrapping is allowed.
         */
        public SM4() {
            super(BlockCipherBase.SM4);
        }
    }

    /**
     * SM4 密钥包装算法实现 内部类,用于实现算法实现类
     */
    final public static class SM4Wrap extends BlockCipherBase {
        public SM4Wrap() {
            // Wrap-only SM4; -1 means no key length is imposed by this class.
            super(true, BlockCipherBase.SM4, -1);
        }
    }
    /*-------------------------------------------------------------------------*/

    /**
     * AES 算法实现 内部类,用于实现算法实现类
     */
    final public static class AES extends BlockCipherBase {
        public AES() {
            super(BlockCipherBase.AES);
        }
    }

    /**
     * AES 128位密钥算法实现 内部类,用于实现算法实现类
     */
    final public static class AES128 extends BlockCipherBase {
        public AES128() {
            // 16, 24 and 32 are the AES key lengths in bytes for 128, 192 and 256 bits; a key of
            // any other length fails init with InvalidKeyException.
            super(BlockCipherBase.AES, 16);
        }
    }

    /**
     * AES 192位密钥算法实现 内部类,用于实现算法实现类
     */
    final public static class AES192 extends BlockCipherBase {
        public AES192() {
            super(BlockCipherBase.AES, 24);
        }
    }

    /**
     * AES 256位密钥算法实现 内部类,用于实现算法实现类
     */
    final public static class AES256 extends BlockCipherBase {
        public AES256() {
            super(BlockCipherBase.AES, 32);
        }
    }

    /**
     * AES 密钥包装算法实现 内部类,用于实现算法实现类
     */
    final public static class AESWrap extends BlockCipherBase {
        public AESWrap() {
            super(true, BlockCipherBase.AES, -1);
        }
    }

    /**
     * AES 128位密钥包装算法实现 内部类,用于实现算法实现类
     */
    final public static class AESWrap128 extends BlockCipherBase {
        public AESWrap128() {
            // Combines the wrap-only flag with a fixed 16-byte key length, so both checks apply at
            // init.
            super(true, BlockCipherBase.AES, 16);
        }
    }

    /**
     * AES 192位密钥包装算法实现 内部类,用于实现算法实现类
     */
    final public static class AESWrap192 extends BlockCipherBase {
        public AESWrap192() {
            super(true, BlockCipherBase.AES, 24);
        }
    }

    /**
     * AES 256位密钥包装算法实现 内部类,用于实现算法实现类
     */
    final public static class AESWrap256 extends BlockCipherBase {
        public AESWrap256() {
            super(true, BlockCipherBase.AES, 32);
        }
    }
}
