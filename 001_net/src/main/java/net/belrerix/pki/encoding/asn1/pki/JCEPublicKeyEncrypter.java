/*
 * Encrypts a byte range under a public key by mapping the algorithm identifier's OID to a JCE
 * cipher transformation, rebuilding a JCE public key from the key's DER SubjectPublicKeyInfo
 * through a KeyFactory, and running a one-shot Cipher. Both lookups use the provider names given
 * at construction, or the default providers when those are null. If the transformation is the SM2
 * one and the JCE path fails with NoSuchAlgorithmException, InvalidKeyException or
 * InvalidKeySpecException, the work passes to sm2Encrypt. That method uses the library's own SM2
 * code and the shared random generator. Every other JCE checked exception is rethrown as a
 * PkiException carrying the message.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.SM2Cipher;
import net.belrerix.pki.encoding.asn1.BitString;

/**
 * A JCE-based public key encrypter.
 */
public final class JCEPublicKeyEncrypter implements PublicKeyEncrypter {

    /**
     * Both provider names are set only by a constructor, so one instance resolves its KeyFactory
     * and its Cipher from the same providers on every call.
     */
    private String keyFactoryProvider = null;
    private String cipherProvider = null;

    /**
     * Creates a JCE-based public key encrypter.
     */
    public JCEPublicKeyEncrypter() {
    }

    /**
     * Creates a JCE-based public key encrypter with specific security
     * providers for internal JCE algorithms.
     *
     * @param cipherProvider The name of the security provider for providing
     *                       {@link javax.crypto.Cipher} algorithms. Null will
     *                       force using the default installed provider.
     * @param keyFactoryProvider The name of the security provider for
     *                           providing {@link java.security.KeyFactory}
     *                           algorithms. Null will force using the default
     *                           installed provider.
     */
    public JCEPublicKeyEncrypter(String cipherProvider, String keyFactoryProvider) {
        this.cipherProvider = cipherProvider;   
        this.keyFactoryProvider = keyFactoryProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] encrypt(PublicKey pubkey, AlgorithmIdentifier algo, byte[] data, int offset, int length) throws PkiException {
        // The transformation is resolved first, so an unsupported OID fails before the key is
        // encoded or any provider is touched.
        String encAlgoOid = algo.getOid();
        String algoId = getJCEPublicKeyAlgorithm(encAlgoOid);
        if (algoId == null) {
            throw new PkiException("unknown public key encrypt algorithm " + encAlgoOid);
        }
        // X509EncodedKeySpec takes the DER SubjectPublicKeyInfo, so the key is re-encoded in that
        // form for the KeyFactory.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(pubkey.toSubjectPublicKeyInfo().getASN1Object().encode());
        // The KeyFactory algorithm comes from the key while the transformation comes from algo.
        // They are not compared here, so a mismatch shows up when the key is generated or when
        // cipher.init rejects it.
        String keyType = JCEVerifier.getKeyType(pubkey);
        if (keyType == null) {
            throw new PkiException("unknown publick key");
        }
        try {
            KeyFactory keyFactory;
            if (keyFactoryProvider != null) {
                keyFactory = KeyFactory.getInstance(keyType, keyFactoryProvider);
            } else {
                keyFactory = KeyFactory.getInstance(keyType);
            }
            java.security.PublicKey jcePubKey = keyFactory.generatePublic(spec);
            Cipher cipher;
            if (cipherProvider != null) {
                cipher = Cipher.getInstance(algoId, cipherProvider);
            } else {
                cipher = Cipher.getInstance(algoId);
            }
            cipher.init(Cipher.ENCRYPT_MODE, jcePubKey);
            // The whole range goes through one doFinal. With RSA/ECB/PKCS1Padding the input must
            // fit the modulus less 11 bytes of padding; for a 2048-bit key that is 256 - 11 = 245
            // bytes. Longer input ends as IllegalBlockSizeException, rethrown as PkiException.
            return cipher.doFinal(data, offset, length);
        }catch(NoSuchAlgorithmException ex){
            // No installed provider offers the SM2 transformation, so the library's own SM2
            // implementation is used instead of failing.
            if ("SM2/ECB/NoPadding".equals(algoId)) {
                return sm2Encrypt(pubkey, data, offset, length);
            }
            throw new PkiException("NoSuchAlgorithmException: " + ex.getMessage());
        }catch(InvalidKeyException ex){
            // A provider may know SM2 but reject this key, so SM2 still falls back here.
            if ("SM2/ECB/NoPadding".equals(algoId)) {
                return sm2Encrypt(pubkey, data, offset, length);
            }
            throw new PkiException("InvalidKeyException: " + ex.getMessage());
        }catch(NoSuchPaddingException ex){
            throw new PkiException("NoSuchPaddingException: " + ex.getMessage());
        }catch(IllegalBlockSizeException ex){
            throw new PkiException("IllegalBlockSizeException: " + ex.getMessage());
        }catch(BadPaddingException ex){
            throw new PkiException("BadPaddingException: " + ex.getMessage());
        }catch(NoSuchProviderException ex){
            throw new PkiException("NoSuchProviderException: " + ex.getMessage());
        }catch(InvalidKeySpecException ex){
            // The KeyFactory chosen for the key type may not parse an SM2 SubjectPublicKeyInfo, so
            // this is the third route into the SM2 fallback.
            if ("SM2/ECB/NoPadding".equals(algoId)) {
                return sm2Encrypt(pubkey, data, offset, length);
            }
            throw new PkiException("InvalidKeySpecException: " + ex.getMessage());
        }
    }

    /**
     * Reads the raw public key bits, parses them as a point on the SM2 curve, and returns the
     * encoding of the resulting SM2Cipher.
     */
    private byte[] sm2Encrypt(PublicKey pubkey, byte[] data, int offset, int length) throws PkiException {
        BitString publicKey = pubkey.toSubjectPublicKeyInfo().getSubjectPublicKey();
        // The point bytes are parsed as whole octets, so a BIT STRING with any unused bits is
        // rejected.
        if (publicKey.getUnusedBits() != 0) {
            throw new PkiException("bad sm2 public key");
        }
        // Parse returns null for bytes that do not decode to a key on this curve, and that null is
        // turned into an error.
        net.belrerix.pki.algorithm.ecc.ECCPublicKey sm2PublicKey = net.belrerix.pki.algorithm.ecc.ECCPublicKey.Parse(Curve.getSM2Curve(), publicKey.getValue());
        if (sm2PublicKey == null) {
            throw new PkiException("bad sm2 public key");
        }
        // Copies exactly the requested range, so SM2Encrypt sees only length bytes and never the
        // rest of data.
        byte[] clear = new byte[length];
        System.arraycopy(data, offset, clear, 0, length);
        SM2Cipher sm2Cipher = sm2PublicKey.SM2Encrypt(clear, JCESecureRandomGenerator.getInstance());
        // The plaintext copy is zeroed before the null check, so it is wiped even when encryption
        // returns no result.
        Arrays.fill(clear, (byte)0);
        if (sm2Cipher == null) {
            throw new PkiException("sm2 encrypt fail");
        }
        return sm2Cipher.encode();
    }

    /**
     * Only the two OIDs listed here map to transformations. Any other OID yields null, which
     * encrypt reports as an unknown algorithm.
     */
    static String getJCEPublicKeyAlgorithm(String oid) {
        if (oid.equals("1.2.840.113549.1.1.1")) {
            return "RSA/ECB/PKCS1Padding";
        } else if (oid.equals("1.2.156.10197.1.301.3")) {
            return "SM2/ECB/NoPadding";
        }
        return null;
    }
}
