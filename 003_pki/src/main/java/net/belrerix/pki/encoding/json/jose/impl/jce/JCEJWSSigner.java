/*
 * Produces JWS signatures with a private key held by a JCESigner, reusing JCEJWSVerifier's
 * name-to-identifier table so signer and verifier agree on names. For elliptic-curve names, the
 * signer's ASN.1 output is re-encoded by ECDSASigValue.encodeNonASN1 into the fixed-width form
 * that JCEJWSVerifier decodes back.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.security.PrivateKey;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.pki.ECDSASigValue;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWSSign;

public class JCEJWSSigner implements IJWSSign {
    private JCESigner jceSigner = null;

    public JCEJWSSigner(PrivateKey privkey) {
        jceSigner = new JCESigner(privkey);
    }

    public JCEJWSSigner(ECCKeyPair sm2) {
        jceSigner = new JCESigner(sm2);
    }

    public JCEJWSSigner(PrivateKeyInfo privkeyInfo) throws PkiException {
        jceSigner = new JCESigner(privkeyInfo);
    }

    public JCEJWSSigner(PrivateKeyInfo privkeyInfo, String providerName) throws PkiException {
        jceSigner = new JCESigner(privkeyInfo, providerName);
    }

    public void addSignatureAlgorithmAlias(String oid, String name) {
        jceSigner.addSignatureAlgorithmAlias(oid, name);
    }

    @Override
    public byte[] sign(String algo, byte[] tbs, int offset, int length) throws PkiException {

        boolean useECDSA = false;
        int bits = 0;

        // Signing runs before the curve check, so an unknown name fails in the lookup and the
        // re-encoding below is reached only for accepted names.
        byte[] signValue = jceSigner.sign(JCEJWSVerifier.getAlgorithmIdentifierAlgo(algo), tbs, offset, length);

        // SM2_1 gets the same 256-bit width as ES256. RS and PS names fall through with useECDSA
        // false, and their signature is returned unchanged.
        if (algo.equals("ES256") || algo.equals("SM2_1")) {
            useECDSA = true;
            bits = 256;
        } else if (algo.equals("ES384")) {
            useECDSA = true;
            bits = 384;
        } else if (algo.equals("ES512")) {
            useECDSA = true;
            // ES512 is given 521, not 512, because its curve is 521 bits; encodeNonASN1 receives
            // this width.
            bits = 521;
        }

        if (useECDSA) {
            ECDSASigValue ecdsaSignObj = ECDSASigValue.decode(signValue);
            signValue = ecdsaSignObj.encodeNonASN1(bits);
        }

        return signValue;
    }
}
