/*
 * Wraps one native CMS/PKCS#7 SignedData object in a Java class, created either for signing or for
 * verifying. Almost every public method logs, turns Strings into UTF-8 bytes and Certificate
 * objects into their handles, then calls a static native method with this object's handle. Most
 * settings go through two generic native accessors keyed by private integer attribute ids and a
 * signer index, with -1 passed for object-wide settings. Signing is either one call or an
 * init/update/final session, and a successful signature refreshes the pooled key pair and device
 * held here. free(), also reached from finalize(), releases the handle, those duplicates and a
 * Freeable callback, then resets the fields.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

/**
 * 签名
 *
 * CMS (PKCS#7)签名实现
 */
public final class SignedData implements Freeable
{
	/**
	 * Native handle of the SignedData object, where 0 means none. The constructors set it, free()
	 * resets it to 0, and every instance method passes it as the first native argument, so a
	 * method called after free() hands 0 to the native side.
	 */
	long    hSignedData = 0;
	/**
	 * Duplicate of the signing certificate's key pair, held only when that key pair belongs to a
	 * pool. free() releases it, and each successful signing call calls updateTime on it.
	 */
	private KeyPair keypair = null;
	/**
	 * Duplicate of a pooled Device given to setDevice(Device). A later pooled device frees and
	 * replaces it, free() releases it, and successful signing calls update its time.
	 */
	private Device device = null;
	/**
	 * Sign-hash callback currently registered with the native object. free() and the setDevice
	 * overloads release it only when it also implements Freeable. throwSignFailException asks it
	 * for an error message when it implements IGetErrorMessage.
	 */
	private ISignHash signHashObj = null;

	/**
	 * Loads the JNI library when the class is initialised, so the natives below are bound before
	 * any instance or static method can call them.
	 */
	static
	{
		Util.loadJNI();
	}

	/**
	 * Creates the native object, where true asks for signing use and false for verifying. The
	 * public constructor treats a return of 0 as failure.
	 */
	private static native long newSignedData(boolean forSign);
	/**
	 * Instance code reaches this only through free(), which zeroes the field afterwards.
	 * newSignedDataVerifyObject also calls it directly on a handle that it could not wrap.
	 */
	static native void freeSignedData(long hSignedData); // 隐藏，调用free()
	/**
	 * Registers the signing certificate by handle, with the private-key password as UTF-8 bytes or
	 * null.
	 */
	private static native void setSignCertificate(long hSignedData, long hCert, byte[] bKeyPwd);
	/**
	 * Returns a certificate handle for the signer at index, or 0 when there is none. The wrappers
	 * build Certificate objects from non-zero results.
	 */
	private static native long getSignCertificate(long hSignedData, int index);
	/**
	 * Generic attribute accessors. type is one of the private attribute ids below, and index is a
	 * signer index or -1 for object-wide values. String values cross as byte arrays that the Java
	 * side encodes or decodes as UTF-8.
	 */
	private static native void setIntegerAttribute(long hSignedData, int type, int index, int value);
	private static native int getIntegerAttribute(long hSignedData, int type, int index);
	private static native byte[] getStringAttribute(long hSignedData, int type, int index);
	private static native void setStringAttribute(long hSignedData, int type, int index, byte[] value);
	private static native void addCert(long hSignedData, long hCert);
	/**
	 * One-shot signing of clearText[offset, offset+len). The public wrapper routes its
	 * PkiException through throwSignFailException.
	 */
	private static native byte[] sign(long hSignedData, byte[] clearText, int offset, int len)
	    throws PkiException;
	/**
	 * Streaming signing session: signInit, any number of signUpdate calls, then signFinal or
	 * signWithTimeStampFinal. The byte arrays returned by init and update are handed back to
	 * callers unchanged.
	 */
	private static native byte[] signInit(long hSignedData);
	private static native byte[] signUpdate(long hSignedData, byte[] clearText, int offset, int len);
	private static native byte[] signFinal(long hSignedData)
	    throws PkiException;
	private static native byte[] signWithTimeStampFinal(long hSignedData, byte[] tsaUrl)
	    throws PkiException;
	/**
	 * Signs and timestamps in one call. The TSA address arrives here as UTF-8 bytes.
	 */
	private static native byte[] signWithTimeStamp(long hSignedData, byte[] clearText, int offset, int len, byte[] tsaUrl)
	    throws PkiException;
	/**
	 * Verifies signed data that carries its content and returns that embedded content.
	 */
	private static native byte[] verify(long hSignedData, byte[] signedText, int offset, int len);
	/**
	 * Streaming form of verify, fed with pieces of the signed data itself.
	 */
	private static native void verifyInit(long hSignedData);
	private static native byte[] verifyUpdate(long hSignedData, byte[] signedText, int offset, int len);
	private static native void verifyFinal(long hSignedData);
	/**
	 * Detached verification: the content and the separate signature are supplied independently,
	 * and the result is a plain boolean.
	 */
	private static native boolean detachedVerify(long hSignedData, byte[] clearText, int offset, int len, byte[] signedText);
	/**
	 * Streaming detached verification: the signature is given once at init, and then the content
	 * is streamed.
	 */
	private static native void detachedVerifyInit(long hSignedData, byte[] signedText, int offset, int len);
	private static native void detachedVerifyUpdate(long hSignedData, byte[] clearText, int offset, int len);
	private static native void detachedVerifyFinal(long hSignedData);
	/**
	 * Timestamp and countersignature checks take an optional certificate handle. The Java wrappers
	 * pass 0 when the caller supplies no certificate.
	 */
	private static native boolean verifyWithTimeStamp(long hSignedData, int index, long hCert);
	private static native long getTimeStampTsaCert(long hSignedData, int index);
	/**
	 * Adds a countersignature to the signer at index and returns the encoded result.
	 */
	private static native byte[] countersign(long hSignedData, int index, int algo, long hCert, byte[] bKeyPwd);
	private static native boolean verifyCountersign(long hSignedData, int index, int index2, long hCert);
	private static native long getCountersignCert(long hSignedData, int index, int index2);
	/**
	 * Adds a further signature to an existing SignedData and returns the new encoding.
	 */
	private static native byte[] coSign(long hSignedData)
	    throws PkiException;
	private static native void setDevice(long hSignedData, long hDevice);
	/**
	 * Attribute type travels as UTF-8 bytes of the caller's string, and the value bytes travel
	 * unchanged.
	 */
	private static native void addSignedAttribute(long hSignedData, int index, byte[] type, byte[] value);
	private static native void addUnsignedAttribute(long hSignedData, int index, byte[] type, byte[] value);
	private static native byte[] encode(long hSignedData);
	private static native String getSignedAttributeType(long hSignedData, int index, int attrIdx);
	private static native byte[] getSignedAttributeValue(long hSignedData, int index, int attrIdx);
	private static native String getUnsignedAttributeType(long hSignedData, int index, int attrIdx);
	private static native byte[] getUnsignedAttributeValue(long hSignedData, int index, int attrIdx);
	private static native void addCRL(long hSignedData, byte[] crl, int offset, int len);
	private static native byte[][] getCRLs(long hSignedData);
	private static native void setEncCertificate(long hSignedData, int recpIndex, int type, long hCert);
	private static native long getEncCertificate(long hSignedData, int index);
	private static native boolean detachedVerifyHash(long hSignedData, int index, byte[] hash);
	/**
	 * flag is 0 for the plain addOCSP overloads or a caller value such as
	 * ADDOCSP_IN_REVOCATIONINFOCHOICE. hCert is 0 when no OCSP certificate is given.
	 */
	private static native void addOCSP(long hSignedData, int flag, byte[] ocsp, int offset, int len, long hCert);
	/**
	 * Per-signer timestamp on the signature value. The argument-less native of the same name
	 * returns the encoding instead.
	 */
	private static native void attachSignatureTimeStamp(long hSignedData, int index, int hashAlgo, byte[] tsaUrl);
	private static native void addRootCert(long hSignedData, long hCert);
	private static native long verifyContentTimeStamp(long hSignedData, int index, long hCert);
	private static native void setContentTimeStamp(long hSignedData, int index, int hashAlgo, byte[] tsaUrl);
	/**
	 * Certificates are passed as a handle array plus its count. bPolicies may be null when the
	 * short overload is used.
	 */
	private static native void setSigningCertificateAttribute(long hSignedData, int index, int hashAlgo,
	            int includeIssuerSerial, long[] hCerts, int count, byte[] bPolicies);
	private static native long getTimeStampHandle(long hSignedData, int index);
	private static native void setCompleteCertificateRefs(long hSignedData, int index, int hashAlgo, 
	            int hasIssuerSerial, long[] hCerts, int count);
	private static native void addCompleteRevocationRef(long hSignedData, int index, int flag, int hashAlgo,
	            byte[] bCRL, byte[] bOCSP);
	private static native void setCertificateValues(long hSignedData, int index, long[] hCerts, int count);
	private static native void setRevocationValues(long hSignedData, int index,
	            byte[][] bCRLs, int crlCount, byte[][] bOCSPs, int ocspCount);
	/**
	 * The ESC, CertCRL and archive timestamp natives come in add/verify pairs. Each verify returns
	 * a timestamp handle that the Java side wraps in a TimeStamp.
	 */
	private static native void addEscTimeStamp(long hSignedData, int index, int hashAlgo, byte[] tsaUrl);
	private static native long verifyEscTimeStamp(long hSignedData, int index, int tsIndex, long hCert);
	private static native void addCertCRLTimeStamp(long hSignedData, int index, int hashAlgo, byte[] tsaUrl);
	private static native long verifyCertCRLTimeStamp(long hSignedData, int index, int tsIndex, long hCert);
	private static native void addArchiveTimeStampV2(long hSignedData, byte[] tbs,
	            int index, int hashAlgo, byte[] tsaUrl);
	private static native long verifyArchiveTimeStampV2(long hSignedData, byte[] signedData,
	            byte[] tbs, int index, int tsIndex, long hCert);
	private static native void attachATSHashIndex(long hSignedData, int index, int hashAlgo);
	private static native void addArchiveTimeStampV3(long hSignedData, byte[] tbs,
	            int index, int hashAlgo, byte[] tsaUrl);
	private static native long verifyArchiveTimeStampV3(long hSignedData, byte[] tbs,
	            int index, int tsIndex, long hCert);
	/**
	 * Applies the signing configuration to the native object.
	 */
	private static native void applySignConfig(long hSignedData);
	/**
	 * Creates a verify-side handle that newSignedDataVerifyObject wraps without a constructor
	 * check.
	 */
	private static native long newSignedDataVerifyHandle();
	private static native void verifyPostCheck(long hSignedData);
	private static native byte[] attachSignatureTimeStamp(long hSignedData);
	private static native void setAdbeRevocationInfoArchival(long hSignedData, int index,
	            byte[][] bCRLs, int crlCount, byte[][] bOCSPs, int ocspCount);
	private static native void deleteUnsignedAttribute(long hSignedData, int index, byte[] bType);
	/**
	 * Hands the Java callback object to native code, which uses it for the signature computation.
	 */
	private static native void setSignCallback(long hSignedData, ISignHash signHashObj);
	private static native void setGetSignCertCallback(long hSignedData, ISignedDataGetSignCert cert);
	private static native void attachATSHashIndexV3(long hSignedData, int index, int hashAlgo);
	private static native byte[] getUnsignedAttributeEncode(long hSignedData, int index, int attrIdx);
	private static native byte[][] getCertificateSet(long hSignedData);
	private static native byte[][] getRevocationInfoChoices(long hSignedData);
	/**
	 * Returns a certificate verification handle for a signer, or 0. getCertVerifyObject frees it
	 * with CertVerify.freeCertVerify if wrapping fails.
	 */
	private static native long getCertVerifyObject(long hSignedData, int index);
	private static native long verifyArchiveTimeStampV3ByHashValue(long hSignedData, byte[] hashValue,
	            int index, int tsIndex, long hCert);
	private static native void addArchiveTimeStampV3ByHashValue(long hSignedData, byte[] hashValue,
	            int index, int hashAlgo, byte[] tsaUrl);
	private static native int getArchiveTimeStampV3HashAlgo(long hSignedData, int index, int tsIndex);
	/**
	 * A second addCRL native that takes an existing CRL handle. Java tells it apart from the
	 * byte-array version by its long parameter.
	 */
	private static native void addCRL(long hSignedData, long hCRL);
	private static native void detachedSetHashValue(long hSignedData, int index, byte[] hashValue);
	/**
	 * Returns handles of all certificates in the object, or null. getAllPublicKeyCert wraps each
	 * handle in a Certificate.
	 */
	private static native long[] getAllPublicKeyCert(long hSignedData);
	private static native RevokeInfoSource[] getAllRevokeInfo(long hSignedData);

	/**
	 * Per-instance logger. The static factory below creates its own, since it has no instance.
	 */
	private final Logger logger = LoggerFactory.getLogger(SignedData.class);

	/**
	 * Checks whether a byte range holds signed data, without creating a SignedData object.
	 */
	public static native boolean isSign(byte[] bSignedData, int offset, int len);

	public static boolean isSign(byte[] bSignedData)
	{
		// Checks the whole array. A null array fails on length before the native call.
		return isSign(bSignedData, 0, bSignedData.length);
	}

	public static native boolean isDetachedSign(byte[] bSignedData, int offset, int len);

	public static boolean isDetachedSign(byte[] bSignedData)
	{
		// Whole-array form of the detached-signature check, with the same null behaviour as
		// isSign.
		return isDetachedSign(bSignedData, 0, bSignedData.length);
	}

	/**
	 * 属性标识，用于整数和字符串属性的读写
	*/
	private final static int SIGNER_COUNT =                                 1;
	/**
	 * Attribute ids are selectors passed as the type argument of the attribute natives. Only each
	 * numeric value reaches native code, so declaration order has no effect. The values are not
	 * contiguous; for example, 23 to 25 are declared before 20 and 21.
	 */
	private final static int DETACHED =                                     2;
	private final static int SIGN_ALGO =                                    3;
	private final static int USE_SIGNINGTIME =                              4;
	private final static int HAS_CONTENT_INFO =                             5;
	private final static int USE_KEYID =				                    6;
	private final static int INCLUDE_CERT_OPTION =                          7; 
	private final static int KEEP_TBS =                                     8;
	private final static int USE_SIGNINGCERT =                              9;
	private final static int SIGNINGCERTV2_HASH_ALGO =                     10;
	/**
	 * SIGNINGTIME and TSATIME are read as string attributes holding UTCTime bytes, which
	 * Util.UTCTimeDecode turns into a Date.
	 */
	private final static int SIGNINGTIME =                                 11;
	private final static int TSATIME =                                     12;
	private final static int CONTENT_OID =                                 13;
	private final static int VERIFY_VALIDITY =                             14;
	private final static int HAS_TSATIME =                                 15;
	private final static int TIMESTAMP_SERIAL_NUMBER =                     16;
	private final static int TIMESTAMP_POLICY =                            17;
	private final static int TIMESTAMP_HASH_ALGO =                         18;
	/**
	 * Count ids are read with a signer index and return how many items that signer carries. Items
	 * are then addressed by a second index from 0 up to the count.
	 */
	private final static int COUNTERSIGNATURE_COUNT =                      19;
	private final static int USE_SM2_Q7 =                                  23;
	private final static int USE_SM2SIGN_OID =                             24;
	private final static int USE_PKCS7 =                                   25;
	private final static int SIGNEDATTRS_COUNT =                           20;
	private final static int UNSIGNEDATTRS_COUNT =                         21;
	private final static int SMIMECAPABILITIES =                           29;
	private final static int CONTENT_HINTS =                               31;
	private final static int CONTENT_IDENTIFIER =                          32;
	private final static int CONTENT_REFERENCE =                           33;
	private final static int COMMITMENT_TYPE_INDICATION =                  34;
	private final static int SIGNER_LOCATION =                             35;
	private final static int MIME_TYPE =                                   36;
	private final static int SIGNATURE_POLICYID =                          37;
	private final static int VERIFY_LEVEL =                                41;
	private final static int USE_SYSTEM_CERTSTORE_VERIFY =                 54;
	private final static int HAS_CONTENT_TIMESTAMP =                       38;
	/**
	 * Each HAS_* id is paired with a VERIFY_* id. The verify methods below first require HAS to be
	 * non-zero, then accept only a VERIFY value of exactly 1.
	 */
	private final static int HAS_COMPLETE_CERTIFICATE_REFS =               39;
	private final static int VERIFY_COMPLETE_CERTIFICATE_REFS =            47;	
	private final static int HAS_COMPLETE_REVOCATION_REFS =                51;
	private final static int VERIFY_COMPLETE_REVOCATION_REFS =             48;
	private final static int HAS_CERT_VALUES =                             52;
	private final static int VERIFY_CERT_VALUES =                          49;
	private final static int HAS_REVOCATION_VALUES =                       53;
	private final static int VERIFY_REVOCATION_VALUES =                    50;
	private final static int ESC_TIMESTAMP_COUNT =                         61;
	private final static int CERTCRL_TIMESTAMP_COUNT =                     62;
	private final static int ARCHIVE_TIMESTAMP_V2_COUNT =                  63;
	/**
	 * ATS_HASH_INDEX is read as a string attribute, and ATS_HASH_INDEX_INDEX and
	 * IS_ATS_HASH_INDEX_V3 as integers, all per signer.
	 */
	private final static int ATS_HASH_INDEX =                              65;
	private final static int ARCHIVE_TIMESTAMP_V3_COUNT =                  66;
	private final static int VERIFY_ATS_HASH_INDEX =                       67;
	private final static int HAS_ADBE_REVOCATIONINFO_ARCHIVAL =            68;
	private final static int ADBE_REVOCATIONINFO_ARCHIVAL_IS_EMPTY =       69;
	private final static int OCSP_VACERT_INFO =                            70;
	private final static int RSAPSS_PARAM =                                71;
	private final static int COUNTERSIGNATURE_RSAPSS_PARAM =               72;
	private final static int USE_RSAENCRYPTION_OID =                       73;
	private final static int ATS_HASH_INDEX_INDEX =                        74;
	private final static int IS_ATS_HASH_INDEX_V3 =                        75;
	/**
	 * Read by getHashAlgorithm, separately from the SIGN_ALGO value that setSignAlgorithm writes.
	 */
	private final static int HASH_ALGO =                                   76;
	private final static int USE_ALGORITHM_PROTECTION =                    79;
	private final static int USE_ONLINE_GET_CA_CERT =                      80;
	private final static int USE_ONLINE_GET_REVOKE_INFO =                  81;

	/**
	 * 包含证书选项:不包含证书
	 */
	final static public int INCLUDE_CERT_OPTION_NONE = 1;
	/**
	 * 包含证书选项:仅包含签名证书
	 */
	final static public int INCLUDE_CERT_OPTION_SELF = 2;
	/**
	 * 包含证书选项:包含证书链，但不包含根证书
	 */
	final static public int INCLUDE_CERT_OPTION_CERTPATH = 3;
	/**
	 * 包含证书选项:包含完整的证书链
	 */
	final static public int INCLUDE_CERT_OPTION_CERTPATHWITHROOT = 4;

