package net.belrerix.pki;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

/**
 * The certificate class is a "wrapper" class that wraps the BELRERIX API
 * certificate object.
 */
public final class Certificate implements Cloneable, Freeable {

    /**
     * Native handle. 0 means not yet initialised or already freed, and free() tests for exactly
     * that.
     */
    long hCert = 0;

    /**
     * DER and PEM are cached once in init, so derEncode, pemEncode, toX509Certificate and
     * computeThumbprint never call into native code again.
     */
    private byte[] der;
    private String pem;
    private int version;
    private int ku;
    private Date revtime;
    private int reason;
    /**
     * The shown Java never assigns revtimevalue or reason. Only the native verify calls can fill
     * them, and they are read after a revoked result.
     */
    private byte[] revtimevalue;

    /**
     * Set only for key pairs that are in a pool (see setKeyPair). free() releases it together with
     * the certificate handle.
     */
    KeyPair keypair;

    static {
        Util.loadJNI();
    }

    /**
     * creates a certificate object
     *
     * @param data    certificate DER encoding
     * @param offset  data's start offset
     * @param length  data's length
     * @return the handle of the certificate object
     */
    private native static long newCert(byte[] data, int offset, int length);

    /**
     * free the certificate object
     *
     * @param cert the handle of the certificate object
     */
    native static void freeCert(long cert);

    /**
     * get the certificate DER encoding
     *
     * @param cert the handle of the certificate object
     * @return the DER encoding
     * @throws PkiException if the certificate is invalid
     */
    private native static byte[] getDEREncode(long cert) throws PkiException;

    /**
     * get the certificate PEM encoding
     *
     * @param cert the handle of the certificate object
     * @return the PEM encoding
     */
    private native static byte[] getPEMEncode(long cert);

    /**
     * duplicates the certificate object
     *
     * @param cert the handle of the certificate object
     * @return the handle of the duplicated certificate object
     */
    private native static long dupCert(long cert);

    /**
     * get information from the certificate
     *
     * @param cert      the handle of the certificate object
     * @param attribute attribute id
     * @return the attribute's value
     */
    private native static byte[] getStringAttribute(long cert, int attribute);

    /**
     * get information from the certificate
     *
     * @param cert      the handle of the certificate object
     * @param attribute attribute id
     * @return the attribute's value
     */
    private native static long getIntegerAttribute(long cert, int attribute);

    /**
     * set string attribute to the certificate.
     *
     * @param cert      the handle of the certificate object
     * @param attribute attribute id
     * @param value     attribute's value
     */
    private native static void setStringAttribute(long cert, int attribute, byte[] value);

    /**
     * find certificate extension.
     *
     * @param cert        the handle of the certificate object
     * @param extensionid the OID of extension
     * @return the Encoded extension value
     */
    private native static byte[] findExtension(long cert, byte[] extensionid);

    /**
     * test if the certificate has an extension
     *
     * @param cert        the handle of the certificate object
     * @param extensionid the OID of extension
     * @return true if the certificate has the extension, otherwise false
     */
    private native static boolean hasExtension(long cert, byte[] extensionid);

    /**
     * test if the extension is crical extension
     *
     * @param cert        the handle of the certificate object
     * @param extensionid the OID of extension
     * @return true if the extension is crical, otherwise false
     */
    private native static boolean isExtensionCrical(long cert, byte[] extensionid);

    /**
     * creates a PublicKey object from the certificate.
     *
     * @param cert    the handle of the certificate object
     * @param keyType Key Type, PURPOSE_ENCRYPT or PURPOSE_SIGN
     * @return public object handle,0 if error
     */
    private native static long getPublicKey(long cert, int keyType);

    /**
     * get default certificate
     *
     * @param purpose usage
     * @return the handle of the default certificate object,0 if error
     */
    private native static long getDefaultCertificate(int purpose);

    /**
     * set default certificate
     *
     * @param cert    the handle of the certificate object
     * @param purpose usage
     */
    private native static void setDefault(long cert, int purpose) throws PkiException;

    /**
     * get the KeyPair for the certificate
     *
     * @param cert     the handle of the certificate object
     * @param from     search From LocalMachine or CurrentUser
     * @param purpose  indicate what purpose user gets KeyPair for
     * @param password the private key protect password,but its utf8 encoding
     * @return KeyPair handle,0 if error
     */
    private native static long getKeyPair(long cert, int from, int purpose, byte[] password);

    /**
     * verify the certificate
     *
     * @param flag      option
     * @param checkTime verification time,if not currently
     * @return verification result
     */
    private native int verifyCert(int flag, byte[] checkTime);

    /**
     * build certificate path
     *
     * @param cert the handle of the certificate object
     * @return the array of certificate objects
     */
    private native static long[] buildCertPath(long cert);

    /**
     * verify the certificate with CRL
     *
     * @param crl   the crl
     * @param clock verification time,if not currently
     * @return verification result
     */
    private native int verifyWithCrl(byte[] crl, byte[] clock);

    /**
     * verify the certificate online
     *
     * @param remoteHost   the remote host URL
     * @param responseCert the handle of the OCSP response certificate,0 if none
     * @return verification result
     */
    private native int verifyWithOcsp(byte[] remoteHost, long responseCert);

    /**
     * set the certificate's private key
     *
     * @param cert    the handle of the certificate object
     * @param keypair the handle of the KeyPair object
     */
    private native void setKeypair(long cert, long keypair);

    /**
     * test the certificate is matched the experssion.
     *
     * @param cert the handle of the certificate object
     * @param expr the expression(CEL)
     * @return result is matched the expression or not
     */
    private native static boolean match(long cert, byte[] expr);

    /**
     * Select Certificate
     *
     * @param expr expression string
     * @param pwd  user key password,Encode in UTF-8
     * @return the handle of the selected certificate object,0 if error
     */
    private native static long selectCert(byte[] expr, byte[] pwd);

    /**
     * tests if the attribute is string multiple value of not
     *
     * @param attribute certificate attribute
     * @return true if the attribute is  string multiple value,otherwise false
     */
    private native static boolean isMultipleValueStringAttribute(int attribute);

    /**
     * get hash attribute
     *
     * @param cert      the handle of the certificate object
     * @param attribute attribute id
     * @param algo      Hash algorithm
     * @return hash result,null if error
     */
    private native static byte[] getHashAttribute(long cert, int attribute, int algo);

    /**
     * test if the pwd is the private key password
     *
     * @param cert the handle of the certificate object
     * @param pwd  the password to test
     * @return true if the pwd is the private key password,otherwise false
     */
    private native boolean verifyUserPwd(long cert, byte[] pwd);

    /**
     * create Sign handle for sign,need SignFree to free
     *
     * @param cert the handle of the certificate object
     * @return new handle,0 if error
     */
    private native static long getSignHandle(long cert);

    /**
     * create Verify handle for verify,need VerifyFree to free
     *
     * @param cert the handle of the certificate object
     * @return new handle,0 if error
     */
    private native static long getVerifyHandle(long cert);

    /**
     * get Certificate SignAlgo
     *
     * @param cert the handle of the certificate object
     * @return signature algorithm,-1 if error
     */
    private native static int getSignAlgo(long cert);

    /**
     * encrypt
     *
     * @param cert      the handle of the certificate object
     * @param plaintext plaintext
     * @return ciphertext
     */
    private native static byte[] encrypt(long cert, byte[] plaintext);

    /**
     * decrypt
     *
     * @param cert       the handle of the certificate object
     * @param ciphertext ciphertext
     * @return plaintext
     */
    private native static byte[] decrypt(long cert, byte[] ciphertext);

    /**
     * select Certificate
     *
     * @param keymask cert keyusage:USERCERT_TYPE_SIGN,USERCERT_TYPE_ENCRYPT
     * @param expr    expression string
     * @return the handle of the selected certificate object
     */
    private native static long getUserCert(int keymask, byte[] expr);

    /**
     * get the KeyPair for the certificate
     *
     * @param cert     the handle of the certificate object
     * @param password the private key protect password,but its utf8 encoding
     * @return KeyPair handle,0 if error
     */
    private native static long getKeyPair(long cert, byte[] password);

    /**
     * get the string extension
     *
     * @param cert   the handle of the certificate object
     * @param extOid extension OID
     * @return extension value
     */
    private native static byte[] getStringExtension(long cert, byte[] extOid);

    /**
     * test if the public key is in the certificate.
     *
     * @param cert      the handle of the certificate object
     * @param publickey the handle of PublicKey object
     * @return result is valid or not
     */
    private native static boolean matchPublicKey(long cert, long publickey);
    private native static boolean matchHost(long cert, byte[] host);

    /**
     * verify the certificate with CRL
     *
     * @param crl the crl handle
     * @param clock verification time,if not currently
     * @return verification result
     */
    private native int verifyWithCrl(long crl, byte[] clock);

    private final Logger logger=LoggerFactory.getLogger(Certificate.class);


    /**
     * Takes ownership of an existing native handle. A zero handle is rejected before init runs.
     */
    Certificate(long hCert) throws PkiException {
        if (hCert == 0) {
            throw new PkiException("Bad Cert Encode");
        }
        init(hCert);
    }

    /**
     * Creates a certificate object from encoded bytes
     *
     * @param data   data bytes
     * @param offset data start offset
     * @param length data length
     * @throws PkiException if input data not in DER/PEM/PFX encoding
     */
    public Certificate(byte[] data, int offset, int length) throws PkiException {
        logger.debug("Enter Certificate(byte[] data,int offset,int length),offset={},length={}", new Integer(offset), new Integer(length));
        long cert = newCert(data, offset, length);
        if (cert == 0) {
            logger.debug("Leave Certificate(byte[] data,int length),newCert return null");
            throw new PkiException("Bad Cert Encode");
        }
        init(cert);
        logger.debug("Leave Certificate(byte[] data,int length),hCert={}", new Long(cert));
    }

    /**
     * Creates a certificate object from encoded bytes
     *
     * @param data data bytes
     * @throws PkiException if input data not in DER/PEM/PFX encoding
     */
    public Certificate(byte[] data) throws PkiException {
        this(data, 0, data.length);
    }

    /**
     * Creates a certificate object from encoded string
     *
     * @param data data string
     * @throws PkiException if input data not in DER/PEM/PFX encoding
     */
    public Certificate(String data) throws PkiException {
        logger.debug("Enter Certificate(String data),data={}", data);
        byte[] str;
        try {
            // The text form is passed as ASCII bytes, so PEM or Base64 input is expected.
            // Characters outside ASCII are replaced during encoding instead of being rejected.
            str = data.getBytes("ASCII");
        } catch (Exception e) {
            logger.error("Certificate(String data) throw exception", e);
            logger.debug("Leave Certificate(String data)");
            throw new PkiException("Bad Cert Encode");
        }
        long cert = newCert(str, 0, str.length);
        if (cert == 0) {
            logger.debug("Leave Certificate(String data),newCert return null");
            throw new PkiException("Bad Cert Encode");
        }
        init(cert);
        logger.debug("Leave Certificate(String data),hCert={}", new Long(cert));
    }

    /**
     * from X509Certificate Object to Certificate Object
     *
     * @param cert X509Certificate Object
     * @throws PkiException if input X509 Cert Object error
     */
    public Certificate(X509Certificate cert) throws PkiException {
        logger.debug("Enter Certificate(X509Certificate cert)");
        byte[] data;
        try {
            // Only the DER from getEncoded reaches native code. Nothing else from the
            // X509Certificate object is kept.
            data = cert.getEncoded();
        } catch (Exception e) {
            logger.error("Certificate(X509Certificate cert) throw exception", e);
            logger.debug("Leave Certificate(X509Certificate cert)");
            throw new PkiException("Bad Cert");
        }
        long hCert = newCert(data, 0, data.length);
        if (hCert == 0) {
            logger.debug("Leave Certificate(X509Certificate cert),newCert return null");
            throw new PkiException("Bad Cert Encode");
        }
        init(hCert);
        logger.debug("Leave Certificate(X509Certificate cert),hCert={}", new Long(hCert));
    }

