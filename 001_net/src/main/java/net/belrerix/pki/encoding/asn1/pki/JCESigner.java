package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;

/**
 * A JCE-based signer.
 */
public final class JCESigner implements Signable {
    /**
     * Maps an OID to the JCE signature name given by addSignatureAlgorithmAlias. It is consulted
     * only on the non-SM2 path.
     */
    private HashMap<String, String> map = new HashMap<String, String>();

    /**
     * Each constructor sets either sm2 or privkey, never both. sign checks sm2 first.
     */
    private ECCKeyPair sm2;
    private PrivateKey privkey;

    /**
     * Creates a JCE-based signer from a
     * {@link java.security.PrivateKey PrivateKey}.
     *
     * @param privkey A specific {@link java.security.PrivateKey PrivateKey}.
     */
    public JCESigner(PrivateKey privkey) {
        this.privkey = privkey;
    }

    /**
     * Creates a JCE-based signer from a {@link net.belrerix.pki.algorithm.ecc.ECCKeyPair ECCKeyPair}.
     *
     * @param sm2 A specific {@code SM2} {@link net.belrerix.pki.algorithm.ecc.ECCKeyPair ECCKeyPair}.
     */
    public JCESigner(ECCKeyPair sm2) {
        this.sm2 = sm2;
    }

    /**
     * Adds a JCE algorithm alias with oid.
     *
     * @param oid Given oid.
     * @param name An alias name corresponding to oid.
     */
    public void addSignatureAlgorithmAlias(String oid, String name) {
        // A later alias for the same OID replaces the earlier one.
        map.put(oid, name);
    }

    /**
     * Creates a JCE-based signer from a
     * {@link net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo
     * PrivateKeyInfo}.
     *
     * @param privkeyInfo A specific {@link net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo
     *                    PrivateKeyInfo}.
     * @throws net.belrerix.pki.PkiException
     */
    public JCESigner(PrivateKeyInfo privkeyInfo) throws PkiException {

	// SM2 keys skip the KeyFactory entirely and are signed by the built-in SM2 code.
	if (privkeyInfo.isSM2()) {
	    sm2 = privkeyInfo.getSM2KeyPair();
	    return;
	}

	String oid = privkeyInfo.getPrivateKeyAlgorithm().getOid();

	String algoName;
	// init KeyFactory
	if (oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.10")) {
	    algoName = "RSA";
	} else if (oid.equals("1.2.840.10045.2.1")) {
	    algoName = "EC";
	} else {
	    throw new PkiException("unknow PrivateKeyInfo");
	}
        try {
            KeyFactory keyFactory;
            keyFactory = KeyFactory.getInstance(algoName);
            privkey = keyFactory.generatePrivate(
                new PKCS8EncodedKeySpec(
                    privkeyInfo.getASN1Object().encode()
                )
            );
        } catch(NoSuchAlgorithmException ex){
            throw new PkiException("generatePrivate fail", ex);
        } catch(InvalidKeySpecException ex){
            throw new PkiException("generatePrivate fail", ex);
        }
    }

    /**
     * Creates a JCE-based signer from a
     * {@link net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo
     * PrivateKeyInfo} with a specific security provider for the internal
     * {@link java.security.KeyFactory} algorithm.
     *
     * @param privkeyInfo A specific {@link net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo
     *                    PrivateKeyInfo}.
     * @param providerName The name of the security provider for providing
     *                     {@link java.security.KeyFactory} algorithms.
     * @throws net.belrerix.pki.PkiException
     */
    public JCESigner(PrivateKeyInfo privkeyInfo, String providerName)
            throws PkiException {

	// The provider given here affects only the KeyFactory. sign still obtains its Signature from
	// the default provider.
	if (privkeyInfo.isSM2()) {
	    sm2 = privkeyInfo.getSM2KeyPair();
	    return;
	}

        String oid = privkeyInfo.getPrivateKeyAlgorithm().getOid();

        String algoName;
        // init KeyFactory
        if (oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.10")) {
            algoName = "RSA";
        } else if (oid.equals("1.2.840.10045.2.1")) {
            algoName = "EC";
        } else {
            throw new PkiException("unknow PrivateKeyInfo");
        }
        try {
            KeyFactory keyFactory;
            keyFactory = KeyFactory.getInstance(algoName, providerName);
            privkey = keyFactory.generatePrivate(
                new PKCS8EncodedKeySpec(
                    privkeyInfo.getASN1Object().encode()
                )
            );
        } catch(NoSuchAlgorithmException ex) {
            throw new PkiException("generatePrivate fail", ex);
        } catch(InvalidKeySpecException ex) {
            throw new PkiException("generatePrivate fail", ex);
        } catch(NoSuchProviderException ex) {
            throw new PkiException("generatePrivate fail", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] sign(AlgorithmIdentifier signAlgo, byte[] tbs, int offset, int length)
            throws PkiException {

	if (sm2 != null) {
	    return sm2Sign(signAlgo, tbs, offset, length);
	}

	// Aliases added through addSignatureAlgorithmAlias are passed along so that the lookup can use
	// them.
	String algorithm = JCEVerifier.getSignatureAlgorithmName(map,signAlgo);

	if (algorithm == null) {
	    throw new PkiException("unknown signature algorithm " + signAlgo.getOid());
	}

        // A new Signature is created for every call, so no signing state carries over between
        // calls.
        try {
            Signature sign = Signature.getInstance(algorithm);
            sign.initSign(privkey);
            sign.update(tbs, offset, length);
            return sign.sign();
        }catch(NoSuchAlgorithmException ex){
            throw new PkiException("NoSuchAlgorithmException: " + ex.getMessage(), ex);
        }catch(InvalidKeyException ex){
            throw new PkiException("InvalidKeyException: " + ex.getMessage(), ex);
        }catch(SignatureException ex){
            throw new PkiException("SignatureException: " + ex.getMessage(), ex);
        }
    }

    /**
     * An SM2 key signs only with the OID checked below; every other signature algorithm is
     * rejected as a key mismatch.
     */
    private byte[] sm2Sign(AlgorithmIdentifier signAlgo, byte[] tbs, int offset, int length)
            throws PkiException {
	//sm3WithSM2Encryption
	if (!signAlgo.getOid().equals("1.2.156.10197.1.501")) {
	    throw new PkiException("not sm2 sign,private key mismatch");
	}

	// Z is computed from the signer's public key and hashed in front of the message. The digest is
	// therefore SM3(Z || tbs[offset, offset+length)), and it is this digest that gets signed.
	byte[] Z = sm2.getPublicKey().computeZ();

	SM3 sm3 = new SM3();
	sm3.update(Z);
	sm3.update(tbs, offset, length);
	byte[] hashValue = sm3.doFinal();

	// Randomness for the signature comes from the shared JCESecureRandomGenerator.
	return sm2.SM2SignHash(hashValue, JCESecureRandomGenerator.getInstance()).encode();
    }
}
