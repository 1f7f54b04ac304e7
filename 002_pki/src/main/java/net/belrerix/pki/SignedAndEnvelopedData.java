/*
 * Wraps a native handle for a signed-and-enveloped message, so that one object can either sign and
 * encrypt cleartext for recipients or decrypt and verify received data. Each public method logs,
 * checks some Java-side arguments, and forwards the handle to a matching static native method. The
 * constructor creates the handle, and free or finalize releases it. For sending, the setters
 * configure the native object (algorithm, recipient certificates, ContentInfo flag, cleartext,
 * optional sign callback) before signAndEncrypt returns the bytes. For receiving, stores,
 * certificates and a decrypt callback are added before decryptAndVerify, and the decrypt and
 * signer certificates can be read back afterwards.
 */
package net.belrerix.pki;


/**
 * 签名加密消息处理类
 */
public class SignedAndEnvelopedData implements Freeable {
	/**
	 * Native handle owned by this object. Zero means it was never created or has already been
	 * freed; free checks this value before releasing.
	 */
	private long hSignedAndEnvelopedData = 0;
	/**
	 * The sign callback is kept on the Java side as well as registered natively, because
	 * signAndEncrypt reads it to build an error message when it implements IGetErrorMessage.
	 */
	private ISignHash signHashObj = null;
	/**
	 * The decrypt callback is kept for the same reason; decryptAndVerify reads it in its error
	 * mapping.
	 */
	private IEnvelopedDataDecryptKey decryptKeyObj = null;

	/**
	 * Symmetric cipher identifiers accepted by setEncAlgorithm; the int is passed unchanged to
	 * native code.
	 */
	public final static int AES128CBC = 1;
	public final static int AES192CBC = 2;
	public final static int AES256CBC = 3;
	public final static int SM4CBC = 4;

	/**
	 * 签名时不包含证书
	 */
	public final static int INCLUDE_CERT_OPTION_NONE = 1;
	/**
	 * 签名时包含签名证书
	 */
	public final static int INCLUDE_CERT_OPTION_SELF = 2;

	/**
	 * Per-instance logger; the methods log entry and exit at debug level together with the handle
	 * value.
	 */
	private final Logger logger = LoggerFactory.getLogger(SignedAndEnvelopedData.class);

	static {
		// Loads the JNI library when the class initializes, before any native method below can be
		// invoked.
		Util.loadJNI();
	}

	/**
	 * The constructor treats a 0 result from this call as a creation failure.
	 */
	private static native long newSignedAndEnvelopedData(boolean enc);

	/**
	 * Every native method from here on takes the handle as its first argument, so the instance
	 * methods act on whatever state that handle holds.
	 */
	private static native void freeSignedAndEnvelopedData(long hSignedAndEnvelopedData);

	private static native void setEncAlgorithm(long hSignedAndEnvelopedData, int algorithm);

	private static native void addEncCert(long hSignedAndEnvelopedData, long hCert);

	private static native void setUseContentInfo(long hSignedAndEnvelopedData, int useContentInfo);

	private static native void setClearText(long hSignedAndEnvelopedData, byte[] data, int offset, int length);

	/**
	 * When this throws, the Java wrapper reads Util.getLastError to decide whether to replace the
	 * exception.
	 */
	private static native byte[] signAndEncrypt(long hSignedAndEnvelopedData, int signAlgorithm, long hSignCert, int includeCertOption) throws PkiException;

	private static native void addStore(long hSignedAndEnvelopedData, long hStore);

	private static native byte[] decryptAndVerify(long hSignedAndEnvelopedData, int verifyValidity, byte[] data, int offset, int length) throws PkiException;

	private static native void addCert(long hSignedAndEnvelopedData, long hCert);

	private static native boolean isContentInfo(long hSignedAndEnvelopedData);

	private static native long getDecryptCert(long hSignedAndEnvelopedData);

	private static native int getSignerInfoCount(long hSignedAndEnvelopedData);

	private static native long getSignCert(long hSignedAndEnvelopedData, int index);

	/**
	 * The callback object itself is handed to native code together with the handle.
	 */
	private static native void setSignCallback(long hSignedAndEnvelopedData, ISignHash signHashObj);

