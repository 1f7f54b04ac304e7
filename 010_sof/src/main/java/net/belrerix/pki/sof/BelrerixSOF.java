package net.belrerix.pki.sof;

/**
 * Thin JNI wrapper: every instance method forwards to a native function, passing the handle held
 * in mContext as its first argument.
 */
public class BelrerixSOF {

	// 加密算法标识
	public static int SGD_SM1_ECB = 0x00000101;// SM1算法ECB加密模式
	public static int SGD_SM1_CBC = 0x00000102;// SM1算法CBC加密模式
	public static int SGD_SM1_CFB = 0x00000104;// SM1算法CFB加密模式
	public static int SGD_SM1_OFB = 0x00000108;// SM1算法OFB加密模式
	public static int SGD_SM1_MAC = 0x00000110;// SM1算法MAC运算

	public static int SGD_SSF33_ECB = 0x00000201;// SSF33算法ECB加密模式
	public static int SGD_SSF33_CBC = 0x00000202;// SSF33算法CBC加密模式
	public static int SGD_SSF33_CFB = 0x00000204;// SSF33算法CFB加密模式
	public static int SGD_SSF33_OFB = 0x00000208;// SSF33算法OFB加密模式
	public static int SGD_SSF33_MAC = 0x00000210;// SSF33算法MAC运算

	public static int SGD_SM4_ECB = 0x00000401;// SMS4算法ECB加密模式
	public static int SGD_SM4_CBC = 0x00000402;// SMS4算法CBC加密模式
	public static int SGD_SM4_CFB = 0x00000404;// SMS4算法CFB加密模式
	public static int SGD_SM4_OFB = 0x00000408;// SMS4算法OFB加密模式
	public static int SGD_SM4_MAC = 0x00000410;// SMS4算法MAC运算

	public static int SGD_ZUC_EEA3 = 0x00000801;// ZUC算法EEA3机密性算法
	public static int SGD_ZUC_EIA3 = 0x00000802;// ZUC算法EIA3完整性算法

	public static int SGD_RSA = 0x00010000;// RSA算法
	/**
	 * SM2 variants share 0x00020000 and differ in one bit each, so SGD_SM2_1 is 0x00020200.
	 */
	public static int SGD_SM2 = 0x00020100;// SM2算法
	public static int SGD_SM2_1 = 0x00020200;// SM2签名算法
	public static int SGD_SM2_2 = 0x00020400;// SM2密钥交换协议
	public static int SGD_SM2_3 = 0x00020800;// SM2加密算法

	// 杂凑算法标识
	public static int SGD_SM3 = 0x00000001;// SM3杂凑算法
	/**
	 * Digest identifiers sit in the low bits, which lets them be OR-ed into the signature
	 * identifiers below.
	 */
	public static int SGD_SHA1 = 0x00000002;// SHA1杂凑算法
	public static int SGD_SHA256 = 0x00000004;// SHA256杂凑算法

	// 签名算法标识
	public static int SGD_SM3_RSA = 0x00010001; // 采用RSA算法和SM3算法进行签名运算
	public static int SGD_SHA1_RSA = 0x00010002; // 采用RSA算法和SHA1算法进行签名运算
	public static int SGD_SHA256_RSA = 0x00010004; // 采用RSA算法和SHA256算法进行签名运算
	public static int SGD_SM3_SM2 = 0x00020201; // 采用SM2算法和SM3算法进行签名运算

	// 证书项标识
	public static int SGD_CERT_VERSION = 1; // 证书版本
	public static int SGD_CERT_SERIAL = 2; /** 证书序列号 */
	public static int SGD_CERT_ISSUER = 5; /** 证书颁发者信息 */
	public static int SGD_CERT_VALID_TIME = 6; /** 证书有效期 */
	public static int SGD_CERT_SUBJECT = 7; /** 证书拥有者信息 */
	public static int SGD_CERT_DER_PUBLIC_KEY = 8; /** 证书公钥信息 */
	public static int SGD_CERT_DER_EXTENSIONS = 9; /** 证书扩展项信息 */

