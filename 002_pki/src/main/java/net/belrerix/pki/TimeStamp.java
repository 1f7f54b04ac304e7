/*
 * Wraps a native time-stamp handle and serves two lifecycles that share it. In the first, the
 * no-argument constructor creates an empty handle, the setters fill in the request, getReqEncode
 * encodes it, and getResponse copies the results into Java fields. In the second, the constructors
 * and static factories parse or verify an existing token or response, and init copies every result
 * field at once. In both cases, a non-null token field is what tells the getters that a time stamp
 * exists. The handle and the wrapped TSA certificate belong to this object and are released by
 * free, or by finalize.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * <p>
 * Title:时间戳类
 * </p>
 * 
 */
public final class TimeStamp implements Freeable {

	static {
		// The native library has to be loaded before any native method below is called, so this
		// runs when the class initialises.
		Util.loadJNI();
	}

	/**
	 * Returns 0 on failure, and the no-argument constructor checks for that.
	 */
	private static native long newTimeStamp();

	/**
	 * Package-private rather than private, so the static factories and the failure paths can
	 * release a handle that never got an owning object.
	 */
	static native void freeTimeStamp(long hTimeStamp);

	private static native void setTSA(long hTimeStamp, byte[] tsa);

	private static native int getHashAlgo(long hTimeStamp);

	private static native void setHashAlgo(long hTimeStamp, int algo);

	private static native void setPolicy(long hTimeStamp, byte[] policy);

	private static native void setHashValue(long hTimeStamp, byte[] data);

	private static native int getResp(long hTimeStamp);
	
	private static native byte[] getHashValue(long hTimeStamp);
	
	private static native byte[] getTime(long hTimeStamp);
	
	private static native byte[] getSN(long hTimeStamp);
	
	private static native long getCert(long hTimeStamp);
	
	private static native byte[] getToken(long hTimeStamp);
	
	private static native byte[] getPolicy(long hTimeStamp);
	
	/**
	 * A cert handle of 0 means no certificate was supplied; the constructor passes 0 when cert is
	 * null.
	 */
	private static native long VerifyTimeStamp(byte data[], int offset, int len, long cert);
	
	private static native void setCertReq(long hTimeStamp, int certReq);

	private static native boolean getCertReq(long hTimeStamp);
	
	private static native void setTSACert(long hTimeStamp, long cert);
	
	/**
	 * Returns 0 when verification fails, and the caller turns that into a JniException.
	 */
	private static native long verifyTimeStamp(long hSignedData, byte[] token, int offset, int len);
	
	private static native long getSignedData(long hTimeStamp);
	
	private static native int getAccuracySeconds(long hTimeStamp);
	
	private static native int getAccuracyMillis(long hTimeStamp);

	private static native int getAccuracyMicros(long hTimeStamp);
	
	private static native void addTSACert(long hCert);
	
	/**
	 * Parses a response held in data[offset, offset+len) into a new handle for getTimeStamp.
	 */
	private static native long getTimeStampHandle(byte[] resp, int offset, int len);

	/**
	 * Verifies token against the signature bytes and returns a new handle, which verifyTimeStamp
	 * wraps.
	 */
	private static native long verifyTimeStampHandle(byte[] siganture, int sigOffset, int sigLen, byte[] token, int offset, int len);

	private static native byte[] getReqEncode(long hTimeStamp);
	
	private static native byte[] getNonce(long hTimeStamp);
	
	/**
	 * The flag takes the NONCE_FLAG_* values defined at the end of the class.
	 */
	private static native void setNonce(long hTimeStamp, int flag, byte[] nonce);

	private static native void addReqExt(long hTimeStamp, byte[] oid, boolean critical, byte[] extValue);

	private static native byte[] getTSTInfo(long hTimeStamp);
	
	/**
	 * java层的句柄，TimeStamp对象如果是通过TimeStamp()取得的，则初始值为0，表示调用newTimeStamp函数得到hTimeStamp用于JNI调用；如果通过getTimeStamp()取得的，则
	 * 初始值不为0，取得值后直接用于JNI调用。
	 */
	private long hTimeStamp = 0;

	/**
	 * Set only by setTsaName; init never fills it, so parsed time stamps leave it null.
	 */
	private String tsaName;

	private URL tsaURL;

	/**
	 * -1 means no algorithm has been read or set yet, and free resets it to -1.
	 */
	private int hashAlgo = -1;

	private String policy;

	private byte[] hash;

	/**
	 * Non-null only after a granted response or a successful init. getTime, getTsaCertificate and
	 * getSerialNumber refuse to answer while it is null.
	 */
	private byte[] token;

	private Date time;