    /**
     * Reads every cached field from the native handle before storing it. hCert is assigned only
     * after all reads succeed, so a failed init leaves hCert at 0 and the handle already freed.
     */
    private void init(long cert) throws PkiException {
        byte[] encoding;
        try {
            logger.debug("init(long hCert),hCert={}", new Long(cert));
            version = (int) getIntegerAttribute(cert, ATTRIBUTE_VERSION);
            encoding = getDEREncode(cert);
            der = encoding;
            pem = net.belrerix.pki.encoding.Base64.pemEncode("CERTIFICATE", encoding);
            ku = (int) getIntegerAttribute(cert, ATTRIBUTE_KEYUSAGE);

        } catch (PkiException e) {
            logger.error("init(long hCert) throw exception", e);
            freeCert(cert);
            throw e;
        }
        hCert = cert;
    }

    /**
     * Free the certificate
     */
    public void free() {
        logger.debug("Enter free()");
        // Safe to call more than once. Both the handle and the keypair are cleared after release,
        // so finalize after an explicit free does nothing.
        if (hCert != 0) {
            logger.debug("hCert={}", new Long(hCert));
            freeCert(hCert);
            hCert = 0;
        }
        if (keypair!=null) {
            keypair.free();
            keypair=null;
        }
        logger.debug("Leave free()");
    }

    /**
     * duplicates the Certificate object
     *
     * @return a new Certificate object
     */
    public Object clone() throws CloneNotSupportedException {
        logger.debug("Enter clone(),hCert={}", new Long(hCert));
        // The native duplicate is a new handle. The copy owns it and frees it separately from this
        // object.
        long cert = dupCert(hCert);
        if (cert == 0) {
            logger.error("Leave clone(),dupCert fail");
            throw new CloneNotSupportedException("dupCert fail");
        }
        try {
            Certificate ret = new Certificate(cert);
            // The copy gets its own clone of a pooled key pair, so freeing one certificate does
            // not release the other's key pair.
            if (keypair!=null) {
                ret.keypair=(KeyPair)keypair.clone();
            }
            logger.debug("Leave clone(),new hCert={}", new Long(cert));
            return ret;
        } catch (Exception e) {
            logger.error("catch clone() exception", e);
            throw new CloneNotSupportedException("new Certificate fail");
        }
    }

    /**
     * Same as clone() but reports failure as PkiException instead of CloneNotSupportedException.
     */
    public Certificate dup() throws PkiException {
        logger.debug("Enter dup(),hCert={}", new Long(hCert));
        long cert = dupCert(hCert);
        if (cert == 0) {
            logger.error("Leave dup(),dupCert fail");
            throw new PkiException("dupCert fail");
        }
        try {
            Certificate ret = new Certificate(cert);
            if (keypair!=null) {
                ret.keypair=(KeyPair)keypair.clone();
            }
            logger.debug("Leave dup(),new hCert={}", new Long(cert));
            return ret;
        } catch (Exception e) {
            logger.error("catch dup() exception", e);
            throw new PkiException("new Certificate fail");
        }
    }

    /**
     * encode the certificate to der format
     *
     * @return the DER encoding
     */
    public byte[] derEncode() {
        logger.debug("Enter derEncode(),hCert={}", new Long(hCert));
        logger.debug("Leave derEncode()");
        // Returns the cached array itself, not a copy, so changes by the caller also affect
        // computeThumbprint and toX509Certificate.
        return der;
    }

    /**
     * encode the certificate to pem format
     *
     * @return the PEM encoding
     */
    public String pemEncode() {
        logger.debug("Enter pemEncode(),hCert={}", new Long(hCert));
        logger.debug("Leave pemEncode(),return {}", pem);
        return pem;
    }

    /**
     * return the certificate's version number
     *
     * @return version number (CERT_VERSION_V1,CERT_VERSION_V2,or CERT_VERSION_V3)
     */
    public int getVersion() {
        logger.debug("Enter getVersion(),hCert={}", new Long(hCert));
        logger.debug("Leave getVersion(),version={}", new Integer(version));
        return version;
    }

    /**
     * return the algorithm used to sign the certificate
     *
     * @return ID of the signing algorithm
     */
    public int getSignAlgorithm() throws PkiException {
        logger.debug("Enter getSignAlgorithm(),hCert={}", new Long(hCert));
        int signAlgo = (int) getIntegerAttribute(ATTRIBUTE_SIGNALGO);
        logger.debug("Leave getSignAlgorithm(),algo={}", new Integer(signAlgo));
        return signAlgo;
    }

    /**
     * return the algorithm of the public key contained in the certificate
     *
     * @return ID of the public key algorithm
     */
    public int getPublicKeyAlgorithm() throws PkiException {
        logger.debug("Enter getPublicKeyAlgorithm(),hCert={}", new Long(hCert));
        int pubKeyAlgo = (int) getIntegerAttribute(ATTRIBUTE_PUBKEYALGO);
        logger.debug("Leave getPublicKeyAlgorithm(),algo={}", new Integer(pubKeyAlgo));
        return pubKeyAlgo;
    }

    /**
     * return the bit len of the public key contained in the certificate
     *
     * @return Public Key bit length
     */
    public int getPublicKeyBits() throws PkiException {
        logger.debug("Enter getPublicKeyBits(),hCert={}", new Long(hCert));
        int bits = (int) getIntegerAttribute(ATTRIBUTE_PUBKEYBITS);
        logger.debug("Leave getPublicKeyBits(),bits={}", new Integer(bits));
        return bits;
    }

    /**
     * return the ECC curve of the public key contained in the certificate
     *
     * @return  ECC curve
     * @throws PkiException if error
     */
    public int getPublicKeyEccCurve() throws PkiException {
        logger.debug("Enter getPublicKeyEccCurve(),hCert={}", new Long(hCert));
        int curve = (int) getIntegerAttribute(ATTRIBUTE_PUBKEY_ECCCURVE);
        logger.debug("Leave getPublicKeyEccCurve(),curve={}", new Integer(curve));
        return curve;
    }

    /**
     * @return the certificate's keyusage
     */
    public int getKeyUsage() {
        logger.debug("Enter getKeyUsage(),hCert={}", new Long(hCert));
        logger.debug("Leave getKeyUsage(),KeyUsage={}", new Integer(ku));
        // Cached in init; the value does not follow later changes to the native object.
        return ku;
    }

    /**
     * test if the certificate has a private key
     *
     * @return true if the certificate has a private key,otherwise false
     */
    public boolean hasPrivateKey() {
        logger.debug("Enter hasPrivateKey(),hCert={}", new Long(hCert));
        try {
            // Any nonzero value means a private key is linked. A native error is reported as
            // false, not thrown.
            long handle = getIntegerAttribute(ATTRIBUTE_HAS_PRIVKEY);
            if (handle == 0) {
                logger.debug("Leave hasPrivateKey(),return false");
                return false;
            }
            logger.debug("Leave hasPrivateKey(),return true");
        } catch (PkiException e) {
            logger.warn("catch hasPrivateKey() exception", e);
            logger.debug("Leave hasPrivateKey(),return false");
            return false;
        }
        return true;
    }

    /**
     * get the certificate's issuer name
     *
     * @return the certificate's issuer name
     */
    public String getIssuer() throws PkiException {
        logger.debug("Enter getIssuer(),hCert={}", new Long(hCert));
        String issuer = getAttribute(ATTRIBUTE_ISSUER);
        logger.debug("Leave getIssuer(),return {}", issuer);
        return issuer;
    }

    /**
     * get the certificate's subject name
     *
     * @return the certificate's subject name
     */
    public String getSubject() throws PkiException {
        logger.debug("Enter getSubject(),hCert={}", new Long(hCert));
        String subject = getAttribute(ATTRIBUTE_SUBJECT);
        logger.debug("Leave getSubject(),return {}", subject);
        return subject;
    }

    /**
     * get certificate integer type attribute
     *
     * @param attribute attribute id
     * @return value
     * @throws PkiException if attribute is not integer type or attribute not exist
     * @see Certificate#ATTRIBUTE_VERSION
     * @see Certificate#ATTRIBUTE_SIGNALGO
     * @see Certificate#ATTRIBUTE_PUBKEYALGO
     * @see Certificate#ATTRIBUTE_PUBKEYBITS
     * @see Certificate#ATTRIBUTE_KEYUSAGE
     * @see Certificate#ATTRIBUTE_HAS_PRIVKEY
     */
    public long getIntegerAttribute(int attribute) throws PkiException {
        logger.debug("Enter getIntegerAttribute(int id),hCert={},id={}", new Long(hCert), new Integer(attribute));
        long value = getIntegerAttribute(hCert, attribute);
        logger.debug("Leave getIntegerAttribute(int id),return {}",new Long(value));
        return value;
    }

