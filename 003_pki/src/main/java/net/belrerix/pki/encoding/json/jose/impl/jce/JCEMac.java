/*
 * Computes HMAC values for JWS. The HS algorithm name is mapped to a hash OID, and SoftwareHmac
 * runs over the whole data array with the given key.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.SoftwareHmac;
import net.belrerix.pki.encoding.json.jose.IMac;

/**
 * 基于JCE的Mac计算
 */
public class JCEMac implements IMac {
    private SoftwareHmac hmac = null;

    public JCEMac() {
        hmac = new SoftwareHmac();
    }

    /**
     * Binds SoftwareHmac to a JCEHasher for the named provider. The no-argument constructor uses
     * SoftwareHmac's default instead.
     */
    public JCEMac(String hashProvider) {
        hmac = new SoftwareHmac(new JCEHasher(hashProvider));
    }

    /**
     * Names are matched exactly and case-sensitively. An unknown name throws PkiException before
     * any hashing.
     */
    private String getHashAlgo(String algo) throws PkiException {
        if (algo.equals("HS256"))
            return "2.16.840.1.101.3.4.2.1";
        else if (algo.equals("HS384"))
            return "2.16.840.1.101.3.4.2.2";
        else if (algo.equals("HS512"))
            return "2.16.840.1.101.3.4.2.3";
        else if (algo.equals("HSM3"))
            return "1.2.156.10197.1.401";
        else
            throw new PkiException("mac algo unsupport " + algo);
    }

    @Override
    public byte[] mac(String algo, byte[] data, byte[] key) throws PkiException {
        String hashAlgo = getHashAlgo(algo);
        // SoftwareHmac.hmac takes the key before the data, the reverse of this method's order;
        // data must not be null.
        return hmac.hmac(hashAlgo, key, data, 0, data.length);
    }
}