	/**
	 * Owned by this object and freed in free, so callers receive clones through getTsaCertificate.
	 */
	private Certificate cert;

	private String serialNumber;

	/**
	 * Starts at -1, which equals RESP_STATUS_BADRESP, until a response is read or init marks the
	 * object as granted.
	 */
	private int respStatus = -1;

	/**
	 * Use this constructor to build a request: create it, call the setters, then getReqEncode,
	 * then getResponse.
	 */
	public TimeStamp() throws PkiException {
		logger.debug("Enter TimeStamp()");

		hTimeStamp = newTimeStamp();
		if (hTimeStamp == 0) {
			logger.debug("Leave TimeStamp(),newTimeStamp=0");
			throw new JniException("New TimeStamp Fail");
		}

		logger.debug("Leave TimeStamp(),hTimeStamp={}", new Long(hTimeStamp));
	}

	/**
	 * 参照getTimeStamp(byte[] data,int offset,int len)
	 * @param token
	 * @param cert
	 * @throws PkiException
	 */
	public TimeStamp(byte[] token, Certificate cert)
			throws PkiException {
		// A null token throws NullPointerException at token.length before any native call is made.
		this(token, 0, token.length, cert);
	}

	/**
	 * 参照getTimeStamp(byte[] data,int offset,int len)
	 * @param token
	 * @param offset
	 * @param len
	 * @param cert
	 * @throws PkiException
	 */
	public TimeStamp(byte[] token, int offset, int len, Certificate cert)
			throws PkiException {
		logger.debug(
				"Enter TimeStamp (byte[] token,int offset,int length,Certificate cert),offset={},length={}",
				new Integer(offset), new Integer(len));

		// A null cert is passed to native code as handle 0.
		if (cert != null) {
			cert.log(logger);
			hTimeStamp = VerifyTimeStamp(token, offset, len, cert.hCert);
		} else {
			hTimeStamp = VerifyTimeStamp(token, offset, len, 0);
		}
		if (hTimeStamp == 0) {
			logger.debug(
					"Leave TimeStamp (byte[] token,int offset,int length,Certificate cert),VerifyTimeStamp=0");
			throw new JniException("verify timestamp fail");
		}

		// If init fails, the new handle is freed and zeroed here, so it does not leak and a later
		// free or finalize will not release it a second time.
		try {
			init(hTimeStamp);
		} catch (PkiException e) {
			freeTimeStamp(hTimeStamp);
			hTimeStamp = 0;
			throw e;
		}
		logger.debug(
				"Leave TimeStamp (byte[] token,int offset,int length,Certificate cert),hTimeStamp={}",
				new Long(hTimeStamp));
	}

	/**
	 * 直接验证时间戳
	 * @param signedData
	 * @param token
	 * @param offset
	 * @param length
	 * @throws PkiException
	 */
	public TimeStamp(SignedData signedData, byte[] token, int offset,
			int length) throws PkiException {
		logger.debug(
				"Enter TimeStamp(SignedData signedData,byte[] token,int offset,int length),offset={},length={}",
				new Integer(offset), new Integer(length));

		// signedData must be non-null, because its handle field is read directly.
		hTimeStamp = verifyTimeStamp(signedData.hSignedData, token, offset,
				length);
		if (hTimeStamp == 0) {
			logger.debug(
					"Leave TimeStamp(SignedData signedData,byte[] token,int offset,int length),verifyTimeStamp return 0");
			throw new JniException("verify timestamp fail");
		}

		try {
			init(hTimeStamp);
		} catch (PkiException e) {
			freeTimeStamp(hTimeStamp);
			hTimeStamp = 0;
			throw e;
		}
		logger.debug(
				"Leave TimeStamp(SignedData signedData,byte[] token,int offset,int length),hTimeStamp={}",
				new Long(hTimeStamp));
	}
	
	/**
	 * Covers the whole token array, offset 0 to token.length.
	 */
	public TimeStamp(SignedData signedData, byte[] token) throws PkiException {
		this(signedData, token, 0, token.length);
	}

	/**
	 * 从已解析的时间戳创建一个新的TimeStamp
	 * 内部使用
	 * @param hTimeStamp long类型，TimeStamp句柄
	 * @throws PkiException
	 */
	TimeStamp(long hTimeStamp) throws PkiException {
		// Unlike the other constructors, this one does not free the handle when init fails; it
		// only zeroes the field and rethrows. That leaves getTimeStamp and verifyTimeStamp as the
		// owners that free it.
		this.hTimeStamp = hTimeStamp;

		try {
			init(hTimeStamp);
		} catch (PkiException e) {
			this.hTimeStamp = 0;
			throw e;
		}
	}