	// 证书扩展项标识
	public static int SGD_EXT_AUTHORITYKEYIDENTIFIER_INFO = 17;// 授权密钥标识符
	public static int SGD_EXT_SUBJECTKEYIDENTIFIER_INFO = 18;// 密钥标识符
	public static int SGD_EXT_KEYUSAGE_INFO = 19;// 密钥用途
	public static int SGD_EXT_PRIVATEKEYUSAGEPERIOD_INFO = 20;// 私钥有效期
	public static int SGD_EXT_CERTIFICATEPOLICIES_INFO = 21;// 证书策略
	public static int SGD_EXT_POLICYMAPPINGS_INFO = 22;// 策略影射
	public static int SGD_EXT_BASICCONSTRAINTS_INFO = 23;// 基本限制
	public static int SGD_EXT_POLICYCONSTRAINTS_INFO = 24;// 策略限制
	public static int SGD_EXT_EXTKEYUSAGE_INFO = 25;// 扩展密钥用途
	public static int SGD_EXT_CRLDISTRIBUTIONPOINTS_INFO = 26;// 吊销列表分布点
	public static int SGD_EXT_NETSCAPE_CERT_TYPE_INFO = 27;// Netscape 属性
	public static int SGD_EXT_SELFDEFINED_EXTENSION_INFO = 28;// 自定义扩展项

	// 证书项细项标识
	public static int SGD_CERT_ISSUER_CN = 33;// 颁发者通用名
	public static int SGD_CERT_ISSUER_O = 34;// 颁发者单位名称
	public static int SGD_CERT_ISSUER_OU = 35;// 颁发者单位部门名称

	public static int SGD_CERT_SUBJECT_CN = 49;// 证书拥有者通用名
	public static int SGD_CERT_SUBJECT_O = 50;// 证书拥有者单位名称
	public static int SGD_CERT_SUBJECT_OU = 51;// 证书拥有者单位部门名称
	public static int SGD_CERT_SUBJECT_EMAIL = 52;// 证书拥有者电子邮箱
	public static int SGD_CERT_NOTBEFORE_TIME = 53;// 证书有效期起始日
	public static int SGD_CERT_NOTAFTER_TIME = 54;// 证书有效期截止日

	// 证书用途标识
	public static short CERT_USAGE_SIGNATURE = 2; // 签名证书
	public static short CERT_USAGE_ENCRYPT = 1; // 加密证书

	// 证书校验错误值

	public static int CERT_VERIFY_VALIDE = 1; // 证书有效
	public static int CERT_VERIFY_NOT_TRUST = -1; // 非信任根证书
	public static int CERT_VERIFY_EXPIRED = -2; // 证书过期
	public static int CERT_VERIFY_REVOKE = -3; // 证书已被吊销
	public static int CERT_VERIFY_FROZEN = -4; // 证书已被冻结
	public static int CERT_VERIFY_INVALIDE = -5; // 无效证书
	public static int CERT_VERIFY_OTHER = -6; // 其它证书错误

	/**
	 * Candidate values for the short type argument of the getInfo and getXMLSignatureInfo style
	 * methods.
	 */
	public static short TYPE_XML_INFO_ORIGIN = 0x1;
	public static short TYPE_XML_INFO_DIGEST = 0x2;
	public static short TYPE_XML_INFO_SIGNATURE = 0x3;
	public static short TYPE_XML_INFO_SIGN_CERT = 0x4;
	public static short TYPE_XML_INFO_DIGEST_ALGO = 0x5;
	public static short TYPE_XML_INFO_SIGN_ALGO = 0x6;

	static {

		// Runs once, on first use of the class. If the library cannot be found, the resulting
		// UnsatisfiedLinkError leaves the class unusable.
		System.loadLibrary("BelrerixSOFJni");
	}

	private static BelrerixSOF mInstance;

	/**
	 * Opaque handle created by nativeSOF_getInstance. It is set to 0 by free(), and every later
	 * call passes that 0 through unchanged.
	 */
	private long mContext;

	// native方法定义
	private native static long nativeSOF_getInstance(String policyName);

	private native static boolean nativeSOF_setCertTrustList(long context, String ctlAltName, String ctlContent);

	private native static String nativeSOF_getCertTrustListAltNames(long context);

	private native static String nativeSOF_getCertTrustList(long context, String ctlAltName);

	private native static boolean nativeSOF_delCertTrustList(long context, String ctlAltName);

	private native static void nativeSOF_setSignMethod(long context, long signMethod);

	private native static void nativeSOF_setEncryptMethod(long context, long encryptMethod);

	private native static long nativeSOF_getEncryptMethod(long context);

	private native static String nativeSOF_getServerCertificate(long context);

	private native static String nativeSOF_getServerCertificateByUsage(long context, short certUsage);

