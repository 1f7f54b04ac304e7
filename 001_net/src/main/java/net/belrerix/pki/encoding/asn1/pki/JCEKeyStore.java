/*
 * Collects, at construction, the key entries of a java.security.KeyStore whose key is a private
 * key and whose certificate carries extensions, pairing each certificate with a signer, a
 * decrypter or both according to its Key Usage bits. iterator then walks the collected list.
 * Entries that fail any check or throw are skipped without notice.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * 基于java.security.KeyStore的证书和对应私钥集合，构造后可通过iterator函数返回包含的X509CertificateAndPrivateKey列表
 *
 */
public final class JCEKeyStore implements Iterable<X509CertificateAndPrivateKey> {
    private ArrayList<X509CertificateAndPrivateKey> list = new ArrayList<X509CertificateAndPrivateKey>();

    /**
     * 构造
     * @param ks java.security.KeyStore
     * @param password 保护ks的密码
     */
    public JCEKeyStore(KeyStore ks, String password) {
        // password.toCharArray needs a non-null password here; an unprotected store goes through
        // the char[] constructor with null.
        this(ks, password.toCharArray());
    }

    /**
     * 构造
     * @param ks java.security.KeyStore
     * @param password 保护ks的密码，如果没有保护则传入null
     */
    public JCEKeyStore(KeyStore ks, char[] password) {
        try {
            // add catches its own exceptions, so only a failure from aliases or the enumeration
            // stops this loop; pairs added before it stay in the list.
            for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
                add(ks, (String) e.nextElement(), password);
            }
        } catch (Exception e) {

        }
    }

    private void add(KeyStore ks, String alias, char[] password) {
        try {
            if (ks.isKeyEntry(alias) == false) {
                return;
            }

            Key key = ks.getKey(alias, password);
            if ((key instanceof PrivateKey) == false) {
                // 不是私钥
                return;
            }
            PrivateKey privateKey = (PrivateKey) key;

            Certificate cert = ks.getCertificate(alias);
            if (cert == null) {
                return;
            }
            // The certificate is parsed again from its encoded bytes into the library's own
            // X509Certificate.
            X509Certificate x509Cert = new X509Certificate(cert.getEncoded());
            Extensions extensions = x509Cert.getExtensions();
            // A certificate without any extensions is skipped entirely and never yields a signer
            // or decrypter.
            if (extensions == null) {
                return;
            }
            Extension ext = extensions.get("2.5.29.15");
            JCESigner signer = null;
            JCEPrivateKeyDecrypter decrypter = null;
            if (ext == null) {
                // 没有Key Usage扩展项
                if (x509Cert.isInValidity())
                    signer = new JCESigner(privateKey);
                // Decryption needs no validity check; only signing depends on isInValidity.
                decrypter = new JCEPrivateKeyDecrypter(privateKey);
            }
            else {
                // The Key Usage object is cast to NamedBitStringExtension; a ClassCastException
                // would be caught below and the entry dropped.
                NamedBitStringExtension namedBitStringExtension = (NamedBitStringExtension) ext.getExtensionObject();
                // digitalSignature、nonRepudiation、keyCertSign、cRLSign
                if (namedBitStringExtension.isSet(0)
                        || namedBitStringExtension.isSet(1)
                        || namedBitStringExtension.isSet(5)
                        || namedBitStringExtension.isSet(6)) {
                    if (x509Cert.isInValidity())
                        signer = new JCESigner(privateKey);
                }
                // keyEncipherment、dataEncipherment
                if (namedBitStringExtension.isSet(2)
                        || namedBitStringExtension.isSet(3)) {
                    decrypter = new JCEPrivateKeyDecrypter(privateKey);
                }
            }
            // For example an expired certificate whose Key Usage sets only digitalSignature gets
            // neither object and is not added.
            if (signer == null && decrypter == null) {
                return;
            }
            this.list.add(new X509CertificateAndPrivateKey(x509Cert, signer, decrypter));
        } catch (Exception e) {

        }
    }

    @Override
    public Iterator<X509CertificateAndPrivateKey> iterator() {
        return this.list.iterator();
    }

}