	/**
	 * 初始化TimeStamp的字段数据
	 * @param hTimeStamp
	 * @throws PkiException
	 */
	private void init(long hTimeStamp) throws PkiException {
		// Every handle that reaches init came from a successful parse or verify, so the status is
		// set to granted without querying native code.
		respStatus = RESP_STATUS_GRANTED;

		hashAlgo = getHashAlgo(hTimeStamp);

		hash = getHashValue(hTimeStamp);

		// The native time bytes are decoded by Util.UTCTimeDecode into a Date.
		time = Util.UTCTimeDecode(getTime(hTimeStamp));

		byte[] ret = getSN(hTimeStamp);
		try
    {
			serialNumber = new String(ret, "UTF-8");
    }
		catch (UnsupportedEncodingException e)
    {
	    throw new PkiException("get serialNumber fail");
    }

		ret = getPolicy(hTimeStamp);
		try
    {
			policy = new String(ret, "UTF-8");
    }
		catch (UnsupportedEncodingException e)
    {
			throw new PkiException("get policy fail");
    }

		// token is assigned before the certificate check. If the check throws, the calling
		// constructor frees the handle and the object is never returned.
		token = getToken(hTimeStamp);

		long hCert = getCert(hTimeStamp);
		// A handle of 0 means native code found no TSA certificate, and a time stamp without one
		// is rejected.
		if (hCert == 0) {
			throw new PkiException("get tsa cert fail");
		}

		// If the Certificate wrapper fails to take the handle, its init has already freed it.
		this.cert = new Certificate(hCert);
	}
	
	/**
	 * 清空TimeStamp所有数据，释放指针指向的内存
	 */
	public void free() {
		logger.debug("Enter free()");

		// This guard makes free safe to call more than once, including the extra call that
		// finalize makes after an explicit free.
		if (hTimeStamp != 0) {
			logger.debug("hTimeStamp={}", new Long(hTimeStamp));

			freeTimeStamp(hTimeStamp);
			hTimeStamp = 0;

			tsaName = null;
			tsaURL = null;
			hashAlgo = -1;
			policy = null;
			hash = null;
			token = null;
			time = null;
			// The wrapped certificate is released together with the handle because this object
			// owns it.
			if (cert != null) {
				cert.free();
			}
			cert = null;
		}

		logger.debug("Leave free()");
	}

	/**
	 * 得到当前时间戳的Tsa证书主题名
	 * @return tsa证书主题名
	 */
	public String getTsaName() {
		// Returns only what setTsaName stored, and null on time stamps built by parsing.
		logger.debug("Enter getTsaName(),hTimeStamp={}", new Long(hTimeStamp));

		logger.debug("Leave getTsaName(),return {}", tsaName);
		return tsaName;
	}

	/**
	 * 设置TSA证书主题名
	 * @param name tsa证书主题名
	 * @throws PkiException
	 */
	public void setTsaName(String name) throws PkiException {
		logger.debug("Enter setTsaName(String name),hTimeStamp={},name={}",
				new Long(hTimeStamp), name);
		
		byte[] b;
		try {
			// A null name throws NullPointerException here, before native code is touched.
			b = name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("setTsaName(String name) throw exception", e);
			logger.debug("Leave setTsaName(String name)");
			throw new PkiException("UTF-8编码出错");
		}

		// This is the same native setter that setTsaURL uses, so whichever of the two runs last
		// decides the value the handle holds.
		setTSA(hTimeStamp, b);

		tsaName = name;
		// The algorithm is read back from the handle after setTSA, so the cached value matches
		// what native code now reports instead of staying at an earlier setting.
		hashAlgo = getHashAlgo(hTimeStamp);
		logger.debug("Leave setTsaName(String name),hashAlgo={}", new Integer(
				hashAlgo));
	}

	/**
	 * 得到TimeStamp的TSA地址，即访问TSA的HTTP服务所使用的URL
	 * @return TSA地址URL
	 */
	public URL getTsaURL() {
		logger.debug("Enter getTsaURL(),hTimeStamp={}", new Long(hTimeStamp));

		logger.debug("Leave getTsaURL(),return {}", tsaURL);
		return tsaURL;
	}

	/**
	 * 设置TSA地址
	 * @param url String类型，HTTP所使用的URL
	 * @throws PkiException
	 */
	public void setTsaURL(String url) throws PkiException {
		try {
			// A malformed string becomes a PkiException, and the URL overload is never reached.
			setTsaURL(new URL(url));
		} catch (MalformedURLException e) {
			logger.error("setTsaURL(String url) throw exception", e);
			throw new PkiException("错误的URL");
		}
	}

