package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

/**
 * SM9 签名主密钥，如果主私钥不为空则可用于为用户生成私钥。
 */
public class SignMasterKey {
    /**
     * N is the group order shared by all SM9 signing code here; scalars are reduced mod N and
     * verifyFinal rejects h outside 1..N-1.
     */
    static BigInteger N = Curve.getSM9Curve().getN();
    static Point G = Curve.getSM9Curve().getG();
    /**
     * Fixed generator of the Fq2 group; every master public key must equal P2 multiplied by the
     * master private key.
     */
    static Fq2Point P2 = new Fq2Point(
            new Fq2(new BigInteger("3722755292130B08D2AAB97FD34EC120EE265948D19C17ABF9B7213BAF82D65B",16),
                    new BigInteger("85AEF3D078640C98597B6027B441A01FF1DD2C190F5E93C454806C11D8806141",16)),
            new Fq2(new BigInteger("A7CF28D519BE3DA65F3170153D278FF247EFBA98A71A08116215BBA5C999A7C7",16),
                    new BigInteger("17509B092E845C1266BA0D262CBEE6ED0736A96FA347C8BD856DC76B84EBEB96",16)));

    private int hid;
    private Fq2Point publicKey;
    private BigInteger privateKey;
    /**
     * Pairing of the public key with G, computed once per key so signing and verifying only need
     * an exponentiation of this value.
     */
    Fq12 g;

    /**
     * Used only by key generation, which has already checked hid and computed g, so nothing is
     * validated again here.
     */
    private SignMasterKey(int hid, Fq2Point publicKey, BigInteger privateKey, Fq12 g) {
        this.hid = hid;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.g = g;
    }

    /**
     * 使用密钥对创建签名主密钥
     *
     * @param hid 指定hid
     * @param publicKey 密钥对中的公钥 注意不是 SM9 标准所定义的椭圆曲线公钥，而是 Fp2 域上的公钥。SM9 所定义的椭圆曲线公钥为 Fp2 域上的公钥的组合，需要按规则拆分成两个 ECCPublicKey 对象。请使用 ECCPublicKey 创建椭圆曲线公钥。由于 SM9 标准没有定义 Fp2 域椭圆曲线公钥的编码，因此此方法只能以 Fp2 对象的形式传递参数。
     * @param privateKey 密钥对中的私钥
     *
     * @throws PkiException 参数错误或发生其他错误
     */
    public SignMasterKey(int hid, Fq2Point publicKey, BigInteger privateKey) throws PkiException {
        // hid is later stored in a single byte, so only 0..255 round-trip without truncation.
        if (hid < 0 || hid > 255) {
            throw new PkiException("bad hid:" + hid);
        }
        // Rejects a private key that does not produce the given public key; a mismatched pair
        // would issue user keys that never verify.
        if (!P2.mul(privateKey).equals(publicKey)) {
            throw new PkiException("keypair mismatch");
        }
        this.hid = hid;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        // g depends only on the public key, so a key built without a private key can still verify.
        this.g = publicKey.pair(G);
    }

    /**
     * 创建签名主公钥
     *
     * @param hid 指定 hid
     * @param publicKey 公钥 注意不是 SM9 标准所定义的椭圆曲线公钥，而是 Fp2 域上的公钥。SM9 所定义的椭圆曲线公钥为 Fp2 域上的公钥的组合，需要按规则拆分成两个 ECCPublicKey 对象。请使用 ECCPublicKey 创建椭圆曲线公钥。由于 SM9 标准没有定义 Fp2 域椭圆曲线公钥的编码，因此此方法只能以 Fp2 对象的形式传递参数。
     *
     * @throws PkiException 参数错误
     */
    public SignMasterKey(int hid, Fq2Point publicKey) throws PkiException {
        if (hid < 0 || hid > 255) {
            throw new PkiException("bad hid:" + hid);
        }
        this.hid = hid;
        this.publicKey = publicKey;
        // With no private key, generateUserKeyPair cannot be used on this object.
        this.privateKey = null;
        this.g = publicKey.pair(G);
    }

    /**
     * 返回签名主密钥的 hid
     *
     * @return hid
     */
    public int getHid() {
        return this.hid;
    }

    /**
     * 返回签名主密钥中的公钥
     *
     * @return 公钥 注意不是 SM9 标准所定义的椭圆曲线公钥，而是 Fp2 域上的公钥。SM9 所定义的椭圆曲线公钥为 Fp2 域上的公钥的组合，需要按规则拆分成两个 ECCPublicKey 对象。请使用 ECCPublicKey 创建椭圆曲线公钥。由于 SM9 标准没有定义 Fp2 域椭圆曲线公钥的编码，因此此方法只能以 Fp2 对象的形式传递参数。
     */
    public Fq2Point getPublicKey() {
        return this.publicKey;
    }

    /**
     * 返回签名主密钥中的私钥
     *
     * @return 私钥
     */
    public BigInteger getPrivateKey() {
        return this.privateKey;
    }

