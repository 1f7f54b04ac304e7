/*
 * Verifies JWS signatures against a SubjectPublicKeyInfo by mapping the JWS algorithm name to an
 * AlgorithmIdentifier and delegating to a JCEVerifier. The package-visible mapping is also used by
 * JCEJWSSigner, so a name added here becomes signable too. Elliptic-curve signatures arrive in the
 * non-ASN.1 form the signer produces and are converted back to ASN.1 encoding before the JCE
 * check.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.RSASSAPSSParams;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWSVerify;

/**
 * 基于JCE实现的jws验证者
 */
public class JCEJWSVerifier implements IJWSVerify {
    private JCEVerifier jceVerifier = null;

    public JCEJWSVerifier() {
        jceVerifier = new JCEVerifier();
    }

    public JCEJWSVerifier(String signatureProvider, String keyFactoryProvider) {
        jceVerifier = new JCEVerifier(signatureProvider, keyFactoryProvider);
    }

    /**
     * Passes an OID-to-name alias straight to the wrapped JCEVerifier; this class keeps no copy of
     * it.
     */
    public void addSignatureAlgorithmAlias(String oid, String name) {
        jceVerifier.addSignatureAlgorithmAlias(oid, name);
    }

    /**
     * Matching is exact and case-sensitive. Unlisted names throw PkiException, and a null name
     * throws NullPointerException.
     */
    static AlgorithmIdentifier getAlgorithmIdentifierAlgo(String jwsAlgo) throws PkiException {
        if (jwsAlgo.equals("RS256"))
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.11");
        else if (jwsAlgo.equals("RS384"))
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.12");
        else if (jwsAlgo.equals("RS512"))
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.113549.1.1.13");
        else if (jwsAlgo.equals("ES256"))
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.2");
        else if (jwsAlgo.equals("ES384"))
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.3");
        else if (jwsAlgo.equals("ES512"))
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.840.10045.4.3.4");
        else if (jwsAlgo.equals("SM2_1"))
            return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.501");
        else if (jwsAlgo.equals("PS256")) {
            // Each PSS entry carries explicit parameters: the same digest identifier for message
            // hashing and mask generation, and a salt length in bytes equal to the digest size.
            // For example, PS256 gives 256/8 = 32, PS384 gives 48 and PS512 gives 64.
            return new AlgorithmIdentifier("1.2.840.113549.1.1.10",
                    new RSASSAPSSParams("2.16.840.1.101.3.4.2.1", "2.16.840.1.101.3.4.2.1", 32).getASN1Object());
        } else if (jwsAlgo.equals("PS384")) {
            return new AlgorithmIdentifier("1.2.840.113549.1.1.10",
                    new RSASSAPSSParams("2.16.840.1.101.3.4.2.2", "2.16.840.1.101.3.4.2.2", 48).getASN1Object());
        } else if (jwsAlgo.equals("PS512")) {
            return new AlgorithmIdentifier("1.2.840.113549.1.1.10",
                    new RSASSAPSSParams("2.16.840.1.101.3.4.2.3", "2.16.840.1.101.3.4.2.3", 64).getASN1Object());
        } else
            throw new PkiException("unsupport sign algo " + jwsAlgo);
    }

    @Override
    public boolean verifySignature(SubjectPublicKeyInfo publicKey, String algo, byte[] tbs, byte[] signature)
            throws PkiException {

        // These are the same four names the signer re-encodes. decodeNonASN1 reads the signer's
        // fixed-width output, and the encoded ASN.1 object replaces signature before verification.
        if (algo.equals("ES256") || algo.equals("ES384") || algo.equals("ES512") || algo.equals("SM2_1")) {
            ECDSASigValue ecdsaSignObj = ECDSASigValue.decodeNonASN1(signature);
            signature = ecdsaSignObj.getASN1Object().encode();
        }
        // The whole tbs array is checked, from 0 to tbs.length, unlike the signer, which takes an
        // offset and length; tbs must not be null.
        return jceVerifier.verify(publicKey.getPublicKey(), getAlgorithmIdentifierAlgo(algo), tbs, 0, tbs.length,
                signature);
    }
}
