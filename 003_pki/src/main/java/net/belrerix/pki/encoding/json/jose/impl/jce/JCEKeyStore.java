/*
 * Builds a list of certificate and private-key pairs for JWE recipients from a
 * java.security.KeyStore. The constructor walks the aliases and hands each one to add. add wraps
 * the key as a decrypter, a key-agreement object or both, and skips any entry it cannot use
 * without reporting it. The list is then read through iterator or getList.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.jose.IJWEKeyAgreement;
import net.belrerix.pki.encoding.json.jose.IJWEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.json.jose.JWEX509CertificateAndPrivateKey;

public class JCEKeyStore implements net.belrerix.pki.encoding.asn1.pki.Iterable<JWEX509CertificateAndPrivateKey> {
    private ArrayList<JWEX509CertificateAndPrivateKey> list = new ArrayList<JWEX509CertificateAndPrivateKey>();

    /**
     * One pwd is tried for every alias. An exception while listing aliases ends the scan silently
     * and keeps the entries already added.
     */
    public JCEKeyStore(KeyStore keystore, char[] pwd) {
        try {
            // 枚举keystore
            Enumeration<String> e = keystore.aliases();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                add(keystore, alias, pwd);
            }
        } catch (Exception e) {

        }
    }

    /**
     * A null pwd throws NullPointerException here, before any alias is read.
     */
    public JCEKeyStore(KeyStore keystore, String pwd) {
        this(keystore, pwd.toCharArray());
    }

    private void add(KeyStore keystore, String alias, char[] pwd) {
        try {
            // Entries that hold only a certificate are skipped here.
            if (keystore.isKeyEntry(alias) == false)
                return;

            // 取得私钥
            Key key = keystore.getKey(alias, pwd);
            // A wrong password makes getKey throw, and the exception is swallowed below. A secret
            // key fails this check. Either way the alias is dropped.
            if (!(key instanceof PrivateKey))
                return;
            PrivateKey privateKey = (PrivateKey) key;

            // 取证书
            Certificate cert = keystore.getCertificate(alias);
            if (cert == null)
                return;

            // 解析证书
            X509Certificate x509Cert = new X509Certificate(cert.getEncoded());
            Extensions exts = x509Cert.getExtensions();
            // A certificate with no extensions at all is skipped, while one lacking only key usage
            // is still listed by the branch below.
            if (exts == null)
                return;

            // 解析KU
            Extension ext = exts.get("2.5.29.15");
            // When there is no key usage extension, the certificate is listed once, for the use its
            // key type serves: RSA and SM2 for key decryption, other ECC keys for key agreement.
            if (ext == null) {
                // 证书没有限制 用途 按公钥类型生成对应功能
                if (x509Cert.isRSA() || x509Cert.isSM2()) {
                    IJWEPrivateKeyDecrypter privateKeyDecryper = new JCEJWEPrivateKeyDecrypter(privateKey);
                    list.add(new JWEX509CertificateAndPrivateKey(x509Cert, privateKeyDecryper));
                } else {
                    IJWEKeyAgreement keyAgreementObj = new JCEJWEKeyAgreement(privateKey);
                    list.add(new JWEX509CertificateAndPrivateKey(x509Cert, keyAgreementObj));
                }
            } else {
                // These are bit positions in the X.509 key usage string, counted from zero:
                // keyEncipherment is 2 and keyAgreement is 4. A key usage object that is not a
                // NamedBitStringExtension makes the cast throw, and the entry is dropped.
                final int KEYUSAGE_RSAE = 2;
                final int KEYUSAGE_DHE = 4;
                NamedBitStringExtension bits = (NamedBitStringExtension) ext.getExtensionObject();
                // When both bits are set, the certificate appears twice, once per capability. When
                // neither is set, nothing is added for it.
                if (bits.isSet(KEYUSAGE_RSAE)) {
                    IJWEPrivateKeyDecrypter privateKeyDecryper = new JCEJWEPrivateKeyDecrypter(privateKey);
                    list.add(new JWEX509CertificateAndPrivateKey(x509Cert, privateKeyDecryper));
                }
                if (bits.isSet(KEYUSAGE_DHE)) {
                    IJWEKeyAgreement keyAgreementObj = new JCEJWEKeyAgreement(privateKey);
                    list.add(new JWEX509CertificateAndPrivateKey(x509Cert, keyAgreementObj));
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public Iterator<JWEX509CertificateAndPrivateKey> iterator() {
        return list.iterator();
    }

    /**
     * Returns the live backing list, so any change a caller makes alters what iterator later
     * yields.
     */
    public ArrayList<JWEX509CertificateAndPrivateKey> getList() {
        return list;
    }
}
