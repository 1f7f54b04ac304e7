package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

/**
 * SM9 签名。
 *
 * SM9 签名/验签有繁琐的大量准备工作和多次计算。因此推荐一般使用单步签名：
 *<ul>
 * <li>{@link #sign(SignUserKey, byte[])}</li>
 * <li>{@link #sign(SignUserKey, byte[], SecureRandomGenerator)}</li>
 * <li>{@link #sign(SignUserKey, byte[], int, int)}</li>
 * <li>{@link #sign(Hash, SignUserKey, byte[])}</li>
 * <li>{@link #sign(Hash, SignUserKey, byte[], SecureRandomGenerator)}</li>
 * <li>{@link #sign(Hash, SignUserKey, byte[], int, int)}</li>
 *</ul>
 * <b>多步签名需要特定的场景，一般不推荐使用多步签名。如果必须要使用多步签名，务必了解数据暂时的储存特性。</b>
 * <p>
 * 多步签名形式如下：
 *<pre>
 *Signature sign=new Signature();
 *sign.signInit();
 *sign.signUpdate(data1);
 *sign.signUpdate(data2);
 *sign.signUpdate(data3);
 *SignatureValue value=sign.signFinal(userKey);
 *</pre>
 * <p/>
 * 单步验签形式如下：
 * <pre>
 *SignatureValue value=new SignatureValue(h, encodedS);
 *boolean result=Signature.verify(masterKey, userId, data, value);
 * </pre>
 * <p/>
 * 多步验签形式如下：
 * <pre>
 *Signature verify=new Signature();
 *verify.verifyInit();
 *verify.verifyUpdate(data1);
 *verify.verifyUpdate(data2);
 *verify.verifyUpdate(data3);
 *SignatureValue value= new SignatureValue(h, encodedS);
 *boolean result=verify.verifyFinal(masterKey, userId,value);
 * </pre>
 */
public class Signature {
    private Hash hashObject;

    /**
     * The 0x02 prefix byte is hashed before the message, so later updates form 0x02 ∥ message ∥ w
     * for H2.
     */
    public void signInit(Hash hash) {
        hash.reset();
        this.hashObject = hash;
        this.hashObject.update(new byte[]{(byte) 0x02},0,1);
    }

    public void signInit() {
        signInit(new SM3());
    }

    public void signUpdate(byte[] data, int off, int len) {
        this.hashObject.update(data, off, len);
    }

    public void signUpdate(byte[] data) {
        this.hashObject.update(data, 0, data.length);
    }