	private static native void setDecryptKeyCallback(long hSignedAndEnvelopedData, IEnvelopedDataDecryptKey decryptKey);

	/**
	 * <b>SignedAndEnvelopedData构造函数</b><br/>
	 * 构造签名并加密消息处理类
	 *
	 * @param enc 是否用于签名加密
	 * @throws PkiException
	 */
	public SignedAndEnvelopedData(boolean enc) throws PkiException {
		logger.debug("Enter SignedAndEnvelopedData(boolean enc),enc={}", new Boolean(enc));
		hSignedAndEnvelopedData = SignedAndEnvelopedData.newSignedAndEnvelopedData(enc);
		// A zero handle is turned into a PkiException, so a constructed instance never starts with
		// a zero handle.
		if (hSignedAndEnvelopedData == 0) {
			throw new PkiException("New SignedAndEnvelopedData Fail");
		}
		logger.debug("Leave SignedAndEnvelopedData(boolean enc),hSignedAndEnvelopedData={}", new Long(hSignedAndEnvelopedData));
	}

	/**
	 * <b>设置加密算法函数</b><br/>
	 * 设置对称加密算法
	 *
	 * @param algorithm SignedAndEnvelopedData.AES128CBC，
	 *                  SignedAndEnvelopedData.AES192CBC，
	 *                  SignedAndEnvelopedData.AES256CBC，
	 *                  SignedAndEnvelopedData.SM4CBC
	 * @throws PkiException
	 */
	public void setEncAlgorithm(int algorithm) throws PkiException {
		logger.debug("Enter setEncAlgorithm(int algo),hSignedAndEnvelopedData={},algo={}", new Long(hSignedAndEnvelopedData), new Integer(algorithm));
		SignedAndEnvelopedData.setEncAlgorithm(hSignedAndEnvelopedData, algorithm);
		logger.debug("Leave setEncAlgorithm(int algo)");
	}

	/**
	 * <b>添加接收者的加密证书</b><br/>
	 * 可调用多次，用于1个消息有多个接收者<br/>
	 *
	 * @param cert 接收者证书
	 * @throws PkiException
	 */
	public void addEncCert(Certificate cert) throws PkiException {
		logger.debug("Enter addEncCert(Certificate cert),hSignedAndEnvelopedData={}", new Long(hSignedAndEnvelopedData));
		// A null recipient certificate is rejected with PkiException before any native call; only
		// cert.hCert crosses into native code.
		if (cert != null) {
			cert.log(logger);
			SignedAndEnvelopedData.addEncCert(hSignedAndEnvelopedData, cert.hCert);
			logger.debug("Leave addEncCert(Certificate cert)");
			return;
		} else {
			logger.debug("Leave addEncCert(Certificate cert) fail,cert is null");
			throw new PkiException("cert is null");
		}
	}

	/**
	 * <b>设置是否使用ContentInfo头</b><br/>
	 *
	 * @param value 是否使用ContentInfo
	 * @throws PkiException
	 */
	public void setUseContentInfo(boolean value) throws PkiException {
		logger.debug("Enter setUseContentInfo(boolean value),hSignedAndEnvelopedData={},value={}", new Long(hSignedAndEnvelopedData), Boolean.valueOf(value));
		// The native side takes an int flag, so true becomes 1 and false becomes 0.
		SignedAndEnvelopedData.setUseContentInfo(hSignedAndEnvelopedData, value ? 1 : 0);
		logger.debug("Leave setUseContentInfo(boolean value)");
	}

	/**
	 * <b>设置原文</b><br/>
	 * 设置需要签名加密的原文<br/>
	 *
	 * @param data   需要签名加密的原文
	 * @param offset 签名加密的原文开始位置
	 * @param length 签名加密的原文长度
	 * @throws PkiException
	 */
	public void setClearText(byte[] data, int offset, int length) throws PkiException {
		logger.debug("Enter setClearText(byte[] data,int offset,int length),hSignedAndEnvelopedData={},offset={},length={}"
				, new Object[]{new Long(hSignedAndEnvelopedData), new Integer(offset), new Integer(length)});
		// The byte range is forwarded without any Java-side bounds check on offset or length.
		SignedAndEnvelopedData.setClearText(hSignedAndEnvelopedData, data, offset, length);
		logger.debug("Leave setClearText(byte[] data,int offset,int length)");
	}