    /**
     * 通过颁发者/序列号识别加密证书
     */
    final static public int SMIME_ENCRYPKEY_PREF_TYPE_ISSUER_SN = 0;
    /**
     * 通过接收者密钥标识识别加密证书
     */
    final static public int SMIME_ENCRYPKEY_PREF_TYPE_RECIPIENT_KEYID = 1;
    /**
     * 通过使用者密钥标识识别加密证书
     */
    final static private int SMIME_ENCRYPKEY_PREF_TYPE_SUBJKEYID = 2;
    /**
     * Has no description and lies outside the 0 to 2 range of the identification types above. The
     * subject-key-id type just above it is private, so outside code can use only 0, 1 and this
     * value by name.
     */
    final static public int SMIME_ENCRYPKEY_PREF_TYPE_ADD_MSTYPE = 0x80;

    /**
     * 证书验证等级:					不验证
     */
    final static public int VERIFY_LEVEL_NO_VERIFY =                0;
    /**
     * 证书验证等级:					仅验证签名
     */
    final static public int VERIFY_LEVEL_VERIFY_SIGNATURE_ONLY =    1;
    /**
     * 证书验证等级:					验证证书
     */
    final static public int VERIFY_LEVEL_VERIFY_CERT =              2;
    /**
     * 证书验证等级:					验证证书和验证吊销状态
     */
    final static public int VERIFY_LEVEL_VERIFY_CERT_REVOKE =       3;
    /**
     * 证书验证等级:					验证证书链上所有证书的吊销状态
     */
    final static public int VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE =   4;

	/**
	 * 使用CRL
	 */
	final static public int CRLOCSPREF_FLAG_USE_CRL = 1;
	/**
	 * 使用OCSP
	 */
	final static public int CRLOCSPREF_FLAG_USE_OCSP = 2;
	/**
	 * CRLIdentifier字段有效标志
	 */
	final static public int CRLOCSPREF_FLAG_HAS_CRLIDENTIFIER = 4;
	/**
	 * OCSPResponsesHash字段有效标志
	 */
	final static public int CRLOCSPREF_FLAG_HAS_OCSPRESPHASH = 8;
	/**
	 * 指出列表结束
	 */
	final static public int CRLOCSPREF_FLAG_FINISH = 256;

	/**
	 * OCSP值放到revocationInfoChoices
	 */
	final static public int ADDOCSP_IN_REVOCATIONINFOCHOICE = 1;

    /**
     * 创建SignedData对象
     *
     * @param[in] sign true为签名用，false为验证用
     * @throws PkiException
     */
    public SignedData(boolean sign) throws PkiException
    {
    	// The boxed Boolean and Long values only fill the debug placeholders and have no effect on
    	// the object.
    	logger.debug("Enter SignedData(boolean sign),sign={}",  new Boolean(sign));
        hSignedData = newSignedData(sign);
        // A zero handle means the native side could not create the object. Throwing here ensures
        // that no instance from this constructor holds handle 0.
        if(hSignedData == 0)
        {
        	PkiException e = new PkiException("New SignedData Fail");
        	throw e;
        }
    	logger.debug("Leave SignedData(boolean sign),hSignedData={}",  new Long(hSignedData));
    }

    /**
     * Adopts an existing native handle without checking it. This object then owns the handle, so
     * free() or finalize() releases it. newSignedDataVerifyObject uses this constructor.
     */
    SignedData(long h)
    {
        hSignedData = h;
    }

    /**
     * Because each release is followed by resetting its field, a second call, for example from
     * finalize after an explicit free, does nothing beyond logging. A callback that is not
     * Freeable stays referenced.
     */
    public void free()
    {
    	logger.debug("Enter free()");
        if (hSignedData != 0)
        {
        	logger.debug("hSignedData={}",  new Long(hSignedData));
            // Zeroing immediately after the release keeps later calls from releasing the same
            // native handle twice.
            freeSignedData(hSignedData);
            hSignedData = 0;
        }
        if (keypair != null)
        {
            // Only the duplicate made in setSignCertificate is freed. The caller's own key pair is
            // untouched.
            keypair.free();
            keypair = null;
        }
        if (device != null)
        {
            device.free();
            device = null;
        }
        // The callback may be a SignFromDeviceList or a GeneralDevice's object installed by
        // setDevice. Only Freeable ones have resources to release here.
        if (signHashObj instanceof Freeable)
        {
        	((Freeable)signHashObj).free();
        	signHashObj = null;
        }
    	logger.debug("Leave free()");
    }

    /**
     * 设置SignedData签名时使用的设备
     *
     *@param[in] device 指定用于签名的设备，不能为null
     *@throws PkiException
     * @see #setSignCertificate(Certificate,String)
     */
    public void setDevice(Device device) throws PkiException
    {
    	logger.debug("Enter setDevice(Device device),hSignedData={}",  new Long(hSignedData));
    	if (device != null) {
    		// Logging tolerates a null device, but the handle access below does not, so device
    		// must be non-null.
    		device.log(logger, true);
    	}
    	// The device handle is registered with the native object first. Only a pooled device is
    	// also kept here, as a duplicate, so that free() can release it and signing can update its
    	// time. A device outside a pool stays with the caller.
    	setDevice(this.hSignedData, device.hDevice);
        if (device.isInPool())
        {
            // The previously kept duplicate is freed before being replaced, so at most one device
            // duplicate is held at a time.
            if (this.device != null)
                this.device.free();
            this.device = device.dup();
        }
    	logger.debug("Leave setDevice(Device device),hDevice={}",  new Long(device.hDevice));
    }

    /**
     * 设置SignedData签名时使用的设备，非Device类型的设备通过其签名回调对象签名
     *
     *@param[in] device 指定用于签名的设备，不能为null
     *@throws PkiException
     * @see #setSignCertificate(Certificate,String)
     */
	public void setDevice(GeneralDevice device) throws PkiException
	{
		// A plain Device takes the handle-based path. Any other GeneralDevice signs through the
		// callback object that it supplies.
		if(device instanceof Device)
		{
			setDevice((Device)device);
			return;
		}
		ISignHash signHashObj1 = device.getSignHashObject();
		// The current callback is set aside so it can be put back if registering the new one
		// throws.
		ISignHash signHashObj2 = signHashObj;
		try
		{
			setSignHashObject(signHashObj1);
		}
		catch(PkiException e)
		{
			// On failure the newly obtained callback is released (when Freeable) and the old one
			// restored, leaving the object as it was before the call.
			if(signHashObj1 instanceof Freeable)
				((Freeable)signHashObj1).free();
			signHashObj = signHashObj2;
			throw e;
		}
		// The old callback is released only after the new one is registered. Releasing it first
		// would leave the field pointing at a freed callback whenever registration failed.
		if(signHashObj2 instanceof Freeable)
			((Freeable)signHashObj2).free();
		signHashObj = signHashObj1;
	}	
	
	/**
	 * 从多个设备中选择设备进行签名
	 *@param[in] deviceList 设备列表，不能为null或空
	 *@throws PkiException
	 */
	public void setDevice(List<GeneralDevice> deviceList) throws PkiException
	{
		// An empty list is rejected here. A null list fails with NullPointerException at size().
		if(deviceList.size() == 0)
			throw new PkiException("no device");
		// The whole list goes into one SignFromDeviceList callback, which is registered in place
		// of the current callback.
		SignFromDeviceList signHashObj1 = new SignFromDeviceList(deviceList);
		ISignHash signHashObj2 = signHashObj;
		try
		{
			setSignHashObject(signHashObj1);
		}
		catch(PkiException e)
		{
			// Unlike the GeneralDevice overload, this path does not reassign the field.
			// setSignHashObject stores a callback only after the native call succeeds, so on
			// failure the old callback is still recorded.
			if(signHashObj1 instanceof Freeable)
				((Freeable)signHashObj1).free();
			throw e;
		}
		// After a successful registration the replaced callback is released when Freeable, as in
		// the overload above.
		if(signHashObj2 instanceof Freeable)
			((Freeable)signHashObj2).free();
		signHashObj = signHashObj1;
	}	
	
    /**
     * 设置签名使用的数字证书
     *@param[in] cert 签名证书，不能为null
     *@throws PkiException
	 *@see #setSignCertificate(Certificate,String)
	 */
    public void setSignCertificate(Certificate cert) throws PkiException
    {
    	logger.debug("Enter setSignCertificate(Certificate cert),hSignedData={}",  new Long(hSignedData));
    	// Delegates with a null password, so the private key is used without one. That call
    	// registers the certificate and keeps a duplicate of a pooled key pair.
    	setSignCertificate(cert, null);
        if (cert.keypair != null && cert.keypair.isInPool())
        {
            if (keypair != null)
                keypair.free();
            keypair = cert.keypair.dup();
        }
    	logger.debug("Leave setSignCertificate(Certificate cert)");
    }

    /**
     * 设置签名使用的数字证书
     *@param[in] cert 签名证书，不能为null
     *@param[in] keyPwd 私钥密码，可以为null
     * @throws PkiException
	 *@see #setSignCertificate(Certificate)
     */
    public void setSignCertificate(Certificate cert, String keyPwd) throws PkiException
    {
    	logger.debug("Enter setSignCertificate(Certificate cert,String pwd),hSignedData={}",  new Long(hSignedData));
    	if(cert != null) {
    		cert.log(logger);
    	}
    	byte[] bkeyPwd;
        // A null password reaches the native side as a null array. Otherwise the UTF-8 bytes are
        // passed; for example, "abc" becomes the three bytes 0x61 0x62 0x63.
        if (keyPwd == null)
        {
            bkeyPwd = null;
        }
        else
        {
			try {
		        bkeyPwd = keyPwd.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("UTF-8编码出错");
			}
        }
        // The certificate goes to native code by handle, so cert must be non-null here even though
        // the logging above allows null.
        setSignCertificate(hSignedData, cert.hCert, bkeyPwd);
        // A pooled key pair is duplicated and held until free() or the next pooled certificate,
        // with the earlier duplicate freed first. A key pair outside a pool is left with the
        // certificate.
        if (cert.keypair != null && cert.keypair.isInPool())
        {
            if (keypair != null)
                keypair.free();
            keypair = cert.keypair.dup();
        }
    	logger.debug("Leave setSignCertificate(Certificate cert,String pwd)");
    }