	/**
	 * 参照setTsaURL(String url)
	 * @param url URL类型，HTTP所使用的URL
	 * @throws PkiException
	 */
	public void setTsaURL(URL url) throws PkiException {
		logger.debug("Enter setTsaURL(URL url),hTimeStamp={},url={}",
				new Long(hTimeStamp), url);

		byte[] b;
		try {
			// The URL goes to native code in its toString form, encoded as UTF-8.
			b = url.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("setTsaURL(URL url) throw exception", e);
			logger.debug("Leave setTsaURL(URL url),url={}");
			throw new PkiException("UTF-8编码出错");
		}

		setTSA(hTimeStamp, b);

		tsaURL = url;
		logger.debug("Leave setTsaURL(URL url),url={}");
	}

	/**
	 * 得到TimeStamp使用的Hash算法
	 * @return int类型，Hash算法OID，定义见AlgorithmId类
	 */
	public int getHashAlgorithm() {
		logger.debug("Enter getHashAlgorithm(),hTimeStamp={}", new Long(
				hTimeStamp));

		logger.debug("Leave getHashAlgorithm(),return {}", new Integer(hashAlgo));
		return hashAlgo;
	}

	/**
	 * 设置TimeStamp使用的Hash算法
	 * @param algo 参照AlgorithmId类算法OID定义
	 * @throws PkiException
	 */
	public void setHashAlgorithm(int algo) throws PkiException {
		logger.debug("Enter setHashAlgorithm(int algo),hTimeStamp={},algo={}",
				new Long(hTimeStamp), new Integer(algo));

		// The cache is updated only after the native call returns, so an exception from native
		// code leaves hashAlgo unchanged.
		setHashAlgo(hTimeStamp, algo);
		hashAlgo = algo;
		logger.debug("Leave setHashAlgorithm(int algo)");
	}

	/**
	 * 得到TimeStamp的TSA服务所用的OID（从已发送的TimeStampReq构造或者TS响应时间戳信息）
	 * @return String类型
	 */
	public String getPolicy() {
		logger.debug("Enter getPolicy(),hTimeStamp={}", new Long(hTimeStamp));

		logger.debug("Leave getPolicy(),return {}", policy);
		return policy;
	}

	/**
	 * 设置时间戳策略
	 * @param policy 字符串OID
	 * @throws PkiException
	 */
	public void setPolicy(String policy) throws PkiException {
		logger.debug("Enter setPolicy(String policy),hTimeStamp={},policy={}",
				new Long(hTimeStamp), policy);

		byte[] b ;
    try
    {
	    // The policy OID is passed as ASCII bytes, while init decodes the returned policy as
	    // UTF-8.
	    b = policy.getBytes("ASCII");
    }
    catch (UnsupportedEncodingException e)
    {
    	logger.error("setPolicy(String policy) throw exception",e);
    	logger.debug("Leave setPolicy(String policy)");
    	throw new PkiException("ASCII编码出错");
    }
		
		setPolicy(hTimeStamp, b);

		this.policy = policy;
		logger.debug("Leave setPolicy(String policy)");
	}

	/**
	 * 获取哈希值
	 * @return 哈希值字节数组
	 */
	public byte[] getMessageImprint() {
		logger.debug("Enter getMessageImprint(),hTimeStamp={}", new Long(
				hTimeStamp));

		logger.debug("Leave getMessageImprint()");
		// Returns the stored array itself, not a copy, so changes a caller makes to it are visible
		// here.
		return hash;
	}

	/**
	 * 设置时间戳请求的哈希值
	 * @param data
	 * @param offset
	 * @param len
	 * @throws PkiException
	 */
	public void setMessageImprint(byte[] data, int offset, int len)
			throws PkiException {
		logger
				.debug(
						"Enter setMessageImprint(byte[] data,int offset,int length),hTimeStamp={},offset={},length={}",
						new Object[] { new Long(hTimeStamp),
								new Integer(offset), new Integer(len) });

		// Copies the slice data[offset, offset+len) into a new array. For example, offset=2 and
		// len=3 copy data[2], data[3] and data[4] into hash[0..2].
		byte[] hash = new byte[len];
		for (int i = 0, j = offset; i < len; i++, j++) {
			hash[i] = data[j];
		}
		// Native code receives the copied slice and not the caller's array, and the same copy is
		// cached for getMessageImprint.
		setHashValue(hTimeStamp, hash);
		this.hash = hash;
		logger.debug("Leave setMessageImprint(byte[] data,int offset,int length)");
	}

	/**
	 * 设置消息印记
	 * @param data
	 * @throws PkiException
	 */
	public void setMessageImprint(byte[] data) throws PkiException {
		setMessageImprint(data, 0, data.length);
	}