    /**
     * 生成签名主密钥
     *
     * @param hid 指定 hid
     * @param random 生成过程所需要的随机数生成器，可传入 null 表示使用默认安全的随机源
     *
     * @return 生成的签名主密钥，随机数生成失败时返回 null
     *
     * @throws PkiException hid 错误
     */
    public static SignMasterKey generateMasterKeyPair(int hid, SecureRandomGenerator random) throws PkiException {
        // Same 0..255 limit as the constructors, because hid is written as one byte.
        if (hid < 0 || hid > 255) {
            throw new PkiException("bad hid:" + hid);
        }
        if(random == null) {
            random = JCESecureRandomGenerator.getInstance();
        }
        // Loops until k is in 1..N-1 and gives a finite point; only a random generator failure
        // leaves the loop early, returning null instead of throwing.
        BigInteger k = null;
        Fq2Point point = null;
        Fq12 g = null;
        do {
            byte[] rnd = null;
            try {
                rnd = random.generate(32);
            }
            catch (PkiException pe) {
                return null;
            }
            // 32 random bytes give a value below 2^256, which is reduced into 0..N-1; zero is
            // retried.
            k = new BigInteger(1, rnd).mod(N);
            if (k.signum() <= 0) {
                continue;
            }
            point = P2.mul(k);
            if (point.isInfinity()) {
                continue;
            }
            break;
        }
        while (true);
        g = point.pair(G);
        return new SignMasterKey(hid, point, k, g);
    }

    /**
     * 生成签名主密钥
     *
     * @param hid 指定 hid
     *
     * @return 生成的签名主密钥，随机数生成失败时返回 null
     *
     * @throws PkiException hid 错误
     */
    public static SignMasterKey generateMasterKeyPair(int hid) throws PkiException{
        return generateMasterKeyPair(hid, null);
    }

    /*
     * H(prefix, z1, z2, bitLen) = H(prefix ∥ z1 ∥ z2 ∥ ct, mdlen) 
     * 其中 ct (Counter) 为 32 位并以大端模式表示的计数器，初值 ct = 0x00000001; mdlen 为用于密码算法的杂凑函数输出比特长度;
     */
    static BigInteger H(Hash md, int prefix, byte[] z1, byte[] z2, BigInteger n) {
        // Always expands to 320 bits, i.e. 40 bytes, regardless of the hash output length.
        int bitLen = 320;
        byte[] ct = new byte[4];
        int mdBitLen = md.getHashLength() * 8;
        // Number of hash blocks, rounded up: a 256-bit hash gives 320/256 = 1 rem 64, so t = 2
        // blocks.
        int a = bitLen % mdBitLen ,t = bitLen / mdBitLen;
        if (a != 0) {
            t++;
        }
        int mdByteSize = mdBitLen / 8;
        byte[] result = new byte[bitLen / 8];
        byte[] prefixByte = new byte[1];
        prefixByte[0] = (byte) prefix;
        int pos = 0;
        for (int i = 1; i <= t; i++) {
            // Counter starts at 1 and is written big-endian in 4 bytes, e.g. block 2 is 00 00 00
            // 02.
            ct[0] = (byte) (i >>> 24 & 0xff);
            ct[1] = (byte) (i >>> 16 & 0xff);
            ct[2] = (byte) (i >>> 8 & 0xff);
            ct[3] = (byte) (i & 0xff);
            // md is reset every block, so any data already fed into it is discarded and the
            // caller's instance is left in a used state.
            md.reset();
            md.update(prefixByte, 0, 1);
            if (z1 != null) {
                md.update(z1, 0, z1.length);
            }
            if (z2 != null) {
                md.update(z2, 0, z2.length);
            }
            md.update(ct, 0, 4);
            byte[] temp = md.doFinal();
            if (i != t) {
                System.arraycopy(temp, 0, result, pos, mdByteSize);
            } else {
                // The last block fills only the remaining bytes: with a 32-byte hash, block 2
                // contributes 40 - 32 = 8 bytes.
                System.arraycopy(temp, 0, result, pos, result.length - pos);
            }
            pos += mdByteSize;
        }
        // Maps the value into 1..n-1, so the result is never zero: x mod (n-1) lies in 0..n-2,
        // then one is added.
        return new BigInteger(1,result).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    /**
     * 为用户生成用户签名私钥。此方法使用默认的 SM3 (Hash) 作为摘要算法生成用户私钥。
     *
     * @param userId 指定用户 ID
     *
     * @return 生成的用户签名私钥
     *
     * @throws PkiException 参数错误或无法生成用户私钥
     */
    public SignUserKey generateUserKeyPair(byte[] userId) throws PkiException {
        return generateUserKeyPair(new SM3(), userId);
    }

    /**
     * 为用户生成用户签名私钥
     *
     * @param md 指定生成中使用的摘要算法
     * @param userId 指定用户 ID
     *
     * @return 生成的用户签名私钥
     *
     * @throws PkiException 参数错误或无法生成用户私钥
     */
    public SignUserKey generateUserKeyPair(Hash md, byte[] userId) throws PkiException {
        /*依照方式 2 (签名)，计算签名用户私钥 ds：
        1)  计算 t1 = H1(IDA ∥ hid, N) + ks 
        2)  若 t1 = 0，则重新执行 GB/T 38635.1—202X 的 6.3 的 a1)
        3)  计算 t2 = ks·t1−1 mod N 
        4)  计算 ds = [t2]P1
        5)  输出用户签名私钥 ds
        */
        byte[] hidByte = new byte[1];
        // hid is appended after the user ID as one byte, matching the byte verifyFinal uses.
        hidByte[0] = (byte) hid;
        BigInteger t = H(md, 1, userId, hidByte, N);
        // t1 = H1 + ks mod N; a null private key (public-only master key) fails here.
        t = this.privateKey.add(t).mod(N);
        // t1 = 0 has no inverse mod N, so no user key exists for this ID with this master key.
        if(t.signum() == 0) {
            throw new CannotGenerateSM9UserKeypairException();
        }
        // t2 = ks * t1^-1 mod N; the user key is G multiplied by t2.
        t = t.modInverse(N).multiply(this.privateKey).mod(N);
        Point es = G.multiplek(t);
        return new SignUserKey(this, userId, es);
    }
}
