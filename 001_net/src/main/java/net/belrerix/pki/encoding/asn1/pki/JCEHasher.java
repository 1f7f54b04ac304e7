/*
 * Computes message digests through java.security MessageDigest, naming the algorithm from the
 * AlgorithmIdentifier's OID, and falls back to the library's own SM3 when no provider offers SM3.
 * It offers a one-shot hash and a streaming init, update, digest sequence whose state lives in the
 * instance fields, so one instance cannot run two streams at once. The OID-to-name lookup consults
 * user-added aliases first and then a built-in table.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;

/**
 * 使用java.security计算摘要的类
 *
 */
public final class JCEHasher implements Hashable {

    /**
     * When set, every MessageDigest lookup is restricted to this provider; an unknown provider
     * name surfaces as a PkiException.
     */
    private String hashProvider = null;
    /**
     * Streaming state: init fills mdObj or sm3Obj and sets isSM3 to choose which one update and
     * digest use.
     */
    private MessageDigest mdObj = null;
    private boolean isSM3 = false;
    private SM3 sm3Obj = null;

    /**
     * One map serves both hash and signature aliases, so an OID added by either method maps to the
     * given digest name; a later put for the same OID replaces the earlier name.
     */
    private HashMap<String, String> map = new HashMap<String, String>();

    /**
     * 构造
     */
    public JCEHasher() {

    }

    /**
     * 构造
     * @param hashProvider 要使用的提供者
     */
    public JCEHasher(String hashProvider) {
        this.hashProvider = hashProvider;
    }

    /**
     * 添加非常用的摘要算法标识OID，这将使getHashAlgorithmName函数能正确得到所用的摘要算法名称<br>
     * @param OID oid
     * @param name name
     */
    public void addHashAlgorithmAlias(String OID, String name) {
        this.map.put(OID, name);
    }

    /**
     * 添加非常用的签名算法标识OID，这将使getHashAlgorithmName函数能正确得到所用的摘要算法名称<br>
     * @param OID oid
     * @param name name
     */
    public void addSignatureAlgorithmAlias(String OID, String name) {
        this.map.put(OID, name);
    }

    @Override
    public byte[] hash(AlgorithmIdentifier ai, byte[] content, int offset, int len)
            throws PkiException {
        // For example the OID 2.16.840.1.101.3.4.2.1 with no alias resolves to "SHA-256" through
        // the built-in table and is then requested from MessageDigest.
        String digestAlgName = this.getHashAlgorithmName(ai);
        byte[] hash = null;
        try {
            MessageDigest mdObj = null;
            if (hashProvider != null) {
                mdObj = MessageDigest.getInstance(digestAlgName, hashProvider);
            } else {
                mdObj = MessageDigest.getInstance(digestAlgName);
            }
            mdObj.update(content, offset, len);
            hash = mdObj.digest();
        } catch (NoSuchAlgorithmException e) {
            // Only SM3 gets a fallback: if no provider offers it, the library SM3 class digests
            // the same slice; any other missing algorithm becomes a PkiException.
            if ("SM3".equals(digestAlgName)) {
                SM3 sm3Obj = new SM3();
                sm3Obj.update(content, offset, len);
                hash = sm3Obj.doFinal();
            } else {
                throw new PkiException("NoSuchAlgorithmException: " + e.getMessage());
            }
        } catch (NoSuchProviderException e) {
            throw new PkiException("NoSuchProviderException: " + e.getMessage());
        }

        return hash;
    }

    private String getHashAlgorithmName(AlgorithmIdentifier algId) {
        String OID = algId.getOid();
        // Aliases are checked first, so an alias can override a built-in mapping for the same OID.
        String name = this.map.get(OID);
        if (name != null) {
            return name;
        }

        name = getDefaultHashAlgorithmName(OID);

        return name;
    }

    static String getDefaultHashAlgorithmName(String OID) {
        if (OID.equals("1.3.14.3.2.26")) {
            return "SHA-1";
        } else if (OID.equals("1.2.156.10197.1.401")) {
            return "SM3";
        } else if (OID.equals("1.2.840.113549.2.5")) {
            return "MD5";
        } else if (OID.equals("2.16.840.1.101.3.4.2.4")) {
            return "SHA-224";
        } else if (OID.equals("2.16.840.1.101.3.4.2.1")) {
            return "SHA-256";
        } else if (OID.equals("2.16.840.1.101.3.4.2.2")) {
            return "SHA-384";
        } else if (OID.equals("2.16.840.1.101.3.4.2.3")) {
            return "SHA-512";
        } else if (OID.equals("1.2.840.113549.2.2")) {
            return "MD2";
        } else if (OID.equals("2.16.840.1.101.3.4.2.5")) {
            return "SHA-512/224";
        } else if (OID.equals("2.16.840.1.101.3.4.2.6")) {
            return "SHA-512/256";
        } else if (OID.equals("2.16.840.1.101.3.4.2.7")) {
            return "SHA3-224";
        } else if (OID.equals("2.16.840.1.101.3.4.2.8")) {
            return "SHA3-256";
        } else if (OID.equals("2.16.840.1.101.3.4.2.9")) {
            return "SHA3-384";
        } else if (OID.equals("2.16.840.1.101.3.4.2.10")) {
            return "SHA3-512";
        }

        // An unknown OID is returned unchanged, so MessageDigest is asked for the OID string
        // itself and fails unless a provider registers that name.
        return OID;
    }

    @Override
    public void init(AlgorithmIdentifier ai) throws PkiException {
        String digestAlgName = this.getHashAlgorithmName(ai);
        try {
            if (hashProvider != null) {
                mdObj = MessageDigest.getInstance(digestAlgName, hashProvider);
            } else {
                mdObj = MessageDigest.getInstance(digestAlgName);
            }
            // Reset so a non-SM3 init after an earlier SM3 init routes update and digest back to
            // MessageDigest.
            isSM3 = false;
        } catch (NoSuchAlgorithmException e) {
            if ("SM3".equals(digestAlgName)) {
                isSM3 = true;
                sm3Obj = new SM3();
            } else {
                throw new PkiException("NoSuchAlgorithmException: " + e.getMessage());
            }
        } catch (NoSuchProviderException e) {
            throw new PkiException("NoSuchProviderException: " + e.getMessage());
        }
    }

    @Override
    public void update(byte[] content, int offset, int len) throws PkiException {
        // Throws only when neither engine exists, that is before any init or after a digest that
        // cleared the only engine.
        if (mdObj == null && sm3Obj == null) {
            throw new PkiException("call init first");
        }
        if (isSM3) {
            sm3Obj.update(content, offset, len);
        } else {
            mdObj.update(content, offset, len);
        }
    }

    @Override
    public byte[] digest() throws PkiException {
        if (mdObj == null && sm3Obj == null) {
            throw new PkiException("call init first");
        }
        byte[] result = null;
        if (isSM3) {
            result = sm3Obj.doFinal();
            // Clearing the engine after digest ends the stream for that engine, so the next stream
            // starts with init.
            sm3Obj = null;
        } else {
            result = mdObj.digest();
            mdObj = null;
        }
        return result;
    }

}
