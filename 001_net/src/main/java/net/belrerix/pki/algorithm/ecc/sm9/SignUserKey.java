/*
 * Bundles an SM9 user signing key from SignMasterKey.generateUserKeyPair: the issuing master key,
 * the user ID and point ds; signFinal scales ds by l into S.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.algorithm.ecc.Point;

/**
 * SM9 签名用户密钥
 */
public class SignUserKey {
    private SignMasterKey masterKey;
    private byte[] id;
    private Point privatekey;

    public SignUserKey(SignMasterKey mk, byte[] id, Point priv) {
        this.masterKey = mk;
        // Copies the ID so later edits to the caller's array leave the key unchanged.
        this.id = new byte[id.length];
        System.arraycopy(id, 0, this.id, 0, id.length);
        this.privatekey = priv;
    }

    /**
     * 返回生成该用户私钥的签名主密钥
     *
     * @return 生成该用户私钥的签名主密钥
     */
    public SignMasterKey getMasterKey() {
        return this.masterKey;
    }

    /**
     * 返回用户私钥的用户标识
     *
     * @return 用户标识
     */
    public byte[] getId() {
        return this.id;
    }

    /**
     * 返回用户签名私钥
     *
     * @return 用户签名私钥
     */
    public Point getPrivatekey() {
        return this.privatekey;
    }
}