	/**
	 * <b>设置原文</b><br/>
	 * 设置需要签名加密的原文<br/>
	 *
	 * @param data 需要签名加密的原文
	 * @throws PkiException
	 */
	public void setClearText(byte[] data) throws PkiException {
		// Covers the whole array; for example, a 10-byte array becomes offset 0, length 10. A null
		// array fails with NullPointerException on data.length before any native call.
		setClearText(data, 0, data.length);
	}

	/**
	 * <b>SignAndEncrypt函数</b><br/>
	 * 对原文签名加密<br/>
	 *
	 * @param signAlgorithm     签名算法
	 * @param signCert          用于签名的证书
	 * @param includeCertOption 包含证书选项：
	 *                          <ul>
	 *                          <li> INCLUDE_CERT_OPTION_NONE：不包含证书
	 *                          <li> INCLUDE_CERT_OPTION_SELF：包含签名证书
	 *                          </ul>
	 * @return 签名加密数据
	 * @throws PkiException
	 */
	public byte[] signAndEncrypt(int signAlgorithm, Certificate signCert, int includeCertOption) throws PkiException {
		logger.debug("Enter signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption),hSignedAndEnvelopedData={},signAlgo={},includeCertOption={}"
				, new Object[]{new Long(hSignedAndEnvelopedData), new Integer(signAlgorithm), new Integer(includeCertOption)});
		// A null signer certificate throws PkiException without invoking native code.
		if (signCert != null) {
			signCert.log(logger);
			byte[] ret = null;
			try {
				// On success the native result is returned as is; on failure the catch below may
				// replace the exception.
				ret = SignedAndEnvelopedData.signAndEncrypt(hSignedAndEnvelopedData, signAlgorithm, signCert.hCert, includeCertOption);
				logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption)");
				return ret;
			} catch (PkiException e) {
				logger.error("signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption) throw exception", e);
				// The original exception is replaced only when the last native error equals this
				// particular code and the registered sign callback also implements
				// IGetErrorMessage. In that case the callback's own message is used; otherwise
				// control falls through to the rethrow.
				if (Util.getLastError() == -(172 - 1) && signHashObj instanceof IGetErrorMessage) {
					String errMsg = ((IGetErrorMessage) signHashObj).getErrorMessage();
					logger.error("errMsg:" + errMsg);
					logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption)");
					// The new exception carries only the callback's message. The original
					// exception is logged above but not chained as a cause.
					throw new PkiException(errMsg);
				}
				logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption)");
				// Any other failure propagates unchanged.
				throw e;
			}
		} else {
			logger.debug("Leave signAndEncrypt(int signAlgo,Certificate signCert,int includeCertOption) fail,signCert is null");
			throw new PkiException("signCert is null");
		}
	}

	/**
	 * <b>SignAndEncrypt函数</b><br/>
	 * 对原文签名加密，包含证书选项为INCLUDE_CERT_OPTION_SELF<br/>
	 *
	 * @param signAlgorithm 签名算法
	 * @param signCert      用于签名的证书
	 * @return 签名加密数据
	 * @throws PkiException
	 */
	public byte[] signAndEncrypt(int signAlgorithm, Certificate signCert) throws PkiException {
		// Defaults includeCertOption to INCLUDE_CERT_OPTION_SELF, so the signer's certificate is
		// requested in the output.
		return signAndEncrypt(signAlgorithm, signCert, INCLUDE_CERT_OPTION_SELF);
	}

	/**
	 * <b>添加证书库</b><br/>
	 *
	 * @param store 证书库
	 * @throws PkiException
	 */
	public void addStore(CertStore store) throws PkiException {
		logger.debug("Enter addStore(CertStore store),hSignedAndEnvelopedData={}", new Long(hSignedAndEnvelopedData));
		// store must be non-null, since store.hStore is read directly and a null store throws
		// NullPointerException.
		SignedAndEnvelopedData.addStore(hSignedAndEnvelopedData, store.hStore);
		logger.debug("Leave addStore(CertStore store)");
	}

	/**
	 * <b>解密验签函数</b><br/>
	 *
	 * @param verifyValidity 是否验证证书有效性
	 * @param data           加密签名数据
	 * @param offset         加密签名数据开始位置
	 * @param length         加密签名数据长度
	 * @return 原文数据
	 * @throws PkiException
	 */
	public byte[] decryptAndVerify(boolean verifyValidity, byte[] data, int offset, int length) throws PkiException {
		logger.debug("Enter decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length),hSignedAndEnvelopedData={},offset={},length={}"
				, new Object[]{new Long(hSignedAndEnvelopedData), new Integer(offset), new Integer(length)});
		byte[] ret = null;
		try {
			// verifyValidity is sent as 1 or 0 for the native int parameter.
			ret = SignedAndEnvelopedData.decryptAndVerify(hSignedAndEnvelopedData, verifyValidity ? 1 : 0, data, offset, length);
			logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
			return ret;
		} catch (PkiException e) {
			logger.error("decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length) throw exception", e);
			int errCode = Util.getLastError();
			// Two native error codes get special handling; every other code skips this block and
			// the original exception is rethrown.
			if (errCode == -(149 - 1) || errCode == -(150 - 1)) {
				String errMsg = null;
				// For either code, a decrypt callback that implements IGetErrorMessage supplies
				// the message, and it takes priority over the fixed text below.
				if (decryptKeyObj instanceof IGetErrorMessage) {
					errMsg = ((IGetErrorMessage) decryptKeyObj).getErrorMessage();
					logger.error("errMsg:" + errMsg);
					logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
					throw new PkiException(errMsg);
				}
				// Without such a callback, only this second code is mapped to the fixed "decrypt
				// cert not found" message. The first code falls through to the rethrow.
				if (errCode == -(150 - 1)) {
					errMsg = "decrypt cert not found";
					logger.error(errMsg);
					logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
					throw new PkiException(errMsg);
				}

			}
			// Reached for unmapped codes, and for the first code when no message-providing
			// callback is set.
			logger.debug("Leave decryptAndVerify(boolean verifyValidity,byte[] data,int offset,int length)");
			throw e;
		}
	}

	/**
	 * <b>解密验签函数</b><br/>
	 *
	 * @param verifyValidity 是否验证证书有效性
	 * @param data           加密签名数据
	 * @return 原文数据
	 * @throws PkiException
	 */
	public byte[] decryptAndVerify(boolean verifyValidity, byte[] data) throws PkiException {
		// Whole-array overload; as with setClearText, a null array fails on data.length before the
		// native call.
		return decryptAndVerify(verifyValidity, data, 0, data.length);
	}

	/**
	 * <b>添加证书</b><br/>
	 *
	 * @param cert 证书
	 * @throws PkiException
	 */
	public void addCert(Certificate cert) throws PkiException {
		logger.debug("Enter addCert(Certificate cert),hSignedAndEnvelopedData={}", new Long(hSignedAndEnvelopedData));
		if (cert != null) {
			cert.log(logger);
			SignedAndEnvelopedData.addCert(hSignedAndEnvelopedData, cert.hCert);
			logger.debug("Leave addCert(Certificate cert)");
			return;
		} else {
			logger.debug("Leave addCert(Certificate cert) fail,cert is null");
			throw new PkiException("cert is null");
		}
	}

	/**
	 * <b>是否有ContentInfo头标记</b>
	 *
	 * @return 是否有ContentInfo头
	 * @throws PkiException
	 */
	public boolean isContentInfo() throws PkiException {
		logger.debug("Enter isContentInfo(),hSignedAndEnvelopedData={}", new Long(hSignedAndEnvelopedData));
		boolean ret = SignedAndEnvelopedData.isContentInfo(hSignedAndEnvelopedData);
		logger.debug("Leave isContentInfo(),return {}", Boolean.valueOf(ret));
		return ret;
	}

	/**
	 * <b>获取解密证书</b>
	 *
	 * @return 解密证书，没有时返回null
	 * @throws PkiException
	 */
	public Certificate getDecryptCert() throws PkiException {
		logger.debug("Enter getDecryptCert(),hSignedAndEnvelopedData={}", new Long(hSignedAndEnvelopedData));
		long hCert = SignedAndEnvelopedData.getDecryptCert(hSignedAndEnvelopedData);
		// A zero handle means the native object reports no decrypt certificate, so null is
		// returned instead of a wrapper.
		if (hCert == 0) {
			logger.debug("Leave getDecryptCert(),return null");
			return null;
		}
		// Wraps the raw certificate handle in a Java Certificate for the caller.
		Certificate ret = new Certificate(hCert);
		logger.debug("Leave getDecryptCert()");
		ret.log(logger);
		return ret;
	}

	/**
	 * <b>获取签名数</b>
	 *
	 * @return 签名数
	 */
	public int getSignerInfoCount() {
		logger.debug("Enter getSignerInfoCount(),hSignedAndEnvelopedData={}", new Long(hSignedAndEnvelopedData));
		// Not cached; each call asks the native object again.
		int ret = SignedAndEnvelopedData.getSignerInfoCount(hSignedAndEnvelopedData);
		logger.debug("Leave getSignerInfoCount()，return {}", new Integer(ret));
		return ret;
	}

	/**
	 * <b>获取签名证书</b>
	 *
	 * @param index 签名索引
	 * @return 签名证书，没有时返回null
	 * @throws PkiException
	 */
	public Certificate getSignCert(int index) throws PkiException {
		logger.debug("Enter getSignCert(int index),hSignedAndEnvelopedData={},index={}", new Long(hSignedAndEnvelopedData), new Integer(index));
		// index is passed without a Java-side range check. A zero handle from native yields null
		// rather than an exception.
		long hCert = SignedAndEnvelopedData.getSignCert(hSignedAndEnvelopedData, index);
		if (hCert == 0) {
			logger.debug("Leave getSignCert(int index),return null");
			return null;
		}
		Certificate ret = new Certificate(hCert);
		logger.debug("Leave getSignCert(int index)");
		ret.log(logger);
		return ret;
	}

	/**
	 * <b>设置签名回调对象</b><br/>
	 * 签名加密时使用<br/>
	 *
	 * @param signHashObj 签名回调对象
	 * @throws PkiException
	 */
	public void setSignHashObject(ISignHash signHashObj) throws PkiException {
		logger.debug("Enter setSignHashObject(ISignHash signHashObj),hSignedAndEnvelopedData={}", new Long(hSignedAndEnvelopedData));
		// Registers the callback natively first, then stores the reference that signAndEncrypt
		// consults when mapping errors. Passing null also sets the stored field to null, so that
		// error mapping no longer applies.
		SignedAndEnvelopedData.setSignCallback(hSignedAndEnvelopedData, signHashObj);
		this.signHashObj = signHashObj;
		logger.debug("Leave setSignHashObject(ISignHash signHashObj)");
	}

	/**
	 * <b>设置解密回调对象</b><br/>
	 * 解密验签时使用<br/>
	 *
	 * @param decryptKeyObj 解密回调对象
	 * @throws PkiException
	 */
	public void setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj) throws PkiException {
		logger.debug("Enter setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj),hSignedAndEnvelopedData={}", new Long(hSignedAndEnvelopedData));
		// Same pattern for decryption; decryptAndVerify uses the stored reference to pick its
		// error message.
		SignedAndEnvelopedData.setDecryptKeyCallback(hSignedAndEnvelopedData, decryptKeyObj);
		this.decryptKeyObj = decryptKeyObj;
		logger.debug("Leave setDecryptKeyObject(IEnvelopedDataDecryptKey decryptKeyObj)");
	}

	/**
	 * <b>释放资源</b>
	 */
	@Override
	public void free() {
		logger.debug("Enter free()");
		// After the first release the handle is 0, so later calls, including the one from
		// finalize, skip the native release.
		if (hSignedAndEnvelopedData != 0) {
			logger.debug("hSignedAndEnvelopedData={}", new Long(hSignedAndEnvelopedData));
			SignedAndEnvelopedData.freeSignedAndEnvelopedData(hSignedAndEnvelopedData);
			// Zeroing the field is what stops a second native release on repeated free calls.
			hSignedAndEnvelopedData = 0;
		}
		logger.debug("Leave free()");
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// finalize calls free under the instance lock, and super.finalize still runs if free
			// throws.
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
}
