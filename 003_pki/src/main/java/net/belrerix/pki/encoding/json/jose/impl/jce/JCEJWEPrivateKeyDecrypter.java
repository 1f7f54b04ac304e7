/*
 * Decrypts JWE keys with a private key. Each constructor wraps its key form in a
 * JCEPrivateKeyDecrypter. decrypt turns the JWE algorithm name into an AlgorithmIdentifier through
 * JCEJWEPublicKeyEncrypter's table before delegating, so encryption and decryption accept the same
 * set of names.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.security.PrivateKey;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyInfo;
import net.belrerix.pki.encoding.json.jose.IJWEPrivateKeyDecrypter;

public class JCEJWEPrivateKeyDecrypter implements IJWEPrivateKeyDecrypter {
    private JCEPrivateKeyDecrypter jcePrivateKeyDecrypter;

    public JCEJWEPrivateKeyDecrypter(PrivateKey privkey) {
        jcePrivateKeyDecrypter = new JCEPrivateKeyDecrypter(privkey);
    }

    public JCEJWEPrivateKeyDecrypter(ECCKeyPair sm2) {
        jcePrivateKeyDecrypter = new JCEPrivateKeyDecrypter(sm2);
    }

    public JCEJWEPrivateKeyDecrypter(PrivateKeyInfo privkeyInfo) throws PkiException {
        jcePrivateKeyDecrypter = new JCEPrivateKeyDecrypter(privkeyInfo);
    }

    @Override
    public byte[] decrypt(String algo, byte[] data, int offset, int length) throws PkiException {
        // An unlisted name such as "A128KW" throws PkiException in the lookup, before any
        // decryption starts.
        return jcePrivateKeyDecrypter.decrypt(JCEJWEPublicKeyEncrypter.getAlgorithmIdentifierAlgo(algo), data, offset,
                length);
    }
}
