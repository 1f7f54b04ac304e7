/*
 * Wraps a native public-key handle and caches what it reports at construction: key size,
 * algorithm, exported encoding and, for the ECC algorithm codes, the curve. For other algorithms
 * the curve stays at -1. Getters return the cached values, while encode, encrypt, ComputeSM2Z,
 * isSM2 and clone query the handle on each call, so they rely on it not having been freed. Handles
 * are released by free, by the finalizer, or by clone when wrapping a duplicate fails.
 * getRSAPublicKey builds a key from a modulus and exponent by encoding them natively and importing
 * the encoding through a temporary pseudo device.
 */
package net.belrerix.pki;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公钥类
 */
public final class PublicKey implements Cloneable, Freeable {
    /**
     * Native handle, visible to the package; it is 0 after free.
     */
    long hPublicKey;
    private int bits, algo;
    /**
     * encode is the export snapshot taken at construction. modulus, publicExponent, x and y are
     * read as unsigned bytes by the BigInteger getters, which return null while a field is unset.
     */
    private byte[] modulus, publicExponent, encode, x, y;
    private int curve;
    private final Logger logger;

    static native void freePublicKey(long hPublicKey);

    private static native byte[] export(long hPublicKey);

    private static native int getPublicKeyBits(long hPublicKey);

    private static native int getPublicKeyAlgo(long hPublicKey);

    private static native int getECCPublicKeyCurve(long hPublicKey);

    private static native long dupPublicKey(long hPublicKey);

    private static native byte[] encrypt(long hPublicKey, int algo,
                                         byte[] clear, int offset, int length);

    private static native byte[] encode(long hPublicKey);

    private static native byte[] encodeRSAPublicKey(byte[] modulus,
                                                    byte[] publicExponent);

    static native byte[] ComputeSM2Z(long key, int hashAlgo, byte[] id);

    private native void decodeRSAPublicKey(byte[] encode);

    private native int decodeECCPublicKey(byte[] encode);

    /**
     * Takes ownership of the handle but does not free it if construction fails; clone covers that
     * case for its own duplicate.
     */
    PublicKey(long hPublicKey) throws PkiException {
        logger = LoggerFactory.getLogger(this.getClass());

        this.hPublicKey = hPublicKey;
        this.bits = getPublicKeyBits(hPublicKey);
        this.algo = getPublicKeyAlgo(hPublicKey);
        this.encode = export(hPublicKey);
        // -1 marks a key whose algorithm matches neither the RSA nor the ECC codes tested below.
        this.curve = -1;
        // RSA key types
        if (algo == 1 || algo == 17 || algo == 33) {
            decodeRSAPublicKey(encode);
        // ECC key types
        } else if ((algo == 4)
                || (algo == 20)
                || (algo == 36)) {
            this.curve = decodeECCPublicKey(encode);
        }
    }

    /**
     * 释放公钥对象
     */
    public void free() {
        logger.debug("Enter free()");
        // Zeroing the handle turns a second call, such as the finalizer after an explicit free,
        // into a no-op.
        if (hPublicKey != 0) {
            logger.debug("hPublicKey={}", hPublicKey);
            freePublicKey(hPublicKey);
            hPublicKey = 0;
        }
        logger.debug("Leave free()");
    }

    /**
     * 导出公钥
     *
     * @return 公钥编码
     */
    public byte[] export() {
        logger.debug("Enter export(),hPublicKey={}", hPublicKey);
        // Returns a copy so callers cannot change the cached encoding. No native call is made, so
        // this still works after free.
        byte[] d = new byte[encode.length];
        System.arraycopy(encode, 0, d, 0, encode.length);
        logger.debug("Leave export()");
        return d;
    }

    /**
     * 编码公钥
     *
     * @return 公钥编码
     */
    public byte[] encode() {
        logger.debug("Enter encode(),hPublicKey={}", hPublicKey);
        byte[] d = encode(hPublicKey);
        logger.debug("Leave encode()");
        return d;
    }

    /**
     * 取公钥位长
     *
     * @return 公钥位长
     */
    public int getBits() {
        logger.debug("Enter getBits(),hPublicKey={}", hPublicKey);
        logger.debug("Leave getBits(),return {}", bits);
        return bits;
    }

    /**
     * 取公钥算法
     *
     * @return 公钥算法
     * @see AlgoID.ALGO_TYPE
     */
    public int getAlgorithm() {
        logger.debug("Enter getAlgorithm(),hPublicKey={}", hPublicKey);
        logger.debug("Leave getAlgorithm(),return {}", algo);
        return algo;
    }

    /**
     * 获取ECC密钥曲线，仅当公钥为ECC算法时才有效
     *
     * @return ECC曲线，所有支持曲线请参见 AlgoID 类
     * @see AlgoID.EC_CURVES
     */
    public int getECCCurve() {
        logger.debug("Enter getECCCurve(),hPublicKey={}", hPublicKey);
        logger.debug("Leave getECCCurve(),return {}", curve);
        return curve;
    }