	private native static String nativeSOF_genRandom(long context, short randomLen);

	private native static String nativeSOF_getCertInfo(long context, String b64Cert, int type);

	private native static String nativeSOF_getCertInfoByOid(long context, String b64Cert, String oid);

	private native static int nativeSOF_validateCert(long context, String b64Cert);

	private native static String nativeSOF_signData(long context, byte[] inData);

	private native static boolean nativeSOF_verifySignedData(long context, String b64Cert, byte[] inData,
			String signValue);

	private native static String nativeSOF_signFile(long context, String filePath);

	private native static boolean nativeSOF_verifySignedFile(long context, String b64Cert, String filePath,
			String signValue);

	private native static String nativeSOF_encryptData(long context, String b64Cert, byte[] inData);

	private native static byte[] nativeSOF_decryptData(long context, String conName, String inData);

	private native static boolean nativeSOF_encryptFile(long context, String b64Cert, String inFile, String outFile);

	private native static boolean nativeSOF_decryptFile(long context, String conName, String inFile, String outFile);

	private native static String nativeSOF_signMessage(long context, byte[] inData);

	private native static boolean nativeSOF_verifySignedMessage(long context, String signedMsg);

	private native static byte[] nativeSOF_getInfoFromSignedMessage(long context, String signedMsg, short type);

	private native static String nativeSOF_signMessageDetach(long context, byte[] inData);

	private native static boolean nativeSOF_verifySignedMessageDetach(long context, byte[] inData, String signedData);

	private native static String nativeSOF_signDataXML(long context, String inData);

	private native static boolean nativeSOF_verifySignedDataXML(long context, String signedData);

	private native static String nativeSOF_getXMLSignatureInfo(long context, String xmlSignedData, short type);

	private native static String nativeSOF_createTimeStampRequest(long context, byte[] inData);

	private native static boolean nativeSOF_verifyTimeStamp(long context, byte[] inData, String tsResponseData);

	private native static String nativeSOF_getTimeStampInfo(long context, String tsResponse, short type);

	private native static String nativeSOF_createTimeStampResponse(long context, String tsRequestData);

	private native static long nativeSOF_getLastError();

	private native static void nativeFree(long context);

	private BelrerixSOF(String policyName) {
		// Each instance gets its own handle from the native layer; no Java-side check is made on
		// the returned value.
		mContext = nativeSOF_getInstance(policyName);
	}

	/**
	 * 获取服务接口实例
	 * 
	 * @param policyName
	 * @return
	 * @throws BelrerixSOFException
	 */
	public static BelrerixSOF SOF_getInstance(String policyName) throws BelrerixSOFException {
		// Builds a new instance on every call, so each one holds a separate handle that must be
		// released with free().
		return new BelrerixSOF(policyName);
	}

	/**
	 * 设置CA信任列表
	 * 
	 * @param ctlAltName
	 * @param ctlContent
	 * @return
	 * @throws BelrerixSOFException
	 */
	public boolean SOF_setCertTrustList(String ctlAltName, String ctlContent) throws BelrerixSOFException {
		// The Java layer has no error handling in this or any wrapper: the native return value is
		// passed back unchanged.
		return nativeSOF_setCertTrustList(mContext, ctlAltName, ctlContent);
	}

	/**
	 * 获取CA信任列表别名
	 * 
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_getCertTrustListAltNames() throws BelrerixSOFException {
		return nativeSOF_getCertTrustListAltNames(mContext);
	}

	/**
	 * 获取CA信任列表内容
	 * 
	 * @param ctlAltName
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_getCertTrustList(String ctlAltName) throws BelrerixSOFException {
		return nativeSOF_getCertTrustList(mContext, ctlAltName);
	}

	/**
	 * 删除CA信任列表内容
	 * 
	 * @param ctlAltName
	 * @return
	 * @throws BelrerixSOFException
	 */
	public boolean SOF_delCertTrustList(String ctlAltName) throws BelrerixSOFException {
		return nativeSOF_delCertTrustList(mContext, ctlAltName);
	}

	/**
	 * 设置签名方法
	 * 
	 * @param signMethod
	 * @throws BelrerixSOFException
	 */
	public void SOF_setSignMethod(long signMethod) throws BelrerixSOFException {
		// Takes a long while the signature constants are int; they widen without change, e.g.
		// SGD_SM3_SM2 stays 0x00020201.
		nativeSOF_setSignMethod(mContext, signMethod);
	}

