/*
 * Encrypts or decrypts a byte range with a symmetric key, choosing the algorithm from the
 * identifier's OID. cipher first fixes three things from the OID: a JCE transformation, the
 * SecretKeySpec algorithm name, and a parameter spec. For CBC modes the spec is an IV read through
 * getIV; for RC2 it is the effective key bits and IV from RC2CBCParameter; for RC4 there is no
 * spec, and an optional salt is appended to the key. A Cipher from the configured or default
 * provider is then initialised for the requested direction and run once over the range. JCE
 * checked exceptions become PkiException, and a salted RC4 key copy is zeroed in the finally
 * block.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.Unknown;

/**
 * A JCE-based symmetric encrypter.
 */
public final class JCESymEncrypter implements SymEncrypter {

    /**
     * Set only by a constructor, so every call on one instance asks the same provider for its
     * Cipher.
     */
    private String cipherProvider = null;

    /**
     * Creates a JCE-based symmetric encrypter.
     */
    public JCESymEncrypter() {
    }

    /**
     * Creates a JCE-based symmetric encrypter with a specific security
     * provider for the internal {@link javax.crypto.Cipher} algorithms.
     *
     * @param cipherProvider The name of the security provider for providing
     *                       {@link javax.crypto.Cipher} algorithms. Null will
     *                       force using the default installed provider.
     */
    public JCESymEncrypter(String cipherProvider) {
        this.cipherProvider = cipherProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] cipher(boolean enc, byte[] key, AlgorithmIdentifier algo, byte[] data, int offset, int length)
            throws PkiException {
        String algoOid = algo.getOid();
        // These locals are filled by exactly one OID branch. spec stays null only in the RC4
        // branch, and that choice later decides which init overload runs.
        byte[] iv = null;
        String algoId = null;
        String algoName = null;
        int bits = 0;
        boolean hasRC4Salt = false;
        AlgorithmParameterSpec spec = null;
        if (algoOid.equals("1.3.14.3.2.7")) {
            algoId = "DES/CBC/PKCS5Padding";
            algoName = "DES";
            iv = getIV(algo);
            spec = new IvParameterSpec(iv);
        } else if (algoOid.equals("1.2.840.113549.3.7")) {
            // 3DES needs three 8-byte DES keys, so any length but 24 is rejected before a cipher
            // is built.
            if (key.length != 24) {
                throw new PkiException("3des's key length must be 24");
            }
            algoId = "DESede/CBC/PKCS5Padding";
            algoName = "DESede";
            iv = getIV(algo);
            spec = new IvParameterSpec(iv);
        } else if (algoOid.equals("2.16.840.1.101.3.4.1.2")) {
            // The three AES OIDs share one transformation, so these length checks bind each OID to
            // its key size. A 16-byte key under the aes-256 OID fails here even though AES itself
            // would accept it.
            if (key.length != 16) {
                throw new PkiException("aes-128's key length must be 16");
            }
            algoId = "AES/CBC/PKCS5Padding";
            algoName = "AES";
            iv = getIV(algo);
            spec = new IvParameterSpec(iv);
        } else if (algoOid.equals("2.16.840.1.101.3.4.1.22")) {
            if (key.length != 24) {
                throw new PkiException("aes-192's key length must be 24");
            }
            algoId = "AES/CBC/PKCS5Padding";
            algoName = "AES";
            iv = getIV(algo);
            spec = new IvParameterSpec(iv);
        } else if (algoOid.equals("2.16.840.1.101.3.4.1.42")) {
            if (key.length != 32) {
                throw new PkiException("aes-256's key length must be 32");
            }
            algoId = "AES/CBC/PKCS5Padding";
            algoName = "AES";
            iv = getIV(algo);
            spec = new IvParameterSpec(iv);
        } else if (algoOid.equals("1.2.840.113549.3.2")) {
            algoId = "RC2/CBC/PKCS5Padding";
            algoName = "RC2";
            ASN1Object param = algo.getParam();
            // RC2 has no usable default here, so a missing parameter is an error rather than a
            // plain key.
            if (param == null) {
                throw new PkiException("no rc2 algorithm param");
            }
            RC2CBCParameter rc2Param = new RC2CBCParameter((Sequence) param.to(RC2CBCParameter.getASN1Type()));
            // The effective key bits go to RC2ParameterSpec separately from the key length. A
            // 16-byte key with 40 effective bits is therefore used as a 40-bit RC2 key.
            bits = rc2Param.getEffectiveKeyBits();
            iv = rc2Param.getIV();
            spec = new RC2ParameterSpec(bits, iv);
        } else if (algoOid.equals("1.2.840.113549.3.4")) {
            algoId = "RC4";
            algoName = "RC4";
            // the RC4 parameter is either NULL or an OCTET STRING salt appended to the key
            ASN1Object param = algo.getParam();
            // A parameter still held as Unknown is checked by tag. Tag 4 is read as an OCTET
            // STRING salt, tag 5 passes with no salt, and any other tag is rejected.
            if (param instanceof Unknown) {
                Unknown any = (Unknown) param;
                if (any.getTagNumber() == 4) {
                    byte[] salt = ((OctetString) param.to(OctetStringType.getInstance())).getValue();
                    byte[] newKey = new byte[key.length + salt.length];
                    System.arraycopy(key, 0, newKey, 0, key.length);
                    System.arraycopy(salt, 0, newKey, key.length, salt.length);
                    // Rebinding the local key leaves the caller's array untouched; a 5-byte key
                    // with an 11-byte salt becomes a new 16-byte RC4 key.
                    key = newKey;
                    hasRC4Salt = true;
                } else if (any.getTagNumber() != 5) {
                    throw new PkiException("bad rc4 algorithm param");
                }
            } else if (param instanceof OctetString) {
                byte[] salt = ((OctetString) param).getValue();
                byte[] newKey = new byte[key.length + salt.length];
                System.arraycopy(key, 0, newKey, 0, key.length);
                System.arraycopy(salt, 0, newKey, key.length, salt.length);
                key = newKey;
                hasRC4Salt = true;
            } else if (!(param instanceof Null)) {
                throw new PkiException("bad rc4 algorithm param");
            }
        } else if (algoOid.equals("1.3.6.1.4.1.18760.8.1")) {
            // SM1, SSF33 and SM4 follow the CBC pattern but need a provider that offers those
            // names. Otherwise Cipher.getInstance fails with NoSuchAlgorithmException.
            algoId = "SM1/CBC/PKCS5Padding";
            algoName = "SM1";
            iv = getIV(algo);
            spec = new IvParameterSpec(iv);
        } else if (algoOid.equals("1.3.6.1.4.1.18760.8.2")) {
            algoId = "SSF33/CBC/PKCS5Padding";
            algoName = "SSF33";
            iv = getIV(algo);
            spec = new IvParameterSpec(iv);
        } else {
            // Only the SM4 OID reaches this branch's cipher setup; every OID not matched above
            // fails as unknown.
            if (!algoOid.equals("1.3.6.1.4.1.18760.8.3")) {
                throw new PkiException("unknown algorithm");
            }
            algoId = "SM4/CBC/PKCS5Padding";
            algoName = "SM4";
            iv = getIV(algo);
            spec = new IvParameterSpec(iv);
        }
        try {
            Cipher cipher;
            if (cipherProvider != null) {
                cipher = Cipher.getInstance(algoId, cipherProvider);
            } else {
                cipher = Cipher.getInstance(algoId);
            }
            if (enc) {
                if (spec == null) {
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algoName));
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algoName), spec);
                }
            } else if (spec == null) {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algoName));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algoName), spec);
            }
            // With PKCS5Padding, encrypting 20 bytes of AES data pads to 32 bytes, and 16 bytes
            // pad to 32. When decrypting, a length that is not a multiple of the block size gives
            // IllegalBlockSizeException.
            return cipher.doFinal(data, offset, length);
        }catch(NoSuchAlgorithmException ex){
            throw new PkiException("NoSuchAlgorithmException: " + ex.getMessage());
        }catch(InvalidKeyException ex){
            throw new PkiException("InvalidKeyException: " + ex.getMessage());
        }catch(NoSuchPaddingException ex){
            throw new PkiException("NoSuchPaddingException: " + ex.getMessage());
        }catch(IllegalBlockSizeException ex){
            throw new PkiException("IllegalBlockSizeException: " + ex.getMessage());
        }catch(BadPaddingException ex){
            throw new PkiException("BadPaddingException: " + ex.getMessage());
        }catch(NoSuchProviderException ex){
            throw new PkiException("NoSuchProviderException: " + ex.getMessage());
        }catch(InvalidAlgorithmParameterException ex){
            throw new PkiException("InvalidAlgorithmParameterException: " + ex.getMessage());
        } finally {
            // wipe the salted key copy made for RC4
            if (hasRC4Salt) {
                // The finally block runs after success and after every exception, so the salted
                // copy never outlives the call. The flag is set only once key refers to that copy,
                // so the caller's own key array is never zeroed.
                Arrays.fill(key, (byte)0);
            }
        }
    }

    /**
     * Accepts the IV as an already typed OctetString or as an Unknown converted through
     * OctetStringType. Anything else, including a missing parameter, is rejected. The IV length is
     * not checked here, so an 8-byte IV for AES is refused later by cipher.init with
     * InvalidAlgorithmParameterException.
     */
    private byte[] getIV(AlgorithmIdentifier algo) throws PkiException {
        ASN1Object param = algo.getParam();
        if (param instanceof OctetString) {
            return ((OctetString) param).getValue();
        }
        if (!(param instanceof Unknown)) {
            throw new PkiException("bad algorithm param");
        }
        return ((OctetString) param.to(OctetStringType.getInstance())).getValue();
    }
}