    /**
     * 判断是否是SM2密钥
     *
     * @return 如果是SM2密钥，返回true，否则返回false
     */
    public boolean isSM2() {
        // ECC key on the SM2 curve
        if (algo == 4) {
            // Only algorithm code 4 is checked, and its curve is fetched from the handle again
            // rather than taken from the cached curve field.
            int curve = getECCPublicKeyCurve(hPublicKey);
            if (curve == 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * 复制一个公钥
     *
     * @return 公钥
     */
    public Object clone() throws CloneNotSupportedException {
        logger.debug("Enter clone(),hPublicKey={}", hPublicKey);
        // dupPublicKey reports failure by returning 0.
        long pPublicKey = dupPublicKey(hPublicKey);
        if (pPublicKey == 0) {
            logger.debug("Leave clone(),dupPublicKey Fail");
            throw new CloneNotSupportedException("dupPublicKey fail");
        }

        try {
            PublicKey pk = new PublicKey(pPublicKey);
            logger.debug("Leave clone(),new hPublicKey={}", pPublicKey);
            return pk;
        } catch (Exception ex) {
            logger.error("clone() catch exception", ex);

            // The duplicate is freed here because no PublicKey owns it yet; otherwise it would
            // leak.
            freePublicKey(pPublicKey);
            throw new CloneNotSupportedException("new PublicKey fail");
        }
    }

    /**
     * 公钥加密函数
     *
     * @param encryptAlgo 加密算法
     * @param clear       明文
     * @return 密文
     * @see AlgoID.ALGO_TYPE
     * @throws PkiException 调用失败抛此异常
     */
    public byte[] encrypt(int encryptAlgo, byte[] clear) throws PkiException {
        return encrypt(encryptAlgo, clear, 0, clear.length);
    }

    /**
     * 公钥加密函数
     *
     * @param encryptAlgo 加密算法
     * @param clear       明文
     * @param offset      数据偏移量
     * @param length      数据长度
     * @return 密文
     * @see AlgoID.ALGO_TYPE
     * @throws PkiException 调用失败抛此异常
     */
    public byte[] encrypt(int encryptAlgo, byte[] clear, int offset, int length)
            throws PkiException {
        logger.debug("Enter encrypt(int algo, byte[] clear,int offset,int length),hPublicKey={},algo={},offset={},length={}", hPublicKey, encryptAlgo, offset, length);
        byte[] bt = encrypt(hPublicKey, encryptAlgo, clear, offset, length);
        logger.debug("Leave encrypt(int algo, byte[] clear,int offset,int length)");
        return bt;
    }


    /**
     * 计算SM2签名所需的Z值
     *
     * @param hashAlgo Hash算法
     * @param id       用户id
     * @return 用户id的Hash值
     * @throws PkiException 调用失败时抛出异常
     */
    public byte[] ComputeSM2Z(int hashAlgo, byte[] id) throws PkiException {
        logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hPublicKey={},hashAlgo={}", hPublicKey, hashAlgo);
        // Uses this instance's handle, while the static overload of the same name lets package
        // code pass any key handle.
        byte[] bt = ComputeSM2Z(hPublicKey, hashAlgo, id);
        logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");
        return bt;
    }

    /**
     * 计算SM2签名所需的Z值
     *
     * @param hashAlgo Hash算法
     * @return 用户id的Hash值
     * @throws PkiException 调用失败时抛出异常
     */
    public byte[] ComputeSM2Z(int hashAlgo) throws PkiException {
        // A fixed 16-byte default id is used when the caller supplies none, and it is passed
        // unchanged to the two-argument overload.
        byte[] id = new byte[16];
        id[0] = 0x31;
        id[1] = 0x32;
        id[2] = 0x33;
        id[3] = 0x34;
        id[4] = 0x35;
        id[5] = 0x36;
        id[6] = 0x37;
        id[7] = 0x38;
        id[8] = 0x31;
        id[9] = 0x32;
        id[10] = 0x33;
        id[11] = 0x34;
        id[12] = 0x35;
        id[13] = 0x36;
        id[14] = 0x37;
        id[15] = 0x38;

        return ComputeSM2Z(hashAlgo, id);
    }

    /** 析构函数 */
    protected void finalize() throws Throwable {
        try {
            synchronized (this) {
                free();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * 通过Modulus和Exponent获取公钥
     *
     * @param modulus 公钥Modulus
     * @param exponent 公钥Exponent
     * @return 公钥对象
     */
    public static PublicKey getRSAPublicKey(BigInteger modulus, BigInteger exponent) {
        // toByteArray gives two's-complement bytes, so a 2048-bit modulus comes out as 257 bytes
        // with a leading zero byte.
        byte[] encode = encodeRSAPublicKey(modulus.toByteArray(),
                exponent.toByteArray());
        Device pseudoDevice = Device.getPseudoDevice();
        // Without a pseudo device no key can be imported, so null is returned instead of an
        // exception being thrown.
        if (pseudoDevice == null)
            return null;
        try {
            return pseudoDevice.importPublicKey(encode);
        } finally {
            pseudoDevice.free();
        }
    }

    /**
     * 获取模Modulus
     *
     * @return 模Modulus
     */
    public BigInteger getModulus() {
        if (modulus == null)
            return null;
        // Signum 1 reads the bytes as a positive magnitude, so a leading 0x80 byte still gives a
        // positive value.
        return new BigInteger(1, modulus);

    }

    /**
     * 获取指数Exponent
     *
     * @return 指数Exponent
     */
    public BigInteger getPublicExponent() {
        if (publicExponent == null)
            return null;
        return new BigInteger(1, publicExponent);
    }

    /**
     * 获取X坐标，如果不是ECC公钥，返回null
     *
     * @return X坐标
     */
    public BigInteger getX() {
        if (x == null)
            return null;
        return new BigInteger(1, x);

    }

    /**
     * 获取Y坐标，如果不是ECC公钥，返回null
     *
     * @return Y坐标
     */
    public BigInteger getY() {
        if (y == null)
            return null;
        return new BigInteger(1, y);
    }

    static {
        // Loads the native library at class initialisation, before any native method here is
        // called.
        System.loadLibrary("BelrerixJCrypto");// 加载NetcaJCrypto库
    }
}