	/**
	 * 设置加密方法
	 * 
	 * @param encryptMethod
	 * @throws BelrerixSOFException
	 */
	public void SOF_setEncryptMethod(long encryptMethod) throws BelrerixSOFException {
		nativeSOF_setEncryptMethod(mContext, encryptMethod);
	}

	/**
	 * 获取当前加密方法
	 * 
	 * @return
	 * @throws BelrerixSOFException
	 */
	public long SOF_getEncryptMethod() throws BelrerixSOFException {
		return nativeSOF_getEncryptMethod(mContext);
	}

	/**
	 * 获取服务器证书
	 * 
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_getServerCertificate() throws BelrerixSOFException {
		return nativeSOF_getServerCertificate(mContext);
	}

	/**
	 * 按用途获取服务器证书
	 * 
	 * @param certUsage
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_getServerCertificateByUsage(short certUsage) throws BelrerixSOFException {
		return nativeSOF_getServerCertificateByUsage(mContext, certUsage);
	}

	/**
	 * 生成随机数
	 * 
	 * @param randomLen
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_genRandom(short randomLen) throws BelrerixSOFException {
		// randomLen is a short, so requests above 32767 cannot be expressed.
		return nativeSOF_genRandom(mContext, randomLen);
	}

	/**
	 * 获取证书信息
	 * 
	 * @param b64Cert
	 * @param type
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_getCertInfo(String b64Cert, int type) throws BelrerixSOFException {
		// type is one of the SGD_CERT_* or SGD_EXT_* identifiers declared above.
		return nativeSOF_getCertInfo(mContext, b64Cert, type);
	}

	/**
	 * 获取证书详细信息
	 * 
	 * @param b64Cert
	 * @param oid
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_getCertInfoByOid(String b64Cert, String oid) throws BelrerixSOFException {
		return nativeSOF_getCertInfoByOid(mContext, b64Cert, oid);
	}

	/**
	 * 验证证书
	 * 
	 * @param b64Cert
	 * @return
	 * @throws BelrerixSOFException
	 */
	public int SOF_validateCert(String b64Cert) throws BelrerixSOFException {
		// Returns CERT_VERIFY_VALIDE (1) or one of the negative CERT_VERIFY_* codes.
		return nativeSOF_validateCert(mContext, b64Cert);
	}

	/**
	 * 签名
	 * 
	 * @param inData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_signData(byte[] inData) throws BelrerixSOFException {
		// Uses the method chosen by SOF_setSignMethod; call that first if the current choice
		// matters.
		return nativeSOF_signData(mContext, inData);
	}

	/**
	 * 验证签名
	 * 
	 * @param b64Cert
	 * @param inData
	 * @param signValue
	 * @return
	 * @throws BelrerixSOFException
	 */
	public boolean SOF_verifySignedData(String b64Cert, byte[] inData, String signValue) throws BelrerixSOFException {
		return nativeSOF_verifySignedData(mContext, b64Cert, inData, signValue);
	}

	/**
	 * 签名文件
	 * 
	 * @param filePath
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_signFile(String filePath) throws BelrerixSOFException {
		return nativeSOF_signFile(mContext, filePath);
	}

	/**
	 * 验证文件签名
	 * 
	 * @param b64Cert
	 * @param filePath
	 * @param signValue
	 * @return
	 * @throws BelrerixSOFException
	 */
	public boolean SOF_verifySignedFile(String b64Cert, String filePath, String signValue) throws BelrerixSOFException {
		return nativeSOF_verifySignedFile(mContext, b64Cert, filePath, signValue);
	}

	/**
	 * 公钥加密数据
	 * 
	 * @param b64Cert
	 * @param inData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_encryptData(String b64Cert, byte[] inData) throws BelrerixSOFException {
		// Uses the method chosen by SOF_setEncryptMethod, which SOF_getEncryptMethod reads back.
		return nativeSOF_encryptData(mContext, b64Cert, inData);
	}

	/**
	 * 解密数据
	 * 
	 * @param conName
	 * @param inData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public byte[] SOF_decryptData(String conName, String inData) throws BelrerixSOFException {
		return nativeSOF_decryptData(mContext, conName, inData);
	}

	/**
	 * 公钥加密文件
	 * 
	 * @param b64Cert
	 * @param inFile
	 * @param outFile
	 * @return
	 * @throws BelrerixSOFException
	 */
	public boolean SOF_encryptFile(String b64Cert, String inFile, String outFile) throws BelrerixSOFException {
		return nativeSOF_encryptFile(mContext, b64Cert, inFile, outFile);
	}

