/*
 * Holds an identity's SM9 encryption private point with its master key and id, and reverses what
 * EncryptMasterKey produces. decryptKey recomputes w as the pairing of the private point with C1
 * and feeds C1, w and the id through the same KDF layout as generateKey, so both sides get the
 * same key. decrypt splits that key into a message mask and a MAC key and checks C3 before
 * returning the plaintext.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;

public class EncryptUserKey
{

    private EncryptMasterKey masterKey;
    private byte[] id;
    private Fq2Point privatekey;

    public EncryptUserKey(EncryptMasterKey masterKey, byte[] id, Fq2Point privatekey)
    {
        this.masterKey = masterKey;
        // The id is copied so later changes to the caller's array cannot alter the KDF input;
        // getId returns this internal copy.
        this.id = new byte[id.length];
        System.arraycopy(id, 0, this.id, 0, id.length);
        this.privatekey = privatekey;
    }

    public EncryptMasterKey getMasterKey()
    {
        return masterKey;
    }

    public byte[] getId()
    {
        return id;
    }

    public Fq2Point getPrivatekey()
    {
        return privatekey;
    }

    /**
     * Returns true for an empty array as well, since the loop body never runs.
     */
    static boolean isAllZero(byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] != 0)
                return false;
        }
        return true;
    }

    // 用户B解封装密钥
    public byte[] decryptKey(Hash digest, Point P1, int klen) throws PkiException
    {
        // 计算w = e(C1, deB)
        Fq12 w = privatekey.pair(P1);

        byte[] wbytes = w.encode();
        byte[] C1bytes = P1.encode();
        byte[] tmp = new byte[C1bytes.length - 1 + wbytes.length + id.length];
        System.arraycopy(C1bytes, 1, tmp, 0, C1bytes.length - 1);
        System.arraycopy(wbytes, 0, tmp, C1bytes.length - 1, wbytes.length);
        System.arraycopy(id, 0, tmp, C1bytes.length - 1 + wbytes.length, id.length);

        byte[] K2 = ECCPublicKey.KDF(digest, tmp, klen);
        if (isAllZero(K2))
            throw new PkiException("key all zero");
        return K2;
    }

    public byte[] decryptKey(Point P1, int klen) throws PkiException
    {
        return decryptKey(new SM3(), P1, klen);
    }

    public byte[] decryptKey(Hash digest, byte[] P1, int klen) throws PkiException
    {
        ECCPublicKey pub = ECCPublicKey.Parse(Curve.getSM9Curve(), P1);
        if (pub == null)
            throw new PkiException("not sm9 point encode");
        return decryptKey(digest, pub.getPoint(), klen);
    }

    public byte[] decryptKey(byte[] P1, int klen) throws PkiException
    {
        ECCPublicKey pub = ECCPublicKey.Parse(Curve.getSM9Curve(), P1);
        if (pub == null)
            throw new PkiException("not sm9 point encode");
        return decryptKey(new SM3(), pub.getPoint(), klen);
    }

    private static void xor(byte[] out, int outOff, byte[] lhs, int lhsOff, byte[] rhs,
            int rhsOff, int len)
    {
        for (int i = 0; i < len; i++)
        {
            out[outOff + i] = (byte) (lhs[lhsOff + i] ^ rhs[rhsOff + i]);
        }
    }

    public byte[] decrypt(Hash digest, int hashlen, Cipher cipher) throws PkiException
    {
        byte[] C2 = cipher.getC2();
        byte[] tmp = cipher.getC3();
        // A C3 whose length differs from the digest output is rejected before any pairing, which
        // also keeps the byte comparison below within cipher.getC3().
        if (tmp.length != digest.getHashLength())
        {
            throw new PkiException("mac length mismatch");
        }
        // Requests hashlen + C2.length bytes, the same total encrypt requested as mlen + hashlen,
        // so K2 splits into the C2 mask followed by the MAC key.
        byte[] K2 = decryptKey(digest, cipher.getC1(), hashlen + C2.length);
        byte[] M;
        try
        {
            M = new byte[C2.length];
            xor(M, 0, C2, 0, K2, 0, M.length);
            digest.reset();
            digest.update(C2, 0, C2.length);
            digest.update(K2, C2.length, hashlen);
            tmp = digest.doFinal();
            boolean mac = true;
            // Compares every byte without stopping at the first difference, then throws on any
            // mismatch.
            for (int i = 0; i < tmp.length; i++)
                if (cipher.getC3()[i] != tmp[i])
                    mac = false;
            if (!mac)
                throw new PkiException("mac mismatch");
        }
        finally
        {
            // 清除密钥
            for (int i = 0; i < K2.length; i++)
                K2[i] = 0;
        }
        return M;
    }

    public byte[] decrypt(int hashlen, Cipher cipher) throws PkiException
    {
        return decrypt(new SM3(), hashlen, cipher);
    }

}