    /**
     * get certificate attribute
     *
     * @param attribute attribute id
     * @return value
     * @throws PkiException if attribute is not string type or attribute not exist
     * @see Certificate#ATTRIBUTE_ISSUER
     * @see Certificate#ATTRIBUTE_ISSUER_DISPLAY_NAME
     * @see Certificate#ATTRIBUTE_ISSUER_C
     * @see Certificate#ATTRIBUTE_ISSUER_O
     * @see Certificate#ATTRIBUTE_ISSUER_OU
     * @see Certificate#ATTRIBUTE_ISSUER_CN
     * @see Certificate#ATTRIBUTE_ISSUER_EMAIL
     * @see Certificate#ATTRIBUTE_SUBJECT
     * @see Certificate#ATTRIBUTE_SUBJECT_DISPLAY_NAME
     * @see Certificate#ATTRIBUTE_SUBJECT_C
     * @see Certificate#ATTRIBUTE_SUBJECT_O
     * @see Certificate#ATTRIBUTE_SUBJECT_OU
     * @see Certificate#ATTRIBUTE_SUBJECT_CN
     * @see Certificate#ATTRIBUTE_SUBJECT_EMAIL
     * @see Certificate#ATTRIBUTE_EX_FRIENDLY_NAME
     * @see Certificate#ATTRIBUTE_EX_NAME
     * @see Certificate#ATTRIBUTE_EX_ORGANIZATION
     * @see Certificate#ATTRIBUTE_EX_DEPARTMENT
     * @see Certificate#ATTRIBUTE_EX_EMAIL
     * @see Certificate#ATTRIBUTE_PREVCERT_THUMBPRINT
     * @see Certificate#ATTRIBUTE_VALIDITY_START
     * @see Certificate#ATTRIBUTE_VALIDITY_END
     * @see Certificate#ATTRIBUTE_SN_DEC
     * @see Certificate#ATTRIBUTE_SN_HEX
     * @see Certificate#ATTRIBUTE_IN_VALIDITY
     * @see Certificate#ATTRIBUTE_PRIVATE_ISCSP
     * @see Certificate#ATTRIBUTE_UPN
     * @see Certificate#ATTRIBUTE_ISSUER_ST
     * @see Certificate#ATTRIBUTE_ISSUER_L
     * @see Certificate#ATTRIBUTE_SUBJECT_ST
     * @see Certificate#ATTRIBUTE_SUBJECT_L
     * @see Certificate#ATTRIBUTE_EX_DEVICE_TYPE
     * @see Certificate#ATTRIBUTE_EX_DEVICE_SN
     * @see Certificate#ATTRIBUTE_THUMBPRINT
     * @see Certificate#ATTRIBUTE_ISSUER_LDAP_NAME
     * @see Certificate#ATTRIBUTE_ISSUER_XMLSIG_NAME
     * @see Certificate#ATTRIBUTE_SUBJECT_LDAP_NAME
     * @see Certificate#ATTRIBUTE_SUBJECT_XMLSIG_NAME
     * @see Certificate#ATTRIBUTE_SUBJECT_HEX_ENCODE
     * @see Certificate#ATTRIBUTE_ISSUER_HEX_ENCODE
     * @see Certificate#ATTRIBUTE_CSP_NAME
     * @see Certificate#ATTRIBUTE_CRL_URL
     * @see Certificate#ATTRIBUTE_DELTA_CRL_URL
     * @see Certificate#ATTRIBUTE_OCSP_URL
     * @see Certificate#ATTRIBUTE_DNS_NAME
     * @see Certificate#ATTRIBUTE_IP
     * @see Certificate#ATTRIBUTE_CERT_POLICY_OID
     * @see Certificate#ATTRIBUTE_EXTENDED_KEY_USAGE
     * @see Certificate#ATTRIBUTE_SMIMECAPABILITIES
     * @see Certificate#ATTRIBUTE_SUBJECT_KEYID
     * @see Certificate#ATTRIBUTE_ISSUER_DN_QUALIFIER
     * @see Certificate#ATTRIBUTE_SUBJECT_DN_QUALIFIER
     * @see Certificate#ATTRIBUTE_ISSUER_SN
     * @see Certificate#ATTRIBUTE_SUBJECT_SN
     * @see Certificate#ATTRIBUTE_ISSUER_TITLE
     * @see Certificate#ATTRIBUTE_SUBJECT_TITLE
     * @see Certificate#ATTRIBUTE_ISSUER_SURNAME
     * @see Certificate#ATTRIBUTE_SUBJECT_SURNAME
     * @see Certificate#ATTRIBUTE_ISSUER_GIVEN_NAME
     * @see Certificate#ATTRIBUTE_SUBJECT_GIVEN_NAME
     * @see Certificate#ATTRIBUTE_ISSUER_INITIALS
     * @see Certificate#ATTRIBUTE_SUBJECT_INITIALS
     * @see Certificate#ATTRIBUTE_ISSUER_PSEUDONYM
     * @see Certificate#ATTRIBUTE_SUBJECT_PSEUDONYM
     * @see Certificate#ATTRIBUTE_ISSUER_GENERATION_QUALIFIER
     * @see Certificate#ATTRIBUTE_SUBJECT_GENERATION_QUALIFIER
     * @see Certificate#ATTRIBUTE_ISSUER_DC
     * @see Certificate#ATTRIBUTE_SUBJECT_DC
     * @see Certificate#ATTRIBUTE_ISSUER_UID
     * @see Certificate#ATTRIBUTE_SUBJECT_UID
     */
    public String getAttribute(int attribute) throws PkiException {
        // For multi-value attributes only the text before the first zero byte is returned, which
        // is the first value. For example, "a\0b\0\0" gives "a".
        logger.debug("Enter getIntegerAttribute(int id),hCert={},id={}", new Long(hCert), new Integer(attribute));
        byte[] attrValue = getStringAttribute(hCert, attribute);
        try {
            String value = null;
            if (isMultipleValueStringAttribute(attribute)) {
                // If no zero byte is present, getStringLength returns -1. The String constructor
                // rejects that, and the exception is turned into PkiException below.
                value = new String(attrValue, 0, getStringLength(attrValue), "UTF-8");
            } else {
                value = new String(attrValue, "UTF-8");
            }
            logger.debug("Leave getAttribute(int id),return {}", value);
            return value;
        } catch (Exception e) {
            logger.error("getAttribute(int id) throw exception", e);
            logger.debug("Leave getAttribute(int id)");
            throw new PkiException("获取的数据编码不对");
        }
    }

    /**
     * Index of the first zero byte, or -1 if there is none. For "ab\0" it returns 2.
     */
    private int getStringLength(byte[] data) {

        for (int idx = 0; idx < data.length; idx++) {
            if (data[idx] == 0) {
                // 找到字符串的最后
                return idx;
            }
        }
        return -1;
    }