	/**
	 * 解密文件
	 * 
	 * @param conName
	 * @param inFile
	 * @param outFile
	 * @return
	 * @throws BelrerixSOFException
	 */
	public boolean SOF_decryptFile(String conName, String inFile, String outFile) throws BelrerixSOFException {
		return nativeSOF_decryptFile(mContext, conName, inFile, outFile);
	}

	/**
	 * CMS签名
	 * 
	 * @param inData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_signMessage(byte[] inData) throws BelrerixSOFException {
		return nativeSOF_signMessage(mContext, inData);
	}

	/**
	 * CMS验证签名
	 * 
	 * @param signedMsg
	 * @return
	 * @throws BelrerixSOFException
	 */
	public boolean SOF_verifySignedMessage(String signedMsg) throws BelrerixSOFException {
		return nativeSOF_verifySignedMessage(mContext, signedMsg);
	}

	/**
	 * 从SignedMessage中获取信息
	 * 
	 * @param signedMsg
	 * @param type
	 * @return
	 * @throws BelrerixSOFException
	 */
	public byte[] SOF_getInfoFromSignedMessage(String signedMsg, short type) throws BelrerixSOFException {
		return nativeSOF_getInfoFromSignedMessage(mContext, signedMsg, type);
	}

	/**
	 * CMS Detach签名
	 * 
	 * @param inData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_signMessageDetach(byte[] inData) throws BelrerixSOFException {
		// Detached form: the data is not kept in the result, so verification needs the same inData
		// again.
		return nativeSOF_signMessageDetach(mContext, inData);
	}

	/**
	 * CMS Detach验证签名
	 * 
	 * @param inData
	 * @param signedData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public boolean SOF_verifySignedMessageDetach(byte[] inData, String signedData) throws BelrerixSOFException {
		return nativeSOF_verifySignedMessageDetach(mContext, inData, signedData);
	}

	/**
	 * XML标准签名
	 * 
	 * @param inData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_signDataXML(String inData) throws BelrerixSOFException {
		return nativeSOF_signDataXML(mContext, inData);
	}

	/**
	 * XML标准验证签名
	 * 
	 * @param signedData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public boolean SOF_verifySignedDataXML(String signedData) throws BelrerixSOFException {
		return nativeSOF_verifySignedDataXML(mContext, signedData);
	}

	/**
	 * 获取XML签名信息
	 * 
	 * @param xmlSignedData
	 * @param type
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_getXMLSignatureInfo(String xmlSignedData, short type) throws BelrerixSOFException {
		return nativeSOF_getXMLSignatureInfo(mContext, xmlSignedData, type);
	}

	/**
	 * 创建时间戳请求
	 * 
	 * @param inData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_createTimeStampRequest(byte[] inData) throws BelrerixSOFException {
		return nativeSOF_createTimeStampRequest(mContext, inData);
	}

	/**
	 * 验证时间戳
	 * 
	 * @param inData
	 * @param tsResponseData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public boolean SOF_verifyTimeStamp(byte[] inData, String tsResponseData) throws BelrerixSOFException {
		return nativeSOF_verifyTimeStamp(mContext, inData, tsResponseData);
	}

	/**
	 * 创建时间戳响应
	 * 
	 * @param tsRequestData
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_createTimeStampResponse(String tsRequestData) throws BelrerixSOFException {
		return nativeSOF_createTimeStampResponse(mContext, tsRequestData);
	}

	/**
	 * 获取时间戳信息
	 * 
	 * @param tsResponse
	 * @param type
	 * @return
	 * @throws BelrerixSOFException
	 */
	public String SOF_getTimeStampInfo(String tsResponse, short type) throws BelrerixSOFException {
		return nativeSOF_getTimeStampInfo(mContext, tsResponse, type);
	}

	/**
	 * 获取错误号
	 * 
	 * @return
	 */
	public static long SOF_getLastError() {
		// Static and taking no handle, so the error code is not tied to any single instance.
		return nativeSOF_getLastError();
	}

	// 释放SOF对象
	public void free() {
		// The handle is released first and then cleared. Calling free() twice passes 0 to
		// nativeFree the second time.
		nativeFree(mContext);
		mContext = 0;
	}

}
