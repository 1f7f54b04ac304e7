/*
 * Configures and runs a native certificate path verification through a handle created by
 * newCertVerify. The add and set methods place per-verification input on that handle: trust roots,
 * intermediates, CRLs, OCSP responses and signer certificates, option bits, a parameter string, a
 * verify time and extension OIDs to ignore. These methods are meant to precede verify. verify
 * turns the native result into one of the STATUS_ constants and, for revoked results, decodes the
 * revocation time. Afterwards getCertPath, getPublicKey, the policy set getters and
 * getRevokeInfoSource read what the last verify left on the same handle. free, also reached from
 * finalize, releases the handle once.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class CertVerify implements Freeable {
	
	static {
		Util.loadJNI();
	}

	/**
	 * Native verifier handle, passed unchanged to every native call below. free resets it to 0.
	 */
	private long hCertVerify = 0;
	/**
	 * Revocation time reported by getRevokeInfo. It is decoded from revtimevalue only when verify
	 * reports the certificate or its issuer as revoked; otherwise it keeps its earlier value.
	 */
	private Date revtime;
	/**
	 * Revocation reason reported by getRevokeInfo. In Java it is assigned only by the
	 * package-private constructor.
	 */
	private int reason;
	/**
	 * Raw UTC time bytes that verify decodes after a revoked result. Java never assigns this
	 * field, so any value it holds is placed by the native verify, which is the one instance
	 * native method.
	 */
	private byte[] revtimevalue;
	/**
	 * Native result code that verify passes to getCertStatus. verify resets it to -1 before each
	 * native call, and Java assigns it nowhere else.
	 */
	private int verifyreturn;

	@Override
	public void free() {
		logger.debug("Enter free()");
		// The zero check plus the reset make free idempotent, so a finalize after an explicit free
		// does not release the handle twice.
		if (hCertVerify != 0) {
			logger.debug("hCertVerify={}", hCertVerify);
			freeCertVerify(hCertVerify);
			hCertVerify = 0;
		}
		logger.debug("Leave free()");
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Runs the release under this object's monitor. The handle reset in free keeps this
			// from double-freeing after an explicit free.
			synchronized (this) {
				free();
			}
		}
		finally {
			super.finalize();
		}
	}


	private final Logger logger = LoggerFactory.getLogger(CertVerify.class);


	/**使用V1版本证书*/
	final public static int OPTION_USEV1CERT = 0x01;
	/**使用所有CA证书*/
	final public static int OPTION_USEALLCACERT = 0x02;
	/**忽略所有扩展*/
	final public static int OPTION_IGNOREALLEXT = 0x04;
	/**检查所选证书是否被吊销*/
	final public static int OPTION_VERIFYEEREVOKE = 0x08;
	/**检查作为中间证书的颁发者是否被吊销*/
	final public static int OPTION_VERIFYCAREVOKE = 0x10;
	/**联网获取CA证书*/
	final public static int OPTION_ONLINE_GETCACERT = 0x20;
	/**联网获取吊销信息*/
	final public static int OPTION_ONLINE_GETREVOKEINFO = 0x40;
	/**不验证证书的有效期*/
	final public static int OPTION_NOT_VERIFY_TIME = 0x80;
	/**检查证书的授权密钥标识符(AuthorityKeyIdentifier)*/
	final public static int OPTION_CHECK_AKID = 0x100;
	/**使用GSMA的名称约束规则*/
	final public static int OPTION_USE_GSMA_NAMECONSTRAINTS = 0x200;
	/**使用操作系统的证书存储*/
	final public static int OPTION_USE_SYSTEM_CERT_STORE = 0x800;


	/**证书没有被吊销*/
	final public static int CERT_STATUS_UNREVOKED = 1;
	/**证书没有被吊销*/
	final public static int STATUS_UNREVOKED = 1;
	/**证书状态不能确定*/
	final public static int STATUS_UNDETERMINED = -1;
	/**证书已经被吊销*/
	final public static int STATUS_REVOKED = 0;
	/**证书的颁发者已经被吊销*/
	final public static int STATUS_CA_REVOKED = -2;
	/**操作失败*/
	final public static int STATUS_OTHER_ERROR = -1000;
	/**验证过程中未能生成证书路径*/
	final public static int STATUS_BULID_CERTPATH_FAIL = -1001;
	/**验证过程中证书路径验证失败*/
	final public static int STATUS_VERIFY_CERTPATH_FAIL = -1002;
	/**验证的证书在其有效期之外*/
	final public static int STATUS_NOT_IN_VALIDITY = -1003;
	/**证书不能获得其认证路径的信任根*/
	final public static int STATUS_NO_ROOTCERT = -1004;
	/**没有该证书对应的吊销信息*/
	final static public int STATUS_NO_REVOKE_INFO = -1005;
	/**没有该证书的颁发者对应的吊销信息*/
	final public static int STATUS_NO_CA_REVOKE_INFO = -1006;


	private static native long newCertVerify();
	static native void freeCertVerify(long hCertVerify);

	private static native void addRootCert(long hCertVerify, long hCert);
	private static native void addCACert(long hCertVerify, long hCert);
	private static native void addCRL(long hCertVerify, byte[] crl, int nOffset, int nLength);
	private static native void addOCSP(long hCertVerify, byte[] ocsp, int nOffset, int nLength, long hOcspCert);
	private static native void setOption(long hCertVerify, int option);
	private static native void setParam(long hCertVerify, byte[] param);
	private static native void setVerifyTime(long hCertVerify, byte[] time);
	private static native void addIgnoreExtension(long hCertVerify, byte[] oid);
	/**
	 * This is the only instance native method, so native code receives this object along with the
	 * handle. verify reads verifyreturn and revtimevalue back after the call.
	 */
	private native int verify(long hCertVerify, long hCert);

	private static native long[] getCertPath(long hCertVerify);
	private static native long getPublicKey(long hCertVerify, int purpose);
	private static native byte[][] getAuthPolicySet(long hCertVerify);
	private static native byte[][] getUserPolicySet(long hCertVerify);
	private static native void addOCSPCert(long hCertVerify, long hIssurCert, long hOCSPCert);
	private static native RevokeInfoSource[] getRevokeInfoSource(long hCertVerify, int purpose);
	
	/**
	 * Handle-based CRL path: newCRL parses DER bytes from an offset and length into a handle. That
	 * handle can be given to addCRL(long) and released with freeCRL.
	 */
	private static native void addCRL(long hCertVerify, long hCRLInfo);
	public static native long newCRL(byte[] crl, int nOffset, int nLength);
	public static native void freeCRL(long hCRLInfo);


	/**
	 * 构造函数
	 * @throws PkiException 
	 */
	public CertVerify() throws PkiException {
		logger.debug("Enter CertVerify()");
		hCertVerify = newCertVerify();
		// A zero handle means the native verifier could not be created. Throwing here means no
		// public instance ever holds a 0 handle from construction.
		if (hCertVerify == 0) {
			logger.error("Leave CertVerify() fail,newCertVerify return 0");
			throw new PkiException("newCertVerify fail");
		}

		logger.debug("Leave CertVerify(),hCertVerify={}", hCertVerify);
	}


	/**
	 * Wraps an existing handle without the 0 check done by the public constructor. It also seeds
	 * the revocation reason and time that getRevokeInfo reports until a revoked verify replaces
	 * the time.
	 */
	CertVerify(long hCertVerify, int reason, Date revoke_time) throws PkiException {
		this.hCertVerify = hCertVerify;
		this.revtime = revoke_time;
		this.reason = reason;
	}


	/**
	 * 增加信任根证书，本次验证过程有效
	 * @param cert 信任根证书，不能为null
	 * @throws PkiException 
	 */
	public void addRootCert(Certificate cert) throws PkiException {
		logger.debug("Enter addRootCert(Certificate cert),hCertVerify={}", hCertVerify);
		// A null certificate is rejected with PkiException before any native call, so hCert is
		// only read from a real object.
		if (cert == null) {
			logger.error("Leave addRootCert(Certificate cert) fail,cert is null");
			throw new PkiException("addRootCert fail,cert is null");
		}
		if (logger.isDebugEnabled()) {
			cert.log(logger);
		}
		addRootCert(hCertVerify, cert.hCert);
		logger.debug("Leave addRootCert(Certificate cert),hCert={}", cert.hCert);
	}

	/**
	 * 增加中间证书，本次验证过程有效
	 * @param cert 中间证书，不能为null
	 * @throws PkiException 
	 */
	public void addCACert(Certificate cert) throws PkiException {
		logger.debug("Enter addCACert(Certificate cert),hCertVerify={}", hCertVerify);
		if (cert == null) {
			logger.error("Leave addCACert(Certificate cert) fail,cert is null");
			throw new PkiException("addCACert fail,cert is null");
		}
		if (logger.isDebugEnabled()) {
			cert.log(logger);
		}
		addCACert(hCertVerify, cert.hCert);
		logger.debug("Leave addCACert(Certificate cert),hCert={}", cert.hCert);
	}

	/**
	 * 增加吊销列表，本次验证过程有效
	 * @param crl DER编码的CRL数据
	 * @param nOffset 指定数据偏移量
	 * @param nLength 指定数据长度
	 * @throws PkiException 
	 */
	public void addCRL(byte[] crl, int nOffset, int nLength) throws PkiException {

		logger.debug("Enter addCRL(byte[] crl,int offset,int len),hCertVerify={},offset={},len={}", hCertVerify, nOffset, nLength);

		// Offset and length go to native code unchecked. The one-argument overload supplies 0 and
		// crl.length, covering the whole array.
		addCRL(hCertVerify, crl, nOffset, nLength);

		logger.debug("Leave addCRL(byte[] crl,int offset,int len)");

	}

	/**
	 * 增加吊销列表，本次验证过程有效
	 * @param crl DER编码的CRL数据
	 * @throws PkiException 
	 */
	public void addCRL(byte[] crl) throws PkiException {
		// crl must not be null, because its length is read here to cover the whole array.
		addCRL(crl, 0, crl.length);
	}

	/**
	 * 增加吊销列表，本次验证过程有效
	 * @param hCRLInfo CRL对象句柄
	 * @throws PkiException 
	 */
	public void addCRL(long hCRLInfo) throws PkiException {
		logger.debug("Enter addCRL(long crlHandle),hCertVerify={},crlHandle={}", hCertVerify, hCRLInfo);
		addCRL(hCertVerify, hCRLInfo);
		logger.debug("Leave addCRL(long crlHandle)");
	}

	/**
	 * 增加在线证书状态检查响应消息，增加的OCSP数据，本次验证过程有效
	 * @param ocsp 在线证书状态检查数据
	 * @param nOffset 指定数据偏移量
	 * @param nLength 指定数据长度
	 * @param ocspCert OCSP响应消息的签名证书，可为null
	 * @throws PkiException 
	 */
	public void addOCSP(byte[] ocsp, int nOffset, int nLength, Certificate ocspCert) throws PkiException {
		logger.debug("addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert),hCertVerify={},offset={},len={}", hCertVerify, nOffset, nLength);
		// Without a signer certificate, the native call receives handle 0 in its place.
		if (ocspCert == null) {
			addOCSP(hCertVerify, ocsp, nOffset, nLength, 0);
		}
		else {
			if (logger.isDebugEnabled()) {
				ocspCert.log(logger);
			}
			logger.debug("ocspCert hCert={}", ocspCert.hCert);
			addOCSP(hCertVerify, ocsp, nOffset, nLength, ocspCert.hCert);
		}
		logger.debug("addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert)");
	}

	/**
	 * 增加在线证书状态检查响应消息，增加的OCSP数据，本次验证过程有效
	 * @param ocsp 在线证书状态检查数据
	 * @param nOffset 指定数据偏移量
	 * @param nLength 指定数据长度
	 * @throws PkiException 
	 */
	public void addOCSP(byte[] ocsp, int nOffset, int nLength) throws PkiException {
		// Delegates with a null signer, so the native call receives handle 0.
		addOCSP(ocsp, nOffset, nLength, null);
	}

	/**
	 * 增加在线证书状态检查响应消息，增加的OCSP数据，本次验证过程有效
	 * @param ocsp 在线证书状态检查数据
	 * @param ocspCert OCSP响应消息的签名证书
	 * @throws PkiException 
	 */
	public void addOCSP(byte[] ocsp, Certificate ocspCert) throws PkiException {
		addOCSP(ocsp, 0, ocsp.length, ocspCert);
	}

	/**
	 * 增加在线证书状态检查响应消息，增加的OCSP数据，本次验证过程有效
	 * @param ocsp 在线证书状态检查数据
	 * @throws PkiException 
	 */
	public void addOCSP(byte[] ocsp) throws PkiException {
		addOCSP(ocsp, 0, ocsp.length, null);
	}


	/**
	 * 设置验证选项，该选项由如下常量组成: <br/>
	 * {@link CertVerify#OPTION_USEV1CERT} <br/>
	 * {@link CertVerify#OPTION_USEALLCACERT} <br/>
	 * {@link CertVerify#OPTION_IGNOREALLEXT} <br/>
	 * {@link CertVerify#OPTION_VERIFYEEREVOKE} <br/>
	 * {@link CertVerify#OPTION_VERIFYCAREVOKE} <br/>
	 * {@link CertVerify#OPTION_ONLINE_GETCACERT} <br/>
	 * {@link CertVerify#OPTION_ONLINE_GETREVOKEINFO} <br/>
	 * {@link CertVerify#OPTION_NOT_VERIFY_TIME} <br/>
	 * {@link CertVerify#OPTION_CHECK_AKID} <br/>
	 * {@link CertVerify#OPTION_USE_GSMA_NAMECONSTRAINTS} <br/>
	 * {@link CertVerify#OPTION_USE_SYSTEM_CERT_STORE} <br/>
	 * @param options 要设置的选项，上面常量的组合，本次验证过程有效
	 * @throws PkiException 
	 */
	public void setOption(int options) throws PkiException {
		// options is a bitwise OR of the OPTION_ flags. For example, OPTION_VERIFYEEREVOKE |
		// OPTION_VERIFYCAREVOKE gives 0x08 | 0x10 = 0x18, which checks revocation for both the end
		// entity and the issuing CA.
		logger.debug("Enter setOption(int option),hCertVerify={},option={}", hCertVerify, options);
		setOption(hCertVerify, options);
		logger.debug("Leave setOption(int option)");
	}

	/**
	 * 设置证书验证的其他参数
	 * @param param 参数字符串，本次验证过程有效
	 * @throws PkiException 
	 */
	public void setParam(String param) throws PkiException {
		logger.debug("Enter setParam(String param),hCertVerify={},param={}", hCertVerify, param);
		byte[] bParam = null;
		try {
			// Only an encoding failure is turned into PkiException. A null param throws
			// NullPointerException from getBytes.
			bParam = param.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Leave setParam(String param) fail");
			throw new PkiException("param encode utf-8 fail");
		}
		setParam(hCertVerify, bParam);
		logger.debug("Leave setParam(String param)");
	}

	/**
	 * 指定验证的时间
	 * @param time 本地时间
	 * @throws PkiException 
	 */
	public void setVerifyTime(Date time) throws PkiException {
		logger.debug("Enter setVerifyTime(Date time),hCertVerify={},time={}", hCertVerify, time);
		// The Date is converted to UTC time bytes by Util.EncodeUTCTime, and native code receives
		// only those bytes.
		byte[] utc = Util.EncodeUTCTime(time);
		setVerifyTime(hCertVerify, utc);
		logger.debug("Leave setVerifyTime(Date time)");
	}


	/**
	 * 增加证书中忽略的扩展
	 * @param oid 扩展项的OID
	 * @throws PkiException 
	 */
	public void addIgnoreExtension(String oid) throws PkiException {
		logger.debug("Enter addIgnoreExtension(String oid),hCertVerify={},oid={}", hCertVerify, oid);
		byte[] ioid = null;
		try {
			// The OID string is sent as ASCII bytes. Only an encoding failure becomes
			// PkiException, and a null oid throws NullPointerException here.
			ioid = oid.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Leave addIgnoreExtension(String oid) fail,bad oid");
			throw new PkiException("oid encode ascii fail");
		}
		addIgnoreExtension(hCertVerify, ioid);
		logger.debug("Leave addIgnoreExtension(String oid)");
	}


	/**
	 * 校验指定证书
	 * @param cert 需要验证的证书，不能为null
	 * @return 返回校验结果，包括:
	 * {@link CertVerify#STATUS_UNREVOKED}<br/>
	 * {@link CertVerify#STATUS_UNDETERMINED}<br/>
	 * {@link CertVerify#STATUS_REVOKED}<br/>
	 * {@link CertVerify#STATUS_CA_REVOKED}<br/>
	 * {@link CertVerify#STATUS_OTHER_ERROR}<br/>
	 * {@link CertVerify#STATUS_BULID_CERTPATH_FAIL}<br/>
	 * {@link CertVerify#STATUS_VERIFY_CERTPATH_FAIL}<br/>
	 * {@link CertVerify#STATUS_NOT_IN_VALIDITY}<br/>
	 * {@link CertVerify#STATUS_NO_ROOTCERT}<br/>
	 * {@link CertVerify#STATUS_NO_REVOKE_INFO}<br/>
	 * {@link CertVerify#STATUS_NO_CA_REVOKE_INFO}<br/>
	 * @throws PkiException 
	 */
	public int verify(Certificate cert) throws PkiException {
		logger.debug("Enter verify(Certificate cert),hCertVerify={}", hCertVerify);
		// Reset before the call so a code left by an earlier verify is not mapped again. If the
		// value is still -1 after the call, getCertStatus yields STATUS_OTHER_ERROR.
		verifyreturn = -1;
		if (cert == null) {
			logger.error("Leave verify(Certificate cert) fail,cert is null");
			throw new PkiException("verify fail,cert is null");
		}
		if (logger.isDebugEnabled()) {
			cert.log(logger);
		}
		int ret = verify(hCertVerify, cert.hCert);
		logger.debug("verify finish,return value={},status={}", verifyreturn, ret);
		// The native return value counts only when verifyreturn is 1. For example, verifyreturn 1
		// with ret 0 gives STATUS_REVOKED (0), while verifyreturn -14 gives STATUS_NOT_IN_VALIDITY
		// (-1003) whatever ret holds.
		ret = getCertStatus(verifyreturn, ret);
		// revtime is refreshed only for a revoked certificate or a revoked issuer. For any other
		// result it keeps the value from an earlier verify or from the constructor.
		if (ret == STATUS_REVOKED || ret == STATUS_CA_REVOKED) { // 如果是被吊销的，获取吊销时间和原因
			revtime = Util.UTCTimeDecode(revtimevalue);
			logger.debug("Revoked Time: {},Reason: {}", revtime, reason);
		}
		logger.debug("Leave verify(Certificate cert),hCert={},return {}", cert.hCert, ret);
		return ret;
	}

	/**
	 * A code of 1 passes status through unchanged. The codes -12, -13, -14, -28, -29 and -30 map
	 * in that order to -1001 through -1006. Any other code, for example 5 or -1, becomes
	 * STATUS_OTHER_ERROR (-1000).
	 */
	private int getCertStatus(int verifyreturnvalue, int status) {
		int ret;
		if (verifyreturnvalue == 1) {
			ret = status;
		} else if (verifyreturnvalue == -12) {
			ret = STATUS_BULID_CERTPATH_FAIL;
		} else if (verifyreturnvalue == -13) {
			ret = STATUS_VERIFY_CERTPATH_FAIL;
		} else if (verifyreturnvalue == -14) {
			ret = STATUS_NOT_IN_VALIDITY;
		} else if (verifyreturnvalue == -28) {
			ret = STATUS_NO_ROOTCERT;
		} else if (verifyreturnvalue == -29) {
			ret = STATUS_NO_REVOKE_INFO;
		} else if (verifyreturnvalue == -30) {
			ret = STATUS_NO_CA_REVOKE_INFO;
		} else {
			ret = STATUS_OTHER_ERROR;
		}
		return ret;
	}

	/**
	 * 取得最后一次验证的证书的吊销信息
	 * @return RevokeInfo 吊销信息
	 */
	public RevokeInfo getRevokeInfo() {
		logger.debug("Enter getRevokeInfo(),hCertVerify={}", hCertVerify);
		// A new object is built from the fields on each call without any native call. It therefore
		// reflects whatever the last revoked verify or the constructor stored.
		RevokeInfo info = new RevokeInfo(revtime, reason);
		logger.debug("Leave getRevokeInfo()");
		return info;
	}


	/**
	 * 获取最后一次验证的证书的认证路径
	 * @return 返回认证路径，失败时返回null
	 * @throws PkiException 
	 */
	public Certificate[] getCertPath() throws PkiException {
		logger.debug("Enter getCertPath(),hCertVerify={}", hCertVerify);
		// Each long is a certificate handle to wrap in turn. A null array means native code
		// produced no path, and null is returned.
		long[] hCerts = getCertPath(hCertVerify);
		if (hCerts == null) {
			logger.debug("Leave getCertPath(),return null");
			return null;
		}
		Certificate[] certs = new Certificate[hCerts.length];
		try {
			for (int i = 0; i < certs.length; i++) {
				try {
					certs[i] = new Certificate(hCerts[i]);
				}
				catch (Exception e) {
					// When wrapping handle i fails, certificates 0 to i-1 are freed through their
					// objects and handles after i are freed directly. The exception is then
					// rethrown to the outer catch, which returns null.
					for (int j = 0; j < i; j++) {
						certs[j].free();
					}
					for (int j = i + 1; j < hCerts.length; j++) {
						Certificate.freeCert(hCerts[j]);
					}
					throw e;
				}
				// Each certificate in the path is logged as soon as it is wrapped.
				certs[i].log(logger);
			}
			logger.debug("Leave getCertPath()");
			return certs;
		}
		catch (Exception e) {
			logger.warn("getCertPath() catch exception", e);
			logger.debug("Leave getCertPath(),return null");
			return null;

		}
	}


	/**
	 * 获取最后一次验证的证书在认证路径中指定用途的公钥
	 * @param purpose 公钥的用途
	 * @return 如果存在符合的公钥，则返回公钥，否则返回null
	 * @throws PkiException 
	 */
	public PublicKey getPublicKey(int purpose) throws PkiException {
		logger.debug("Enter getPublicKey(int purpose),hCertVerify={},purpose={}", hCertVerify, purpose);
		// A handle of 0 means no key matched this purpose. If wrapping the handle fails, the raw
		// handle is freed so it is not left without an owner.
		long hPublicKey = getPublicKey(hCertVerify, purpose);
		if (hPublicKey == 0) {
			logger.debug("Leave getPublicKey(int purpose),return null");
			return null;
		}
		try {
			PublicKey key = new PublicKey(hPublicKey);

			logger.debug("Leave getPublicKey(int purpose),hPublicKey={}", hPublicKey);
			return key;
		}
		catch (Exception e) {
			logger.warn("getPublicKey(int purpose) catch exception", e);
			logger.debug("Leave getPublicKey(int purpose),return null");
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	}


	/**
	 * 获取最后一次验证得到的授权策略OID数组
	 * 
	 * @return 返回策略OID数组，失败返回null
	 * @throws PkiException 
	 */
	public String[] getAuthPolicySet() throws PkiException {
		logger.debug("Enter getAuthPolicySet(),hCertVerify={}", hCertVerify);
		byte[][] set = getAuthPolicySet(hCertVerify);

		// A null array from native code means failure and is returned as null. Otherwise each
		// OID's bytes are decoded by getPolicySet.
		if (set == null) {
			logger.debug("Leave getAuthPolicySet(),return null");
			return null;
		}

		String[] result = getPolicySet(set);
		logger.debug("Leave getAuthPolicySet()");
		return result;
	}

	/**
	 * Decodes each byte array as UTF-8 into a String at the same index. An empty input gives an
	 * empty array, and a failed decoding becomes PkiException.
	 */
	private String[] getPolicySet(byte[][] set) throws PkiException {
		String[] result = new String[set.length];
		for (int i = 0; i < result.length; i++) {
			try {
				result[i] = new String(set[i], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("PolictSet {i} oid bad encode", i, e);
				throw new PkiException("bad policy set oid");
			}
		}
		return result;
	}


	/**
	 * 获取最后一次验证得到的用户策略OID数组
	 * 
	 * @return 返回策略OID数组，失败返回null
	 * @throws PkiException 
	 */
	public String[] getUserPolicySet() throws PkiException {
		logger.debug("Enter getUserPolicySet(),hCertVerify={}", hCertVerify);
		byte[][] set = getUserPolicySet(hCertVerify);
		if (set == null) {
			logger.debug("Leave getUserPolicySet(),return null");
			return null;
		}
		// Shares the UTF-8 decoding with getAuthPolicySet, so the two results have the same form
		// and the same failure behaviour.
		String[] result = getPolicySet(set);
		logger.debug("Leave getUserPolicySet()");
		return result;

	}

	/**
	 * 增加颁发者证书对应的OCSP签名证书
	 * @param issurCert 颁发者证书，不能为null
	 * @param ocspCert OCSP证书，不能为null
	 * @throws PkiException 
	 */
	public void addOCSPCert(Certificate issurCert, Certificate ocspCert) throws PkiException {
		logger.debug("Enter addOCSPCert(Certificate issuerCert,Certificate ocspCert),hCertVerify={}", hCertVerify);
		// The issuer is checked and logged before ocspCert is checked, so a null issuer is
		// reported even when ocspCert is also null.
		if (issurCert == null) {
			logger.error("Leave addOCSPCert(Certificate issuerCert,Certificate ocspCert) fail,issuerCert is null");
			throw new PkiException("issuerCert is null");
		}
		if (logger.isDebugEnabled()) {
			issurCert.log(logger);
		}
		if (ocspCert == null) {
			logger.error("Leave addOCSPCert(Certificate issuerCert,Certificate ocspCert) fail,ocspCert is null");
			throw new PkiException("ocspCert is null");
		}
		if (logger.isDebugEnabled()) {
			ocspCert.log(logger);
		}
		// Both handles go to native code together, linking this OCSP signer to this issuer for the
		// current verification.
		addOCSPCert(hCertVerify, issurCert.hCert, ocspCert.hCert);
		logger.debug("Leave addOCSPCert(Certificate issuerCert,Certificate ocspCert)");
	}
	
	/**
	 * 获取证书路径验证时使用到的吊销信息源
	 * @param purpose 用途
	 * @return 吊销信息源数组
	 * @throws PkiException 
	 */
	public RevokeInfoSource[] getRevokeInfoSource(int purpose) throws PkiException {
		// Passes straight to native code with no logging and no check on purpose or on the
		// returned array.
		return getRevokeInfoSource(hCertVerify ,purpose);
	}



}