    /**
     * set certificate attribute
     *
     * @param attribute attribute id
     * @param value     attribute's value
     * @throws PkiException if attribute invalid or attribute type is not string or value bad
     * @see Certificate#ATTRIBUTE_ISSUER_DISPLAY_NAME
     * @see Certificate#ATTRIBUTE_SUBJECT_DISPLAY_NAME
     * @see Certificate#ATTRIBUTE_EX_FRIENDLY_NAME
     * @see Certificate#ATTRIBUTE_EX_NAME
     * @see Certificate#ATTRIBUTE_EX_ORGANIZATION
     * @see Certificate#ATTRIBUTE_EX_DEPARTMENT
     * @see Certificate#ATTRIBUTE_EX_EMAIL
     * @see Certificate#ATTRIBUTE_EX_DEVICE_TYPE
     * @see Certificate#ATTRIBUTE_EX_DEVICE_SN
     */
    public void setAttribute(int attribute, String value) throws PkiException {
        logger.debug("Enter setAttribute(int id,String attr),hCert={},id={},attr={}", new Object[]{
                new Long(hCert),new Integer(attribute),value
        });
        try {
            setStringAttribute(hCert, attribute, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.error("setAttribute(int id,String attr) throw exception", e);
            logger.debug("Leave setAttribute(int id,String attr)");
            throw new PkiException("UTF-8编码出错");
        }
        logger.debug("Leave setAttribute(int id,String attr)");
    }

    /**
     * get certificate multi values attribute
     *
     * @param attribute attribute id
     * @return values
     * @throws PkiException if attribute type is not multiple value attribute
     * @see Certificate#ATTRIBUTE_ISSUER_C
     * @see Certificate#ATTRIBUTE_ISSUER_O
     * @see Certificate#ATTRIBUTE_ISSUER_OU
     * @see Certificate#ATTRIBUTE_ISSUER_CN
     * @see Certificate#ATTRIBUTE_ISSUER_EMAIL
     * @see Certificate#ATTRIBUTE_SUBJECT_C
     * @see Certificate#ATTRIBUTE_SUBJECT_O
     * @see Certificate#ATTRIBUTE_SUBJECT_OU
     * @see Certificate#ATTRIBUTE_SUBJECT_CN
     * @see Certificate#ATTRIBUTE_SUBJECT_EMAIL
     * @see Certificate#ATTRIBUTE_PREVCERT_THUMBPRINT
     * @see Certificate#ATTRIBUTE_PRIVATE_ISCSP
     * @see Certificate#ATTRIBUTE_UPN
     * @see Certificate#ATTRIBUTE_ISSUER_ST
     * @see Certificate#ATTRIBUTE_ISSUER_L
     * @see Certificate#ATTRIBUTE_SUBJECT_ST
     * @see Certificate#ATTRIBUTE_SUBJECT_L
     * @see Certificate#ATTRIBUTE_THUMBPRINT
     * @see Certificate#ATTRIBUTE_ISSUER_LDAP_NAME
     * @see Certificate#ATTRIBUTE_ISSUER_XMLSIG_NAME
     * @see Certificate#ATTRIBUTE_SUBJECT_LDAP_NAME
     * @see Certificate#ATTRIBUTE_SUBJECT_XMLSIG_NAME
     * @see Certificate#ATTRIBUTE_CSP_NAME
     * @see Certificate#ATTRIBUTE_CRL_URL
     * @see Certificate#ATTRIBUTE_DELTA_CRL_URL
     * @see Certificate#ATTRIBUTE_OCSP_URL
     * @see Certificate#ATTRIBUTE_DNS_NAME
     * @see Certificate#ATTRIBUTE_IP
     * @see Certificate#ATTRIBUTE_CAISSUERS_URL
     * @see Certificate#ATTRIBUTE_SUBJECT_JURISDICTION_L
     * @see Certificate#ATTRIBUTE_SUBJECT_JURISDICTION_ST
     * @see Certificate#ATTRIBUTE_SUBJECT_JURISDICTION_C
     */
    public String[] getMultipleValueAttribute(int attribute) throws PkiException {
        logger.debug("Enter getMultipleValueAttribute(int id),hCert={},id={}", new Long(hCert), new Integer(attribute));
        if (!isMultipleValueStringAttribute(attribute)) {
            logger.error("{} is not multiple value attribute", new Integer(attribute));
            logger.debug("Leave getMultipleValueAttribute(int id)", new Integer(attribute));
            throw new PkiException(attribute + " is not multiple value attribute");
        }
        byte[] attrValue = getStringAttribute(hCert, attribute);
        String[] multiValues = getMultipleValueAttribute(attrValue);
        if (logger.isDebugEnabled()) {
            logger.debug("Leave getMultipleValueAttribute(int id)", new Integer(attribute));
            logger.debug("Return Value: Count={}", new Integer(multiValues.length));
            for (int idx = 0; idx < multiValues.length; idx++) {
                logger.debug(multiValues[idx]);
            }
        }
        return multiValues;
    }

    /**
     * Decodes a list of zero-terminated UTF-8 strings that ends at a doubled zero. For example,
     * "ab\0c\0\0" gives {"ab","c"}.
     */
    static String[] getMultipleValueAttribute(byte[] attrValue) throws PkiException {
        int valueCount = GetStringArrayCount(attrValue);
        if (valueCount == 0) {
            return new String[]{};
        }
        int[] valueLen = GetStringArrayLengthArray(attrValue, valueCount);
        int offset = 0;
        String[] values = new String[valueCount];
        // 循环处理
        for (int idx = 0; idx < valueCount; idx++) {
            // An empty entry has no bytes to copy; offset still moves past its terminator below.
            if (valueLen[idx] == 0) {
                values[idx] = "";
            } else {
                byte[] aValue = new byte[valueLen[idx]];
                int vv = 0;
                while (vv < valueLen[idx]) {
                    aValue[vv] = attrValue[offset];
                    offset++;
                    vv++;
                }
                try {
                    values[idx] = new String(aValue, "UTF-8");
                } catch (Exception e) {
                    throw new PkiException("获取的数据编码不对");
                }
            }
            // Skips the zero terminator so offset points at the start of the next value.
            offset++;
        }
        return values;
    }

    /**
     * Counts terminators until two zero bytes in a row. last_ch starts nonzero so a leading zero
     * counts as one empty value: "\0\0" counts 1, "a\0\0" counts 1, "a\0b\0\0" counts 2. Input
     * without a doubled zero counts every zero byte up to the end.
     */
    private static int GetStringArrayCount(byte[] array) {
        byte ch;
        byte last_ch = 1;
        int vct = 0;
        int idx = 0;
        int len = array.length;
        while (idx < len) {
            ch = array[idx];
            if (ch == 0) {
                // The second zero of a pair ends the list and is not counted as a value.
                if (last_ch == 0) {
                    // 肯定是最后面的00
                    return vct;
                } else {
                    vct++;
                }
            }
            last_ch = ch;
            idx++;
        }
        return vct;
    }

    /**
     * Length of each of the first vct strings, excluding terminators. For "ab\0c\0\0" with vct 2
     * it returns {2,1}. vct must not exceed the count from GetStringArrayCount, or the scan reads
     * past the data.
     */
    private static int[] GetStringArrayLengthArray(byte[] array, int vct) {
        byte ch;
        int idx = 0;
        int pp = 0;
        int lst = 0;
        int[] len = new int[vct];
        for (int ll = 0; ll < vct; ll++) {
            do {
                ch = array[pp];
                pp++;
                if (ch == 0) {
                    // 到达字符的尾部
                    len[idx] = pp - lst - 1;
                    idx++;
                    lst = pp;
                    break;
                }
            } while (ch != 0);
        }
        return len;
    }

    /**
     * get certificate validity start time
     *
     * @return validity start time
     */
    public Date getValidityStart() throws PkiException {
        logger.debug("Enter getValidityStart(),hCert={}", new Long(hCert));
        byte [] utcTime1=getStringAttribute(hCert, ATTRIBUTE_VALIDITY_START);
        // The native value is UTC-time bytes, decoded by Util.
        Date time = Util.UTCTimeDecode(utcTime1);
        logger.debug("Leave getValidityStart(),return {}", time);
        return time;
    }

    /**
     * get certificate validity end time
     *
     * @return validity end time
     */
    public Date getValidityEnd() throws PkiException {
        logger.debug("Enter getValidityEnd(),hCert={}", new Long(hCert));
        byte [] utcTime2=getStringAttribute(hCert, ATTRIBUTE_VALIDITY_END);
        Date time = Util.UTCTimeDecode(utcTime2);
        logger.debug("Leave getValidityEnd(),return {}", time);
        return time;
    }

    /**
     * Find Extension with the specified OID
     *
     * @return the Encoded extension value
     */
    public byte[] getExtensionValue(String extensionOID) throws PkiException {
        logger.debug("Enter getExtensionValue(String oid),hCert={},oid={}", new Long(hCert), extensionOID);
        byte[] value = null;
        try {
            // OIDs are passed in dotted text form as ASCII bytes.
            value = findExtension(hCert, extensionOID.getBytes("ASCII"));
            logger.debug("Leave getExtensionValue(String oid)");
        } catch (UnsupportedEncodingException e) {
            logger.error("getExtensionValue throw exception", e);
            logger.debug("Leave getExtensionValue(String oid)");
            throw new PkiException("OID编码出错");
        }
        return value;
    }

    /**
     * Determine whether a given extension is present in this certificate
     *
     * @param extensionid the extension OID
     * @return true if the specified extension exists, otherwise false
     */
    public boolean hasExtension(String extensionid) {
        logger.debug("Enter hasExtension(String oid),hCert={},oid={}", new Long(hCert), extensionid);
        try {
            // Any failure, native or encoding, is reported as "not present" instead of thrown.
            boolean ret = hasExtension(hCert, extensionid.getBytes("ASCII"));
            logger.debug("Leave hasExtension(String oid),return {}", new Boolean(ret));
            return ret;
        } catch (Exception e) {
            logger.warn("hasExtension(String oid) catch exception", e);
            logger.debug("Leave hasExtension(String oid),return false");
            return false;
        }
    }

    /**
     * test if the extension is crical extension
     *
     * @param extensionOid the extension OID
     * @return true if the extension is crical, otherwise false
     */
    public boolean isExtensionCrical(String extensionOid) throws PkiException {
        logger.debug("Enter isExtensionCrical(String oid),hCert={},oid={}", new Long(hCert), extensionOid);
        boolean ret = false;
        try {
            ret = isExtensionCrical(hCert, extensionOid.getBytes("ASCII"));
            logger.debug("Leave isExtensionCrical(String oid),return {}", ret ? "true" : "false");
        } catch (UnsupportedEncodingException e) {
            logger.error("isExtensionCrical(String oid) throw exception", e);
            logger.debug("Leave isExtensionCrical(String oid)");
            throw new PkiException("OID编码出错");
        }
        return ret;
    }

    /**
     * test if need password when GetKeyPair
     *
     * @return true if need password when GetKeyPair,otherwise false
     */
    public boolean needPwd() {
        logger.debug("Enter needPwd()");
        try {
            // A nonzero value means getKeyPair must be given a password. A native error is
            // reported as false.
            long long1 = getIntegerAttribute(ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD);
            if (long1 != 0) {
                logger.debug("Leave needPwd(),return true");
                return true;
            }
            logger.debug("Leave needPwd(),return false");
            return false;
        } catch (Exception e) {
            logger.warn("needPwd() catch exception", e);
            logger.debug("Leave needPwd(),return false");
            return false;
        }
    }

    /**
     * creates a PublicKey object from the certificate.
     *
     * @param purpose indicate what purpose user gets public key for
     * @return the PublicKey Object,null if error
     */
    public PublicKey getPublicKey(int purpose) {
        logger.debug("Enter getPublicKey(int purpose),hCert={},purpose={}", new Long(hCert), new Integer(purpose));
        long pubKey = getPublicKey(hCert, purpose);
        if (pubKey == 0) {
            logger.debug("Leave getPublicKey(int purpose),return null");
            return null;
        }
        PublicKey pk = null;
        try {
            pk = new PublicKey(pubKey);
            logger.debug("Leave getPublicKey(int purpose),hPublicKey={}", new Long(pubKey));
            return pk;
        } catch (Exception e) {
            logger.warn("getPublicKey(int purpose) catch exception", e);
            logger.debug("Leave getPublicKey(int purpose),return null");
            // If wrapping fails, the native public key is freed here because no Java object owns
            // it yet.
            PublicKey.freePublicKey(pubKey);
            return null;
        }
    }

    /**
     * get default certificate
     *
     * @param user    true for the current user, false for the local machine
     * @param purpose indicate what purpose user gets default certificate for
     * @return the Certificate Object,null if error
     */
    public static Certificate getDefaultCertificate(boolean user, int purpose) {
        Logger logger=LoggerFactory.getLogger(Certificate.class);
        logger.debug("Enter getDefaultCertificate (boolean isCurrentUser,int purpose),isCurrentUser={},purpose={}", user ? "true" : "false", new Integer(purpose));
        if (!user) {
            // Bit 0x8000 selects the local machine store instead of the current user. This applies
            // to both getDefaultCertificate and setDefaultCertificate.
            purpose |= 0x8000;
        }
        long hCert = getDefaultCertificate(purpose);
        if (hCert == 0) {
            logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),return null");
            return null;
        }
        Certificate cert;
        try {
            cert = new Certificate(hCert);
            logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),hCert={}", new Long(hCert));
            cert.log(logger);
            return cert;
        } catch (PkiException e) {
            logger.warn("getDefaultCertificate (boolean isCurrentUser,int purpose) catch exception", e);
            logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),return null");
            // init already frees the handle on PkiException.
            return null;
        } catch (Exception e) {
            logger.warn("getDefaultCertificate (boolean isCurrentUser,int purpose) catch exception", e);
            logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),return null");
            // init frees the handle only on PkiException, so it is freed here for other
            // exception types.
            freeCert(hCert);
            return null;
        }
    }

    /**
     * set default certificate
     *
     * @param user    true for the current user, false for the local machine
     * @param purpose indicate what purpose user sets default certificate for
     */
    public void setDefaultCertificate(boolean user, int purpose) throws PkiException {
        logger.debug("Enter setDefaultCertificate (boolean isCurrentUser,int purpose),hCert={},isCurrentUser={},purpose={}", new Object[]{
                new Long(hCert),new Boolean(user),new Integer(purpose)
        });
        if (!user) {
            purpose |= 0x8000;
        }
        setDefault(hCert, purpose);
        logger.debug("Leave setDefaultCertificate (boolean isCurrentUser,int purpose)");
    }

    /**
     * get the KeyPair for the certificate
     *
     * @param from     search From LocalMachine or CurrentUser
     * @param purpose  indicate what purpose user gets KeyPair for
     * @param password the private key protect password
     * @return the KeyPair object,null if error
     */
    public KeyPair getKeyPair(int from, int purpose, String password) {
        if (logger.isDebugEnabled()) {
            // Only whether a password was given is logged, never its text.
            if (password != null && password.length() != 0) {
                logger.debug("Enter getKeyPair(int flag,int purpose,String pwd),hCert={},flag={},purpose={},has pwd", new Object[]{
                        new Long(hCert),new Integer(from),new Integer(purpose)
                });
            } else {
                logger.debug("Enter getKeyPair(int flag,int purpose,String pwd),hCert={},flag={},purpose={},no pwd", new Object[]{
                        new Long(hCert),new Integer(from),new Integer(purpose)
                });
            }
        }
        byte[] pwd;
        // A null password is passed through to native code as null; an empty string is passed as
        // an empty array.
        if (password==null) {
            pwd=null;
        } else {
            try {
                pwd = password.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.warn("getKeyPair(int flag,int purpose,String pwd) catch exception", e);
                logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
                return null;
            }
        }
        long keypair = getKeyPair(hCert, from, purpose, pwd);
        if (keypair == 0) {
            logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
            return null;
        }
        KeyPair kp;
        try {
            kp = new KeyPair(keypair);
            logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),hKeyPair={}", new Long(keypair));
            if (kp != null) {
                kp.log(logger);
            }
            return kp;
        } catch (Exception e) {
            logger.warn("getKeyPair(int flag,int purpose,String pwd) catch exception", e);
            logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
            // The native key pair is freed here because no Java object took ownership of it.
            KeyPair.freeKeyPair(keypair);
            return null;
        }
    }

    /**
     * verify the certificate
     *
     * @param status    option
     * @param checkTime verification time,if not currently
     * @return verification result
     */
    public int verify(int status, Date checkTime) throws PkiException {
        logger.debug("Enter verify (int flag,Date checkTime),hCert={},flag={},checkTime={}", new Object[]{
                new Long(hCert),new Integer(status),checkTime
        });
        byte[] time;
        // A null time is passed as null, and the verification time comment on the native method
        // says that means current time.
        if(checkTime==null){
            time=null;
        }else {
            time=Util.EncodeUTCTime(checkTime);
        }
        int statu = verifyCert(status, time);
        // -2 is STATUS_CA_REVOKED. Revocation time is decoded for both that and STATUS_REVOKED,
        // from fields filled on the native side.
        if (statu == STATUS_REVOKED || statu == -2) {
            revtime = Util.UTCTimeDecode(revtimevalue);
            logger.debug("Revoked Time: {},Reason: {}", revtime, new Integer(reason));
        }
        logger.debug("Leave verify (int flag,Date checkTime),return {}", new Integer(statu));
        return statu;
    }

    /**
     * verify the certificate
     *
     * @return verification result
     */
    public int verify(int status) throws PkiException {
        return verify(status, null);
    }

    /**
     * get the RevocationInfo when verify the certificate return STATUS_REVOKED
     *
     * @return RevokedInfo object
     */
    public RevokeInfo getRevokeInfo() {
        logger.debug("Enter getRevokeInfo(),hCert={}", new Long(hCert));
        // Holds whatever the last verify call left. Before any revoked result, revtime is null and
        // reason 0.
        RevokeInfo ri = new RevokeInfo(this.revtime, this.reason);
        logger.debug("Leave getRevokeInfo()");
        return ri;
    }

    /**
     * build certificate path
     *
     * @return the array of certificate objects
     */
    public Certificate[] buildCertPath() throws PkiException {
        logger.debug("Enter buildCertPath(),hCert={}", new Long(hCert));
        long[] hPath = buildCertPath(hCert);
        // Returns null both when native path building fails and when wrapping any entry fails.
        if (hPath == null) {
            logger.debug("Leave buildCertPath(),return null");
            return null;
        }
        Certificate[] path = new Certificate[hPath.length];
        try {
            for (int idx = 0; idx < hPath.length; idx++) {
                try {
                    path[idx] = new Certificate(hPath[idx]);
                } catch (Exception e) {
                    // 释放余下的路径证书
                    int fidx = 0;
                    // 首先释放已经创建证书对象的句柄
                    while (fidx < idx) {
                        path[fidx].free();
                        fidx++;
                    }
                    // 再释放未创建证书对象的句柄
                    fidx = fidx + 1;
                    // Handles after the failed one were never wrapped, so they are freed directly.
                    while (fidx < hPath.length) {
                        freeCert(hPath[fidx]);
                        fidx++;
                    }
                    throw e;
                }
                path[idx].log(logger);
            }
            logger.debug("Leave buildCertPath()");
            return path;
        } catch (Exception e) {
            logger.warn("buildCertPath() catch exception", e);
            logger.debug("Leave buildCertPath(),return null");
            return null;
        }
    }

    /**
     * verify the certificate with CRL
     *
     * @param crl       the crl
     * @param checkTime verification time,if not currently
     * @return verification result:STATUS_REVOKED,STATUS_UNDETERMINED or other status
     * @see #verify(int,Date)
     */
    public int verifyWithCrl(byte[] crl, Date checkTime) throws PkiException {
        logger.debug("Enter verifyWithCrl(byte[] crl,Date checkTime),hCert={},checkTime={}", new Long(hCert), checkTime);
        byte[] time;
        if(checkTime==null){
            time=null;
        }else {
            time=Util.EncodeUTCTime(checkTime);
        }
        int result = verifyWithCrl(crl, time);
        // Only STATUS_REVOKED triggers decoding here, unlike verify, which also decodes on -2.
        if (result == STATUS_REVOKED) {
            revtime = Util.UTCTimeDecode(revtimevalue);
            logger.debug("Revoked Time: {},Reason: {}", this.revtime, new Integer(this.reason));
        }
        logger.debug("Leave verifyWithCrl(byte[] crl,Date checkTime),return {}", new Integer(result));
        return result;
    }

    /**
     * verify the certificate with CRL
     *
     * @param crl the crl
     * @return verification result:STATUS_REVOKED,STATUS_UNDETERMINED or other status
     * @see #verify(int)
     */
    public int verifyWithCrl(byte[] crl) throws PkiException {
        return verifyWithCrl(crl, (Date) null);
    }

    /**
     * verify the certificate with CRL
     *
     * @param crl       the crl handle
     * @param checkTime verification time,if not currently
     * @return verification result:STATUS_REVOKED,STATUS_UNDETERMINED or other status
     * @see #verify(int,Date)
     */
    public int verifyWithCrl(long crl, Date checkTime) throws PkiException {
        logger.debug("Enter verifyWithCrl(long crlHandle,Date checkTime),hCert={},crlObj={},checkTime={}", new Object[]{
                new Long(hCert),new Long(crl),checkTime
        });
        byte[] time;
        if(checkTime==null){
            time=null;
        }else {
            time=Util.EncodeUTCTime(checkTime);
        }
        // Overload taking a native CRL handle; the caller keeps ownership of that handle.
        int result = verifyWithCrl(crl, time);
        if (result == STATUS_REVOKED) {
            revtime = Util.UTCTimeDecode(revtimevalue);
            logger.debug("Revoked Time: {},Reason: {}", this.revtime, new Integer(this.reason));
        }
        logger.debug("Leave verifyWithCrl(long crlHandle,Date checkTime),return {}", new Integer(result));
        return result;
    }

    /**
     * verify the certificate with CRL
     *
     * @param hCrl the CRL handle
     * @return verification result:STATUS_REVOKED,STATUS_UNDETERMINED or other status
     * @see #verify(int,Date)
     */
    public int verifyWithCrl(long hCrl) throws PkiException {
        return verifyWithCrl(hCrl, (Date) null);
    }

    /**
     * verify the certificate online
     *
     * @param remoteHost the remote host URL
     * @param ocspCert   the OCSP Response Cert,null if none
     * @return verification result:STATUS_REVOKED,STATUS_UNDETERMINED or other status
     * @see #verify(int,Date)
     */
    public int verifyWithOcsp(String remoteHost, Certificate ocspCert) throws PkiException {
        logger.debug("Enter verifyWithOcsp(String ocspUrl,Certificate ocspCert),hCert={},ocspUrl={}", new Long(hCert),remoteHost);
        byte[] url;
        try {
            url = remoteHost.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("verifyWithOcsp(String ocspUrl,Certificate ocspCert) throw exception", e);
            logger.debug("Leave verifyWithOcsp(String ocspUrl,Certificate ocspCert)");
            throw new PkiException("UTF-8编码出错");
        }
        long lrocspcert;
        int result;
        if (ocspCert == null) {
            logger.debug("No OCSP Cert");
            // 0 tells native code that no OCSP response certificate was given.
            lrocspcert = 0;
            result = verifyWithOcsp(url, lrocspcert);
        } else {
            // Passes the other certificate's raw handle; it must still be unfreed during this
            // call.
            lrocspcert = ocspCert.hCert;
            result = verifyWithOcsp(url, lrocspcert);
        }
        if (result == STATUS_REVOKED) {
            revtime = Util.UTCTimeDecode(revtimevalue);
            logger.debug("Revoked Time: {},Reason: {}", this.revtime, new Integer(this.reason));
        }
        logger.debug("Leave verifyWithOcsp(String ocspUrl,Certificate ocspCert),return {}", new Integer(result));
        return result;
    }

    /**
     * Certificate to X509Certificate
     *
     * @return X509Certificate
     */
    public java.security.cert.X509Certificate toX509Certificate() {
        logger.debug("Enter toX509Certificate(),hCert={}", new Long(hCert));
        CertificateFactory f;
        X509Certificate certificate;
        try {
            f = CertificateFactory.getInstance("X.509");
            // Built from the cached DER, so it works even after free(). Any parse failure is
            // reported as null.
            certificate = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(this.der));
            logger.debug("Leave toX509Certificate()");
            return certificate;
        } catch (Exception e) {
            logger.warn("toX509Certificate() catch exception", e);
            logger.debug("Leave toX509Certificate(),return null");
        }
        return null;
    }

    /**
     * Returns the first value of a multi-value DN attribute, or null when the attribute is absent,
     * empty or fails.
     */
    private String GetDNItem(int attribute) {
        String[] items = null;
        try {
            items = this.getMultipleValueAttribute(attribute);
        } catch (PkiException e) {
            return null;
        }
        if (items.length > 0) {
            return items[0];
        }
        return null;
    }

    /**
     * 获取证明机构的国家代码
     *
     * @return 证明机构的国家代码
     */
    public String getIssuerC() {
        logger.debug("Enter getIssuerC(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_ISSUER_C);
        logger.debug("Leave getIssuerC(),return {}", ret);
        return ret;
    }

    public String getIssuerST() {
        logger.debug("Enter getIssuerST(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_ISSUER_ST);
        logger.debug("Leave getIssuerST(),return {}", ret);
        return ret;
    }

    public String getIssuerL() {
        logger.debug("Enter getIssuerL(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_ISSUER_L);
        logger.debug("Leave getIssuerL(),return {}", ret);
        return ret;
    }

    /**
     * 获取证明机构的组织名
     *
     * @return 证明机构的组织名
     */
    public String getIssuerO() {
        logger.debug("Enter getIssuerO(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_ISSUER_O);
        logger.debug("Leave getIssuerO(),return {}", ret);
        return ret;
    }

    /**
     * 获取证明机构的机构单位或部门名
     *
     * @return 证明机构的机构单位或部门名
     */
    public String getIssuerOU() {
        logger.debug("Enter getIssuerOU(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_ISSUER_OU);
        logger.debug("Leave getIssuerOU(),return {}", ret);
        return ret;
    }

    /**
     * 获取证明机构的通用名
     *
     * @return 证明机构的通用名
     */
    public String getIssuerCN() {
        logger.debug("Enter getIssuerCN(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_ISSUER_CN);
        logger.debug("Leave getIssuerCN(),return {}", ret);
        return ret;
    }

    /**
     * 获取证明机构的电子邮件地址
     *
     * @return 证明机构的电子邮件地址
     */
    public String getIssuerEmail() {
        logger.debug("Enter getIssuerEmail(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_ISSUER_EMAIL);
        logger.debug("Leave getIssuerEmail(),return {}", ret);
        return ret;
    }

    /**
     * 获取证书用户的国家代码
     *
     * @return 证书用户的国家代码
     */
    public String getSubjectC() {
        logger.debug("Enter getSubjectC(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_SUBJECT_C);
        logger.debug("Leave getSubjectC(),return {}", ret);
        return ret;
    }

    public String getSubjectST() {
        logger.debug("Enter getSubjectST(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_SUBJECT_ST);
        logger.debug("Leave getSubjectST(),return {}", ret);
        return ret;
    }

    public String getSubjectL() {
        logger.debug("Enter getSubjectL(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_SUBJECT_L);
        logger.debug("Leave getSubjectL(),return {}", ret);
        return ret;
    }

    /**
     * 获取证书用户的组织名
     *
     * @return 证书用户的组织名
     */
    public String getSubjectO() {
        logger.debug("Enter getSubjectO(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_SUBJECT_O);
        logger.debug("Leave getSubjectO(),return {}", ret);
        return ret;
    }

    /**
     * 获取证书用户的机构单位或部门名
     *
     * @return 证书用户的机构单位或部门名
     */
    public String getSubjectOU() {
        logger.debug("Enter getSubjectOU(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_SUBJECT_OU);
        logger.debug("Leave getSubjectOU(),return {}", ret);
        return ret;
    }

    /**
     * 获取证书用户的通用名
     *
     * @return 证书用户的通用名
     */
    public String getSubjectCN() {
        logger.debug("Enter getSubjectCN(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_SUBJECT_CN);
        logger.debug("Leave getSubjectCN(),return {}", ret);
        return ret;
    }

    /**
     * 获取证书用户的电子邮件地址
     *
     * @return 证书用户的电子邮件地址
     */
    public String getSubjectEmail() {
        logger.debug("Enter getSubjectEmail(),hCert={}", new Long(hCert));
        String ret = GetDNItem(ATTRIBUTE_SUBJECT_EMAIL);
        logger.debug("Leave getSubjectEmail(),return {}", ret);
        return ret;
    }

    /**
     * 证书序列号是CA给用户颁发的证书的唯一标识
     *
     * @return 证书序列号
     */
    public String getSerialNumber() throws PkiException {
        logger.debug("Enter getSerialNumber(),hCert={}", new Long(hCert));
        // The serial number is returned as a hex string.
        String sn = getAttribute(ATTRIBUTE_SN_HEX);
        logger.debug("Leave getSerialNumber(),return {}", sn);
        return sn;
    }

    /**
     * 判断证书是否在有效期内
     *
     * @return 如果证书在有效期内则返回true，否则返回false
     */
    public boolean isInValidity() {
        logger.debug("Enter isInValidity(),hCert={}", new Long(hCert));
        try {
            // A nonzero value means the current time is inside the validity period. Errors are
            // reported as false.
            if (getIntegerAttribute(ATTRIBUTE_IN_VALIDITY) != 0) {
                logger.debug("Leave isInValidity(),return true");
                return true;
            }
            logger.debug("Leave isInValidity(),return false");
            return false;
        } catch (Exception e) {
            logger.warn("isInValidity() catch exception", e);
            logger.debug("Leave isInValidity(),return false");
            return false;
        }
    }

    /**
     * 计算证书的thumbprint
     *
     * @param algo 哈希算法
     * @return 哈希结果
     * @throws PkiException 不支持的哈希算法
     */
    public byte[] computeThumbprint(int algo) throws PkiException {
        // Thumbprint is the hash of the cached DER encoding.
        logger.debug("Enter computeThumbprint(int algo),hCert={},alog={}", new Long(hCert), new Integer(algo));
        Hash hash = null;

        try {
            hash = new Hash(algo);

            hash.update(der);

            byte[] ret = hash.doFinal();
            logger.debug("Leave computeThumbprint(int algo)");
            return ret;
        } finally {
            // The native hash object is freed even if update or doFinal throws.
            if (hash != null) {
                hash.free();
            }
        }
    }

    /**
     * set the certificate's private key
     *
     * @param keypair the KeyPair object
     * @throws PkiException if set error
     */
    public void setKeyPair(KeyPair keypair) throws PkiException {
        logger.debug("Enter setKeyPair(KeyPair keypair),hCert={}", new Long(hCert));
        if (keypair == null) {
            logger.debug("Leave setKeyPair(KeyPair keypair),keypair=null");
            throw new PkiException("KeyPair is null");
        }
        // Native code links the key pair first. A Java reference is kept only for pooled key
        // pairs, as a duplicate owned by this certificate; the caller keeps its own object.
        setKeypair(hCert, keypair.hKeyPair);
        if (keypair.isInPool()) {
            // Releases the previously held duplicate so that replacing it does not leave it
            // unfreed.
            if (this.keypair!=null) {
                this.keypair.free();
            }
            this.keypair=keypair.dup();
        }
        logger.debug("Leave setKeyPair(KeyPair keypair),hKeyPair={}", new Long(keypair.hKeyPair));
    }

    void log(Logger logger) {
        logger.debug(pem);
    }

    protected void finalize() throws Throwable {
        try {
            // Runs free() under the object lock, so a concurrent explicit free on the same lock
            // cannot release the handle twice.
            synchronized(this) {
                free();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * test the certificate is matched the experssion
     *
     * @param expr the experssion to match
     * @return result is matched the expression or not
     */
    public boolean match(String expr)throws PkiException {
        logger.debug("Enter match(String expr),hCert={},expr={}", new Long(hCert),expr);
        // A freed certificate is refused here with an exception instead of passing handle 0 to
        // native code.
        if (hCert==0) {
            logger.error("match(String expr) fail, hCert=0");
            logger.debug("Leave match(String expr)");
            throw new PkiException("cert is free");
        }
        byte[] str;
        try {
            str = expr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("match(String expr) throw exception", e);
            logger.debug("Leave match(String expr)");
            throw new PkiException("UTF-8编码出错");
        }
        return match(hCert, str);
    }

    /**
     * 判断证书的id是否是指定的id
     * @param idType id类型（1：issuer和证书序列号，2：subjectkeyid）
     * @param idData 要比较的id数据，如果idType为2，则这个数组应当包含subjectkeyid，
     *               如果idType为1，则这个数组应当包含issuer的DER编码+证书序列号
     * @return	如果证书的id是指定的id返回true,否则为false。
     */
    public boolean match(int idType,  byte idData[]){
        logger.debug("Enter match(int ridType,byte[] ridEncode),hCert={},ridType={}", new Long(hCert),new Integer(idType));
        if (hCert==0) {
            logger.error("match(int ridType,byte[] ridEncode) fail, hCert=0");
            logger.debug("Leave match(int ridType,byte[] ridEncode)");
            return false;
        }
        boolean ret=false;

        try {
            // Type 1 compares issuer plus serial number DER, type 2 the subject key id, both
            // hex-decoded before comparison. Any other type gives false.
            if (idType==1) {
                ret=Arrays.equals(Util.HexDecode(getAttribute(ATTRIBUTE_ISSUER_AND_SERIALNUMBER)),idData);
            } else if (idType==2) {
                ret=Arrays.equals(Util.HexDecode(getAttribute(ATTRIBUTE_SUBJECT_KEYID)),idData);
            }
        } catch (Exception e) {
            logger.error("match(int ridType,byte[] ridEncode) fail, throw exception", e);
            logger.debug("Leave match(int ridType,byte[] ridEncode)");
            return false;
        }

        logger.debug("Leave match(int ridType,byte[] ridEncode),return {}", new Boolean(ret));
        return ret;
    }

    /**
     * Select Certificate
     *
     * @param expr expression string
     * @param pwd  user key password
     * @return the selected certificate object
     */
    public static Certificate select(String expr, String pwd) {
        byte[] cert_expr;
        byte[] key_pwd;
        try {
            cert_expr=expr.getBytes("UTF-8");
            // key_pwd stays null when pwd is null, and is passed to native code as null.
            key_pwd=null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        try {
            if (pwd!=null) key_pwd=pwd.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        long hCert = selectCert(cert_expr,key_pwd);
        if (hCert==0) {
            return null;
        }
        Certificate cert=null;
        try {
            // On failure, init has already freed hCert.
            cert = new Certificate(hCert);
        } catch (PkiException e) {
            return null;
        }
        return cert;
    }

    /**
     * tests if the attribute is a multiple value attribute
     *
     * @param attribute certificate attribute
     * @return true if the attribute is a multiple value attribute
     * @see #getAttribute(int)
     */
    public static boolean isMultipleValueAttribute(int attribute) {
        return isMultipleValueStringAttribute(attribute);
    }

    /**
     * get hash attribute
     *
     * @param attribute attribute id
     * @param algo      Hash algorithm
     * @return hash result,null if error
     */
    public byte[] getHashAttribute(int attribute, int algo) throws PkiException {
        return getHashAttribute(hCert, attribute, algo);
    }

    /**
     * test if the pwd is the private key password
     *
     * @param pwd the password to test
     * @return true if the pwd is the private key password
     */
    public boolean verifyUserPwd(String pwd) {
        logger.debug("Enter verifyUserPwd(String pwd)");
        byte[] key_pwd;
        try {
            key_pwd=pwd.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.debug("Leave verifyUserPwd(String pwd),throw exception", e);
            return false;
        }
        boolean ret = verifyUserPwd(hCert,key_pwd);
        logger.debug("Leave verifyUserPwd(String pwd),return {}", new Boolean(ret));
        return ret;
    }

    /**
     * create Signature object for sign.
     *
     * @return Signature object for sign or null if error
     */
    public Signature getSignObject(){
        logger.debug("Enter getSignObject()");
        long hSignature = getSignHandle(hCert);
        if (hSignature==0) {
            logger.debug("Leave getSignObject() fail,getSignHandle return null");
            return null;
        }
        int signAlgo=getSignAlgo(hCert);
        Signature ret = null;
        try {
            ret = new Signature(true, signAlgo, hSignature);
            logger.debug("Leave getSignObject() success,algo={},hSignature={}", new Integer(signAlgo), new Long(hSignature));
        } catch (Exception e) {
            Signature.freeSign(hSignature);
            logger.debug("Leave getSignObject() fail,throw exception", e);
        }
        return ret;
    }

    /**
     * create Signature object for verify.
     *
     * @return Signature object for verify or null if error
     */
    public Signature getVerifyObject(){
        logger.debug("Enter getVerifyObject()");
        long hVerify = getVerifyHandle(hCert);
        if (hVerify==0) {
            logger.debug("Leave getVerifyObject() fail,getVerifyHandle return null");
            return null;
        }
        int signAlgo=getSignAlgo(hCert);
        Signature ret = null;
        try {
            ret = new Signature(false, signAlgo,hVerify);
            logger.debug("Leave getVerifyObject() success,algo={},hVerify={}", new Integer(signAlgo), new Long(hVerify));
        } catch (Exception e) {
            Signature.freeVerify(hVerify);
            logger.debug("Leave getVerifyObject() fail,throw exception", e);
        }
        return ret;
    }

    /**
     * Encrypt data
     *
     * @param plainText plaintext data
     * @return ciphertext data
     * @throws PkiException if error
     */
    public byte[] encrypt(byte[] plainText) throws PkiException {
        logger.debug("Enter encrypt(byte[] clear)");
        byte[] ret = encrypt(hCert, plainText);
        logger.debug("Leave encrypt(byte[] clear) success");
        return ret;
    }

    /**
     * decrypt
     *
     * @param cipherText ciphertext data
     * @return plaintext data
     * @throws PkiException if decrypt error
     */
    public byte[] decrypt(byte[] cipherText) throws PkiException {
        logger.debug("Enter decrypt(byte[] cipher)");
        byte[] ret = decrypt(hCert, cipherText);
        logger.debug("Leave decrypt(byte[] cipher) success");
        return ret;
    }

    /**
     * select Certificate
     *
     * @param keymask cert keyusage:USERCERT_TYPE_SIGN,USERCERT_TYPE_ENCRYPT
     * @param expr    expression string
     * @return the selected certificate object,null if error
     */
    public static Certificate getUserCert(int keymask, String expr) {
        Logger logger=LoggerFactory.getLogger(Certificate.class);
        logger.debug("Enter getUserCert(int type,String condition),type={},condition={}",new Integer(keymask),expr);
        byte[] cert_expr = null;
        // A null expression is passed to native code as null.
        if (expr!=null) {
            try {
                cert_expr=expr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.debug("Leave getUserCert(int type,String condition) throw exception", e);
                return null;
            }
        }
        long hCert = getUserCert(keymask, cert_expr);
        if (hCert==0) {
            logger.debug("Leave getUserCert(int type,String condition) return null");
            return null;
        }
        Certificate cert;
        try {
            cert = new Certificate(hCert);
        } catch (PkiException e) {
            // init already frees the handle on PkiException.
            logger.debug("Leave getUserCert(int type,String condition) throw exception", e);
            return null;
        }
        return cert;
    }

    /**
     * select Certificate
     *
     * @param keymask cert keyusage:USERCERT_TYPE_SIGN,USERCERT_TYPE_ENCRYPT
     * @return the selected certificate object,null if error
     */
    public static Certificate getUserCert(int keymask) {
        return getUserCert(keymask, (String) null);
    }

    /**
     * get the KeyPair for the certificate
     *
     * @param password the private key protect password
     * @return the KeyPair object,null if error
     */
    public KeyPair getKeyPair(String password) {
        if (logger.isDebugEnabled()) {
            if (password != null && password.length() != 0) {
                logger.debug("Enter getKeyPair(String pwd),hCert={}", new Long(hCert));
            } else {
                logger.debug("Enter getKeyPair(String pwd),hCert={},no pwd", new Long(hCert));
            }
        }
        byte[] pwd;
        if (password==null) {
            pwd=null;
        } else {
            try {
                pwd = password.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.warn("getKeyPair(String pwd) catch exception", e);
                logger.debug("Leave getKeyPair(String pwd),return null");
                return null;
            }
        }
        // Overload without a search location or purpose; native code chooses them.
        long keypair = getKeyPair(hCert, pwd);
        if (keypair==0) {
            logger.debug("Leave getKeyPair(String pwd),return null");
            return null;
        }
        KeyPair kp;
        try {
            kp = new KeyPair(keypair);
            logger.debug("Leave getKeyPair(String pwd),hKeyPair={}", new Long(keypair));
            if (kp!=null) {
                kp.log(logger);
            }
            return kp;
        } catch (Exception e) {
            logger.warn("getKeyPair(String pwd) catch exception", e);
            logger.debug("Leave getKeyPair(String pwd),return null");
            KeyPair.freeKeyPair(keypair);
            return null;
        }
    }

    /**
     * 获取指定OID扩展的字符串值
     *
     * @param extOid 扩展的OID
     * @return 扩展的字符串值
     */
    public String getStringExtension(String extOid) throws PkiException {
        logger.debug("Enter getStringExtension(String extOid),hCert={},extOid={}",new Long(hCert),extOid);
        byte[] oid;
        try {
            // Unlike the other OID methods, the OID here is encoded as UTF-8, not ASCII.
            oid = extOid.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("getStringExtension(String extOid) catch exception", e);
            logger.debug("Leave getStringExtension(String extOid) fail");
            throw new PkiException("extOid not utf-8");
        }
        byte[] value = getStringExtension(hCert, oid);
        try {
            String extvalue = new String(value, "UTF-8");
            logger.debug("Leave getStringExtension(String extOid) success,return {}", extvalue);
            return extvalue;
        } catch (UnsupportedEncodingException e) {
            logger.debug("Leave getStringExtension(String extOid) fail,throw exception", e);
            throw new PkiException("extValue not utf-8");
        }
    }

    /**
     * 获取证书的用户分类
     * @return 证书的用户分类
     * @throws PkiException 当证书无效时或者证书扩展值无效时抛出
     */
    public int getCertClass() throws PkiException {
        return (int) this.getIntegerAttribute(Certificate.ATTRIBUTE_CERT_CLASS);
    }

    /**
     * 根据属性id获取属性的类型
     *
     * @param attributeID 属性id:ATTRIBUTE_XXX
     * @return 属性类型:CERT_ATTRIBUTE_TYPE_INT,CERT_ATTRIBUTE_TYPE_SINGLE_VALUE_STRING,CERT_ATTRIBUTE_TYPE_MULTI_VALUE_STRING,CERT_ATTRIBUTE_TYPE_HASH
     */
    public native static int getAttributeType(int attributeID);

    /**
     * 返回证书所对应的密钥对所包含的信息
     */
    public String getKeyPairInfoString() throws PkiException {
        return this.getAttribute(ATTRIBUTE_KEYPAIR_INFO_STRING);
    }

    /**
     * 返回证书句柄
     */
    public long getInternalHandle() {
        return hCert;
    }

    public boolean matchPublicKey(PublicKey pubKey) {
        // A null key never matches.
        if (pubKey == null) return false;
        return matchPublicKey(hCert, pubKey.hPublicKey);
    }

    public boolean matchHost(String host) {
        byte[] str = null;
        try {
            // Encoding failure is reported as no match.
            str = host.getBytes("UTF-8");
        } catch (Exception e) {
            return false;
        }
        return matchHost(hCert, str);
    }


    /**
     * 证书版本
     */
    public static final int ATTRIBUTE_VERSION = 2;
    /**
     * 签名算法
     */
    public static final int ATTRIBUTE_SIGNALGO = 3;
    /**
     * 公钥算法
     */
    public static final int ATTRIBUTE_PUBKEYALGO = 4;
    /**
     * 公钥长度
     */
    public static final int ATTRIBUTE_PUBKEYBITS = 5;
    /**
     * 密钥用法
     */
    public static final int ATTRIBUTE_KEYUSAGE = 6;
    /**
     * 是否关联了私钥
     */
    public static final int ATTRIBUTE_HAS_PRIVKEY = 7;
    /**
     * 颁发者信息
     */
    public static final int ATTRIBUTE_ISSUER = 8;
    /**
     * Issuer的显示名称
     */
    public static final int ATTRIBUTE_ISSUER_DISPLAY_NAME = 9;
    /**
     * Issuer的国家代码
     *
     */
    public static final int ATTRIBUTE_ISSUER_C = 10;
    /**
     * Issuer的组织信息
     */
    public static final int ATTRIBUTE_ISSUER_O = 11;
    /**
     * Issuer的部门信息
     */
    public static final int ATTRIBUTE_ISSUER_OU = 12;
    /**
     * Issuer的通用名
     */
    public static final int ATTRIBUTE_ISSUER_CN = 13;
    /**
     * Issuer的电子邮件
     */
    public static final int ATTRIBUTE_ISSUER_EMAIL = 14;
    /**
     * 使用者信息
     */
    public static final int ATTRIBUTE_SUBJECT = 15;
    /**
     * Subject的显示名称
     */
    public static final int ATTRIBUTE_SUBJECT_DISPLAY_NAME = 16;
    /**
     * Subject的国家代码
     */
    public static final int ATTRIBUTE_SUBJECT_C = 17;
    /**
     * Subject的组织信息
     */
    public static final int ATTRIBUTE_SUBJECT_O = 18;
    /**
     * Subject的部门信息
     */
    public static final int ATTRIBUTE_SUBJECT_OU = 19;
    /**
     * Subject的通用名
     */
    public static final int ATTRIBUTE_SUBJECT_CN = 20;
    /**
     * Subject的电子邮件
     */
    public static final int ATTRIBUTE_SUBJECT_EMAIL = 21;
    /**
     * 友好名
     */
    public static final int ATTRIBUTE_EX_FRIENDLY_NAME = 22;
    /**
     * 证书名称
     */
    public static final int ATTRIBUTE_EX_NAME = 23;
    /**
     * 组织机构
     */
    public static final int ATTRIBUTE_EX_ORGANIZATION = 24;
    /**
     * 部门
     */
    public static final int ATTRIBUTE_EX_DEPARTMENT = 25;
    /**
     * 邮箱地址
     */
    public static final int ATTRIBUTE_EX_EMAIL = 26;
    /**
     * 获取密钥对的时候是否需要输入密码(即这张证书是否通过用户的密码进行保护)
     */
    public static final int ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD = 27;
    /**
     * 上次证书的指纹,用于续签和修改
     */
    public static final int ATTRIBUTE_PREVCERT_THUMBPRINT = 29;
    /**
     * 开始有效期
     */
    public static final int ATTRIBUTE_VALIDITY_START = 30;
    /**
     * 结束有效期
     */
    public static final int ATTRIBUTE_VALIDITY_END = 31;
    /**
     * 序列号
     */
    public static final int ATTRIBUTE_SN_DEC = 32;
    /**
     * 序列号
     */
    public static final int ATTRIBUTE_SN_HEX = 33;
    /**
     * 证书是否在有效期内
     */
    public static final int ATTRIBUTE_IN_VALIDITY = 34;
    /**
     * 是否密码设备上的私钥.
     */
    public static final int ATTRIBUTE_PRIVATE_ISCSP = 35;
    /**
     * UPN
     */
    public static final int ATTRIBUTE_UPN = 36;
    /**
     * 省
     */
    public static final int ATTRIBUTE_ISSUER_ST = 37;
    /**
     * 市
     */
    public static final int ATTRIBUTE_ISSUER_L = 38;
    /**
     * Subject的省份
     */
    public static final int ATTRIBUTE_SUBJECT_ST = 39;
    /**
     * Subject的市
     */
    public static final int ATTRIBUTE_SUBJECT_L = 40;
    /**
     * 硬件设备类型名称
     */
    public static final int ATTRIBUTE_EX_DEVICE_TYPE = 41;
    /**
     * 硬件设备序列名称
     */
    public static final int ATTRIBUTE_EX_DEVICE_SN = 42;
    /**
     * ECC算法曲线
     */
    public static final int ATTRIBUTE_PUBKEY_ECCCURVE = 43;
    /**
     * 证书指纹
     */
    public static final int ATTRIBUTE_THUMBPRINT = 44;

    /**
     * Issuer名称的散列值(用于构建证书链)
     */
    public static final int ATTRIBUTE_HASH_ISSUER = 45;

    /**
     * Subject名称的散列值(用于构建证书链)
     */
    public static final int ATTRIBUTE_HASH_SUBJECT = 46;

    /**
     * 公钥的散列值(用于构建证书链)
     */
    public static final int ATTRIBUTE_HASH_PUBKEY = 47;
    /**
     * LDAP格式的名称,用于写到证书目录
     */
    public static final int ATTRIBUTE_ISSUER_LDAP_NAME = 48;
    /**
     * Issuer的XMLSignature格式名称
     */
    public static final int ATTRIBUTE_ISSUER_XMLSIG_NAME = 49;
    /**
     * LDAP格式的名称,用于写到证书目录
     */
    public static final int ATTRIBUTE_SUBJECT_LDAP_NAME = 50;
    /**
     * Subject的XMLSignature格式名称
     */
    public static final int ATTRIBUTE_SUBJECT_XMLSIG_NAME = 51;
    /**
     * subject的DER编码值(十六进制)
     */
    public static final int ATTRIBUTE_SUBJECT_HEX_ENCODE = 52;
    /**
     * issuer的DER编码值(十六进制)
     */
    public static final int ATTRIBUTE_ISSUER_HEX_ENCODE = 53;
    /**
     * 检查私钥
     */
    public static final int ATTRIBUTE_CHECK_PRIVKEY = 54;
    /**
     * CSP名称
     */
    public static final int ATTRIBUTE_CSP_NAME = 55;
    /**
     * CRL URL
     */
    public static final int ATTRIBUTE_CRL_URL = 56;
    /**
     * Delta CRL URL
     */
    public static final int ATTRIBUTE_DELTA_CRL_URL = 57;
    /**
     * OCSP URL
     */
    public static final int ATTRIBUTE_OCSP_URL = 58;
    /**
     * IP address
     */
    public static final int ATTRIBUTE_IP = 59;
    /**
     * DNS name
     */
    public static final int ATTRIBUTE_DNS_NAME = 60;
    /**
     * 证书策略的OID
     */
    public static final int ATTRIBUTE_CERT_POLICY_OID = 61;
    /**
     * (Extended key usage)
     */
    public static final int ATTRIBUTE_EXTENDED_KEY_USAGE = 62;
    /**
     * 哈希SubjectPublicKeyInfo的值
     */
    public static final int ATTRIBUTE_HASH_SUBJECT_PUBKEY_INFO = 63;
    /**
     * SMIME CAPABILITIES
     */
    public static final int ATTRIBUTE_SMIMECAPABILITIES = 65;
    /**
     * subject key ID
     */
    public static final int ATTRIBUTE_SUBJECT_KEYID = 66;
    /**
     * (issuerDNQualifier)给证书列表中的用户条目增加一个附加信息的限定符，用于区别
     * 证书列表中具有完全相同所有者名字的用户条目。
     */
    public static final int ATTRIBUTE_ISSUER_DN_QUALIFIER = 67;
    /**
     * (subjectDNQualifier)给证书列表中的用户条目增加一个附加信息的限定符，用于区别
     * 证书列表中具有完全相同所有者名字的用户条目。
     */
    public static final int ATTRIBUTE_SUBJECT_DN_QUALIFIER = 68;
    /**
     * （issuerSerialNumber) 在证书列表中用户条目发放者名字的附加字段，以跟踪不同的条目。
     */
    public static final int ATTRIBUTE_ISSUER_SN = 69;
    /**
     * (subjectSerialNumber) 在证书列表中用户条目所有者名字的附加字段，以跟踪不同的条目。
     */
    public static final int ATTRIBUTE_SUBJECT_SN = 70;
    /**
     * (issuerTitle)
     */
    public static final int ATTRIBUTE_ISSUER_TITLE = 71;
    /**
     * (subjectTitle)
     */
    public static final int ATTRIBUTE_SUBJECT_TITLE = 72;
    /**
     * (issuerSurName)
     */
    public static final int ATTRIBUTE_ISSUER_SURNAME = 73;
    /**
     * (subjectSurName)
     */
    public static final int ATTRIBUTE_SUBJECT_SURNAME = 74;
    /**
     * (issuerGivenName) Given Name是英文名字中的教名（first name)。
     */
    public static final int ATTRIBUTE_ISSUER_GIVEN_NAME = 75;
    /**
     * (subjectGivenName) Given Name是英文名字中的教名（first name)。
     */
    public static final int ATTRIBUTE_SUBJECT_GIVEN_NAME = 76;
    /**
     * (issuerInitials)
     */
    public static final int ATTRIBUTE_ISSUER_INITIALS = 77;
    /**
     * (subjectInitials)
     */
    public static final int ATTRIBUTE_SUBJECT_INITIALS = 78;
    /**
     * (issuerPseudonym)假名的功能与通用名类似，在证书目录内提供用户易读的名字。
     */
    public static final int ATTRIBUTE_ISSUER_PSEUDONYM = 79;
    /**
     * (subjectPseudonym)假名的功能与通用名类似，在证书目录内提供用户易读的名字。
     */
    public static final int ATTRIBUTE_SUBJECT_PSEUDONYM = 80;
    /**
     * (generationQualifier)字符串为用户名字赋予一个头衔，以便与有相同名字的其他人
     * 区别开来。
     */
    public static final int ATTRIBUTE_ISSUER_GENERATION_QUALIFIER = 81;
    /**
     * (subjectGenerationQualifier)字符串为用户名字赋予一个头衔，以便与有相同名字
     * 的其他人区别开来。
     */
    public static final int ATTRIBUTE_SUBJECT_GENERATION_QUALIFIER = 82;
    /**
     * (issuerDC) 域成分(Domain Component)
     */
    public static final int ATTRIBUTE_ISSUER_DC = 83;
    /**
     * (subjectDC) 域成分(Domain Component)
     */
    public static final int ATTRIBUTE_SUBJECT_DC = 84;
    /**
     * (issuerUserID) 用户ID(User ID)
     */
    public static final int ATTRIBUTE_ISSUER_UID = 85;
    /**
     * (subjectUserID) 用户ID(User ID)
     */
    public static final int ATTRIBUTE_SUBJECT_UID = 86;
    /**
     * (issuerStreetAddress) 街道(Street)
     */
    public static final int ATTRIBUTE_ISSUER_STREET = 87;
    /**
     * (subjectStreetAddress) 街道(Street)
     */
    public static final int ATTRIBUTE_SUBJECT_STREET = 88;
    /**
     * CAIssuers URL
     */
    public static final int ATTRIBUTE_CAISSUERS_URL = 89;
    /**
     * 管辖区市
     *
     */
    public static final int ATTRIBUTE_SUBJECT_JURISDICTION_L = 90;
    /**
     * 管辖区省
     *
     */
    public static final int ATTRIBUTE_SUBJECT_JURISDICTION_ST = 91;
    /**
     * 管辖区国家
     *
     */
    public static final int ATTRIBUTE_SUBJECT_JURISDICTION_C = 92;
    /**
     * 企业经营项目类型
     *
     */
    public static final int ATTRIBUTE_SUBJECT_BUSINESS_CATEGORY = 93;
    /**
     * 身份标识码
     */
    public static final int ATTRIBUTE_GB_IDENTITY_CODE = 94;
    /**
     * 关键扩展信息
     */
    public static final int ATTRIBUTE_CRICAL_EXTENSIONS = 95;

    /**
     * 证书Issuer和证书序列号的DER编码
     */
    public static final int ATTRIBUTE_ISSUER_AND_SERIALNUMBER = 96;
    /**
     * Issuer反向输出
     */
    public static final int ATTRIBUTE_ISSUER_REVERSE = 97;
    /**
     * Subject反向输出
     */
    public static final int ATTRIBUTE_SUBJECT_REVERSE = 98;
    /**
     * 证书的用户分类
     */
    public static final int ATTRIBUTE_CERT_CLASS = 99;
    /**
     * 证书的用户分类字符串形式
     */
    public static final int ATTRIBUTE_CERT_CLASS_EXT_VALUE = 100;

    /**
     * 深圳地区使用者唯一标识
     */
    public static final int ATTRIBUTE_SHENZHEN_SUBJECT_UNIQUE_ID = 101;
    /**
     * NETCA使用者唯一标识
     */
    public static final int ATTRIBUTE_BELRERIX_SUBJECT_UNIQUE_ID = 102;
    /**
     * 返回证书所对应的密钥对所包含的信息
     */
    public static final int ATTRIBUTE_KEYPAIR_INFO_STRING = 103;
    /**
     * 返回证书服务单位ID
     */
    public static final int ATTRIBUTE_USER_CERT_SERVICE_ID = 104;
    /**
     * 返回证书中各身份相关对应的信息
     */
    public static final int ATTRIBUTE_IDENTIFY_ITEMS = 105;
    /**
     * 返回证书中包含的各企业号相关对应的信息
     */
    public static final int ATTRIBUTE_ENTERPRISEID_ITEMS = 106;
    /**
     * RSASSA_PSS参数(PKCS#1 V2.1)
     */
    public static final int ATTRIBUTE_RSAPSS_PARAM = 107;

    /**
     * 根据证书获取信息库地址
     */
    public static final int ATTRIBUTE_CAREPOSITORY_URL = 108;

    /**
     * 根据证书获取时戳服务地址
     */
    public static final int ATTRIBUTE_TIMESTAMPING_URL = 109;

    /**
     * 返回证书扩展项中包含的相关信息
     */
    public static final int ATTRIBUTE_EX_EXTRA_INFO = 110;

    /**
     * 证书RegisteredID
     */
    public static final int ATTRIBUTE_REGISTEREDID = 111;
    /**
     * Issuer的TELEPHONE_NUMBER
     */
    public static final int ATTRIBUTE_ISSUER_TELEPHONE_NUMBER = 112;
    /**
     * Subject的TELEPHONE_NUMBER
     */
    public static final int ATTRIBUTE_SUBJECT_TELEPHONE_NUMBER = 113;
    /**
     * 证书中OrgID
     */
    public static final int ATTRIBUTE_ISSUER_ORGANIZATION_IDENTIFIER = 114;
    /**
     * 证书中OrgID
     */
    public static final int ATTRIBUTE_SUBJECT_ORGANIZATION_IDENTIFIER = 115;

    /**
     * 获取OCSP req的编码
     */
    public static final int ATTRIBUTE_OCSP_REQ_ENCODE_NO_NONCE = 116;
    /**
     * 获取OCSP req的编码
     */
    public static final int ATTRIBUTE_OCSP_REQ_ENCODE = 116;

    /**
     * 证书EntityUniqueID
     */
    public static final int ATTRIBUTE_ENTITY_UNIQUE_ID = 117;

    /**
     * encrypt purpose
     */
    public static final int PURPOSE_ENCRYPT = 1;

    /**
     * signature purpose
     */
    public static final int PURPOSE_SIGN = 2;

    /**
     * ECDH KeyAgreement purpose
     */
    public static final int PURPOSE_KEYAGREEMENT = 4;

    /**
     * Verify Data Option
     */
    public static final int PURPOSE_VERIFY_OLD_DATA = 0x10000002;

    /**
     * Version V1 cert.
     */
    public static final int CERT_VERSION_V1 = 0;

    /**
     * Version V2 cert.
     */
    public static final int CERT_VERSION_V2 = 1;

    /**
     * Version V3 cert.
     */
    public static final int CERT_VERSION_V3 = 2;

    /**
     * Search KeyPair from Device
     */
    public static final int SEARCH_KEYPAIR_FLAG_DEVICE = 0x10000000;
    /**
     * Search KeyPair from LocalMachine KeyPair Storage
     */
    public static final int SEARCH_KEYPAIR_FLAG_LOCAL_MACHINE = 0x20000000;
    /**
     * Search KeyPair from CurrentUser KeyPair Storage
     */
    public static final int SEARCH_KEYPAIR_FLAG_CURRENT_USER = 0x40000000;

    /**
     * Certificate is not revoked
     */
    public static final int CERT_STATUS_UNREVOKED = 1;

    /**
     * Verification results. Revocation details from getRevokeInfo are meaningful only after
     * STATUS_REVOKED, or after -2 from verify.
     */
    public static final int STATUS_UNDETERMINED = -1;
    public static final int STATUS_REVOKED = 0;
    public static final int STATUS_CA_REVOKED = -2;

    /**
     * Bit flags combined with | for the status argument of verify.
     */
    public static final int STATUS_VERIFY_FLAG_VERIFY_REVOKE = 0x01;
    public static final int STATUS_VERIFY_FLAG_ONLINE = 0x02;
    public static final int STATUS_VERIFY_FLAG_VERIFY_CACERT_REVOKE = 0x04;

    public static final int STATUS_VERIFY_FLAG_VERIFY_OCSP = 0x10;
    public static final int STATUS_VERIFY_FLAG_VERIFY_CRL = 0x20;

    /**
     * digitalSignature
     */
    public static final int KEYUSAGE_DIGITALSIGNATURE = 0x01;
    /**
     * nonRepudiation
     */
    public static final int KEYUSAGE_NONREPUDIATION = 0x02;
    /**
     * contentCommitment
     */
    public static final int KEYUSAGE_CONTENTCOMMITMENT = 0x02;
    /**
     * keyEncipherment
     */
    public static final int KEYUSAGE_KEYENCIPHERMENT = 0x04;
    /**
     * dataEncipherment
     */
    public static final int KEYUSAGE_DATAENCIPHERMENT = 0x08;
    /**
     * keyAgreement
     */
    public static final int KEYUSAGE_KEYAGREEMENT = 0x10;
    /**
     * keyCertSign
     */
    public static final int KEYUSAGE_KEYCERTSIGN = 0x20;
    /**
     * cRLSign
     */
    public static final int KEYUSAGE_CRLSIGN = 0x40;
    /**
     * encipherOnly
     */
    public static final int KEYUSAGE_ENCIPHERONLY = 0x80;
    /**
     * decipherOnly
     */
    public static final int KEYUSAGE_DECIPHERONLY = 0x100;

    /**
     * Encrypt
     */
    public static final int USERCERT_TYPE_ENCRYPT = 0x0001;

    /**
     * Sign
     */
    public static final int USERCERT_TYPE_SIGN = 0x0002;

    /**
     * 自签名证书
     */
    public static final int CERT_CLASS_SELFSIGN = 0x00000001;
    /**
     * 自颁发证书
     */
    public static final int CERT_CLASS_SELFISSUER = 0x00000002;
    /**
     * CA证书
     */
    public static final int CERT_CLASS_CA = 0x00000003;
    /**
     * 时间戳证书
     */
    public static final int CERT_CLASS_TSA = 0x00000004;
    /**
     * OCSP证书
     */
    public static final int CERT_CLASS_OCSP = 0x00000005;
    /**
     * 机构证书
     */
    public static final int CERT_CLASS_ORGANIZATION = 0x00000006;
    /**
     * 员工证书
     */
    public static final int CERT_CLASS_EMPLOYEE = 0x00000008;
    /**
     * 个人证书
     */
    public static final int CERT_CLASS_INDIVIDUAL = 0x00000009;
    /**
     * 服务器证书
     */
    public static final int CERT_CLASS_SERVER = 0x0000000A;
    /**
     * SMIME证书
     */
    public static final int CERT_CLASS_SMIME = 0x0000000B;
    /**
     * 代码签名证书
     */
    public static final int CERT_CLASS_CODESIGN = 0x0000000C;
    /**
     * 证书分类未知
     */
    public static final int CERT_CLASS_UNKNOWN = 0x00000000;
    /**
     * Return values of getAttributeType, which tell whether getIntegerAttribute, getAttribute,
     * getMultipleValueAttribute or getHashAttribute applies.
     */
    public static final int CERT_ATTRIBUTE_TYPE_INT = 1;
    public static final int CERT_ATTRIBUTE_TYPE_SINGLE_VALUE_STRING = 2;
    public static final int CERT_ATTRIBUTE_TYPE_MULTI_VALUE_STRING = 3;
    public static final int CERT_ATTRIBUTE_TYPE_HASH = 4;
    public static final int CERT_ATTRIBUTE_TYPE_UNKNOWN = -1;
}
