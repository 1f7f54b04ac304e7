/*
 * Decrypts with a private key either through javax.crypto Cipher or, for SM2 keys, through the
 * library's own SM2 code. Each constructor sets only one of the two key fields, and decrypt checks
 * the SM2 key first to pick its path. The PrivateKeyInfo constructors turn a PKCS#8 structure into
 * a JCE PrivateKey via KeyFactory, choosing RSA or EC from its algorithm OID.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;

/**
 * 基于java.security私钥的解密器
 *
 */
public final class JCEPrivateKeyDecrypter implements PrivateKeyDecrypter {

    /**
     * Used for RSA or EC decryption, and only when sm2 is null.
     */
    private PrivateKey privkey;

    /**
     * When non-null, decrypt always takes the SM2 path and privkey is ignored.
     */
    private ECCKeyPair sm2;

    /**
     * 构造
     * @param privkey 要使用的私钥
     */
    public JCEPrivateKeyDecrypter(PrivateKey privkey) {
        this.privkey = privkey;
    }

    /**
     * 构造
     * @param keyPair 要使用的SM2私钥
     */
    public JCEPrivateKeyDecrypter(ECCKeyPair keyPair) {
        this.sm2 = keyPair;
    }

    /**
     * 构造
     * @param privateKeyInfo 要使用的私钥
     * @throws PkiException PkiException
     */
    public JCEPrivateKeyDecrypter(PrivateKeyInfo privateKeyInfo) throws PkiException {
        // SM2 keys skip KeyFactory and are held as an ECCKeyPair, so no JCE provider is needed for
        // them.
        if (privateKeyInfo.isSM2()) {
            this.sm2 = privateKeyInfo.getSM2KeyPair();
            return;
        }
        String OID = privateKeyInfo.getPrivateKeyAlgorithm().getOid();
        String jcePrivateKeyAlgorithm = null;
        // Two OIDs map to the RSA key factory and one to EC; any other key algorithm is rejected
        // before KeyFactory is touched.
        if (OID.equals("1.2.840.113549.1.1.1") || OID.equals("1.2.840.113549.1.1.7")) {
            jcePrivateKeyAlgorithm = "RSA";
        } else if (OID.equals("1.2.840.10045.2.1")) {
            jcePrivateKeyAlgorithm = "EC";
        } else {
            throw new PkiException("unknow PrivateKeyInfo");
        }

        try {
            KeyFactory kf = KeyFactory.getInstance(jcePrivateKeyAlgorithm);
            // The whole PrivateKeyInfo is DER-encoded and passed as a PKCS8EncodedKeySpec, the
            // form KeyFactory accepts for private keys.
            PKCS8EncodedKeySpec privateKeyInfoSpec = new PKCS8EncodedKeySpec(privateKeyInfo.getASN1Object().encode());
            this.privkey = kf.generatePrivate(privateKeyInfoSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new PkiException("generatePrivate fail", e);
        } catch (InvalidKeySpecException e) {
            throw new PkiException("generatePrivate fail", e);
        }
    }

    /**
     * 构造
     * @param privateKeyInfo 要使用的私钥
     * @param providerName providerName
     * @throws PkiException PkiException
     */
    public JCEPrivateKeyDecrypter(PrivateKeyInfo privateKeyInfo, String providerName)
            throws PkiException {
        // Same steps as the other PrivateKeyInfo constructor, except that KeyFactory comes from
        // the named provider, which adds NoSuchProviderException to the failure cases.
        if (privateKeyInfo.isSM2()) {
            this.sm2 = privateKeyInfo.getSM2KeyPair();
            return;
        }
        String OID = privateKeyInfo.getPrivateKeyAlgorithm().getOid();
        String jcePrivateKeyAlgorithm = null;
        if (OID.equals("1.2.840.113549.1.1.1") || OID.equals("1.2.840.113549.1.1.7")) {
            jcePrivateKeyAlgorithm = "RSA";
        } else if (OID.equals("1.2.840.10045.2.1")) {
            jcePrivateKeyAlgorithm = "EC";
        } else {
            throw new PkiException("unknow PrivateKeyInfo");
        }

        try {
            KeyFactory kf = KeyFactory.getInstance(jcePrivateKeyAlgorithm, providerName);
            PKCS8EncodedKeySpec privateKeyInfoSpec = new PKCS8EncodedKeySpec(privateKeyInfo.getASN1Object().encode());
            this.privkey = kf.generatePrivate(privateKeyInfoSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new PkiException("generatePrivate fail", e);
        } catch (InvalidKeySpecException e) {
            throw new PkiException("generatePrivate fail", e);
        } catch (NoSuchProviderException e) {
            throw new PkiException("generatePrivate fail", e);
        }
    }

    @Override
    public byte[] decrypt(AlgorithmIdentifier ai, byte[] content, int offset, int len)
            throws PkiException {
        if (this.sm2 != null) {
            return this.sm2Decrypt(ai, content, offset, len);
        }
        String OID = ai.getOid();
        // The transformation name comes from JCEPublicKeyEncrypter so encryption and decryption
        // share one OID mapping; an unmapped OID gives null and is rejected.
        String jcePublicKeyEncryptAlgortim = JCEPublicKeyEncrypter
                .getJCEPublicKeyAlgorithm(OID);
        if (jcePublicKeyEncryptAlgortim == null) {
            throw new PkiException("unknown public key encrypt algorithm " + OID);
        }
        OAEPParameterSpec oaepParameterSpec = null;
        // Only the OAEP transformation carries parameters, read from the AlgorithmIdentifier;
        // every other transformation is initialised with the key alone.
        if ("RSA/ECB/OAEPPadding".equals(jcePublicKeyEncryptAlgortim)) {
            oaepParameterSpec = JCEPublicKeyEncrypter.toOAEPParameterSpec(ai.getParam());
        }

        try {
            // Cipher is looked up through the default provider search.
            Cipher cipher = Cipher.getInstance(jcePublicKeyEncryptAlgortim);
            if (oaepParameterSpec != null) {
                cipher.init(Cipher.DECRYPT_MODE, this.privkey, oaepParameterSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, this.privkey);
            }
            // Only the len bytes from offset are decrypted; each checked JCE failure below is
            // rethrown as PkiException with the cause kept.
            return cipher.doFinal(content, offset, len);
        } catch (NoSuchAlgorithmException e) {
            throw new PkiException("NoSuchAlgorithmException: " + e.getMessage(), e);

        } catch (InvalidKeyException e) {
            throw new PkiException("InvalidKeyException: " + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            throw new PkiException("NoSuchPaddingException: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            throw new PkiException("IllegalBlockSizeException: " + e.getMessage(), e);
        } catch (BadPaddingException e) {
            throw new PkiException("BadPaddingException: " + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new PkiException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
        }
    }

    private byte[] sm2Decrypt(AlgorithmIdentifier ai, byte[] content, int offset, int len)
            throws PkiException {
        // The SM2 path accepts only this one algorithm OID; any other identifier means the request
        // does not fit the SM2 key and throws.
        if (!ai.getOid().equals("1.2.156.10197.1.301.3")) {
            throw new PkiException("no sm2 decrypt,privkey mismatch");
        }
        // The slice is copied because SM2Cipher.parse takes a whole array; for example offset 4
        // and len 100 copy bytes 4 to 103 into a new 100-byte array.
        byte[] newContent = new byte[len];
        System.arraycopy(content, offset, newContent, 0, len);
        // The ciphertext is parsed against the SM2 curve before the key pair decrypts it.
        SM2Cipher cipher = SM2Cipher.parse(Curve.getSM2Curve(), newContent);
        return this.sm2.SM2Decrypt(cipher);
    }

}