    /**
     * 获取签名证书
     *@param[in] index 签名索引序号，从0开始
     *@return 签名证书，没有或失败时返回null
     */
    public Certificate getSignCertificate(int index) throws PkiException
    {
    	logger.debug("Enter getSignCertificate(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        long hCert;
        // A zero handle means no certificate at that signer index. A failure to wrap the handle
        // also yields null, so callers cannot tell the two cases apart.
        if ((hCert = getSignCertificate(hSignedData, index)) != 0)
        {
            Certificate cert;
			try {
				cert = new Certificate(hCert);
			} catch (Exception e) {
				logger.warn("getSignCertificate(int index) catch exception",e);
		        logger.debug("Leave getSignCertificate(int index),return null");
				return null;
			}
	    	logger.debug("Leave getSignCertificate(int index)");
	    	if(cert != null) {
	    		cert.log(logger);
	    	}
            return cert;
        }
        logger.debug("Leave getSignCertificate(int index),return null");
        return null;
    }
    
	/**
	 * 设置签名算法
	 * @param[in] index 签名的索引序号，从0开始
	 * @param cmsAlgo 签名算法
	*/
	public void setSignAlgorithm(int index, int cmsAlgo) throws PkiException
	{
    	logger.debug("Enter setSignAlgorithm(int index,int algo),hSignedData={},index={},algo={}",
    			new Object[]{new Long(hSignedData),new Integer(index), new Integer(cmsAlgo)});
	    // Per-signer setting: index selects which signer's algorithm is set, with 0 for the first.
	    setIntegerAttribute(hSignedData, SIGN_ALGO, index, cmsAlgo);	    
    	logger.debug("Leave setSignAlgorithm(int index,int algo)");
	}

    /**
     * 获取签名算法
     *@param[in] index 签名的索引序号，从0开始
     *@return 签名算法
     *@see #setSignAlgorithm(int,int)
     */
    public int getSignAlgorithm(int index) throws PkiException
    {
    	logger.debug("Enter getSignAlgorithm(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Reads back the per-signer SIGN_ALGO value written by setSignAlgorithm.
        int sa = getIntegerAttribute(hSignedData, SIGN_ALGO, index);
    	logger.debug("Leave getSignAlgorithm(int index), return {}",  new Integer(sa));
        return sa;
    }

    /**
     * 获取HASH算法
	 * @param[in] index 签名的索引序号，从0开始
     *@return 摘要算法
     */
    public int getHashAlgorithm(int index) throws PkiException
    {
    	logger.debug("Enter getHashAlgorithm(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        int ha = getIntegerAttribute(hSignedData, HASH_ALGO, index);
    	logger.debug("Leave getHashAlgorithm(int index), return {}",  new Integer(ha));
        return ha;
    }

    /**
     * 获取签名者个数
     *@return 签名者个数
     */
    public int getSignerCount() throws PkiException
    {
    	logger.debug("Enter getSignerCount(),hSignedData={}",  new Long(hSignedData));
        // The signer count is an object-wide value, so -1 is passed where other calls take a
        // signer index.
        int count = getIntegerAttribute(hSignedData, SIGNER_COUNT, -1);
    	logger.debug("Leave getSignerCount(),return {}",  new Integer(count));
        return count;
    }

	/**
	 * 设置分离签名
	 * @param[in] value true设置为分离签名，否则置为非分离签名
     */
    public void setDetached(boolean value) throws PkiException
    {
    	logger.debug("Enter setDetached(boolean value),hSignedData={},valie={}",  new Long(hSignedData), new Boolean(value));
        // Booleans are stored as 1 or 0. The readers in this class treat any non-zero value as
        // true.
        setIntegerAttribute(hSignedData, DETACHED, -1, value ? 1 : 0);
    	logger.debug("Leave setDetached(boolean value)");
    }

    /**
     * 判断是否分离签名
     * @return true：是分离签名；false：非分离签名
     */
    public boolean isDetached() throws PkiException
    {
    	logger.debug("Enter isDetached(),hSignedData={}",  new Long(hSignedData));
        // Any non-zero stored value counts as detached, not just the 1 that setDetached writes.
        if (getIntegerAttribute(hSignedData, DETACHED, -1) != 0)
        {
        	logger.debug("Leave isDetached(),return true");
            return true;
        }
	    logger.debug("Leave isDetached(),return false");
        return false;
    }

    /**
     * 设置签名中包含签名时间
     *@param[in] index 签名的索引序号，从0开始
     *@param[in] value true设置为包含签名时间，否则不包含
     * @throws PkiException
     */
    public void setUseSigningTime(int index, boolean value) throws PkiException
    {
    	logger.debug("Enter setUseSigningTime(int index,boolean value),hSignedData={},index={},value={}",
    			new Object[]{new Long(hSignedData),new Integer(index),new Boolean(value)});
        // Per-signer flag stored as 1 or 0 under USE_SIGNINGTIME. isUseSigningTime reads the same
        // id.
        setIntegerAttribute(hSignedData, USE_SIGNINGTIME, index, value ? 1 : 0);
    	logger.debug("Leave setUseSigningTime(int index,boolean value)");
    }

    /**
     * 判断签名是否包含签名时间
     *@param[in] index 签名的索引序号，从0开始
     * @see #setUseSigningTime(int,boolean)
     */
    public boolean isUseSigningTime(int index)
    {
    	logger.debug("Enter isUseSigningTime(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        if (getIntegerAttribute(hSignedData, USE_SIGNINGTIME, index) != 0)
        {
        	logger.debug("Leave isUseSigningTime(int index),return true");
            return true;
        }
        logger.debug("Leave isUseSigningTime(int index),return false");
        return false;
    }

    /**
     *设置签名者使用使用者密钥标识符
     *@param[in] index 签名的索引序号，从0开始
     *@param[in] value true设置为使用，否则不使用
     * @see #isUseSubjectKeyId(int)
     */
    public void setUseSubjectKeyId(int index,boolean value) throws PkiException
    {
    	logger.debug("Enter setUseSubjectKeyId(int index,boolean value),hSignedData={},index={},value={}",
    			new Object[]{new Long(hSignedData),new Integer(index),new Boolean(value)});
        // Per-signer flag under USE_KEYID. isUseSubjectKeyId below reports any non-zero value as
        // true.
        setIntegerAttribute(hSignedData, USE_KEYID, index, value ? 1 : 0);
    	logger.debug("Leave setUseSubjectKeyId(int index,boolean value)");
    }

    /**
     * 判断签名者是否使用使用者密钥标识符
     *@param[in] index 签名的索引序号，从0开始
     *@return true表示使用，false表示不使用
    */
    public boolean isUseSubjectKeyId(int index)
    {
    	logger.debug("Enter isUseSubjectKeyId(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        if (getIntegerAttribute(hSignedData, USE_KEYID, index) != 0)
        {
            logger.debug("Leave isUseSubjectKeyId(int index) return true");
        	return true;
        }
	    logger.debug("Leave isUseSubjectKeyId(int index) return false");
        return false;
    }

	/**
	* 设置包含证书选项
	*@param[in] value 包含证书选项，取INCLUDE_CERT_OPTION_*
	* @throws PkiException
	*/
	public void setIncludeCertOption(int value) throws PkiException
	{
    	logger.debug("Enter setIncludeCertOption(int value),hSignedData={},value={}",  new Long(hSignedData), new Integer(value));
	    // Object-wide value. The INCLUDE_CERT_OPTION_* constants are 1 to 4 and are passed on
	    // without a range check.
	    setIntegerAttribute(hSignedData, INCLUDE_CERT_OPTION, -1, value);
    	logger.debug("Leave setIncludeCertOption(int value)");
	}

    /**
     * 设置编码中包含原文
     * @param[in] value true设置为签名编码包含原文,否则编码中不包含原文
     * @throws PkiException
     */
    public void keepTbs(boolean value) throws PkiException
    {
    	logger.debug("Enter keepTbs(boolean value),hSignedData={},value={}",  new Long(hSignedData), new Boolean(value));
        // Object-wide flag stored as 1 or 0 under KEEP_TBS.
        setIntegerAttribute(hSignedData, KEEP_TBS, -1, value ? 1 : 0);
    	logger.debug("Leave keepTbs(boolean value)");
    }

    /**
     * 设置使用PKCS7格式
     * @param[in] value true使用PKCS7格式,否则不使用
     * @throws PkiException
     */
    public void setUsePKCS7(boolean value) throws PkiException
    {
    	logger.debug("Enter setUsePKCS7(boolean value),hSignedData={},value={}",  new Long(hSignedData), new Boolean(value));
        // Object-wide flag. isUsePKCS7 reads it back under the same USE_PKCS7 id.
        setIntegerAttribute(hSignedData, USE_PKCS7, -1, value ? 1 : 0);
    	logger.debug("Leave setUsePKCS7(boolean value)");
    }

    /**
     * 判断是否使用PKCS7格式
     * @return true：使用；false：不使用
     */
    public boolean isUsePKCS7() throws PkiException
    {
        logger.debug("Enter isUsePKCS7(),hSignedData={}",  new Long(hSignedData));
        if (getIntegerAttribute(hSignedData, USE_PKCS7, -1) != 0)
        {
            logger.debug("Leave isUsePKCS7() return true");
        	return true;
        }
        logger.debug("Leave isUsePKCS7() return false");
        return false;
    }

    /**
     * 设置使用签名证书属性
     * @param[in] index 签名的索引序号，从0开始
     * @param[in] value true设置为使用,否则设置为不使用
     * @throws PkiException
     */
    public void setUseSigningCertificate(int index, boolean value) throws PkiException
    {
    	logger.debug("Enter setUseSigningCertificate(int index,boolean value),hSignedData={},index={},value={}",
    			new Object[]{new Long(hSignedData),new Integer(index),new Boolean(value)});
        // Per-signer flag. isUseSigningCertificate reads the same id and index.
        setIntegerAttribute(hSignedData, USE_SIGNINGCERT, index, value ? 1 : 0);
    	logger.debug("Leave setUseSigningCertificate(int index,boolean value)");
    }

    /**
     * 判断是否使用签名证书属性
     * @param[in] index 签名的索引序号，从0开始
     * @return true：使用；false：不使用
     * @throws PkiException
     */
    public boolean isUseSigningCertificate(int index) throws PkiException
    {
    	logger.debug("Enter isUseSigningCertificate(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        if (getIntegerAttribute(hSignedData, USE_SIGNINGCERT,
                                                    index) != 0)
        {
            logger.debug("Leave isUseSigningCertificate(int index),return true)");
        	return true;
        }
        logger.debug("Leave isUseSigningCertificate(int index),return false)");
        return false;
    }

	/**
	* 设置SigningCertificateV2属性的哈希算法
	* @param[in] index 签名的索引序号，从0开始
	* @param[in] algo 哈希算法
	* @throws PkiException
	*/
	public void setSigningCertificateV2HashAlgorithm(int index, int algo) throws PkiException
	{
	    logger.debug("Enter setSigningCertificateV2HashAlgorithm(int index,int algo),hSignedData={},index={},algo={}",
	    			new Object[]{new Long(hSignedData),new Integer(index), new Integer(algo)});
		// The algorithm value is stored per signer and passed through as an integer without a
		// check.
		setIntegerAttribute(hSignedData, SIGNINGCERTV2_HASH_ALGO, index, algo);
		logger.debug("Leave setSigningCertificateV2HashAlgorithm(int index,int algo)");
	}

    /**
     * 获取SigningCertificateV2属性的哈希算法
     * @param index 签名的索引序号，从0开始
     * @return 哈希算法
     */
    public int getSigningCertificateV2HashAlgorithm(int index) throws PkiException
    {
        logger.debug("Enter getSigningCertificateV2HashAlgorithm(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        int si = getIntegerAttribute(hSignedData, SIGNINGCERTV2_HASH_ALGO, index);
        logger.debug("Leave getSigningCertificateV2HashAlgorithm(int index),return {}",  new Integer(si));
        return si;
    }

	/**
	 * 获得签名时间
	 *@param[in] index 签名的索引序号，从0开始
	 *@return 签名时间
	 */
    public Date getSigningTime(int index) throws PkiException
    {
    	logger.debug("Enter getSigningTime(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
		Date date;
		// The time arrives as raw UTCTime bytes, and Util.UTCTimeDecode builds the Date.
		byte b[] = getStringAttribute(hSignedData, SIGNINGTIME, index);
    	date = Util.UTCTimeDecode(b);
    	logger.debug("Leave getSigningTime(int index),return {}", date);
        return date;
    }

	/**
	 * 设置签名的数据内容类型
	 *@param[in] oid 类型OID
	 */
    public void setContentOid(String oid) throws PkiException
    {
    	logger.debug("Enter setContentOid(String oid),hSignedData={},oid={}",  new Long(hSignedData), oid);
    	byte[] b;
		try {
			// The OID text is sent as UTF-8 bytes under the object-wide CONTENT_OID id; for
			// example, "1.2.840.113549.1.7.1" is sent as its 20 ASCII bytes. Because the catch
			// takes any Exception, a null oid is also reported as the UTF-8 PkiException.
			b = oid.getBytes("UTF-8");
		} catch (Exception e) {
        	throw new PkiException("UTF-8编码出错");
		}
		setStringAttribute(hSignedData, CONTENT_OID, -1, b);
    	logger.debug("Leave setContentOid(String oid)");
    }

	/**
	 * 获得签名的数据内容类型
	 *@return 类型OID
	 */
    public  String getContentOid() throws PkiException
    {
    	logger.debug("Enter getContentOid(),hSignedData={}",  new Long(hSignedData));
    	String str;
		try {
			byte[] b = getStringAttribute(hSignedData, CONTENT_OID, -1);
			// Decodes the native bytes as UTF-8, matching the encoding used by setContentOid.
			str = new String(b, "UTF-8");
			logger.debug("Leave getContentOid(),return {}",   str);
			return str;
		} catch (UnsupportedEncodingException e) {
			logger.error("getContentOid() throw exception",e);
        	logger.debug("Leave getContentOid(),FAIL");
        	throw new PkiException("UTF-8编码出错");
		}
    }

    /**
     * 验证签名时检测有效期
     *@param[in] value true设置为要验证，否则不验证
	 */
    public void setVerifyValidity(boolean value) throws PkiException
    {
    	logger.debug("Enter setVerifyValidity(boolean value),hSignedData={},value={}",  new Long(hSignedData), new Boolean(value));
        // Object-wide flag under VERIFY_VALIDITY, stored as 1 or 0.
        setIntegerAttribute(hSignedData, VERIFY_VALIDITY, -1, value ? 1 : 0);
    	logger.debug("Leave setVerifyValidity(boolean value)");
    }

    /**
     * 添加证书
     *@param cert 需要添加的证书，不能为null
     */
    public void addCertificate(Certificate cert) throws PkiException
    {
    	logger.debug("Enter addCertificate(Certificate cert),hSignedData={}",  new Long(hSignedData));
    	// Unlike most methods here, a null certificate is reported as a PkiException instead of
    	// failing on the handle access.
    	if (cert != null) {
    		cert.log(logger);
    		addCert(hSignedData, cert.hCert);
    		logger.debug("Leave addCertificate(Certificate cert)");
    		return;
    	}
    	logger.debug("Leave addCertificate(Certificate cert) fail,cert is null");
    	throw new PkiException("cert is null");
    }
    
    /**
     * 对已有签名再增加一个签名
     *@return 返回编码后的签名数据
     *@throws PkiException
     */
    public byte[] coSign() throws PkiException
    {
    	logger.debug("Enter coSign(),hSignedData={}",  new Long(hSignedData));
        byte[] encoding = null;
        try {
        	// Failures go through throwSignFailException, which always throws, so the initial null
        	// in encoding is never returned.
        	encoding = coSign(hSignedData);
		} catch (PkiException e) {
			logger.error("coSign() throw exception",e);
			logger.debug("Leave coSign())");
			throwSignFailException(e);
		}
        // Reached only after a successful signature: updateTime is called on the held pooled key
        // pair and device, if any.
        if (keypair != null)
            keypair.updateTime();
        if (device != null)
            device.updateTime();
    	logger.debug("Leave coSign()");
        return encoding;
    }

    /**
     * 签名
     *@param[in] clearText 待签名数据
     *@return 返回编码后的签名数据
     *@throws PkiException
     */
    public byte[] sign(byte[] clearText) throws PkiException
    {
        // Signs the whole array. A null array fails on length before any native call.
        return sign(clearText, 0, clearText.length);
    }

    /**
     * 签名
     *@param[in] clearText 待签名数据
     *@param[in] offset 待签名数据中的偏移量
     *@param[in] len 待签名数据的长度
     *@return 返回编码后的签名数据
     * @throws PkiException
     */
    public byte[] sign(byte[] clearText, int offset, int len) throws PkiException
    {
        logger.debug("Enter sign(byte[] tbs,int offset,int length),hSignedData={},offset={},length={}",
        		new Object[]{new Long(hSignedData), new Integer(offset), new Integer(len)});
        byte[] encoding = null;
        try {
        	// The native call signs clearText[offset, offset+len). Errors go through
        	// throwSignFailException, as in coSign.
        	encoding = sign(hSignedData, clearText, offset, len);
		} catch (PkiException e) {
			logger.error("sign(byte[] tbs,int offset,int length) throw exception",e);
			logger.debug("Leave sign(byte[] tbs,int offset,int length)");
			throwSignFailException(e);
		}
        // On success the pooled key pair and device are refreshed, as after every completed
        // signature in this class.
        if (keypair != null)
            keypair.updateTime();
        if (device != null)
            device.updateTime();
    	logger.debug("Leave sign(byte[] tbs,int offset,int length)");
        return encoding;
    }
    
    /**
     * Always ends by throwing. When the library's last error equals the code tested below and the
     * callback implements IGetErrorMessage, a new exception carrying the callback's message
     * replaces e. In every other case e is rethrown unchanged.
     */
    private void throwSignFailException(PkiException e)throws PkiException
    {
    	if(Util.getLastError() == -69)
    	{//错误码为-69时，优先使用签名回调对象提供的错误信息
    		if(signHashObj instanceof IGetErrorMessage)
    		{
    			String errMsg = ((IGetErrorMessage)signHashObj).getErrorMessage();
    			logger.error("errMsg:" + errMsg);
    			throw new PkiException(errMsg);
    		}
    	}
    	throw e;
    }

    /**
     * 带时间戳的签名
     *
     *@param[in] clearText 待签名数据
     *@param[in] tsaName 时间戳服务的URL地址
     */
    public byte[] signWithTimeStamp(byte[] clearText, String tsaName) throws PkiException
    {
    	// Whole-array form. A null clearText fails on length.
    	return signWithTimeStamp(clearText, 0, clearText.length, tsaName);
    }

    /**
     * 带时间戳的签名
     *
     * @param[in] clearText 待签名数据
     * @param[in] offset 待签名数据中的偏移量
     * @param[in] len 待签名数据的长度
     * @param[in] tsaName 时间戳服务的URL地址
     */
    public byte[] signWithTimeStamp(byte[] clearText, int offset, int len, String tsaName) throws PkiException
    {
    	logger.debug("Enter signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName),hSignedData={},offset={},length={},tsaName={}",
    			new Object[]{new Long(hSignedData), new Integer(offset), new Integer(len), tsaName});
        byte[] encoding = null;
        byte[] btsaurl;
        try {
	        // The TSA address is sent as UTF-8 bytes. Only UnsupportedEncodingException is caught,
	        // so a null tsaName fails with NullPointerException before the native call.
	        btsaurl = tsaName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("UTF-8编码出错");
		}
        try {
	        // Signing and timestamping happen in one native call, with failures mapped through
	        // throwSignFailException.
	        encoding = signWithTimeStamp(hSignedData, clearText, offset, len, btsaurl);
		} catch (PkiException e) {
			logger.error("signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName) throw exception",e);
			logger.debug("Leave signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName)");
			throwSignFailException(e);
		}
        if (keypair != null)
            keypair.updateTime();
        if (device != null)
            device.updateTime();
    	logger.debug("Leave signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName)");
        return encoding;
    }

	/**
	 *  初始化签名会话,需要和signUpdate,signFinal函数配套使用
	 * @throws PkiException
	 */
	public byte[] signInit() throws PkiException {
	    logger.debug("Enter signInit(),hSignedData={}",  new Long(hSignedData));
	    // Neither signInit nor signUpdate routes failures through throwSignFailException or
	    // refreshes the key pair and device. That happens only in signFinal and
	    // signWithTimeStampFinal.
	    byte[] encoding = signInit(hSignedData);
	    logger.debug("Leave signInit()");
	    return encoding;
	}

	/**
	 * 对数据进行签名更新,需要先调用signInit,使用signFinal完成签名获得签名值
	 * @param tbs
	 */
	public byte[] signUpdate(byte[] tbs) throws PkiException {
		// Feeds the whole array into the open session. A null tbs fails on length.
		return signUpdate(tbs, 0, tbs.length);
	}
 	
	/**
	 * 需要先调用signInit,使用signFinal完成签名获得签名值
	 * @param tbs
	 * @param offset
	 * @param len
	 * @throws PkiException
	 */
	public byte[] signUpdate(byte[] tbs, int offset, int len) throws PkiException {
		logger.debug("Enter signUpdate(byte[] tbs,int offset,int length),hSignedData={},offset={},length={}",
				new Object[]{new Long(hSignedData), new Integer(offset), new Integer(len)});
		// Each call passes one range to the native session. The returned bytes are not collected
		// here, so callers that need them must keep them.
		byte[] encoding = signUpdate(hSignedData, tbs, offset, len);
		logger.debug("Leave signUpdate(byte[] tbs,int offset,int length)");
		return encoding;
	}

	/**
	 * 完成签名会话,需要和signInit,signUpdate函数配套使用
	 * @return 返回编码后的签名数据
	 * @throws PkiException
	 */
	public byte[] signFinal() throws PkiException {
	    logger.debug("Enter signFinal(),hSignedData={}",  new Long(hSignedData));
	    byte[] encoding = null;
	    try {
	    	// Closes the session opened by signInit and returns the encoding, with failures mapped
	    	// as in sign().
	    	encoding = signFinal(hSignedData);
		} catch (PkiException e) {
			logger.error("signFinal() throw exception",e);
			logger.debug("Leave signFinal()");
			throwSignFailException(e);
		}
        // Key pair and device are refreshed only here, at the end of the streaming session.
        if (keypair != null)
            keypair.updateTime();
        if (device != null)
            device.updateTime();
	    logger.debug("Leave signFinal()");
	    return encoding;
	}

	/**
	 * 完成带时间戳的签名会话,需要和signInit,signUpdate函数配套使用
	 *@param[in] tsaName 时间戳服务的URL地址
	 *@return 返回编码后的签名数据
	 *@throws PkiException
	 */
	public byte[] signWithTimeStampFinal(String tsaName) throws PkiException {
	    logger.debug("Enter signWithTimeStampFinal(String tsaName),hSignedData={},tsaName={}",  new Long(hSignedData), tsaName);
	    byte[] encoding = null;
	    byte[] btsaurl;
	    try {
	    	// Same UTF-8 conversion as signWithTimeStamp, so a null tsaName also fails with
	    	// NullPointerException.
	    	btsaurl = tsaName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("UTF-8编码出错");
		}
	    try {
	    	// Closes the streaming session and timestamps it in one native call.
	    	encoding = signWithTimeStampFinal(hSignedData, btsaurl);
		} catch (PkiException e) {
			logger.error("signWithTimeStampFinal(String tsaName) throw exception",e);
			logger.debug("Leave signWithTimeStampFinal(String tsaName)");
			throwSignFailException(e);
		}
        if (keypair != null)
            keypair.updateTime();
        if (device != null)
            device.updateTime();
	    logger.debug("Leave signWithTimeStampFinal(String tsaName)");
	    return encoding;
	}

    /**
     * 验签
     *@param[in] signedData 需要验证的签名数据
     *@return 返回原文
	 *@throws PkiException
     */
    public byte[] verify(byte[] signedData) throws PkiException
    {
        // Verifies the whole array and returns the content embedded in the signed data.
        return verify(signedData, 0, signedData.length);
    }

    /**
     * 验签
     *@param[in] signedData 需要验证的签名数据
     * @param[in] offset 签名数据中的偏移量
     * @param[in] len 签名数据的长度
     * @return 返回原文
	 *@throws PkiException
     */
    public byte[] verify(byte[] signedData, int offset, int len) throws PkiException
    {
    	logger.debug("Enter verify(byte[] signature,int offset,int length),hSignedData={},offset={},length={}",
    			new Object[]{new Long(hSignedData), new Integer(offset), new Integer(len)});
        // Failures surface as exceptions from the native call. The return value is the original
        // content, not a status flag.
        byte[] tbs = verify(hSignedData, signedData, offset, len);
    	logger.debug("Leave verify(byte[] signature,int offset,int length)");
    	return tbs;
    }
    
    /**
     * 验证签名初始化,需和verifyUpdate,verifyFinal函数配套使用
     *@throws PkiException
     */
    public void verifyInit() throws PkiException
    {
        logger.debug("Enter verifyInit(),hSignedData={}",  new Long(hSignedData));
        // Starts streaming verification on this handle. Chunks fed to verifyUpdate are signed-data
        // bytes, not the original content.
        verifyInit(hSignedData);
        logger.debug("Leave verifyInit()");
    }

    /**
     * 对数据进行验签更新,需要先调用verifyInit,使用verifyFinal完成验签
     *@param[in] signedData 签名数据
     *@throws PkiException
     */
    public byte[] verifyUpdate(byte[] signedData) throws PkiException
    {
    	return verifyUpdate(signedData, 0, signedData.length);
    }
    
    /**
     * 需要先调用verifyInit,使用verifyFinal完成验签
     * @param[in] signedData 签名数据
     */
    public byte[] verifyUpdate(byte[] signedData, int offset, int len) throws PkiException
    {
    	logger.debug("Enter verifyUpdate(byte[] signature,int offset,int length),hSignedData={},offset={},length={}",
    			new Object[]{new Long(hSignedData), new Integer(offset), new Integer(len)});
    	// Whatever the native side returns for this chunk is passed back unchanged.
    	byte[] r = verifyUpdate(hSignedData, signedData, offset, len);
    	logger.debug("Leave verifyUpdate(byte[] signature,int offset,int length)");
    	return r;
    }
    
    /**
     * 完成验签,需要和verifyInit,verifyUpdate函数配套使用
     *@throws PkiException
     */
    public void verifyFinal() throws PkiException
    {
        logger.debug("Enter verifyFinal(),hSignedData={}",  new Long(hSignedData));
        // Completes streaming verification. A failed check surfaces as an exception, since there
        // is no return value.
        verifyFinal(hSignedData);
        logger.debug("Leave verifyFinal()");
    }

    /**
     * 验证分离签名
     *@param[in] clearText 原文数据
     *@param[in] signData 签名数据
     *@throws PkiException
     */
    public boolean detachedVerify(byte[] clearText, byte[] signData) throws PkiException
    {
    	// Whole-array form. A null clearText fails on length.
    	return detachedVerify(clearText, 0, clearText.length, signData);
    }

    /**
     * 验证分离签名
     *@param[in] clearText 原文数据
     *@param[in] offset 偏移量
     *@param[in] len 原文数据长度
     *@param[in] signData 签名数据
     *@throws PkiException
     */
    public boolean detachedVerify(byte[] clearText, int offset, int len, byte[] signData) throws PkiException
    {
    	logger.debug("Enter detachedVerify(byte[] tbs,int offset,int length,byte[] signature),hSignedData={},offset={},length={}",
    			new Object[]{new Long(hSignedData), new Integer(offset), new Integer(len)});
    	// The native call receives the content range and the whole signature array, and its
    	// boolean is returned as is.
    	boolean tbs = detachedVerify(hSignedData, clearText, offset, len, signData);
    	logger.debug("Leave detachedVerify(byte[] tbs,int offset,int length,byte[] signature)");
    	return tbs;
    }

    /**
     * 验证分离签名初始化,需和detachedVerifyUpdate,detachedVerifyFinal函数配套使用
     * @param signData
     * @throws PkiException
     */
    public void detachedVerifyInit(byte[] signData) throws PkiException
    {
    	// Passes the whole signature array.
    	detachedVerifyInit(signData, 0, signData.length);
    }
    
    /**
     * 验证分离签名初始化,需和detachedVerifyUpdate,detachedVerifyFinal函数配套使用
     * @param signData		签名数据
     * @param offset		签名数据的偏移
     * @param len			签名数据长度
     * @throws PkiException 
     */
    public void detachedVerifyInit(byte[] signData, int offset, int len) throws PkiException
    {
    	logger.debug("Enter detachedVerifyInit(byte[] signature,int offset,int length),hSignedData={},offset={},length={}",
    			new Object[]{new Long(hSignedData), new Integer(offset), new Integer(len)});
    	// This is the reverse of verifyInit's order: the signature goes in once here, and then the
    	// original content is streamed through detachedVerifyUpdate.
    	detachedVerifyInit(hSignedData, signData, offset, len);
    	logger.debug("Leave detachedVerifyInit(byte[] signature,int offset,int length)");
    }
    
    /**
     * 对原文进行分离验签更新,需要先调用detachedVerifyInit,使用detachedVerifyFinal完成验签
     *@param[in] clearText 原文数据
     *@throws PkiException
     */
    public void detachedVerifyUpdate(byte[] clearText) throws PkiException
    {
    	// Streams the whole content array into the open detached session.
    	detachedVerifyUpdate(clearText, 0, clearText.length);
    }

    /**
     * 需要先调用detachedVerifyInit,使用detachedVerifyFinal完成验签
     * @param[in] clearText 原文数据
     * @param offset 原文数据的偏移
     * @param len 原文数据长度
     * @throws PkiException 
     */
    public void detachedVerifyUpdate(byte[] clearText, int offset, int len) throws PkiException
    {
    	logger.debug("Enter detachedVerifyUpdate(byte[] tbs,int offset,int length),hSignedData={},offset={},length={}",
    			new Object[]{new Long(hSignedData), new Integer(offset), new Integer(len)});
    	// Feeds one content range to the detached session started by detachedVerifyInit.
    	detachedVerifyUpdate(hSignedData, clearText, offset, len);
    	logger.debug("Leave detachedVerifyUpdate(byte[] tbs,int offset,int length)");
    }
    
    /**
     * 完成分离验签,需要和detachedVerifyInit,detachedVerifyUpdate函数配套使用
     *@throws PkiException
     */
    public void detachedVerifyFinal() throws PkiException
    {
        logger.debug("Enter detachedVerifyFinal(),hSignedData={}",  new Long(hSignedData));
        // Completes the detached session. Failure surfaces as an exception.
        detachedVerifyFinal(hSignedData);
        logger.debug("Leave detachedVerifyFinal()");
    }
    
	/**
	 * 使用原文的哈希值验证分离签名
	 * @param index 签名的索引序号
	 * @param hash 原文的哈希值
	 * @return 验证结果
	 */	
	public boolean detachedVerifyHash(int index, byte[] hash)
	{
		// Logging reads hash.length, so a null hash fails before the native call.
		logger.debug("Enter detachedVerifyHash(int index,byte[] hashValue),hSignedData={},index={},hashLen={}",
    			new Object[]{new Long(hSignedData),new Integer(index), new Integer(hash.length)});
    	// Checks the signer at index against a precomputed hash, so the content itself is never
    	// passed.
    	boolean result = detachedVerifyHash(hSignedData,index, hash);
		logger.debug("Leave detachedVerifyHash(int index,byte[] hashValue),return {}",  new Boolean(result));
		return result;
	}

	/**
	 * 判断指定的签名是否包含时间戳
	 *@param[in] index 签名的索引序号
	 *@return 返回true, 有时间戳，否则无
	 */
    public boolean hasTimeStamp(int index)
    {
    	logger.debug("Enter boolean hasTimeStamp(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
		// Any exception from the native read is logged and turned into false, so false covers both
		// a missing timestamp and a read failure.
		try {
			if (getIntegerAttribute(hSignedData, HAS_TSATIME, index) != 0)
			{
				logger.debug("Leave boolean hasTimeStamp(int index),return true");
				return true;
			}
		} catch (Exception e) {
		    logger.warn("boolean hasTimeStamp(int index) catch exception",e);
		}
    	logger.debug("Leave boolean hasTimeStamp(int index),return false");
	    return false;
    }

	/**
	 * 验证时间戳
	 *@param[in] index 签名的索引序号
	 *@param[in] tsaCert TSA证书，可以为null
	 *@return 返回true,验证通过，否则验证失败
	 */
    public boolean verifyTimeStamp(int index, Certificate tsaCert) throws PkiException
    {
    	logger.debug("Enter verifyTimeStamp(int index,Certificate tsaCert),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
    	boolean result;
    	// A null TSA certificate is passed as handle 0.
    	if(tsaCert == null)
    		result = verifyWithTimeStamp(hSignedData, index, 0);
    	else
    	{
    		tsaCert.log(logger);
    		result = verifyWithTimeStamp(hSignedData, index, tsaCert.hCert);
    	}
    	logger.debug("Leave verifyTimeStamp(int index,Certificate tsaCert),return {}",  new Boolean(result));
        return result;
    }

    public boolean verifyTimeStamp(int index) throws PkiException
    {
    	// Same check with no TSA certificate supplied, so handle 0 is passed.
    	return verifyTimeStamp(index, null);
    }

	/**
	 * 获取时间戳中的序列号
	 *@param[in] index 签名的索引序号
	 *@return 时间戳序列号
	 */
	public String getTimeStampSerialNumber(int index) throws PkiException
	{
        logger.debug("Enter getTimeStampSerialNumber(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
		// The serial number arrives as bytes and is decoded as UTF-8.
		byte[] b = getStringAttribute(hSignedData, TIMESTAMP_SERIAL_NUMBER, index);
		String str;
		try {
			str = new String(b, "UTF-8");
			logger.debug("Leave getTimeStampSerialNumber(int index),return {}",  str);
			return str;
		} catch (UnsupportedEncodingException e) {
			logger.error("getTimeStampSerialNumber(int index) throw exception",e);
	    	throw new PkiException("SerialNumber格式错误");
		}
	}

	/**
	 *获取时间戳时间
	 *@param[in] index 签名的索引序号
	 *@return 时间戳时间
	 */
    public Date getTimeStampTime(int index) throws PkiException
    {
    	logger.debug("Enter getTimeStampTime(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
		Date t;
		// Same UTCTime decoding as getSigningTime, applied to the TSATIME attribute.
		byte b[] = getStringAttribute(hSignedData, TSATIME, index);
		t = Util.UTCTimeDecode(b);
	    logger.debug("Leave getTimeStampTime(int index),return {}",  t);
	    return t;	
    }

	/**
	 * 获取时间戳中的策略
	 *@param[in] index 签名的索引序号
	 *@return 时间戳策略
	 */
	public String getTimeStampPolicy(int index) throws PkiException
	{
        logger.debug("Enter getTimeStampPolicy(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
		// The policy is returned as the UTF-8 text of the native bytes.
		byte b[] = getStringAttribute(hSignedData, TIMESTAMP_POLICY, index);
		String str;
		try {
			str = new String(b, "UTF-8");
			logger.debug("Leave getTimeStampPolicy(int index),return {}",  str);
			return str;
		} catch (UnsupportedEncodingException e) {
	        logger.error("getTimeStampPolicy(int index) catch exception",e);
	    	throw new PkiException("Policy格式错误");
		}
	}

	/**
	 *获取时间戳哈希算法
	 *@param[in] index 签名的索引序号
	 *@return 时间戳哈希算法
	 */
    public int getTimeStampHashAlgorithm(int index) throws PkiException
    {
    	logger.debug("Enter getTimeStampHashAlgorithm(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
		// Per-signer integer read under TIMESTAMP_HASH_ALGO.
		int hashAlgo = getIntegerAttribute(hSignedData, TIMESTAMP_HASH_ALGO, index);
		logger.debug("Leave getTimeStampHashAlgorithm(int index),return {}",  new Integer(hashAlgo));
		return hashAlgo;
    }

    /**
     *获取时间戳 TSA 的证书
     *@param[in] index 签名的索引序号
     *@return  返回时间戳 TSA 的证书，没有或失败时返回null
     */
    public Certificate getTimeStampTsaCert(int index)
    {
    	logger.debug("Enter getTimeStampTsaCert(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Zero means no TSA certificate. As in getSignCertificate, a failure to wrap the handle
        // also yields null.
        long hCert = getTimeStampTsaCert(hSignedData, index);
        if(hCert != 0)
        {
            Certificate cert;
			
			try {
				cert = new Certificate(hCert);
			} catch (PkiException e) {
			    logger.warn("getTimeStampTsaCert(int index) catch exception",e);
		    	logger.debug("Leave getTimeStampTsaCert(int index) return null");
				return null;
			}
	    	logger.debug("Leave getTimeStampTsaCert(int index)");
	    	if(cert != null) {
	    		cert.log(logger);
	    	}
            return cert;
        }
    	logger.debug("Leave getTimeStampTsaCert(int index) return null");
        return null;
    }

	/**
	* 对签名进行附加签名
	*@param[in] index 签名的索引序号
	*@param[in] cmsAlgo 签名算法
	*@param[in] cert 附加签名的证书，可以为null
	*@param[in] keyPwd 私钥密码，可以为null
	*@return 附加签名结果
	*@throws PkiException
	*/
	public byte[] countersign(int index, int cmsAlgo, Certificate cert, String keyPwd) throws PkiException
	{
        logger.debug("Enter countersign(int index,int algo,Certificate cert,String pwd),hSignedData={},index={},algo={}",
        		new Object[]{new Long(hSignedData),new Integer(index), new Integer(cmsAlgo)});
		// hCert stays 0 when no certificate is given, and 0 is then passed to the native call.
		long hCert = 0;
		if(cert != null) {
			cert.log(logger);
			hCert = cert.hCert;
		}
	    byte[] bkeyPwd;
	    // The password goes through the same null-or-UTF-8 conversion as in setSignCertificate.
	    if (keyPwd == null)
		{
	        bkeyPwd = null;
		}
	    else
	    {
			try {
		        bkeyPwd = keyPwd.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
	            logger.error("countersign(int index,int algo,Certificate cert,String pwd) throw exception",e);
				throw new PkiException("UTF-8编码出错");
			}
	    }
        byte[] signedData = null;
		// Native errors propagate directly here and are not routed through throwSignFailException.
		// On success the key pair and device are refreshed as after any signature.
		signedData = countersign(hSignedData, index, cmsAlgo, hCert, bkeyPwd);
        if (keypair != null)
            keypair.updateTime();
        if (device != null)
            device.updateTime();
        logger.debug("Leave countersign(int index,int algo,Certificate cert,String pwd)");
        return signedData;
	}

	/**
	* @return 获得指定签名上附加的签名个数
	*/
	public int getCountersignCount(int index) throws PkiException
	{
        logger.debug("Enter getCountersignCount(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
		// Per-signer count. Valid countersignIndex values run from 0 to this count minus 1.
		int count = getIntegerAttribute(hSignedData, COUNTERSIGNATURE_COUNT, index);
        logger.debug("Leave getCountersignCount(int index),return {}",  new Integer(count));
		return  count;
	}

	/**
	 * 验证索引为index的签名的第countersignIndex个附加签名
	 *@param[in] index 签名的索引序号
	 *@param[in] countersignIndex 附加签名的索引
	 *@param[in] cert 可选，附加签名的证书
	 *@return 验证结果
	 */
	public boolean verifyCountersign(int index, int countersignIndex, Certificate cert) throws PkiException
	{
        logger.debug("Enter verifyCountersign(int index,int countersignIndex,Certificate cert),hSignedData={},index={},countersignIndex={}",
        		new Object[]{new Long(hSignedData),new Integer(index),new Integer(countersignIndex)});
		boolean result;
		// A null certificate is passed as handle 0.
		if(cert == null)
			result = verifyCountersign(hSignedData, index, countersignIndex, 0);
		else
		{
			cert.log(logger);
		    result = verifyCountersign(hSignedData, index, countersignIndex, cert.hCert);
		}
	    logger.debug("Leave verifyCountersign(int index,int countersignIndex,Certificate cert)");
		return  result;
	}

    public boolean verifyCountersign(int index, int countersignIndex) throws PkiException
    {
    	// Verifies with no certificate supplied.
    	return verifyCountersign(index, countersignIndex, null);
    }

	/**
	 * 获取附加签名证书
	 *@param[in] index 签名的索引序号
	 *@param[in] countersignIndex 附加签名的索引
     *@return 返回附加签名的证书，没有或失败时返回null
	 */
	public Certificate getCountersignCert(int index, int countersignIndex)
	{
        logger.debug("Enter getCountersignCert(int index,int countersignIndex),hSignedData={},index={},countersignIndex={}",
        		new Object[]{new Long(hSignedData),new Integer(index),new Integer(countersignIndex)});
        // Zero means no such countersignature certificate. A failure to wrap the handle also
        // returns null.
        long hCert = getCountersignCert(hSignedData, index, countersignIndex);
        if (hCert != 0)
        {
            Certificate cert;
			try {
				cert = new Certificate(hCert);
			} catch (PkiException e) {
			    logger.warn("getCountersignCert(int index,int countersignIndex) catch exception",e);
		        logger.debug("Leave getCountersignCert(int index,int countersignIndex),return null");
				return null;
			}
	        logger.debug("Leave getCountersignCert(int index,int countersignIndex)");
	    	if(cert != null) {
	    		cert.log(logger);
	    	}
            return cert;
        }
        logger.debug("Leave getCountersignCert(int index,int countersignIndex),return null");
        return null;
	}

    /**
     * 设置编码时不包含ContentInfo
     *@throws PkiException
     */
	public void setNoContentInfo() throws PkiException {
        logger.debug("Enter setNoContentInfo(),hSignedData={}",  new Long(hSignedData));
	    // Writes 0 under the object-wide HAS_CONTENT_INFO id. isContentInfo reads the same id.
	    setIntegerAttribute(hSignedData, HAS_CONTENT_INFO, -1, 0);	    
        logger.debug("Leave setNoContentInfo()");
	}

    /**
     * 判断是否包含ContentInfo
     * @return true：包含；false：不包含
     * @see #setNoContentInfo()
     */
    public boolean isContentInfo() throws PkiException
    {
        logger.debug("Enter isContentInfo(),hSignedData={}",  new Long(hSignedData));
    	
	    boolean hasContentInfo;
		// Any non-zero stored value counts as having ContentInfo.
		if(getIntegerAttribute(hSignedData, HAS_CONTENT_INFO, -1) != 0)
		{
			hasContentInfo = true;
		}
		else
		{
			hasContentInfo = false;
		}
        logger.debug("Leave isContentInfo(),return {}",  new Boolean(hasContentInfo));
        return hasContentInfo;
    }

	/**
	 * 获取整数属性值
	 * @param type 属性
	 * @param index 签名的索引序号
	 * @see #setIntegerAttribute(int,int,int)
	 */
	public int getIntegerAttribute(int type,int index) throws PkiException
	{
	    logger.debug("Enter getIntegerAttribute(int atrrId,int index),hSignedData={},attrId={},index={}",
	    		new Object[]{new Long(hSignedData),new Integer(type), new Integer(index)});
	    // Exposes the raw native accessor. Because the named ids in this class are private,
	    // callers pass numeric ids themselves, as getCertVerifyObject does.
	    int value = getIntegerAttribute(hSignedData, type, index);
	    logger.debug("Leave getIntegerAttribute(int atrrId,int index),return {}",  new Integer(value));
		return value;
	}

	/**
	 * 获取字符串属性值
	 * @param type 属性
	 * @param index 签名的索引序号
	 * @see #setStringAttribute(int,int,String)
	 */
	public String getStringAttribute(int type, int index) throws PkiException {
	    logger.debug("Enter getStringAttribute(int atrrId,int index),hSignedData={},attrId={},index={}",
	    		new Object[]{new Long(hSignedData),new Integer(type), new Integer(index)});
	    // Bytes from the native side are decoded as UTF-8, the same encoding setStringAttribute
	    // uses, so a round trip keeps the text.
	    byte str[] = getStringAttribute(hSignedData, type, index);
	    String s;
		try {
			s = new String(str, "UTF-8");
		    logger.debug("Leave getIntegerAttribute(int atrrId,int index),return {}",  s);
			return s;
		} catch (UnsupportedEncodingException e) {
			logger.error("getIntegerAttribute(int atrrId,int index) throw exception",e);
		    logger.debug("Leave getIntegerAttribute(int atrrId,int index),FAIL");
			throw new PkiException("UTF-8编码出错");
		}
	}

	/**
	 * 设置整数属性值
	 * @param type 属性
	 * @param index 签名的索引序号
	 * @param value 属性值
	 * @see #getIntegerAttribute(int,int)
	 */
	public void setIntegerAttribute(int type, int index, int value) throws PkiException {
	    logger.debug("Enter setIntegerAttribute(int atrrId,int index,int value),hSignedData={},attrId={},index={},value={}",
	    		new Object[]{new Long(hSignedData),new Integer(type), new Integer(index), new Integer(value)});
	    // Writes any id and index the caller gives, with no check against the private constants.
	    setIntegerAttribute(this.hSignedData, type, index, value);
	    logger.debug("Leave setIntegerAttribute(int atrrId,int index,int value)");
	}

	/**
	 * 设置字符串属性值
	 * @param type 属性
	 * @param index 签名的索引序号
	 * @param value 属性值
	 * @see #getStringAttribute(int,int)
	 */
	public void setStringAttribute(int type, int index, String value) throws PkiException {
	    logger.debug("Enter setStringAttribute(int atrrId,int index,String value),hSignedData={},attrId={},index={},value={}",
	    		new Object[]{new Long(hSignedData),new Integer(type), new Integer(index), value});
		byte[] s;
		try {
			// Only UnsupportedEncodingException is caught, so a null value fails with
			// NullPointerException.
			s = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("setStringAttribute(int atrrId,int index,String value) throw exception",e);
		    logger.debug("Leave setStringAttribute(int atrrId,int index,String value),FAIL");
			throw new PkiException("UTF-8编码出错");
		}
		setStringAttribute(hSignedData, type, index, s);
	    logger.debug("Leave setStringAttribute(int atrrId,int index,String value)");
	}

	/**
	 * 添加签名属性
	 *@param[in] index 签名的索引序号
	 *@param[in] type 要添加的属性类型
	 *@param[in] value 要添加的属性值
	 */
	public void addSignedAttribute(int index, String type, byte[] value) throws PkiException
	{
	    logger.debug("Enter addSignedAttribute(int index,String type,byte[] value),hSignedData={},index={},type={},value Length={}",
   			new Object[]{new Long(hSignedData),new Integer(index), type, new Integer(value.length)});
	    // The type string is passed as UTF-8 bytes and the value bytes unchanged. Logging reads
	    // value.length, so value must not be null.
	    byte[] b;
		try {
			b = type.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("addSignedAttribute(int index,String type,byte[] value) throw exception",e);
		    logger.debug("Leave addSignedAttribute(int index,String type,byte[] value),FAIL");
			throw  new PkiException("UTF-8编码出错");
		}
		addSignedAttribute(hSignedData, index, b, value);
	    logger.debug("Leave addSignedAttribute(int index,String type,byte[] value)");
	}

	/**
	 * 添加无签名属性
	 *@param[in] index 签名的索引序号
	 *@param[in] type 要添加的属性类型
	 *@param[in] value 要添加的属性值
	 */
	public void addUnsignedAttribute(int index, String type, byte[] value) throws PkiException {
	    logger.debug("Enter addUnsignedAttribute(int index,String type,byte[] value),hSignedData={},index={},type={},value Length={}",
   			new Object[]{new Long(hSignedData),new Integer(index), type, new Integer(value.length)});
	    // Same conversion as addSignedAttribute, but the attribute is placed among the signer's
	    // unsigned attributes.
	    byte[] b;
		try {
			b = type.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("addUnsignedAttribute(int index,String type,byte[] value) throw exception",e);
		    logger.debug("Leave addUnsignedAttribute(int index,String type,byte[] value),FAIL");
			throw  new PkiException("UTF-8编码出错");
		}
		addUnsignedAttribute(hSignedData, index, b, value);
	    logger.debug("Leave addUnsignedAttribute(int index,String type,byte[] value)");
	}
	
    /**
     * 编码
     *@return 返回编码后的签名数据
     *@throws PkiException
     */
    public byte[] encode() throws PkiException
    {
    	logger.debug("Enter encode(),hSignedData={}",  new Long(hSignedData));
        // Returns the current encoding of the native object.
        byte[] r = encode(hSignedData);
        logger.debug("Leave encode()");
        return r;
    }
	
    /**
     * @return 签名属性个数
     * @see #getSignedAttributeType(int,int)
     * @see #getSignedAttributeValue(int,int)
     */
    public int getSignedAttributeCount(int signerIndex) throws PkiException
    {
    	logger.debug("Enter getSignedAttributeCount(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(signerIndex));
    	// Per-signer count. Attributes are then read by attrIndex from 0 up to this count minus 1.
    	int count = getIntegerAttribute(hSignedData, SIGNEDATTRS_COUNT, signerIndex);
    	logger.debug("Leave getSignedAttributeCount(int index),return {}",  new Integer(count));
    	return count;
    }

    /**
     * 获取签名属性的类型
     *@param[in] signerIndex 签名的索引序号
     *@param[in] attrIndex 属性的索引序号
     */
    public  String getSignedAttributeType(int signerIndex,int attrIndex) throws PkiException
	{
    	logger.debug("Enter getSignedAttributeType(int index,int attrIndex),hSignedData={},index={},attrIndex={}",
    			new Object[]{new Long(hSignedData), new Integer(signerIndex),new Integer(attrIndex)});
        // The native side returns the type as a Java String, so no UTF-8 step is needed here.
        String type = getSignedAttributeType(hSignedData,signerIndex,attrIndex);
    	logger.debug("Leave getSignedAttributeType(int index,int attrIndex),return {}",  type);
		return type;

	}

    /**
     * 获取签名属性的值
     *@param[in] signerIndex 签名的索引序号
     *@param[in] attrIndex 属性的索引序号
     */
    public  byte[] getSignedAttributeValue(int signerIndex,int attrIndex) throws PkiException
	{
    	logger.debug("Enter getSignedAttributeValue(int index,int attrIndex),hSignedData={},index={},attrIndex={}",
    			new Object[]{new Long(hSignedData), new Integer(signerIndex),new Integer(attrIndex)});
		// Value bytes come back as the native side provides them.
		byte[]value=getSignedAttributeValue(hSignedData,signerIndex,attrIndex);
    	logger.debug("Leave getSignedAttributeValue(int index,int attrIndex)");
		return value;

	}


    /**
     *获取无签名属性个数
     *@param[in] signerIndex 签名的索引序号，从0开始
     *@return 属性个数
     */
    public int getUnsignedAttributeCount(int signerIndex) throws PkiException
    {
    	logger.debug("Enter getUnsignedAttributeCount(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(signerIndex));
		// Count of unsigned attributes for one signer, read under UNSIGNEDATTRS_COUNT.
		int count = getIntegerAttribute(hSignedData, UNSIGNEDATTRS_COUNT, signerIndex);
    	logger.debug("Leave getUnsignedAttributeCount(int index),return {}",  new Integer(count));
		return count;
    }
    
    /**
     * 获取无签名属性的类型
     *@param[in] signerIndex 签名的索引序号
     *@param[in] attrIndex 属性的索引序号
     */
    public  String getUnsignedAttributeType(int signerIndex,int attrIndex) throws PkiException
    {
    	logger.debug("Enter getUnsignedAttributeType(int index,int attrIndex),hSignedData={},index={},attrIndex={}",
    			new Object[]{new Long(hSignedData), new Integer(signerIndex),new Integer(attrIndex)});
        // Unsigned counterpart of getSignedAttributeType.
        String type = getUnsignedAttributeType(this.hSignedData,signerIndex,attrIndex);
    	logger.debug("Leave getUnsignedAttributeType(int index,int attrIndex),return {}",  type);
		return type;

    }

    /**
     * 获取无签名属性的值
     *@param[in] signerIndex 签名的索引序号，从0开始
     *@param[in] attrIndex 属性的索引序号
     *@return 属性值
     */
    public  byte[] getUnsignedAttributeValue(int signerIndex,int attrIndex) throws PkiException
    {
    	logger.debug("Enter getUnsignedAttributeValue(int index,int attrIndex),hSignedData={},index={},attrIndex={}",
    			new Object[]{new Long(hSignedData), new Integer(signerIndex),new Integer(attrIndex)});
		// Returns the value bytes of one unsigned attribute.
		byte[]value=getUnsignedAttributeValue(this.hSignedData,signerIndex,attrIndex);
    	logger.debug("Leave getUnsignedAttributeValue(int index,int attrIndex)");
		return value;
    }
    
    public  byte[] getUnsignedAttributeEncode(int signerIndex,int attrIndex) throws PkiException
    {
    	logger.debug("Enter getUnsignedAttributeEncode(int index,int attrIndex),hSignedData={},index={},attrIndex={}",
    			new Object[]{new Long(hSignedData), new Integer(signerIndex),new Integer(attrIndex)});
		// Returns the encoded form of one unsigned attribute rather than only its value bytes.
		byte[]value=getUnsignedAttributeEncode(this.hSignedData,signerIndex,attrIndex);
    	// The hex dump is built only when debug logging is on, because Util.HexEncode would
    	// otherwise run even if the logger discarded the message.
    	if(logger.isDebugEnabled())
    		logger.debug("Leave getUnsignedAttributeEncode(int index,int attrIndex),return {}",  Util.HexEncode(true, value));
		return value;
    }    
    
    /**
     * 添加CRL
	 *@param[in] crl DER编码的CRL
     * @throws PkiException
     */
    public void addCRL(byte[] crl) throws PkiException{
    	// Adds the whole array as one DER CRL. A null array fails on length.
    	addCRL(crl, 0, crl.length);
    }
    
    public void addCRL(long hCRL) throws PkiException{
    	logger.debug("Enter addCRL(long crlHandle),hSignedData={},crlHandle={}",  new Long(hSignedData), new Long(hCRL));
    	// Takes a raw CRL handle instead of bytes.
    	addCRL(hSignedData, hCRL);
    	logger.debug("Leave addCRL(long crlHandle)");
    }
    
    /**
     * 添加CRL
     * @param[in] crl DER编码的CRL
     * @param offset crl的偏移量
     * @param len crl的长度
     * @throws PkiException
     */
    public void addCRL(byte[] crl, int offset, int len) throws PkiException
    {
    	logger.debug("Enter addCRL(byte[] crl,int offset,int length),hSignedData={},offset={},length={}",
    			new Object[]{new Long(hSignedData), new Integer(offset), new Integer(len)});
    	// Passes the CRL range to the native side without parsing it here.
    	addCRL(hSignedData, crl, offset, len);
        logger.debug("Leave addCRL(byte[] crl,int offset,int length)");
    }

    /**
     * 获取CRL
     *@return CRL集合
     */
    public byte[][] getCRLs() throws PkiException
    {
    	logger.debug("Enter getCRLs(),hSignedData={}",  new Long(hSignedData));
    	// Each inner array is one CRL as returned by the native side.
    	byte[][] bCRLs = getCRLs(hSignedData);
        logger.debug("Leave getCRLs()");
        return bCRLs;
    }
    
    public byte[][] getRevocationInfoChoices() throws PkiException
    {
    	logger.debug("Enter getRevocationInfoChoices(),hSignedData={}",  new Long(hSignedData));
    	// Returns the revocation entries as separate byte arrays.
    	byte[][] bInfos = getRevocationInfoChoices(hSignedData);
        logger.debug("Leave getRevocationInfoChoices()");
        return bInfos;
    }
    
    public byte[][] getCertificateSet() throws PkiException {
    	logger.debug("Enter getCertificateSet(),hSignedData={}",  new Long(hSignedData));
    	// Returns the certificates in the certificate set as separate byte arrays.
    	byte[][] bCerts = getCertificateSet(hSignedData);
        logger.debug("Leave getCertificateSet()");
        return bCerts;
	}
    
	/**
	 * 设置加密证书
	 *@param[in] recpIndex 签名的索引序号
	 *@param[in] cms_type 标志
	 *@param[in] cert 加密证书
	 */
	public void setEncCertificate(int recpIndex, int cms_type, Certificate cert) throws PkiException
	{
        logger.debug("Enter setEncCertificate(int index,int flag,Certificate cert),hSignedData={},index={},flag={}",
        		new Object[]{new Long(hSignedData),new Integer(recpIndex),new Integer(cms_type)});
		// The certificate goes by handle, so cert must be non-null. cms_type is passed through
		// unchecked.
		setEncCertificate(hSignedData, recpIndex, cms_type, cert.hCert);
        logger.debug("Leave setEncCertificate(int index,int flag,Certificate cert)");
	}

	/**
	 *获取加密证书
	 *@param[in] recpIndex 签名的索引序号
     *@return 返回加密证书,失败或没有证书时返回null
	 */
	public Certificate getEncCertificate(int recpIndex) throws PkiException
	{
        logger.debug("Enter getEncCertificate(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(recpIndex));
        // Zero means no encryption certificate. A wrap failure also returns null.
        long hCert = getEncCertificate(hSignedData, recpIndex);
        if (hCert != 0)
        {
            Certificate cert;
			try {
				cert = new Certificate(hCert);
			} catch (Exception e) {
			    logger.warn("getEncCertificate(int index) catch exception",e);
		        logger.debug("Leave getEncCertificate(int index),return null");
				return null;
			}
            logger.debug("Leave getEncCertificate(int index)");
    		if(cert != null) {
    			cert.log(logger);
    		}
            return cert;
        }
        logger.debug("Leave getEncCertificate(int index),return null");
        return null;
	}

	public String getSmimeCapabities(int index) throws PkiException {
        logger.debug("Enter getSmimeCapabities(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Goes through the public string accessor, so decoding is UTF-8 and the call is logged at
        // both levels.
        String buf = getStringAttribute(SMIMECAPABILITIES, index);
        logger.debug("Leave getSmimeCapabities(int index)");
		return buf;
	}
	
	public void setSmimeCapabities(int index, String value) throws PkiException
	{
        logger.debug("Enter setSmimeCapabities(int index,String value),hSignedData={},index={},value={}",
        		new Object[]{new Long(hSignedData),new Integer(index),value});
		// Uses the public setter, so the value is UTF-8 encoded and a null value fails there.
		setStringAttribute(SMIMECAPABILITIES, index, value);
        logger.debug("Leave setSmimeCapabities(int index,String value)");
	}
	
	public void setSM2Q7(int index) throws PkiException
	{
		logger.debug("Enter setSM2Q7(),hSignedData={}",  new Long(hSignedData));

		// Two writes: USE_SM2_Q7 is object-wide (-1), while USE_SM2SIGN_OID applies to the signer
		// at index. The index affects only the second write.
		setIntegerAttribute(hSignedData, USE_SM2_Q7, -1, 1);
		setIntegerAttribute(hSignedData, USE_SM2SIGN_OID, index, 1);
		
		logger.debug("Leave setSM2Q7()");
	}

	/**
	 * This and the following getter/setter pairs differ only in the per-signer string attribute id
	 * they pass. All of them use the public UTF-8 helpers.
	 */
	public String getContentHints(int index) throws PkiException {
        logger.debug("Enter getContentHints(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        String buf = getStringAttribute(CONTENT_HINTS, index);
        logger.debug("Leave getContentHints(int index)");
		return buf;
	}
	
	public void setContentHints(int index, String value) throws PkiException
	{
        logger.debug("Enter setContentHints(int index,String value),hSignedData={},index={},value={}",
        		new Object[]{new Long(hSignedData),new Integer(index),value});
		setStringAttribute(CONTENT_HINTS, index, value);
        logger.debug("Leave setContentHints(int index,String value)");
	}
	
	public String getContentId(int index) throws PkiException {
        logger.debug("Enter getContentId(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        String buf = getStringAttribute(CONTENT_IDENTIFIER, index);
        logger.debug("Leave getContentId(int index)");
		return buf;
	}
	
	public void setContentId(int index, String value) throws PkiException
	{
        logger.debug("Enter setContentId(int index,String value),hSignedData={},index={},value={}",
        		new Object[]{new Long(hSignedData),new Integer(index),value});
		setStringAttribute(CONTENT_IDENTIFIER, index, value);
        logger.debug("Leave setContentId(int index,String value)");
	}
	
	public String getContentReference(int index) throws PkiException {
        logger.debug("Enter getContentReference(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        String buf = getStringAttribute(CONTENT_REFERENCE, index);
        logger.debug("Leave getContentReference(int index)");
		return buf;
	}
	
	public void setContentReference(int index, String value) throws PkiException
	{
        logger.debug("Enter setContentReference(int index,String value),hSignedData={},index={},value={}",
        		new Object[]{new Long(hSignedData),new Integer(index),value});
		setStringAttribute(CONTENT_REFERENCE, index, value);
        logger.debug("Leave setContentReference(int index,String value)");
	}
	
	public String getCommitmentTypeIndication(int index) throws PkiException {
        logger.debug("Enter getCommitmentTypeIndication(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        String buf = getStringAttribute(COMMITMENT_TYPE_INDICATION, index);
        logger.debug("Leave getCommitmentTypeIndication(int index)");
		return buf;
	}
	
	public void setCommitmentTypeIndication(int index, String value) throws PkiException
	{
        logger.debug("Enter setCommitmentTypeIndication(int index,String value),hSignedData={},index={},value={}",
        		new Object[]{new Long(hSignedData),new Integer(index),value});
		setStringAttribute(COMMITMENT_TYPE_INDICATION, index, value);
        logger.debug("Leave setCommitmentTypeIndication(int index,String value)");
	}
	
	public String getSignerLocation(int index) throws PkiException {
        logger.debug("Enter getSignerLocation(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        String buf = getStringAttribute(SIGNER_LOCATION, index);
        logger.debug("Leave getSignerLocation(int index)");
		return buf;
	}
	
	public void setSignerLocation(int index, String value) throws PkiException
	{
        logger.debug("Enter setSignerLocation(int index,String value),hSignedData={},index={},value={}",
        		new Object[]{new Long(hSignedData),new Integer(index),value});
		setStringAttribute(SIGNER_LOCATION, index, value);
        logger.debug("Leave setSignerLocation(int index,String value)");
	}
	
	public String getMimeType(int index) throws PkiException {
        logger.debug("Enter getMimeType(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        String buf = getStringAttribute(MIME_TYPE, index);
        logger.debug("Leave getMimeType(int index)");
		return buf;
	}
	
	public void setMimeType(int index, String value) throws PkiException
	{
        logger.debug("Enter setMimeType(int index,String value),hSignedData={},index={},value={}",
        		new Object[]{new Long(hSignedData),new Integer(index),value});
		setStringAttribute(MIME_TYPE, index, value);
        logger.debug("Leave setMimeType(int index,String value)");
	}
	
	public String getSignaturePolicyId(int index) throws PkiException {
        logger.debug("Enter getSignaturePolicyId(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        String buf = getStringAttribute(SIGNATURE_POLICYID, index);
        logger.debug("Leave getSignaturePolicyId(int index)");
		return buf;
	}
	
	public void setSignaturePolicyId(int index, String value) throws PkiException
	{
        logger.debug("Enter setSignaturePolicyId(int index,String value),hSignedData={},index={},value={}",
        		new Object[]{new Long(hSignedData),new Integer(index),value});
		setStringAttribute(SIGNATURE_POLICYID, index, value);
        logger.debug("Leave setSignaturePolicyId(int index,String value)");
	}

	/**
	 * 添加OCSP应答
	 *@param[in] ocspRsp DER编码的OCSP应答
	 *@param[in] ocspCert OCSP签名证书，可以为null
	 */
	public void addOCSP(byte[] ocspRsp,Certificate ocspCert) throws PkiException {

		// Whole-array form with an optional OCSP certificate.
		addOCSP(ocspRsp, 0, ocspRsp.length, ocspCert);
	}

	public void addOCSP(byte[] ocspRsp, int offset, int len,Certificate ocspCert) throws PkiException
	{
		logger.debug("Enter addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert),hSignedData={},offset={},len={}",
				new Object[]{new Long(hSignedData),new Integer(offset),new Integer(len)});
		// Overloads without a flag pass 0. A missing OCSP certificate is passed as handle 0, and
		// certificate details are logged only when debug is on.
		if(ocspCert == null)
			addOCSP(hSignedData, 0, ocspRsp, offset, len, 0);
		else
		{
			if(logger.isDebugEnabled()){
				ocspCert.log(logger);
			}
			logger.debug("ocspCert hCert={}",  new Long(ocspCert.hCert));
			addOCSP(hSignedData, 0, ocspRsp, offset, len, ocspCert.hCert);
		}
		logger.debug("Leave addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert)");
	}
	
	/**
	 * 添加OCSP应答
	 *@param[in] ocspRsp DER编码的OCSP应答
	 */
	public void addOCSP(byte[] ocspRsp) throws PkiException{
		// For example, addOCSP(rsp) becomes addOCSP(rsp, 0, rsp.length, null), which calls the
		// native with flag 0 and certificate handle 0.
		addOCSP(ocspRsp, 0, ocspRsp.length, null);
	}
	
	public void addOCSP(byte[] ocspRsp, int offset, int len) throws PkiException{
		// Range form without a certificate, reaching the native call with flag 0 and handle 0.
		addOCSP(ocspRsp, offset, len, null);
	}

	/**
	 * 添加OCSP应答
	 * @param flag		控制标识，例如ADDOCSP_IN_REVOCATIONINFOCHOICE
	 *@param[in] ocspRsp DER编码的OCSP应答
	 *@param[in] ocspCert OCSP签名证书，可以为null
	 */	
	public void addOCSP(int flag,byte[] ocspRsp,Certificate ocspCert) throws PkiException {

		// Whole-array form that keeps the caller's flag.
		addOCSP(flag, ocspRsp, 0, ocspRsp.length, ocspCert);
	}

	public void addOCSP(int flag,byte[] ocspRsp, int offset, int len,Certificate ocspCert) throws PkiException
	{
		logger.debug("Enter addOCSP(int flag,byte[] ocsp,int offset,int len,Certificate ocspCert),hSignedData={},offset={},len={}",
				new Object[]{new Long(hSignedData), new Integer(flag),new Integer(offset),new Integer(len)});
		// Same as the flag-less overload, except that the flag, for example
		// ADDOCSP_IN_REVOCATIONINFOCHOICE (1), reaches the native side.
		if(ocspCert == null)
			addOCSP(hSignedData, flag, ocspRsp, offset, len, 0);
		else
		{
			if(logger.isDebugEnabled()){
				ocspCert.log(logger);
			}
			logger.debug("ocspCert hCert={}",  new Long(ocspCert.hCert));
			addOCSP(hSignedData, flag, ocspRsp, offset, len, ocspCert.hCert);
		}
		logger.debug("Leave addOCSP(int flag,byte[] ocsp,int offset,int len,Certificate ocspCert)");
	}
	
	/**
	 * 添加OCSP应答
	 * @param flag		控制标识，例如ADDOCSP_IN_REVOCATIONINFOCHOICE
	 * @param ocspRsp  
	 */
	public void addOCSP(int flag, byte[] ocspRsp) throws PkiException{
		
		// Flag-carrying form with no OCSP certificate and the whole array.
		addOCSP(flag, ocspRsp, 0, ocspRsp.length, null);
	}	
	
	public void addOCSP(int flag, byte[] ocspRsp, int offset, int ocspLen) throws PkiException{
		
		addOCSP(flag, ocspRsp, offset, ocspLen, null);
	}

	/**
	 * 对签名值添加时间戳
	 *@param[in] index  签名的索引序号
	 *@param[in] hashAlgo 哈希算法
	 *@param[in] tsaUrl 时间戳服务的地址
     *@throws PkiException
	 */
	public void attachSignatureTimeStamp(int index, int hashAlgo, String tsaUrl)  throws PkiException {
        logger.debug("Enter attachSignatureTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
        		new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
        byte[] b;
		try {
	        // The URL is sent as UTF-8 bytes. The catch takes any Exception, so a null tsaUrl is
	        // also reported as PkiException("bad tsaUrl encode").
	        b = tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
		    logger.debug("Leave attachSignatureTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		// Works on the signer at index in place and returns nothing. The argument-less
		// attachSignatureTimeStamp returns an encoding instead.
		attachSignatureTimeStamp(hSignedData, index, hashAlgo, b);
		logger.debug("Leave attachSignatureTimeStamp(int index,int hashAlgo,String tsaUrl)");
	}

	/**
	 * 添加根证书
	 *@param[in] rootCert 根证书，可以为null
	 */
	public void addRootCert(Certificate rootCert) throws PkiException
	{
                logger.debug("Enter addRootCert(Certificate rootCert),hSignedData={}",  new Long(hSignedData));
		// A null root certificate is passed as handle 0.
		if(rootCert == null)
			addRootCert(hSignedData, 0);
		else
		{
			rootCert.log(logger);
			addRootCert(hSignedData, rootCert.hCert);
		}
                logger.debug("Leave addRootCert(Certificate rootCert)");
	}

	/**
	 * 设置验证等级，取VERIFY_LEVEL_*
	 * @param verifyLevel
	 */
	public void setVerifyLevel(int verifyLevel) throws PkiException{
            logger.debug("Enter setVerifyLevel(int level),hSignedData={},level={}",  new Long(hSignedData), new Integer(verifyLevel));
            // Object-wide setting. The VERIFY_LEVEL_* values 0 to 4 are passed without a range
            // check.
            setIntegerAttribute(this.hSignedData, VERIFY_LEVEL, -1, verifyLevel);
            logger.debug("Leave setVerifyLevel(int level)");
	}
	
    /**
     * 设置验证时是否使用系统证书存储区
     * @param value true使用,否则不使用
	 * @throws PkiException 
     */	
	public void setUseSystemCertStoreForVerify(boolean value) throws PkiException{
	    logger.debug("Enter setUseSystemCertStoreForVerify(boolean value),hSignedData={},level={}",  new Long(hSignedData), new Boolean(value));
	    // Object-wide flag stored as 1 or 0.
	    setIntegerAttribute(this.hSignedData, USE_SYSTEM_CERTSTORE_VERIFY, -1, value ? 1 : 0);
	    logger.debug("Leave setUseSystemCertStoreForVerify(boolean value)");
	}	

    /**
     * 判断是否有签名内容时间戳
     * @see #setContentTimeStamp
     */
    public boolean hasContentTimeStamp(int idx) throws PkiException
    {
        logger.debug("Enter hasContentTimeStamp(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(idx));
    	// Any non-zero value under HAS_CONTENT_TIMESTAMP for this signer counts as present.
    	if (getIntegerAttribute(hSignedData, HAS_CONTENT_TIMESTAMP, idx) != 0)
        {
            logger.debug("Leave hasContentTimeStamp(int index),return true");
        	return true;
        }
        logger.debug("Leave hasContentTimeStamp(int index),return false");
        return false;
    }
    
    /**
     * 验证签名内容时间戳
     *@param[in] idx 签名的索引序号，从0开始
     * @return 时间戳对象
     * @throws PkiException
     * @see #setContentTimeStamp
     */
    public TimeStamp verifyContentTimeStamp(int idx) throws PkiException   
    {
    	// Verifies with no TSA certificate, so handle 0 is passed.
    	return verifyContentTimeStamp(idx, null);
    }
    
    /**
     * 验证签名内容时间戳
     * @param idx 签名的索引序号，从0开始
     * @param tsaCert TSA证书，可以为null
     * @return 时间戳对象
     * @throws PkiException
     * @see #setContentTimeStamp
     */
    public TimeStamp verifyContentTimeStamp(int idx, Certificate tsaCert) throws PkiException
	{
    	logger.debug("Enter verifyContentTimeStamp(int index,Certificate tsaCert),hSignedData={},index={}",  new Long(hSignedData), new Integer(idx));
		TimeStamp tsTSA;
		long iTST, iCert = 0;
		
		// A null TSA certificate leaves iCert at 0.
		if(tsaCert != null){
			tsaCert.log(logger);
			iCert = tsaCert.hCert;
		}
		// The returned handle is given to a TimeStamp that owns it. If the TimeStamp cannot be
		// built, the handle is freed before rethrowing so it does not leak.
		iTST = verifyContentTimeStamp(hSignedData, idx, iCert);
		tsTSA = null;
		try
		{
			tsTSA = new TimeStamp(iTST);
		}
		catch(PkiException e)
		{
			TimeStamp.freeTimeStamp(iTST);
			logger.debug("Leave verifyContentTimeStamp(int index,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyContentTimeStamp(int index,Certificate tsaCert),hTimeStamp={}",  new Long(iTST));
		return tsTSA;
	}
    
	/**
	 * 设置签名内容时间戳
	 *@param[in] index  签名的索引序号
	 *@param[in] hashAlgo 哈希算法
	 *@param[in] tsaUrl 时间戳服务的地址
     *@throws PkiException
	 */
	public void setContentTimeStamp(int index, int hashAlgo, String tsaUrl) throws PkiException
	{
		logger.debug("Enter setContentTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
		byte[] b;
		try {
	        // Same UTF-8 conversion as attachSignatureTimeStamp, so a null tsaUrl also gives "bad
	        // tsaUrl encode".
	        b = tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
		    logger.debug("Level setContentTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		setContentTimeStamp(hSignedData, index, hashAlgo, b);
		logger.debug("Leave setContentTimeStamp(int index,int hashAlgo,String tsaUrl)");
	}

	/**
	 * 设置签名证书属性
     *@param[in] index 签名的索引序号，从0开始
	 *@param[in] hashAlgo 哈希算法
     *@param[in] includeIssuerSerial 是否包含颁发者和序列号
     *@param[in] certs 需要包含的证书
     *@param[in] bPolicys 策略信息
     *@throws PkiException
	 */
	public void setSigningCertificateAttribute(int index, int hashAlgo, boolean includeIssuerSerial, Certificate[] certs, byte[] bPolicys)  throws PkiException {
		logger.debug("Enter setSigningCertificateAttribute(int index,int hashAlgo,boolean includeIssuerSerial,Certificate []certs,byte[]policies),hSignedData={},index={},hashAlgo={},includeIssuerSerial={}",
				new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),new Boolean(includeIssuerSerial)});
		// Certificates are reduced to handles in order. Unlike setCompleteCertificateRefs, a null
		// array is not replaced by an empty one and fails at certs.length.
		long[] hCerts = new long[certs.length];
		for (int i = 0; i < hCerts.length; i++) {
			certs[i].log(logger);
			hCerts[i] = certs[i].hCert;
		}
		setSigningCertificateAttribute(hSignedData, index, hashAlgo, includeIssuerSerial ? 1 : 0, hCerts, hCerts.length, bPolicys);
		logger.debug("Leave setSigningCertificateAttribute(int index,int hashAlgo,boolean includeIssuerSerial,Certificate []certs,byte[]policies)");
	}
	
	/**
	 * 设置签名证书属性，不带策略信息
     *@param[in] index 签名的索引序号，从0开始
	 *@param[in] hashAlgo 哈希算法
     *@param[in] includeIssuerSerial 是否包含颁发者和序列号
     *@param[in] certs 需要包含的证书
     *@throws PkiException
	 */
	public void setSigningCertificateAttribute(int index, int hashAlgo, boolean includeIssuerSerial, Certificate[] certs)  throws PkiException {
		// Same attribute without policy information: bPolicies is passed as null.
		setSigningCertificateAttribute(index, hashAlgo, includeIssuerSerial, certs, null);
	}

	/**
	 * 返回对应签名的时间戳
	 *@param[in] index 签名的索引序号
	 *@return 返回对应签名的时间戳，没有时返回null
	 */
    public TimeStamp getSignatureTimeStamp(int index) throws PkiException
	{
    	logger.debug("Enter getSignatureTimeStamp(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
		// A zero handle means the signer has no signature timestamp, reported as null rather than
		// an exception.
		long iTST = getTimeStampHandle(hSignedData, index);
		if(iTST == 0)
		{
			return null;
		}
		
		TimeStamp tsTSA = null;
		try
		{
			// If construction fails, iTST is freed here before the exception is rethrown.
			tsTSA = new TimeStamp(iTST);
		}
		catch(PkiException e)
		{
			TimeStamp.freeTimeStamp(iTST);
			logger.debug("Leave getSignatureTimeStamp(int index),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave getSignatureTimeStamp(int index),hTimeStamp={}",  new Long(iTST));
		return tsTSA;
	}
	
    /**
     * 设置完整证书引用属性
     *@param[in] index 签名的索引序号，从0开始
 	 *@param[in] hashAlgo 哈希算法
     * @param[in] hasIssuerSerial 是否包含颁发者和序列号
     * @param[in] certs 证书，可以为null
     * @throws PkiException
     * @see #hasCompleteCertificateRefs
     * @see #verifyCompleteCertificateRefs
     */
    public void setCompleteCertificateRefs(int index, int hashAlgo, boolean hasIssuerSerial, Certificate[] certs) throws PkiException
	{
		logger.debug("Enter setCompleteCertificateRefs(int index,int hashAlgo,boolean hasIssuerSN,Certificate[] certs),hSignedData={},index={},hashAlgo={},includeIssuerSerial={}",
				new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),new Boolean(hasIssuerSerial)});
		long[] hCerts = null;
		// A null array becomes an empty handle array, so the native side receives a count of 0 and
		// never a null array.
		if(certs == null) {
			hCerts = new long[0];
		}
		else {
			hCerts = new long[certs.length];
			for (int i = 0; i < hCerts.length; i++) {
				certs[i].log(logger);
				hCerts[i] = certs[i].hCert;
			}
		}
		setCompleteCertificateRefs(hSignedData, index, hashAlgo, hasIssuerSerial ? 1 :0, hCerts, hCerts.length);
		logger.debug("Leave setCompleteCertificateRefs(int index,int hashAlgo,boolean hasIssuerSN,Certificate[] certs)");
	}
    
    /**
     * 验证完整证书引用属性
     * @param index		签名的索引序号，从0开始
     * @return true,验证通过，否则验证失败
     * @throws PkiException 没有完整证书引用属性时
     * @see #hasCompleteCertificateRefs
     */
    public boolean verifyCompleteCertificateRefs(int index) throws PkiException
	{
        logger.debug("Enter verifyCompleteCertificateRefs(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Two reads: if the HAS id is zero the method throws. Otherwise only a VERIFY value of
        // exactly 1 counts as passed, so 0 or 2 both give false.
        if (getIntegerAttribute(hSignedData, HAS_COMPLETE_CERTIFICATE_REFS, index) != 0){
	        if (getIntegerAttribute(hSignedData, VERIFY_COMPLETE_CERTIFICATE_REFS, index) == 1)
	        {
	            logger.debug("Leave verifyCompleteCertificateRefs(int index),return true");
	        	return true;
	        }
	        logger.debug("Leave verifyCompleteCertificateRefs(int index),return false");
	        return false;
        }
        else {
        	throw new PkiException("no CompleteCertificateRefs");
        }
	}
    
    /**
     * 判断是否有完整证书引用属性
     * @param index		签名的索引序号，从0开始
     * @throws PkiException
     * @see #verifyCompleteCertificateRefs
     */
    public boolean hasCompleteCertificateRefs(int index) throws PkiException {
	    logger.debug("Enter hasCompleteCertificateRefs(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Presence check only. Pair it with verifyCompleteCertificateRefs, which throws when this
        // is false.
        if (getIntegerAttribute(hSignedData, HAS_COMPLETE_CERTIFICATE_REFS, index) != 0)
        {
            logger.debug("Leave hasCompleteCertificateRefs(int index),return true");
        	return true;
        }
        logger.debug("Leave hasCompleteCertificateRefs(int index),return false");
        return false;
    }
    
    /**
     * 添加完整吊销信息引用
     *@param[in] index 签名的索引序号
     *@param[in] flag 控制标识，取CRLOCSPREF_FLAG_*
     *@param[in] hashAlgo 哈希算法
     *@param[in] crl CRL
     *@param[in] ocsp OCSP应答
     */
    public void addCompleteRevocationRef(int index, int flag, int hashAlgo, byte[] crl, byte[] ocsp) throws PkiException
	{
    	logger.debug("Enter addCompleteRevocationRef(int index,int flag,int hashAlgo,byte[] crl,byte[] ocsp),hSignedData={},index={},flag={},hashAlgo={}",
    			new Object[]{new Long(hSignedData),new Integer(index),new Integer(flag),new Integer(hashAlgo)});
		// flag is passed as is. The CRLOCSPREF_FLAG_* values are separate bits, so USE_CRL |
		// HAS_CRLIDENTIFIER gives 1 + 4 = 5.
		addCompleteRevocationRef(hSignedData, index, flag, hashAlgo, crl, ocsp);
    	logger.debug("Leave addCompleteRevocationRef(int index,int flag,int hashAlgo,byte[] crl,byte[] ocsp)");
	}
    
    /**
     * 验证完整吊销信息引用属性
     * @param index		签名的索引序号，从0开始
     * @return true,验证通过，否则验证失败
     * @throws PkiException 没有完整吊销信息引用属性时
     * @see #hasCompleteRevocationRefs
     */
    public boolean verifyCompleteRevocationRefs(int index) throws PkiException
	{
        logger.debug("Enter verifyCompleteRevocationRef(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Same two-step rule as for certificate refs: throw when absent, and return true only when
        // the VERIFY value is 1.
        if (getIntegerAttribute(hSignedData, HAS_COMPLETE_REVOCATION_REFS, index) != 0)
        {
            if (getIntegerAttribute(hSignedData, VERIFY_COMPLETE_REVOCATION_REFS, index) == 1)
            {
                logger.debug("Leave verifyCompleteRevocationRef(int index),return true");
                return true;
            }
            logger.debug("Leave verifyCompleteRevocationRef(int index),return false");
            return false;
        }
        else {
        	throw new PkiException("no CompleteRevocationRef");
        }
	}
    
    /**
     * 判断是否有完整吊销信息引用属性
     * @param index		签名的索引序号，从0开始
     * @throws PkiException
     * @see #verifyCompleteRevocationRefs
     */
    public boolean hasCompleteRevocationRefs(int index) throws PkiException {
	    logger.debug("Enter hasCompleteRevocationRefs(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Any non-zero HAS value for this signer counts as present.
        if (getIntegerAttribute(hSignedData, HAS_COMPLETE_REVOCATION_REFS, index) != 0)
        {
            logger.debug("Leave hasCompleteRevocationRefs(int index),return true");
        	return true;
        }
        logger.debug("Leave hasCompleteRevocationRefs(int index),return false");
        return false;
    }
	
	/**
	 * 设置证书值属性
     *@param[in] index 签名的索引序号，从0开始
     *@param[in] certs 证书，可以为null
     *@throws PkiException
	 */
	public void setCertificateValues(int index, Certificate[] certs) throws PkiException {
		logger.debug("Enter setCertificateValues(int index,Certificate[] certs),hSignedData={},index={}",
				new Object[]{new Long(hSignedData),new Integer(index)});
		long[] hCerts = null;
		// A null array becomes an empty handle array with count 0, as in
		// setCompleteCertificateRefs.
		if(certs == null) {
			hCerts = new long[0];
		}
		else {
			hCerts = new long[certs.length];
			for (int i = 0; i < hCerts.length; i++) {
				certs[i].log(logger);
				hCerts[i] = certs[i].hCert;
			}
		}
		setCertificateValues(hSignedData, index, hCerts, hCerts.length);
		logger.debug("Leave setCertificateValues(int index,Certificate[] certs)");
	}
    
    /**
     * 验证证书值属性
     * @param index		签名的索引序号，从0开始
     * @return true,验证通过，否则验证失败
     * @throws PkiException 没有证书值属性时
     * @see #hasCertificateValues
     */
    public boolean verifyCertificateValues(int index) throws PkiException
	{
        logger.debug("Enter verifyCertificateValues(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Throws when the signer has no certificate values. Otherwise the result is true only for
        // a VERIFY value of 1.
        if (getIntegerAttribute(hSignedData, HAS_CERT_VALUES, index) !=0){
	        if (getIntegerAttribute(hSignedData, VERIFY_CERT_VALUES, index) == 1)
	        {
	            logger.debug("Leave verifyCertificateValues(int index),return true");
	        	return true;
	        }
	        logger.debug("Leave verifyCertificateValues(int index),return false");
	        return false;
        }
        else {
        	throw new PkiException("no CertificateValues");
        }
	}
    
    public boolean hasCertificateValues(int index) throws PkiException {
	    logger.debug("Enter hasCertificateValues(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Presence check that pairs with verifyCertificateValues.
        if (getIntegerAttribute(hSignedData, HAS_CERT_VALUES, index) != 0)
        {
            logger.debug("Leave hasCertificateValues(int index),return true");
        	return true;
        }
        logger.debug("Leave hasCertificateValues(int index),return false");
        return false;
    }

	/**
	 * 设置吊销信息值属性
     *@param[in] index 签名的索引序号，从0开始
     *@param[in] crls CRL，可以为null
     *@param[in] ocsps OCSP应答，可以为null
     *@throws PkiException
	 */
	public void setRevocationValues(int index, byte[][] crls, byte[][] ocsps) throws PkiException {
		logger.debug("Enter setRevocationValues(int index,byte[][]crls,byte[][]ocsps),hSignedData={},index={}",
				new Object[]{new Long(hSignedData),new Integer(index)});
		// Counts come from the arrays, or 0 for null. For example, two CRLs and no OCSP responses
		// give crlCount 2 and ocspCount 0, with ocsps passed as null.
		setRevocationValues(hSignedData, index, crls, crls != null ? crls.length : 0, ocsps, ocsps != null ? ocsps.length : 0);
		logger.debug("Leave setRevocationValues(int index,byte[][]crls,byte[][]ocsps)");
	}
    
    public boolean verifyRevocationValues(int index) throws PkiException
	{
        logger.debug("Enter verifyRevocationValues(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Same presence-then-exactly-1 rule as the other value and ref checks.
        if (getIntegerAttribute(hSignedData, HAS_REVOCATION_VALUES, index) != 0){
	        if (getIntegerAttribute(hSignedData, VERIFY_REVOCATION_VALUES, index) == 1)
	        {
	            logger.debug("Leave verifyRevocationValues(int index),return true");
	        	return true;
	        }
	        logger.debug("Leave verifyRevocationValues(int index),return false");
	        return false;
	        
        }
        else {
        	throw new PkiException("no RevocationValues");
        }
	}
    
    public boolean hasRevocationValues(int index) throws PkiException {
	    logger.debug("Enter hasRevocationValues(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Presence check that pairs with verifyRevocationValues.
        if (getIntegerAttribute(hSignedData, HAS_REVOCATION_VALUES, index) != 0)
        {
            logger.debug("Leave hasRevocationValues(int index),return true");
        	return true;
        }
        logger.debug("Leave hasRevocationValues(int index),return false");
        return false;
    }
    
    /**
     * 添加ESC时间戳
     * @param index
     * @param hashAlgo
     * @param tsaUrl
     * @throws PkiException
     */
    public void addEscTimeStamp(int index, int hashAlgo, String tsaUrl) throws PkiException {
    	logger.debug("Enter addEscTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
        byte[] b;
		try {
	        // The catch takes any Exception, so a null tsaUrl is reported as "bad tsaUrl encode".
	        b = tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
		    logger.debug("Level addEscTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		addEscTimeStamp(hSignedData, index, hashAlgo, b);
		logger.debug("Leave addEscTimeStamp(int index,int hashAlgo,String tsaUrl)");
    }
    
    /**
     * 获取ESC时间戳的数量
     * @param index
     * @throws PkiException
     * @see #verifyEscTimeStamp
     */
    public int getEscTimeStampCount(int index) throws PkiException
    {
        logger.debug("Enter getEscTimeStampCount(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Per-signer count. Valid timeStampIndex values for verifyEscTimeStamp run from 0 to this
        // count minus 1.
        int iNum = getIntegerAttribute(hSignedData, ESC_TIMESTAMP_COUNT, index);
        logger.debug("Leave getEscTimeStampCount(int index),return {}",  new Integer(iNum));
        return iNum;
    }
    
    /**
     * 验证ESC时间戳
     * @param index
     * @param timeStampIndex
     * @throws PkiException
     */
    public TimeStamp verifyEscTimeStamp(int index, int timeStampIndex) throws PkiException
	{
    	// Verifies without a TSA certificate.
    	return verifyEscTimeStamp(index, timeStampIndex, null);
    }
    
    /**
     * 验证ESC时间戳
     * @param index
     * @param timeStampIndex
     * @param tsaCert
     * @throws PkiException
     */
    public TimeStamp verifyEscTimeStamp(int index, int timeStampIndex, Certificate tsaCert) throws PkiException
	{
    	logger.debug("Enter verifyEscTimeStamp(int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				new Object[]{new Long(hSignedData),new Integer(index), new Integer(timeStampIndex)});
		TimeStamp tsTSA;
		long iTST, iCert = 0;
		
		if(tsaCert == null) {
			iCert = 0;
		} else {
			tsaCert.log(logger);
			iCert = tsaCert.hCert;
		}
		// As in verifyContentTimeStamp, the returned handle is owned by the new TimeStamp, or
		// freed if the wrapper cannot be built.
		iTST = verifyEscTimeStamp(hSignedData, index, timeStampIndex, iCert);
		tsTSA = null;
		try
		{
			tsTSA = new TimeStamp(iTST);
		}
		catch(PkiException e)
		{
			TimeStamp.freeTimeStamp(iTST);
			logger.debug("Leave verifyEscTimeStamp(int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyEscTimeStamp(int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",  new Long(iTST));
		return tsTSA;
	}
    
    /**
     * 添加证书和CRL时间戳
     * @param index
     * @param hashAlgo
     * @param tsaUrl
     * @throws PkiException
     */
    public void addCertCRLTimeStamp(int index, int hashAlgo, String tsaUrl) throws PkiException {
  	    logger.debug("Enter addCertCRLTimeStamp(int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
        byte[] b;
		try {
	        // Same any-Exception UTF-8 conversion as the other timestamp adders.
	        b = tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
		    logger.debug("Leave addCertCRLTimeStamp(int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		addCertCRLTimeStamp(hSignedData, index, hashAlgo, b);
		logger.debug("Leave addCertCRLTimeStamp(int index,int hashAlgo,String tsaUrl)");
    }
    
    /**
     * 获取证书和CRL时间戳的数量
     * @param index
     * @throws PkiException
     * @see #verifyCertCRLTimeStamp
     */
    public int getCertCRLTimeStampCount(int index) throws PkiException {
        logger.debug("Enter getCertCRLTimeStampCount(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Per-signer count of certificate-and-CRL timestamps, used to bound timeStampIndex.
        int iNum = getIntegerAttribute(hSignedData, CERTCRL_TIMESTAMP_COUNT, index);
        logger.debug("Leave getCertCRLTimeStampCount(int index),return {}",  new Integer(iNum));
        return iNum;
    }
    
    /**
     * 验证证书和CRL时间戳
     * @param index
     * @param timeStampIndex
     * @throws PkiException
     */
    public TimeStamp verifyCertCRLTimeStamp(int index, int timeStampIndex) throws PkiException
	{
    	// Verifies without a TSA certificate.
    	return verifyCertCRLTimeStamp(index, timeStampIndex, null);
    }
    
    /**
     * 验证证书和CRL时间戳
     * @param index
     * @param timeStampIndex
     * @param tsaCert
     * @throws PkiException
     */
    public TimeStamp verifyCertCRLTimeStamp(int index, int timeStampIndex, Certificate tsaCert) throws PkiException
	{
    	logger.debug("Enter verifyCertCRLTimeStamp(int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				new Object[]{new Long(hSignedData),new Integer(index), new Integer(timeStampIndex)});
		TimeStamp tsTSA;
		long iTST, iCert = 0;
		
		if(tsaCert == null) {
			iCert = 0;
		} else {
			tsaCert.log(logger);
			iCert = tsaCert.hCert;
		}
		// Here a failed TimeStamp construction frees iTST before it rethrows.
		iTST = verifyCertCRLTimeStamp(hSignedData, index, timeStampIndex, iCert);
		tsTSA = null;
		try
		{
			tsTSA = new TimeStamp(iTST);
		}
		catch(PkiException e)
		{
			TimeStamp.freeTimeStamp(iTST);
			logger.debug("Leave verifyCertCRLTimeStamp(int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyCertCRLTimeStamp(int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",  new Long(iTST));
		return tsTSA;
	}
    
    /**
     * 添加存档时间戳V2
     * @param previous	原文数据，可以为null
     * @param index
     * @param hashAlgo
     * @param tsaUrl
     * @throws PkiException
     * @see #verifyArchiveTimeStampV2
     */
    public void addArchiveTimeStampV2(byte[] previous, int index, int hashAlgo, String tsaUrl) throws PkiException {
  	    logger.debug("Enter addArchiveTimeStampV2(byte[] tbs,int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
        byte[] b;
		try {
	        // Any Exception, including a null tsaUrl, becomes "bad tsaUrl encode". previous is
	        // passed through unchanged, null included.
	        b = tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
		    logger.debug("Leave addArchiveTimeStampV2(byte[] tbs,int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		addArchiveTimeStampV2(hSignedData, previous, index, hashAlgo, b);
		logger.debug("Leave addArchiveTimeStampV2(byte[] tbs,int index,int hashAlgo,String tsaUrl)");
    }
    
    public void addArchiveTimeStampV2(int index, int hashAlgo, String tsaUrl) throws PkiException {
    	// Adds the timestamp with no caller-supplied data, passing previous as null.
    	addArchiveTimeStampV2(null, index, hashAlgo, tsaUrl);
    }
    
    /**
     * 获取存档时间戳V2的数量
     * @param index
     * @throws PkiException
     * @see #verifyArchiveTimeStampV2
     */
    public int getArchiveTimeStampV2Count(int index) throws PkiException {
        logger.debug("Enter getArchiveTimeStampV2Count(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Per-signer count of V2 archive timestamps.
        int iNum = getIntegerAttribute(hSignedData, ARCHIVE_TIMESTAMP_V2_COUNT, index);
        logger.debug("Leave getArchiveTimeStampV2Count(int index),return {}",  new Integer(iNum));
        return iNum;
    }
    
    /**
     * 验证存档时间戳V2
     * @param previous
     * @param index
     * @param timeStampIndex
     * @param tsaCert
     * @throws PkiException
     */
    public TimeStamp verifyArchiveTimeStampV2(byte[] previous, int index, int timeStampIndex, Certificate tsaCert) throws PkiException
	{
    	logger.debug("Enter verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				new Object[]{new Long(hSignedData),new Integer(index), new Integer(timeStampIndex)});
		TimeStamp tsTSA;
		long iTST, iCert = 0;
		
		if(tsaCert == null) {
			iCert = 0;
		} else {
			tsaCert.log(logger);
			iCert = tsaCert.hCert;
		}
		// This overload always passes tbs as null. Use the five-argument overload to supply it.
		iTST = verifyArchiveTimeStampV2(hSignedData, previous, null, index, timeStampIndex, iCert);
		tsTSA = null;
		try
		{
			tsTSA = new TimeStamp(iTST);
		}
		catch(PkiException e)
		{
			TimeStamp.freeTimeStamp(iTST);
			logger.debug("Leave verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",  new Long(iTST));
		return tsTSA;
	}
    
    /**
     * 验证存档时间戳V2
     * @param previous
     * @param tbs
     * @param index
     * @param timeStampIndex
     * @throws PkiException
     */
    public TimeStamp verifyArchiveTimeStampV2(byte[] previous, byte[] tbs, int index, int timeStampIndex) throws PkiException
   	{
       	// Delegates with no TSA certificate.
       	return verifyArchiveTimeStampV2(previous, tbs, index, timeStampIndex, null);
    }
    
    public TimeStamp verifyArchiveTimeStampV2(byte[] previous, byte[] tbs, int index, int timeStampIndex, Certificate tsaCert) throws PkiException
	{
    	logger.debug("Enter verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				new Object[]{new Long(hSignedData),new Integer(index), new Integer(timeStampIndex)});
		TimeStamp tsTSA;
		long iTST, iCert = 0;
		
		if(tsaCert == null) {
			iCert = 0;
		} else {
			tsaCert.log(logger);
			iCert = tsaCert.hCert;
		}
		// Full form. previous and tbs both go to the native call unchanged and may be null.
		iTST = verifyArchiveTimeStampV2(hSignedData, previous, tbs, index, timeStampIndex, iCert);
		tsTSA = null;
		try
		{
			tsTSA = new TimeStamp(iTST);
		}
		catch(PkiException e)
		{
			TimeStamp.freeTimeStamp(iTST);
			logger.debug("Leave verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyArchiveTimeStampV2(byte[] signedData,byte[]tbs,int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",  new Long(iTST));
		return tsTSA;
	}
    
    /**
     * 验证存档时间戳V2
     * @param previous
     * @param index
     * @param timeStampIndex
     * @throws PkiException
     */
    public TimeStamp verifyArchiveTimeStampV2(byte[] previous, int index, int timeStampIndex) throws PkiException
   	{
       	// Both null-defaulting overloads end in the five-argument version, so all V2 verification
       	// shares one native call.
       	return verifyArchiveTimeStampV2(previous, null, index, timeStampIndex, null);
    }
    
    /**
     * 添加ATSHashIndex属性
     * @param index
     * @param hashAlgo
     * @throws PkiException
     */
    public void attachATSHashIndex(int index, int hashAlgo) throws PkiException
    {
		logger.debug("Enter attachATSHashIndex(int index,int hashAlgo),hSignedData={},index={},hashAlgo={}",
				new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo)});
		// Adds the attribute in its original form. The boolean overload below can add the V3 form
		// instead.
		attachATSHashIndex(hSignedData, index, hashAlgo);
		logger.debug("Leave attachATSHashIndex(int index,int hashAlgo),hSignedData={},index={},hashAlgo={}");
    }
    
    /**
     * 添加ATSHashIndex属性
     * @param isV3	true添加V3格式，否则添加原格式
     * @param index
     * @param hashAlgo
     * @throws PkiException
     */
    public void attachATSHashIndex(boolean isV3, int index, int hashAlgo) throws PkiException
    {
		logger.debug("Enter attachATSHashIndex(boolean isV3,int index,int hashAlgo),hSignedData={},isV3={},index={},hashAlgo={}",
				new Object[]{new Long(hSignedData), Boolean.valueOf(isV3), new Integer(index),new Integer(hashAlgo)});
		// isV3 selects which native attach call runs. With false, this behaves like
		// attachATSHashIndex(index, hashAlgo).
		if(isV3) {
			attachATSHashIndexV3(hSignedData, index, hashAlgo);
        }
        else {
        	attachATSHashIndex(hSignedData, index, hashAlgo);
        }
		logger.debug("Leave attachATSHashIndex(boolean isV3,int index,int hashAlgo),hSignedData={},index={},hashAlgo={}");
    }
    
    /**
     * 验证ATSHashIndex属性
     * @param index
     * @throws PkiException
     * @see #attachATSHashIndex
     */
    public boolean verifyATSHashIndex(int index) throws PkiException
    {
		logger.debug("Enter verifyATSHashIndex(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Reads the verification result with no presence check first, so a missing attribute and a
        // failed check both give false unless the native read throws.
        if (getIntegerAttribute(hSignedData, VERIFY_ATS_HASH_INDEX, index) == 1){
            logger.debug("Leave verifyATSHashIndex(int index),return true");
		    return true;
        }
		logger.debug("Leave verifyATSHashIndex(int index),return false");
		return false;
    }
    
    /**
     * 添加存档时间戳V3
     * @param previous	原文数据，可以为null
     * @param index
     * @param hashAlgo
     * @param tsaUrl
     * @throws PkiException
     * @see #verifyArchiveTimeStampV3
     */
    public void addArchiveTimeStampV3(byte[] previous, int index, int hashAlgo, String tsaUrl) throws PkiException {
  	    logger.debug("Enter addArchiveTimeStampV3(byte[] tbs,int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
        byte[] b;
		try {
	        // Any Exception, including a null tsaUrl, is reported as "bad tsaUrl encode". previous
	        // may be null.
	        b = tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
		    logger.debug("Level addArchiveTimeStampV3(byte[] tbs,int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		addArchiveTimeStampV3(hSignedData, previous, index, hashAlgo, b);
		logger.debug("Leave addArchiveTimeStampV3(byte[] tbs,int index,int hashAlgo,String tsaUrl)");
    }
    
    public void addArchiveTimeStampV3(int index, int hashAlgo, String tsaUrl) throws PkiException {
    	// Adds a V3 archive timestamp with previous passed as null.
    	addArchiveTimeStampV3(null, index, hashAlgo, tsaUrl);
    }
    
    /**
     * 通过哈希值添加存档时间戳V3
     * @param previous	哈希值
     * @param index
     * @param hashAlgo
     * @param tsaUrl
     * @throws PkiException
     * @see #verifyArchiveTimeStampV3ByHashValue
     */
    public void addArchiveTimeStampV3ByHashValue(byte[] previous, int index, int hashAlgo, String tsaUrl) throws PkiException {
  	    logger.debug("Enter addArchiveTimeStampV3ByHashValue(byte[] hashValue,int index,int hashAlgo,String tsaUrl),hSignedData={},index={},hashAlgo={},tsaUrl={}",
				new Object[]{new Long(hSignedData),new Integer(index),new Integer(hashAlgo),tsaUrl});
        byte[] b;
		try {
	        b = tsaUrl.getBytes("UTF-8");
		} catch (Exception e) {
		    logger.debug("Level addArchiveTimeStampV3(byte[] hashValue,int index,int hashAlgo,String tsaUrl),fail,bad tsaUrl encode");
			throw new PkiException("bad tsaUrl encode");
		}
		// Here previous holds a hash value rather than data, and the bytes go straight to the
		// native call.
		addArchiveTimeStampV3ByHashValue(hSignedData, previous, index, hashAlgo, b);
		logger.debug("Leave addArchiveTimeStampV3ByHashValue(byte[] hashValue,int index,int hashAlgo,String tsaUrl)");
    }
    
    /**
     * 获取存档时间戳V3的数量
     * @param index
     * @throws PkiException
     * @see #verifyArchiveTimeStampV3
     */
    public int getArchiveTimeStampV3Count(int index) throws PkiException {
        logger.debug("Enter getArchiveTimeStampV3Count(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
        // Per-signer count. Valid timeStampIndex values for the V3 verifiers run from 0 to this
        // count minus 1.
        int iNum = getIntegerAttribute(hSignedData, ARCHIVE_TIMESTAMP_V3_COUNT, index);
        logger.debug("Leave getArchiveTimeStampV3Count(int index),return {}",  new Integer(iNum));
        return iNum;
    }
    
    /**
     * 获取存档时间戳V3的哈希算法
     * @param signerIndex	签名索引
     * @param timeStampIndex 存档时间戳索引
     * @return 哈希算法
     * @throws PkiException
     */
    public int getArchiveTimeStampV3HashAlgo(int signerIndex, int timeStampIndex) throws PkiException
	{
        logger.debug("Enter getArchiveTimeStampV3HashAlgo(int index,int tsIndex),hSignedData={},index={},tsIndex={}",
				new Object[]{new Long(hSignedData),new Integer(signerIndex), new Integer(timeStampIndex)});
        // Returns the hash algorithm of one V3 archive timestamp, chosen by signer and timestamp
        // index.
        int nAlgo = getArchiveTimeStampV3HashAlgo(hSignedData, signerIndex, timeStampIndex);
        logger.debug("Leave getArchiveTimeStampV3HashAlgo(int index,int tsIndex)");
        return nAlgo;
    }
    
    /**
     * 验证存档时间戳V3
     * @param previous
     * @param index
     * @param timeStampIndex
     * @param tsaCert
     * @throws PkiException
     */
    public TimeStamp verifyArchiveTimeStampV3(byte[] previous, int index, int timeStampIndex, Certificate tsaCert) throws PkiException
	{
    	logger.debug("Enter verifyArchiveTimeStampV3(byte[]tbs,int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				new Object[]{new Long(hSignedData),new Integer(index), new Integer(timeStampIndex)});
		TimeStamp tsTSA;
		long iTST, iCert = 0;
		
		if(tsaCert == null) {
			iCert = 0;
		} else {
			tsaCert.log(logger);
			iCert = tsaCert.hCert;
		}
		// The returned handle is wrapped in a TimeStamp, or freed if that wrapper cannot be built.
		iTST = verifyArchiveTimeStampV3(hSignedData, previous, index, timeStampIndex, iCert);
		tsTSA = null;
		try
		{
			tsTSA = new TimeStamp(iTST);
		}
		catch(PkiException e)
		{
			TimeStamp.freeTimeStamp(iTST);
			logger.debug("Leave verifyArchiveTimeStampV3(byte[]tbs,int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyArchiveTimeStampV3(byte[]tbs,int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",  new Long(iTST));
		return tsTSA;
	}
    
    /**
     * 验证存档时间戳V3
     * @param previous
     * @param index
     * @param timeStampIndex
     * @throws PkiException
     */
    public TimeStamp verifyArchiveTimeStampV3(byte[] previous, int index, int timeStampIndex) throws PkiException
   	{
       	// Verifies without a TSA certificate.
       	return verifyArchiveTimeStampV3(previous, index, timeStampIndex, null);
    }
    
    public TimeStamp verifyArchiveTimeStampV3(int index, int timeStampIndex) throws PkiException
   	{
       	// Call chain: (index, ts) becomes (null, index, ts), which becomes (null, index, ts,
       	// null).
       	return verifyArchiveTimeStampV3(null, index, timeStampIndex);
    }
    
    public TimeStamp verifyArchiveTimeStampV3(int index, int timeStampIndex, Certificate tsaCert) throws PkiException
   	{
       	// Passes previous as null but keeps the caller's TSA certificate.
       	return verifyArchiveTimeStampV3(null, index, timeStampIndex, tsaCert);
    }
    
    /**
     * 通过哈希值验证存档时间戳V3
     * @param hashValue
     * @param signerIndex
     * @param timeStampIndex
     * @param tsaCert
     * @throws PkiException
     */
    public TimeStamp verifyArchiveTimeStampV3ByHashValue(byte[] hashValue, int signerIndex, int timeStampIndex, Certificate tsaCert) throws PkiException
	{
    	logger.debug("Enter verifyArchiveTimeStampV3ByHashValue(byte[]hashValue,int index,int tsIndex,Certificate tsaCert),hSignedData={},index={},tsIndex={}",
				new Object[]{new Long(hSignedData),new Integer(signerIndex), new Integer(timeStampIndex)});
		TimeStamp tsTSA;
		long iTST, iCert = 0;
		
		if(tsaCert == null) {
			iCert = 0;
		} else {
			tsaCert.log(logger);
			iCert = tsaCert.hCert;
		}
		// Same ownership hand-off as the other verifiers: the TimeStamp takes the handle, or the
		// handle is freed on failure.
		iTST = verifyArchiveTimeStampV3ByHashValue(hSignedData, hashValue, signerIndex, timeStampIndex, iCert);
		tsTSA = null;
		try
		{
			tsTSA = new TimeStamp(iTST);
		}
		catch(PkiException e)
		{
			TimeStamp.freeTimeStamp(iTST);
			logger.debug("Leave verifyArchiveTimeStampV3ByHashValue(byte[]hashValue,int index,int tsIndex,Certificate tsaCert),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave verifyArchiveTimeStampV3ByHashValue(byte[]hashValue,int index,int tsIndex,Certificate tsaCert),hTimeStamp={}",  new Long(iTST));
		return tsTSA;
	}
    
    /**
     * 通过哈希值验证存档时间戳V3
     * @param hashValue
     * @param signerIndex
     * @param timeStampIndex
     * @throws PkiException
     */
    public TimeStamp verifyArchiveTimeStampV3ByHashValue(byte[] hashValue, int signerIndex, int timeStampIndex) throws PkiException
	{
    	// Verifies by hash value with no TSA certificate.
    	return verifyArchiveTimeStampV3ByHashValue(hashValue, signerIndex, timeStampIndex, null);
    }
    
	/**
	 * 应用签名配置
	 * @throws PkiException
	 */
	public void applySignConfig() throws PkiException
	{
		logger.debug("Enter applySignConfig()");
		// Applies the signing configuration to this handle. Errors surface from the native call.
		applySignConfig(hSignedData);
		logger.debug("Leave applySignConfig() success");
	}

	/**
	 * 创建验证用的SignedData对象
	 * @return SignedData对象，失败时返回null
	 */
	public static SignedData newSignedDataVerifyObject()
	{
		// Failures give null instead of an exception: either a zero handle, or a handle that could
		// not be wrapped.
		Logger logger = LoggerFactory.getLogger(SignedData.class);
		logger.debug("Enter newSignedDataVerifyObject()");
		long handle = newSignedDataVerifyHandle();
		if(handle == 0){
			logger.debug("Leave newSignedDataVerifyObject() fail,newSignedDataVerifyHandle return NULL");
			return null;
		}
		SignedData sd = null;
		try {
			sd = new SignedData(handle);
		}
		catch(Exception e){
			// The handle is freed directly because no SignedData object took ownership of it.
			SignedData.freeSignedData(handle);
			logger.debug("Leave newSignedDataVerifyObject() fail,new SignedData throw exception",e);
			return null;
		}
		logger.debug("Leave newSignedDataVerifyObject() success,handle={}",  new Long(handle));		
		return sd;
	}

	/**
	 * 验签后的检查
	 *@throws PkiException
	 */
    public void verifyPostCheck() throws PkiException
    {			 
    	logger.debug("Enter verifyPostCheck()");
    	// Runs the native post-verification checks. Any failure surfaces as an exception.
    	verifyPostCheck(this.hSignedData);
    	logger.debug("Leave verifyPostCheck() success");
    }
    
    /**
     * 对签名值添加时间戳
     * @throws PkiException
     */
    public byte[] attachSignatureTimeStamp() throws PkiException {
    	logger.debug("Enter attachSignatureTimeStamp(),hSignedData={}",  new Long(hSignedData));
		// Returns the encoding produced by the native call, unlike the per-signer overload, which
		// returns nothing.
		byte[] data = attachSignatureTimeStamp(hSignedData);
    	logger.debug("Leave attachSignatureTimeStamp() success");
		return data;
    }
    
	/**
	 * 设置AdbeRevocationInfoArchival属性
	 * @param index 签名的索引序号
	 * @param crls CRL，可以为null
	 * @param ocsps OCSP应答，可以为null
	 */
	public void setAdbeRevocationInfoArchival(int index, byte[][] crls, byte[][] ocsps) throws PkiException {
		logger.debug("Enter setAdbeRevocationInfoArchival(int index,byte[][]crls,byte[][]ocsps),hSignedData={},index={}",
				new Object[]{new Long(hSignedData),new Integer(index)});
		// Null arrays become a count of 0, as in setRevocationValues.
		setAdbeRevocationInfoArchival(hSignedData, index, crls, crls == null ? 0 : crls.length, ocsps, ocsps == null ? 0 : ocsps.length);
		logger.debug("Leave setAdbeRevocationInfoArchival(int index,byte[][]crls,byte[][]ocsps)");
	}
	
    /**
     * 删除指定类型的无签名属性
     * @param index		签名索引
     * @param type	属性类型
     * @throws PkiException
     */
	public void deleteUnsignedAttribute(int index, String type) throws PkiException{
		logger.debug("Enter deleteUnsignedAttribute(int index,String attrType),hSignedData={},index={},=attrType{}",
				new Object[]{new Long(hSignedData),new Integer(index),type});
		byte[] b;
		try {
			// Any Exception, including a null type, is reported as "bad attrType encode".
			b = type.getBytes("UTF-8");
		} catch (Exception e) {
		    logger.debug("Leave deleteUnsignedAttribute(int index,String attrType),throw exception",e);
			throw new PkiException("bad attrType encode");
		}
		deleteUnsignedAttribute(hSignedData, index, b);
    	logger.debug("Leave deleteUnsignedAttribute(int index,String attrType)");
	}
    
    /**
     * 设置OCSP证书信息
     * @param algo OCSP证书信息
     * @throws PkiException
     */
    public void setOCSPCertInfo(String algo) throws PkiException{
    	logger.debug("Enter setOCSPCertInfo(String ocspCertInfo),hSignedData={},ocspCertInfo={}",  new Long(hSignedData), algo);
		byte[] b;
		try {
			// Written object-wide under OCSP_VACERT_INFO. Any conversion failure, null included,
			// becomes "bad ocspCertInfo encode".
			b = algo.getBytes("UTF-8");
		} catch (Exception e) {
		    logger.debug("Leave setOCSPCertInfo(String ocspCertInfo),throw exception",e);
			throw new PkiException("bad ocspCertInfo encode");
		}
		setStringAttribute(hSignedData, OCSP_VACERT_INFO, -1, b);
		logger.debug("Leave setOCSPCertInfo(String ocspCertInfo)");
    }
    
    /**
     * 设置签名回调对象，由外部完成签名运算
     * @param signHashObj 签名回调对象
     */
    public void setSignHashObject(ISignHash signHashObj) throws PkiException
    {
    	logger.debug("Enter setSignHashObject(ISignHash signHashObj),hSignedData={}",  new Long(hSignedData));
    	// The native callback is set first and the field only afterwards, so if the native call
    	// throws, the field still names the previous object. The previous object is not freed
    	// here; the setDevice overloads free it themselves.
    	setSignCallback(hSignedData, signHashObj);
    	this.signHashObj = signHashObj;
    	logger.debug("Leave setSignHashObject(ISignHash signHashObj)");
    }
	
    /**
     * 设置获取签名证书的回调对象
     * @param cert 回调对象
     */	
    public void setGetSignCertObject(ISignedDataGetSignCert cert) throws PkiException
    {
    	logger.debug("Enter setGetSignCertObject(ISignedDataGetSignCert getSignCertObj),hSignedData={}",  new Long(hSignedData));
    	// The callback is not stored in a field, so free() never releases it and the caller keeps
    	// ownership.
    	setGetSignCertCallback(hSignedData, cert);
    	logger.debug("Leave setGetSignCertObject(ISignedDataGetSignCert getSignCertObj)");
    }

    /**
     * Calls free() under the object's lock when the object is finalized. Because free() zeroes its
     * fields, an object already freed explicitly is not released twice.
     */
    protected void finalize() throws Throwable 
    {
    	try{
    		synchronized(this)
	        {
	        	free();
	        }
    	}finally{
    		// Runs even if free() throws, so superclass finalization always takes place.
    		super.finalize();
    	}
    }
    
    /**
     * 
     * @param pTSTInfo
     * @throws PkiException
     */
    public static native byte[][] decodeAttributeForATSHashIndexV3(byte[] pTSTInfo) throws PkiException;
	
	public boolean isATSHashIndexV3(int index) throws PkiException
	{
        // Any non-zero per-signer value counts as V3.
        if (getIntegerAttribute(hSignedData, IS_ATS_HASH_INDEX_V3, index) != 0){
		    return true;
        }
		return false;
	}
    
    public int getATSHashIndexIndex(int index) throws PkiException {
    	// Returns the raw per-signer integer with no logging or conversion.
    	return getIntegerAttribute(hSignedData, ATS_HASH_INDEX_INDEX, index);
    }
    
	public String getATSHashIndex(int index) throws PkiException
	{
		// Goes through the public string accessor, so the value is decoded as UTF-8.
		return getStringAttribute(ATS_HASH_INDEX, index);
	}
	
	/**
	 * 获取签名证书的验证结果
	 * @param idx		签名索引
	 * @return			证书验证结果，没有时返回null
	 * @throws PkiException
	 */
	public CertVerify getCertVerifyObject(int idx) throws PkiException {
		
		// A zero handle means there is no verification result for that signer, and null is
		// returned.
		long cf = getCertVerifyObject(hSignedData, idx);
		
		if (0 == cf)
			return null;
		
		// revokeStatus stays -1 and revokeTime stays null unless both attribute checks below
		// select the branch that reads them.
		int	revokeStatus = -1;
		Date revokeTime = null;
		try
		{
			// 属性43为1且属性44为0或-2时，读取属性45的吊销状态和属性46的吊销时间
			int status = getIntegerAttribute(43, idx);
			if(status == 1)
			{
				status = getIntegerAttribute(44, idx);
				if(status == 0 || status == -2)
				{
					revokeStatus = getIntegerAttribute(45, idx);
					// The time comes back as a UTF-8 string and is turned back into bytes for
					// Util.UTCTimeDecode.
					revokeTime = Util.UTCTimeDecode(getStringAttribute(46, idx).getBytes("UTF-8"));
				}
			}
			return new CertVerify(cf,revokeStatus,revokeTime);
		}
		catch (Exception e)
		{
			// Any failure, including in the attribute reads, frees the native handle before
			// rethrowing it as a PkiException, so the handle is not leaked.
			CertVerify.freeCertVerify(cf);
			throw new PkiException(e);
		}
	}
	
	/**
	 * 设置分离签名原文的哈希值
	 * @param nSignatureIndex	签名索引
	 * @param signedData		哈希值
	 * @throws PkiException
	 */
	public void detachedSetHashValue(int nSignatureIndex, byte[] signedData) throws PkiException
	{
		logger.debug("Enter detachedSetHashValue(int index,byte[] hashValue),hSignedData={},index={}",
				new Object[]{new Long(hSignedData),new Integer(nSignatureIndex)});
		// The parameter named signedData carries the hash value that is set for the signer at
		// nSignatureIndex.
		detachedSetHashValue(hSignedData, nSignatureIndex, signedData);
    	logger.debug("Leave detachedSetHashValue(int index,byte[] hashValue)");
	}
    
    /**
     * 设置是否使用算法保护属性
     *@param[in] index 签名的索引序号
     *@param[in] isUse  true启用，false不启用
     * @throws PkiException
     */
	public void setUseAlgorithmProtection(int index, boolean isUse) throws PkiException
	{
    	logger.debug("Enter setUseAlgorithmProtection(int index,boolean value),hSignedData={},index={},value={}",
    			new Object[]{new Long(hSignedData),new Integer(index),new Boolean(isUse)});
        // Per-signer flag stored as 1 or 0. hasAlgorithmProtection reads the same id.
        setIntegerAttribute(hSignedData, USE_ALGORITHM_PROTECTION, index, isUse ? 1 : 0);
    	logger.debug("Leave setUseAlgorithmProtection(int index,boolean value)");
	}
	
	 /**
     * 判断是否有算法保护属性
     * @param[in] index 签名的索引序号，从0开始
     * @return true:有；false:没有
     */
	public boolean hasAlgorithmProtection(int index)
    {
    	logger.debug("Enter hasAlgorithmProtection(int index),hSignedData={},index={}",  new Long(hSignedData), new Integer(index));
		// Any exception from the read is logged and reported as false, as in hasTimeStamp.
		try {
			if (getIntegerAttribute(hSignedData, USE_ALGORITHM_PROTECTION, index) != 0)
			{
				logger.debug("Leave hasAlgorithmProtection(int index),return true");
				return true;
			}
		} catch (Exception e) {
		    logger.warn("hasAlgorithmProtection(int index) catch exception",e);
		}
    	logger.debug("Leave hasAlgorithmProtection(int index),return false");
	    return false;
    }
	
	/**
     * 设置是否在线获取CA证书
     * @param[in] isUse  true启用，false不启用
     * @throws PkiException
     */
	public void setOnlineGetCACert(boolean isUse) throws PkiException
	{
    	logger.debug("Enter setOnlineGetCACert(boolean value),hSignedData={},value={}",  new Long(hSignedData), new Boolean(isUse));
        // Object-wide flag, so -1 is passed as the index.
        setIntegerAttribute(hSignedData, USE_ONLINE_GET_CA_CERT, -1, isUse ? 1 : 0);
    	logger.debug("Leave setOnlineGetCACert(int index,boolean value)");
	}
	
    /**
     * 设置是否在线获取吊销信息
     * @param[in] isUse  true启用，false不启用
     * @throws PkiException
     */
	public void setOnlineGetRevokeInfo(boolean isUse) throws PkiException
	{
    	logger.debug("Enter setOnlineGetRevokeInfo(boolean value),hSignedData={},value={}",  new Long(hSignedData), new Boolean(isUse));
        // Object-wide flag stored as 1 or 0.
        setIntegerAttribute(hSignedData, USE_ONLINE_GET_REVOKE_INFO, -1, isUse ? 1 : 0);
    	logger.debug("Leave setOnlineGetRevokeInfo(int index,boolean value)");
	}
    
	/**
	 * 获得SignedData中包含的所有证书
	 * @return 证书数组，没有或失败时返回null
	 * @throws PkiException
	 */
	public Certificate[] getAllPublicKeyCert() throws PkiException
    {
		logger.debug("Enter getAllPublicKeyCert(),hSignedData={}",  new Long(hSignedData));
		// A null result from the native side is returned as is.
		long[] hCerts = getAllPublicKeyCert(hSignedData);
		if(hCerts == null)
		{
			logger.debug("Leave getAllPublicKeyCert(),return null");
            return null;
		}
		Certificate[] certs = new Certificate[hCerts.length];
		try
		{
			for(int i=0; i<hCerts.length; i++)
			{
				try{
					// Each handle is wrapped in turn. If wrapping fails, the cleanup below
					// releases the certificates before the failed one and the handles after it.
					certs[i] = new Certificate(hCerts[i]);
				}
				catch(Exception e){
					int j;
					// Example with 4 handles and a failure at i = 2: certs[0] and certs[1] are
					// freed as objects, j ends at 2 and j++ makes it 3, so handle 3 is freed
					// through Certificate.freeCert.
					for(j=0; j<i; j++)
						certs[j].free();
					for(j++; j<hCerts.length; j++)
						Certificate.freeCert(hCerts[j]);
					throw e;
				}
	            certs[i].log(logger);
			}
		}
		catch(Exception e){
			// The rethrown exception is caught here, logged and turned into null, so callers see
			// null both when there are no certificates and when wrapping failed.
			logger.warn("getAllPublicKeyCert() catch exception",e);
		    logger.debug("Leave getAllPublicKeyCert(),return null");
            return null;
		}
	    logger.debug("Leave getAllPublicKeyCert()");
	    return certs;
	}
	
    /**
	 * 获得SignedData中包含的所有吊销信息(CRL或OCSP)
     * @return 吊销信息集合
     * @throws PkiException
     */
    public RevokeInfoSource[] getAllRevokeInfo() throws PkiException
    {
    	logger.debug("Enter getAllRevokeInfo(),hSignedData={}",  new Long(hSignedData));
    	// The RevokeInfoSource array is built by the native side and returned without further
    	// processing.
    	RevokeInfoSource[] encodes = getAllRevokeInfo(hSignedData);
        logger.debug("Leave getAllRevokeInfo()");
        return encodes;
    }
}