	/**
	 * 得到时间戳令牌字节数组
	 * @return 时间戳字节数组
	 */
	public byte[] getToken() {
		logger.debug("Enter getToken(),hTimeStamp={}", new Long(hTimeStamp));

		logger.debug("Leave getToken()");
		return token;
	}

	/**
	 * 获得时间戳返回状态
	 * @return int类型，时间戳状态
	 * @throws PkiException
	 */
	public int getResponse() throws PkiException {
		logger.debug("Enter getResponse(),hTimeStamp={}", new Long(hTimeStamp));

		// Once a token exists, the status is already final, so the cached value is returned
		// without another native call.
		if (token != null) {
			logger.debug("Leave getResponse(),return {}", new Integer(respStatus));
			return respStatus;
		}
		
		// While token is null, every call queries native code again, which lets a status that was
		// not granted, such as WAITING, be checked once more later.
		respStatus = getResp(hTimeStamp);
		// Only the two granted statuses fill in the fields; any other status is returned with
		// token still null.
		if (respStatus == RESP_STATUS_GRANTED
				|| respStatus == RESP_STATUS_GRANTEDWITHMODS) {
			time = Util.UTCTimeDecode(getTime(hTimeStamp));
			logger.debug("TimeStamp={}",time);

			byte[] b = getSN(hTimeStamp);
			try {
				serialNumber = new String(b, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("getResponse() throw exception", e);
				logger.debug("Leave getResponse()");
				throw new PkiException("时间戳序列号编码出错");
			}

			b = getPolicy(hTimeStamp);
			try {
				policy = new String(b, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("getResponse() throw exception", e);
				logger.debug("Leave getResponse()");
				throw new PkiException("时间戳策略编码出错");
			}

			token = getToken(hTimeStamp);

			long hCert = getCert(hTimeStamp);
			if (hCert == 0) {
				logger.debug("Leave getResponse(),getCert=0");
				
				// token is cleared so the getters keep reporting that there is no time stamp.
				// time, serialNumber and policy keep whatever was read before the failure.
				token = null;
				throw new PkiException("获取时间戳证书出错");
			}

			try {
				this.cert = new Certificate(hCert);
			} catch (PkiException e) {
				logger.error("getResponse() throw exception", e);
				logger.debug("Leave getResponse()");
				
				token = null;
				throw e;
			}
		}

		logger.debug("Leave getResponse(),return {}", new Integer(respStatus));
		return respStatus;
	}

	/**
	 * 得到时间戳时间
	 * @return 时间戳时间
	 * @throws PkiException
	 */
	public Date getTime() throws PkiException {
		logger.debug("Enter getTime(),hTimeStamp={}", new Long(hTimeStamp));

		// Time is only meaningful once a token has been obtained, whether from a granted response
		// or from init.
		if (token == null) {
			logger.error("no timestamp token");
			logger.debug("Leave getTime()");
			throw new PkiException("没有时间戳");
		}

		logger.debug("Leave getTime(),return {}", time);
		return time;
	}

	/**
	 * 得到获取时间戳服务的证书
	 * @return 证书
	 * @throws PkiException
	 */
	public Certificate getTsaCertificate() throws PkiException {
		logger.debug("Enter getTsaCertificate(),hTimeStamp={}", new Long(
				hTimeStamp));

		if (token == null) {
			logger.error("no timestamp token");
			logger.debug("Leave getTsaCertificate()");
			throw new PkiException("没有时间戳");
		}

		Certificate cert;
		try {
			// A clone is handed out so that the certificate freed by free is never owned by the
			// caller. If cloning is not supported, the method returns null.
			cert = (Certificate)this.cert.clone();
		} catch (CloneNotSupportedException e) {
			logger.warn("Leave getTsaCertificate(),catch exception,return null",e);
			return null;
		}
		
		logger.debug("Leave getTsaCertificate()");
		if (cert != null)
			cert.log(logger);
		return cert;
	}

	/**
	 * 得到时间戳服务的序列号
	 * @return 序列号
	 * @throws PkiException
	 */
	public String getSerialNumber() throws PkiException {
		logger.debug("Enter getSerialNumber(),hTimeStamp={}", new Long(hTimeStamp));

		if (token == null) {
			logger.error("no timestamp token");
			logger.debug("Leave getSerialNumber()");
			throw new PkiException("没有时间戳");
		}

		logger.debug("Leave getSerialNumber(),return {}", serialNumber);
		return serialNumber;
	}
	
	/**
	 * 设置是否需要时间戳服务附带签名证书
	 * @param value boolean型，时间戳服务是否需要签名用证书
	 * @throws PkiException
	 */
	public void setCertReq(boolean value) throws PkiException {
		logger.debug("Enter setCertReq(boolean value),hTimeStamp={},value={}",
				new Long(hTimeStamp), new Boolean(value));
		
		// The boolean is passed as an int: true becomes 1 and false becomes 0.
		setCertReq(hTimeStamp, (value ? 1 : 0));
		
		logger.debug("Leave setCertReq(boolean value)");
	}

	/**
	 * 得到是否需要时间戳服务附带签名证书的
	 * @return boolean，是否需要
	 * @throws PkiException
	 */
	public boolean getCertReq() throws PkiException {
		logger.debug("Enter getCertReq(),hTimeStamp={}", new Long(hTimeStamp));
		
		boolean ret =  getCertReq(hTimeStamp);
		
		logger.debug("Leave getCertReq()");
		return ret;
	}
	
	/**
	 * 设置时间戳服务的证书，传入null则清除
	 * @param cert java层Certificate对象
	 * @throws PkiException
	 */
	public void setTsaCert(Certificate cert) throws PkiException {
		logger.debug("Enter setCertReq(Certificate cert),hTimeStamp={}",
				new Long(hTimeStamp));
		
		if (cert != null) {
			cert.log(logger);
		}
		
		// Passing null sends handle 0, which the method comment describes as clearing the
		// certificate.
		setTSACert(hTimeStamp, (cert == null ? 0 : cert.hCert));
		
		logger.debug("Leave setCertReq(Certificate cert)");
	}
	
	/**
	 * 使用此接口获取TimeStampToken对应的SignedData对象
	 * 如果获取不到，则返回null
	 * @return java层SignedData对象
	 * @throws PkiException
	 */
	public SignedData getSignedData() throws PkiException {
		logger.debug("Enter getSignedData(),hTimeStamp={}", new Long(hTimeStamp));
		
		// A native result of 0 means there is no SignedData, and the caller gets null.
		long hSignedData = getSignedData(hTimeStamp);
		if (hSignedData == 0) {
			logger.debug("Leave getSignedData(),return null");
			return null;
		}
		
		try {
			SignedData signedData = new SignedData(hSignedData);
			
			logger.debug("Leave getSignedData(),return {}", new Long(hSignedData));
			return signedData;
		} catch (Exception e) {
			logger.error("catch getSignedData() exception", e);
			
			logger.debug("Leave getSignedData(),return null");
			return null;
		}
	}
	
	/**
	 * 获取时间戳误差值（单位：秒）
	 * @return 时间戳误差值（单位：秒）
	 * @throws PkiException
	 */
	public int getAccuracySeconds() throws PkiException {
		logger.debug("Enter getAccuracySeconds(),hTimeStamp={}", new Long(hTimeStamp));
		
		int ret = getAccuracySeconds(hTimeStamp);
		
		logger.debug("Leave getAccuracySeconds(),return {}", new Integer(ret));
		return ret;
	}
	
	/**
	 * 获取时间戳误差值（单位：毫秒）
	 * @return 时间戳误差值（单位：毫秒）
	 * @throws PkiException
	 */
	public int getAccuracyMillis() throws PkiException {
		logger.debug("Enter getAccuracyMillis(),hTimeStamp={}", new Long(hTimeStamp));
		
		int ret = getAccuracyMillis(hTimeStamp);
		
		logger.debug("Leave getAccuracyMillis(),return {}", new Integer(ret));
		return ret;
	}

	/**
	 * 获取时间戳误差值（单位：微秒）
	 * @return 时间戳误差值（单位：微秒）
	 * @throws PkiException
	 */
	public int getAccuracyMicros() throws PkiException {
		logger.debug("Enter getAccuracyMicros(),hTimeStamp={}", new Long(hTimeStamp));
		
		int ret = getAccuracyMicros(hTimeStamp);
		
		logger.debug("Leave getAccuracyMicros(),return {}", new Integer(ret));
		return ret;
	}

	/**
	 * 添加一个时间戳TSA服务证书
	 * 用于在验证时间戳SignedData消息信任时间戳服务对应的证书
	 * @param cert java层Certificate对象
	 * @throws PkiException
	 */
	public static void addTsaCert(Certificate cert) throws PkiException {
		// A static method cannot reach the instance logger, so it fetches its own.
		Logger logger = LoggerFactory.getLogger(TimeStamp.class);
		logger.debug("Enter addTsaCert(Certificate cert)");
		
		if (cert != null) {
			cert.log(logger);
		}
		
		// No time-stamp handle is involved here, so the certificate is added to native state that
		// is not tied to any single instance. A null cert is passed as 0.
		addTSACert((cert == null ? 0 : cert.hCert));
		
		logger.debug("Leave addTsaCert(Certificate cert)");
	}
	
	/**
	 * 获取时间戳
	 * @param data 包含时间戳应答数据的字节数组
	 * @param offset data有效数据的起始位置
	 * @param len 有效数据的长度
     * @return 如果验证通过，返回java层的时间戳对象；如果验证不通过，直接抛出异常，不会再返回
     * @throws PkiException
	 */
	public static TimeStamp getTimeStamp(byte[] data, int offset, int len) throws PkiException {
		Logger logger = LoggerFactory.getLogger(TimeStamp.class);
		logger.debug("Enter getTimeStamp(byte[] data,int offset,int length),offset={},length={}",
				new Integer(offset), new Integer(len));

		long hTimeStamp = getTimeStampHandle(data, offset, len);
		
        try {
        	// TimeStamp(long) does not free the handle when it fails, so this factory frees it in
        	// the catch below.
        	TimeStamp timeStamp = new TimeStamp(hTimeStamp);
    		
			logger.debug("Leave getTimeStamp(byte[] data,int offset,int length),hTimeStamp={}",
					new Long(hTimeStamp));
			
            return timeStamp;
		} catch (PkiException e) {
			// This releases the handle that TimeStamp(long) did not take ownership of.
			TimeStamp.freeTimeStamp(hTimeStamp);
			
			logger.debug("Leave getTimeStamp(byte[] data,int offset,int length),throw exception",e);
			throw e;
		}
	}
	
	/**
	 * 参照getTimeStamp(byte[] data, int offset, int len)
	 * @param data
	 * @return
	 * @throws PkiException
	 */
	public static TimeStamp getTimeStamp(byte[] data) throws PkiException {
		// Covers the whole array; a null data throws NullPointerException at data.length.
		return getTimeStamp(data, 0, data.length);
	}
	
	/**
	 * 验证一个时间戳，并获取时间戳数据结构
	 * @param signature 包含时间戳应答数据的字节数组
	 * @param signatureOffset data有效数据的起始位置
	 * @param signatureLen 有效数据的长度
	 * @param token 包含时间戳数据的字节数组
	 * @param offset data有效数据的起始位置
	 * @param len 有效数据的长度
     * @return 如果验证通过，返回java层的时间戳对象；如果验证不通过，直接抛出异常，不会再返回
     * @throws PkiException
	 */
	public static TimeStamp verifyTimeStamp(byte[] signature, int signatureOffset, int signatureLen, byte[] token, int offset, int len) throws PkiException {
		Logger logger = LoggerFactory.getLogger(TimeStamp.class);
		logger.debug("Enter verifyTimeStamp(byte[] data,int offset,int length,byte[] token,int tokenOffset,int tokenLen),offset={},length={},tokenOffset={},tokenLen={}",
				new Object[] { new Integer(signatureOffset), new Integer(signatureLen), new Integer(offset), new Integer(len) });

		long hTimeStamp = verifyTimeStampHandle(signature, signatureOffset, signatureLen, token, offset, len);
		
        try {
        	// Ownership follows the same rule as in getTimeStamp: the handle is freed here if
        	// wrapping it fails.
        	TimeStamp timeStamp = new TimeStamp(hTimeStamp);
    		
			logger.debug("Leave verifyTimeStamp(byte[] data,int offset,int length,byte[] token,int tokenOffset,int tokenLen),hTimeStamp={}",
					new Long(hTimeStamp));
			
            return timeStamp;
		} catch (PkiException e) {
			TimeStamp.freeTimeStamp(hTimeStamp);
			
			logger.debug("Leave verifyTimeStamp(byte[] data,int offset,int length,byte[] token,int tokenOffset,int tokenLen),throw exception",e);
			throw e;
		}
	}
	
	/**
	 * 参照verifyTimeStamp(byte[] signature, int signatureOffset, int signatureLen, byte[] token, int offset, int len)
	 * @param signature
	 * @param token
	 * @return
	 * @throws PkiException
	 */
	public static TimeStamp verifyTimeStamp(byte[] signature, byte[] token) throws PkiException {
		// Both arrays are used in full, starting at offset 0.
		return verifyTimeStamp(signature, 0, signature.length, token, 0, token.length);
	}
	
	/**
	 * 时间戳请求编码函数，将时间戳请求的签发者、HASH算法、HASH值等参数设置好后调用
	 * @return 时间戳请求的DER编码
	 * @throws PkiException
	 */
	public byte[] getReqEncode() throws PkiException {
		logger.debug("Enter getReqEncode(),hTimeStamp={}", new Long(hTimeStamp));
		
		// This only makes sense after the TSA, hash algorithm and message imprint setters have
		// been called on this handle.
		byte[] ret = getReqEncode(hTimeStamp);
		
		logger.debug("Leave getReqEncode()");
		return ret;
	}
	
	/**
	 * 从时间戳应答中获取时间戳token字节数组
	 * @param resp 包含时间戳应答数据的字节数组
	 * @return 时间戳token数据
	 * @throws PkiException
	 */
	public static native byte[] getTimeStampTokenFromResponse(byte[] resp) throws PkiException;
	
	/**
	 * 获取NONCE值
	 * @return NONCE值
	 * @throws PkiException
	 */
	public byte[] getNonce() throws PkiException {
		logger.debug("Enter getNonce(),hTimeStamp={}", new Long(hTimeStamp));
		
		byte[] ret = getNonce(hTimeStamp);
		
		logger.debug("Leave getNonce()");
		return ret;
	}
	
	/**
	 * NONCE值设置接口
	 * @param flag NONCE值设置标志，参照NONCE_FLAG_*常量
	 * @param nonce 用户设置的NONCE值，标志不同传入数据不同
	 * @throws PkiException
	 */
	public void setNonce(int flag, byte[] nonce) throws PkiException {
		logger.debug("Enter setNonce(int flag,byte[] nonce),hTimeStamp={},flag={}",
				new Long(hTimeStamp), new Integer(flag));
		
		// The contents of nonce depend on flag, which is one of the NONCE_FLAG_* constants.
		setNonce(hTimeStamp, flag, nonce);
		
		logger.debug("Leave setNonce(int flag,byte[] nonce)");
	}
	
	/**
	 * 为TimeStampReq增加一个扩展项
	 * @param oid 格式为"2.16.840.1.113730.1"
	 * @param critical 扩展项的重要性标志
	 * @param extValue 扩展项的DER编码
	 * @throws PkiException
	 */
	public void addReqExt(String oid, boolean critical, byte[] extValue) throws PkiException {
		logger.debug("Enter addReqExt(String oid,boolean critical,byte[] extValue),hTimeStamp={},oid={},critical={}",
				new Object[] { new Long(hTimeStamp), oid, new Boolean(critical) });
		
		byte[] b = null;
		try {
			// The dotted OID string is passed as ASCII bytes; a null oid throws
			// NullPointerException here.
			b = oid.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("Bad oid,not ascii encode");
		}
		
		addReqExt(hTimeStamp, b, critical, extValue);
		
		logger.debug("Leave addReqExt(String oid,boolean critical,byte[] extValue)");
	}
	
	/**
	 * 取得TSTInfo数据
	 * @return TSTInfo数据
	 * @throws PkiException
	 */
	public byte[] getTSTInfo() throws PkiException {
		logger.debug("Enter getTSTInfo(),hTimeStamp={}", new Long(hTimeStamp));
		
		// The raw bytes are returned as native code produces them, with nothing cached.
		byte[] ret = getTSTInfo(hTimeStamp);
		
		logger.debug("Leave getTSTInfo()");
		return ret;
	}
	
	/**
	 * Releases the native handle if the caller never called free. The synchronized block holds
	 * this object's monitor during the call, and free's zero check prevents a double release.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * The negative codes stand for a bad response or a bad TSA certificate. Codes 0 to 5 are the
	 * ones getResponse reads from native code, and only 0 and 1 make it fill in the token.
	 */
	public static final int RESP_STATUS_BADRESP = -1; //返回错误的时间戳
	public static final int RESP_STATUS_BADTSACERT = -2;
	public static final int RESP_STATUS_GRANTED = 0; //返回正确
	public static final int RESP_STATUS_GRANTEDWITHMODS = 1; //同正确一样，只是附加信息
	public static final int RESP_STATUS_REJECTION = 2; //返回失败
	public static final int RESP_STATUS_WAITING = 3; //请求还没处理
	public static final int RESP_STATUS_REVOCATIONWARNING = 4; //提醒相关证书将要吊销
	public static final int RESP_STATUS_REVOCATIONNOTIFICATION = 5; //有相关证书已经吊销
	
	/**
	 * Flags for setNonce that decide what the nonce argument means.
	 */
	public static final int NONCE_FLAG_NONE   = 1;
	public static final int NONCE_FLAG_RANDOM = 2;
	public static final int NONCE_FLAG_FIX    = 3;
	
	/**
	 * Instance field initialisers run before any constructor body, so this logger is ready even
	 * though it is declared after the constructors that use it.
	 */
	private final Logger logger = LoggerFactory.getLogger(TimeStamp.class);
}
