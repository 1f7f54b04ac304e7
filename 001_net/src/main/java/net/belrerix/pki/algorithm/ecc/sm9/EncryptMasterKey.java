/*
 * Holds an SM9 encryption master key pair and uses it to derive identity keys and to encrypt for
 * an identity. The public point is the private scalar times G, and the pairing g of P2 with that
 * point is computed once at construction so each encapsulation needs only an exponentiation.
 * generateUserKeyPair requires the private scalar and returns the identity's private point on the
 * Fq2 curve, while generateKey and encrypt need only the public part. encrypt turns the session
 * key from generateKey into the Cipher triple that EncryptUserKey.decrypt reverses.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class EncryptMasterKey
{
    /**
     * Order, base point and Fq2 base point are taken from SignMasterKey in the static block, so
     * signing and encryption keys share one set of curve parameters.
     */
    static BigInteger N;
    static Point G;
    static Fq2Point P2;
    static {
        N = SignMasterKey.N;
        G = SignMasterKey.G;
        P2 = SignMasterKey.P2;
    }

    private int hid;
    private BigInteger privateKey;
    private Point publicKey;
    /**
     * Pairing of P2 with the master public point, package-visible, reused as the base of w = g^rk
     * in generateKey.
     */
    Fq12 g;

    /**
     * Used only by generateMasterKeyPair, which already has a consistent pair and the precomputed
     * g, so the checks of the public constructors are skipped.
     */
    private EncryptMasterKey(int hid, Point publicKey, BigInteger privateKey, Fq12 g)
    {
        this.hid = hid;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.g = g;
    }

    /**
     * Rejects the pair unless privateKey times G lies on the same curve as publicKey with equal x
     * and y; hid must fit in one unsigned byte because it is later hashed as (byte) hid.
     */
    public EncryptMasterKey(int hid, Point publicKey, BigInteger privateKey) throws PkiException
    {
        if (hid < 0 || hid > 255)
            throw new PkiException("bad hid:" + hid);
        Point p1 = G.multiplek(privateKey);
        if (!p1.getCurve().equals(publicKey.getCurve()))
        {
            throw new PkiException("keypair mismatch");
        }
        if (!p1.getX().equals(publicKey.getX()))
            throw new PkiException("keypair mismatch");
        if (!p1.getY().equals(publicKey.getY()))
            throw new PkiException("keypair mismatch");
        this.hid = hid;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.g = P2.pair(p1);
    }

    /**
     * Public-only key: privateKey stays null, so generateUserKeyPair throws here, while
     * generateKey and encrypt work; the point itself is not validated.
     */
    public EncryptMasterKey(int hid, Point publicKey) throws PkiException
    {
        if (hid < 0 || hid > 255)
            throw new PkiException("bad hid:" + hid);
        this.hid = hid;
        this.privateKey = null;
        this.publicKey = publicKey;
        this.g = P2.pair(publicKey);
    }

    public int getHid()
    {
        return hid;
    }

    public Point getPublicKey()
    {
        return publicKey;
    }

    public BigInteger getPrivateKey()
    {
        return privateKey;
    }

    /**
     * Draws 32 random bytes, reduces them mod N and retries on zero or on an infinite public
     * point; a failing generator makes this return null instead of throwing, and a null generator
     * falls back to the JCE one.
     */
    public static EncryptMasterKey generateMasterKeyPair(int hid, SecureRandomGenerator random)
            throws PkiException
    {
        if (hid < 0 || hid > 255)
            throw new PkiException("bad hid:" + hid);
        if (random == null)
            random = JCESecureRandomGenerator.getInstance();
        byte[] d;
        BigInteger ke;
        Point p1;
        while (true)
        {
            // A4 生成随机数
            try
            {
                d = random.generate(32);
            }
            catch (PkiException e)
            {
                return null;
            }
            // A5 判断随机数
            BigInteger d2 = new BigInteger(1, d).mod(N);
            // The value after mod N is never negative, so this only skips zero, which would give
            // the point at infinity.
            if (d2.signum() <= 0)
                continue;
            ke = d2;
            // A6 由ke生成公钥
            p1 = G.multiplek(ke);
            // 公钥不能为无穷远点
            if (p1.isInfinity())
                continue;
            break;
        }
        // 预计算g
        Fq12 g = P2.pair(p1);
        // A7
        return new EncryptMasterKey(hid, p1, ke, g);
    }

    public static EncryptMasterKey generateMasterKeyPair(int hid) throws PkiException
    {
        return generateMasterKeyPair(hid, null);
    }

    /**
     * Derives deB = (ks * (ks + h)^-1 mod N) * P2, where h = H1(id || hid, N); with N = 11, ks = 3
     * and h = 5, t1 = 8, its inverse is 7, t2 = 21 mod 11 = 10, and deB = 10 * P2.
     */
    public EncryptUserKey generateUserKeyPair(Hash digest, byte[] id) throws PkiException
    {
        if (this.privateKey == null)
            throw new PkiException("no master private key");
        // B1: 计算H1(ID||hid, N)
        BigInteger ke = SignMasterKey.H(digest, 1, id, new byte[]
        { (byte) hid }, N);
        // B2: 计算t1 = ke + H1
        BigInteger t1 = privateKey.add(ke).mod(N);
        // B3: 判断t1是否为0
        if (t1.signum() == 0)
            throw new CannotGenerateSM9UserKeypairException();
        // B4: 计算t2 = ke * t1^-1
        t1 = t1.modInverse(N).multiply(privateKey).mod(N);
        // B5: 计算deB
        Fq2Point deB = P2.mul(t1);
        return new EncryptUserKey(this, id, deB);
    }

    public EncryptUserKey generateUserKeyPair(byte[] id) throws PkiException
    {
        return generateUserKeyPair(new SM3(), id);
    }

    // 为用户B生成封装密钥
    public WrapSessionKey generateKey(Hash digest, byte[] Bid, int klen, SecureRandomGenerator random) throws PkiException
    {
        // A1: 计算Q = H1(IDB|hid,n)*P1+Ppub-e
        byte[] hid = new byte[]
        { (byte) getHid() };
        BigInteger h1 = SignMasterKey.H(digest, 1, Bid, hid, N);
        Point Q = G.multiplek(h1).add(getPublicKey());
        // A6 g已在主密钥中预计算
        Fq12 g = this.g;
        byte[] r;
        BigInteger rk;
        Point C1;
        if (random == null)
            random = JCESecureRandomGenerator.getInstance();
        while (true)
        {
            // A2: 产生随机数r
            r = random.generate(32);
            rk = new BigInteger(1, r).mod(N);
            // A zero rk would make C1 the point at infinity, so a new random value is drawn.
            if (rk.signum() == 0)
                continue;
            // A3 计算C1 = rk*Q
            C1 = Q.multiplek(rk);
            // A4 检验
            if (C1.isInfinity())
                throw new PkiException("generateKey fail");
            // A7 计算w = g^rk，A8 计算K = KDF(C1|w|IDB,klen)
            byte[] C1bytes = C1.encode();
            byte[] wbytes = g.exp(rk).encode();
            // The leading byte of C1's encoding is skipped, so tmp holds the remaining C1 bytes,
            // then w, then Bid; EncryptUserKey.decryptKey builds the same layout so both sides
            // derive identical bytes.
            byte[] tmp = new byte[C1bytes.length - 1 + wbytes.length + Bid.length];
            System.arraycopy(C1bytes, 1, tmp, 0, C1bytes.length - 1);
            System.arraycopy(wbytes, 0, tmp, C1bytes.length - 1, wbytes.length);
            System.arraycopy(Bid, 0, tmp, C1bytes.length - 1 + wbytes.length, Bid.length);
            byte[] K1 = ECCPublicKey.KDF(digest, tmp, klen);
            // A9 判断K，全零时重新选取随机数
            if (!EncryptUserKey.isAllZero(K1))
                return new WrapSessionKey(K1, C1);
        }
    }

    public WrapSessionKey generateKey(byte[] Bid, int klen, SecureRandomGenerator random) throws PkiException
    {
        return generateKey(new SM3(), Bid, klen, random);
    }

    public WrapSessionKey generateKey(Hash digest, byte[] Bid, int klen) throws PkiException
    {
        return generateKey(digest, Bid, klen, null);
    }

    public WrapSessionKey generateKey(byte[] Bid, int klen) throws PkiException
    {
        return generateKey(new SM3(), Bid, klen, null);
    }

    /**
     * Writes out[outOff+i] = lhs[lhsOff+i] ^ rhs[rhsOff+i] for len bytes; callers pass ranges that
     * fit all three arrays.
     */
    private static void xor(byte[] out, int outOff, byte[] lhs, int lhsOff, byte[] rhs,
            int rhsOff, int len)
    {
        for (int i = 0; i < len; i++)
        {
            out[outOff + i] = (byte) (lhs[lhsOff + i] ^ rhs[rhsOff + i]);
        }
    }

    /**
     * Asks for mlen + hashlen key bytes: the first mlen mask the message into C2, the last hashlen
     * key C3 = H(C2 || K[mlen..]); with mlen = 16 and hashlen = 32, K is 48 bytes, K[0..15] masks
     * the message and K[16..47] enters the digest.
     */
    public Cipher encrypt(Hash digest, byte[] Bid, byte[] msg, int moff, int mlen, int hashlen,
            SecureRandomGenerator random) throws PkiException
    {
        WrapSessionKey traw = this.generateKey(digest, Bid, mlen + hashlen, random);
        // 加密C2
        byte[] C2 = new byte[mlen];
        xor(C2, 0, traw.getK(), 0, msg, moff, mlen);
        // 生成C3
        digest.reset();
        digest.update(C2, 0, mlen);
        digest.update(traw.getK(), mlen, hashlen);
        byte[] C3 = digest.doFinal();
        // 返回密文(C1, C2, C3)
        return new Cipher(traw.getC(), C2, C3);

    }

    public Cipher encrypt(byte[] Bid, byte[] msg, int moff, int mlen, int hashlen,
            SecureRandomGenerator random) throws PkiException
    {
        return encrypt(new SM3(), Bid, msg, moff, mlen, hashlen, random);
    }

    public Cipher encrypt(Hash digest, byte[] Bid, byte[] msg, int moff, int mlen, int hashlen)
            throws PkiException
    {
        return encrypt(digest, Bid, msg, moff, mlen, hashlen, null);
    }

    public Cipher encrypt(byte[] Bid, byte[] msg, int moff, int mlen, int hashlen)
            throws PkiException
    {
        return encrypt(new SM3(), Bid, msg, moff, mlen, hashlen, null);
    }

    /**
     * Whole-array variants pass offset 0 and msg.length as the message range.
     */
    public Cipher encrypt(Hash digest, byte[] Bid, byte[] msg, int hashlen,
            SecureRandomGenerator random) throws PkiException
    {
        return encrypt(digest, Bid, msg, 0, msg.length, hashlen, random);
    }

    public Cipher encrypt(byte[] Bid, byte[] msg, int hashlen, SecureRandomGenerator random)
            throws PkiException
    {
        return encrypt(new SM3(), Bid, msg, 0, msg.length, hashlen, random);
    }

    public Cipher encrypt(Hash digest, byte[] Bid, byte[] msg, int hashlen) throws PkiException
    {
        return encrypt(digest, Bid, msg, 0, msg.length, hashlen, null);
    }

    public Cipher encrypt(byte[] Bid, byte[] msg, int hashlen) throws PkiException
    {
        return encrypt(new SM3(), Bid, msg, 0, msg.length, hashlen, null);
    }

}