    /**
     * Same 320-bit expansion as SignMasterKey.H, but over a copy of md so the accumulated message
     * state is kept and can be extended by z.
     */
    private BigInteger H2(Hash md, byte[] z, BigInteger n) {
        int bitLen = 320;
        byte[] ct = new byte[4];
        int mdBitLen = md.getHashLength() * 8;
        int a = bitLen % mdBitLen ,t = bitLen / mdBitLen;
        if (a != 0) {
            t++;
        }
        int mdByteSize = mdBitLen / 8;
        byte[] result = new byte[bitLen / 8];

        int pos = 0;
        for (int i = 1; i <= t; i++) {
            ct[0] = (byte) (i >>> 24 & 0xff);
            ct[1] = (byte) (i >>> 16 & 0xff);
            ct[2] = (byte) (i >>> 8 & 0xff);
            ct[3] = (byte) (i & 0xff);

            // dup keeps the message prefix in md unchanged, letting each counter block and each
            // retry in signFinal start from the same message state.
            Hash hash = md.dup();
            hash.update(z, 0, z.length);
            hash.update(ct, 0, 4);
            byte[] temp = hash.doFinal();
            if (i != t) {
                System.arraycopy(temp, 0, result, pos, mdByteSize);
            } else {
                System.arraycopy(temp, 0, result, pos, result.length - pos);
            }
            pos += mdByteSize;
        }
        return new BigInteger(1,result).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    /**
     * 对之前 {@link #signUpdate(byte[])} 或 {@link #signUpdate(byte[], int, int)} 更新过的数据进行签名
     *
     * @param userKey 指定签名用户密钥
     * @param numGenerator 指定辅助生成数的生成器，可传入 null 表示使用默认安全的随机源
     *
     * @return 生成的签名值
     *
     * @throws PkiException 密钥生成器异常或参数非法
     * @see #sign(SignUserKey, byte[])
     * @see #sign(SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(SignUserKey, byte[], int, int)
     */
    public SignatureValue signFinal(SignUserKey userKey, SecureRandomGenerator numGenerator) throws PkiException {
        // This initial array is always replaced by W.encode() before being read.
        byte[] w = new byte[384];
        Fq12 W = null;
        if(numGenerator == null) {
            numGenerator = JCESecureRandomGenerator.getInstance();
        }
        BigInteger r = null,h = null,l = null;
        BigInteger n = SignMasterKey.N;
        // Retries until r is in 1..N-1 and l = (r - h) mod N is non-zero; a zero l would make S
        // the point at infinity.
        do {
            // A failure of the generator here throws, unlike master key generation, which returns
            // null.
            byte[] rnd = numGenerator.generate(32);
            r = new BigInteger(1, rnd).mod(n);
            if(r.signum() == 0) {
                continue;
            }
            // W = g^r, where g is the pairing cached in the master key.
            W = userKey.getMasterKey().g.exp(r);
            w = W.encode();
            // The hash object is only duplicated inside H2, so several retries all hash the same
            // message followed by a fresh w.
            h = H2(this.hashObject, w, n);
            l = r.subtract(h).mod(n);
            if(l.signum() != 0) {
                break;
            }
        } while(true);
        // S = l times the user private key; it is checked for infinity in addition to the non-zero
        // l from the loop.
        Point S = userKey.getPrivatekey().multiplek(l);
        if(S.isInfinity()) {
            throw new PkiException("sign fail");
        }
        return new SignatureValue(h, S);
    }

    /**
     * 对之前 {@link #signUpdate(byte[])} 或 {@link #signUpdate(byte[], int, int)} 更新过的数据进行签名
     *
     * @param userKey 指定签名用户密钥
     *
     * @return 生成的签名值
     *
     * @throws PkiException 密钥生成器异常或参数非法
     * @see #sign(SignUserKey, byte[])
     * @see #sign(SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(SignUserKey, byte[], int, int)
     */
    public SignatureValue signFinal(SignUserKey userKey) throws PkiException {
        return signFinal(userKey, null);
    }

    /**
     * 对给定信息进行签名
     *
     * @param md 指定摘要算法
     * @param userKey 指定签名用户密钥
     * @param data 指定待签名数据
     * @param off 指定 data 中的起始索引
     * @param len 指定 data 中待签名数据的长度
     * @param numGenerator 指定辅助生成数的生成器，可传入 null 表示使用默认安全的随机源
     *
     * @return 生成的签名值
     *
     * @throws PkiException 密钥生成器异常或参数非法
     * @see #sign(SignUserKey, byte[])
     * @see #sign(SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[])
     * @see #sign(Hash, SignUserKey, byte[], SecureRandomGenerator)
     */
    public static SignatureValue sign(Hash md, SignUserKey userKey, byte[] data, int off, int len, SecureRandomGenerator numGenerator) throws PkiException {
        // Each static call uses a fresh Signature, so the hash state is not shared between calls;
        // md itself is reset and consumed.
        Signature signature = new Signature();
        signature.signInit(md);
        signature.signUpdate(data, off, len);
        return signature.signFinal(userKey,numGenerator);
    }

    /**
     * 对给定信息进行签名
     *
     * @param md 指定摘要算法
     * @param userKey 指定签名用户密钥
     * @param data 指定待签名数据
     * @param off 指定 data 中的起始索引
     * @param len 指定 data 中待签名数据的长度
     *
     * @return 生成的签名值
     *
     * @throws PkiException 密钥生成器异常或参数非法
     * @see #sign(SignUserKey, byte[])
     * @see #sign(SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(Hash, SignUserKey, byte[])
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     */
    public static SignatureValue sign(Hash md, SignUserKey userKey, byte[] data, int off, int len) throws PkiException {
        return sign(md, userKey, data, off, len, null);
    }

    /**
     * 使用给定的摘要算法对给定信息进行签名
     *
     * @param md 指定摘要算法
     * @param userKey 指定签名用户密钥
     * @param data 指定待签名数据
     * @param numGenerator 指定辅助生成数的生成器，可传入 null 表示使用默认安全的随机源
     *
     * @return 生成的签名值
     *
     * @throws PkiException 密钥生成器异常或参数非法
     * @see #sign(SignUserKey, byte[])
     * @see #sign(SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(Hash, SignUserKey, byte[])
     */
    public static SignatureValue sign(Hash md, SignUserKey userKey, byte[] data, SecureRandomGenerator numGenerator) throws PkiException {
        return sign(md, userKey, data,0,data.length,numGenerator);
    }

    /**
     * 使用给定的摘要算法对给定信息进行签名
     *
     * @param md 指定摘要算法
     * @param userKey 指定签名用户密钥
     * @param data 指定待签名数据
     *
     * @return 生成的签名值
     *
     * @throws PkiException 密钥生成器异常或参数非法
     * @see #sign(SignUserKey, byte[])
     * @see #sign(SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(Hash, SignUserKey, byte[])
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     */
    public static SignatureValue sign(Hash md, SignUserKey userKey, byte[] data) throws PkiException {
        return sign(md, userKey, data,0,data.length, null);
    }

    /**
     * 对给定信息进行签名。此方法使用默认的 SM3 (Hash) 作为摘要算法。
     *
     * @param userKey 指定签名用户密钥
     * @param data 指定待签名数据
     * @param off 指定 data 中的起始索引
     * @param len 指定 data 中待签名数据的长度
     *
     * @return 生成的签名值
     *
     * @throws PkiException 密钥生成器异常或参数非法
     * @see #sign(SignUserKey, byte[])
     * @see #sign(SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(Hash, SignUserKey, byte[])
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     */
    public static SignatureValue sign(SignUserKey userKey, byte[] data, int off, int len) throws PkiException {
        return  sign(new SM3(), userKey, data, off, len, null);
    }

    /**
     * 使用 SM3 摘要对给定信息进行签名
     *
     * @param userKey 指定签名用户密钥
     * @param data 指定待签名数据
     * @param numGenerator 指定辅助生成数的生成器，可传入 null 表示使用默认安全的随机源
     *
     * @return 生成的签名值
     *
     * @throws PkiException 密钥生成器异常或参数非法
     * @see #sign(SignUserKey, byte[])
     * @see #sign(SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(Hash, SignUserKey, byte[])
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     */
    public static SignatureValue sign(SignUserKey userKey, byte[] data, SecureRandomGenerator numGenerator) throws PkiException {
        return  sign(new SM3(), userKey, data, 0, data.length, numGenerator);
    }

    /**
     * 使用 SM3 摘要对给定信息进行签名
     *
     * @param userKey 指定签名用户密钥
     * @param data 指定待签名数据
     *
     * @return 生成的签名值
     *
     * @throws PkiException 密钥生成器异常或参数非法
     * @see #sign(SignUserKey, byte[])
     * @see #sign(SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     * @see #sign(Hash, SignUserKey, byte[], SecureRandomGenerator)
     * @see #sign(Hash, SignUserKey, byte[])
     * @see #sign(Hash, SignUserKey, byte[], int, int)
     */
    public static SignatureValue sign(SignUserKey userKey, byte[] data) throws PkiException {
        return  sign(new SM3(), userKey, data, 0, data.length, null);
    }

    /**
     * 初始化校验
     *
     * @param md 指定摘要算法
     */
    public void verifyInit(Hash md) {
        // Must add the same 0x02 prefix as signInit, otherwise H2 differs and every signature
        // fails.
        md.reset();
        this.hashObject = md;
        this.hashObject.update(new byte[]{(byte) 0x02},0,1);
    }

    /**
     * 使用 SM3 作为摘要算法初始化校验
     */
    public void verifyInit() {
        verifyInit(new SM3());
    }

    /**
     * 更新校验数据
     *
     * @param data 指定待校验数据
     * @param off 指定 data 中的起始索引
     * @param len 指定 data 中待校验数据的长度
     */
    public void verifyUpdate(byte[] data, int off, int len) {
        this.hashObject.update(data, off, len);
    }

    /**
     * 更新校验数据
     *
     * @param data 指定待校验数据
     */
    public void verifyUpdate(byte[] data) {
        this.hashObject.update(data, 0, data.length);
    }

    /**
     * 校验之前 {@link #verifyUpdate(byte[])} 或 {@link #verifyUpdate(byte[], int, int)} 更新过的数据
     *
     * @param masterKey 指定签名主密钥
     * @param userId 指定签名用户的 ID 信息
     * @param signature 指定校验的签名
     *
     * @return 校验结果
     *
     * @throws PkiException 参数错误或发生其他错误
     * @see #verify(SignMasterKey, byte[], byte[], SignatureValue)
     * @see #verify(Hash, SignMasterKey, byte[], byte[], int, int, SignatureValue)
     * @see #verify(Hash, SignMasterKey, byte[], byte[], SignatureValue)
     */
    public boolean verifyFinal(SignMasterKey masterKey, byte[] userId, SignatureValue signature) throws PkiException {
        BigInteger h = signature.getH();
        Point S = signature.getS();
        byte[] hidByte = new byte[]{(byte) masterKey.getHid()};
        BigInteger n = SignMasterKey.N;
        // h must be in 1..N-1, the range H2 produces; anything else is rejected before any pairing
        // work.
        if (h.compareTo(n) >= 0) {
            return false;
        }
        if (h.signum() <= 0) {
            return false;
        }
        // g^h, which combined with the pairing below reconstructs W = g^r for a valid signature.
        Fq12 g = masterKey.g.exp(h);
        // dup is needed because H resets its hash, which would otherwise erase the accumulated
        // message in hashObject.
        BigInteger t = SignMasterKey.H(this.hashObject.dup(), 1, userId, hidByte, n);
        // P = t * P2 + public key, the point the user key was derived against for this ID and hid.
        Fq2Point P = SignMasterKey.P2.mul(t).add(masterKey.getPublicKey());
        Fq12 u = P.pair(S);
        // For a valid signature u * g^h equals the signer's W, so the recomputed H2 matches h.
        Fq12 W = u.mul(g);
        byte[] w = W.encode();
        // hashObject is duplicated inside H2, so verifyFinal can be called again on the same data
        // with the same result.
        t = H2(this.hashObject, w, n);
        if (t.compareTo(h) == 0) {
            return true;
        }
        return false;
    }

    /**
     * 校验给定签名
     *
     * @param md 指定摘要算法
     * @param masterKey 指定签名主密钥
     * @param userId 指定签名用户的 ID 信息
     * @param data 指定被签名的原始数据
     * @param off 指定 data 中的起始索引
     * @param len 指定 data 中待校验数据的长度
     * @param signature 指定校验的签名
     *
     * @return 校验结果
     *
     * @throws PkiException 参数错误或发生其他错误
     * @see #verify(SignMasterKey, byte[], byte[], SignatureValue)
     * @see #verify(SignMasterKey, byte[], byte[], int, int, SignatureValue)
     * @see #verify(Hash, SignMasterKey, byte[], byte[], SignatureValue)
     */
    public static boolean verify(Hash md, SignMasterKey masterKey, byte[] userId, byte[] data, int off, int len, SignatureValue signature) throws PkiException {
        Signature signature1 = new Signature();
        signature1.verifyInit(md);
        signature1.verifyUpdate(data, off, len);
        return signature1.verifyFinal(masterKey, userId, signature);
    }

    /**
     * 校验给定签名
     *
     * @param md 指定摘要算法
     * @param masterKey 指定签名主密钥
     * @param userId 指定签名用户的 ID 信息
     * @param data 指定被签名的原始数据
     * @param signature 指定校验的签名
     *
     * @return 校验结果
     *
     * @throws PkiException 参数错误或发生其他错误
     * @see #verify(SignMasterKey, byte[], byte[], SignatureValue)
     * @see #verify(SignMasterKey, byte[], byte[], int, int, SignatureValue)
     * @see #verify(Hash, SignMasterKey, byte[], byte[], int, int, SignatureValue)
     */
    public static boolean verify(Hash md, SignMasterKey masterKey, byte[] userId, byte[] data, SignatureValue signature) throws PkiException {
        return verify(md, masterKey, userId, data, 0, data.length, signature);
    }

    /**
     * 校验给定签名，使用 SM3 作为摘要算法
     *
     * @param masterKey 指定签名主密钥
     * @param userId 指定签名用户的 ID 信息
     * @param data 指定被签名的原始数据
     * @param off 指定 data 中的起始索引
     * @param len 指定 data 中待校验数据的长度
     * @param signature 指定校验的签名
     *
     * @return 校验结果
     *
     * @throws PkiException 参数错误或发生其他错误
     * @see #verify(SignMasterKey, byte[], byte[], SignatureValue)
     * @see #verify(Hash, SignMasterKey, byte[], byte[], int, int, SignatureValue)
     * @see #verify(Hash, SignMasterKey, byte[], byte[], SignatureValue)
     */
    public static boolean verify(SignMasterKey masterKey, byte[] userId, byte[] data, int off, int len, SignatureValue signature) throws PkiException {
        Signature signature1 = new Signature();
        signature1.verifyInit();
        signature1.verifyUpdate(data, off, len);
        return signature1.verifyFinal(masterKey, userId, signature);
    }

    /**
     * 校验给定签名，使用 SM3 作为摘要算法
     *
     * @param masterKey 指定签名主密钥
     * @param userId 指定签名用户的 ID 信息
     * @param data 指定被签名的原始数据
     * @param signature 指定校验的签名
     *
     * @return 校验结果
     *
     * @throws PkiException 参数错误或发生其他错误
     * @see #verify(SignMasterKey, byte[], byte[], SignatureValue)
     * @see #verify(SignMasterKey, byte[], byte[], int, int, SignatureValue)
     * @see #verify(Hash, SignMasterKey, byte[], byte[], int, int, SignatureValue)
     * @see #verify(Hash, SignMasterKey, byte[], byte[], SignatureValue)
     */
    public static boolean verify(SignMasterKey masterKey, byte[] userId, byte[] data, SignatureValue signature) throws PkiException {
        return verify(masterKey, userId, data, 0, data.length, signature);
    }
}
