/*
 * Wraps a native electronic seal held through a numeric handle. Callers can build a seal (version,
 * stamp, time, data hash, property, extensions) and sign it, or decode seal bytes and read the
 * fields back, verify it and work with an attached time stamp. Each public method logs and then
 * forwards to a native function, passing the handle hSeal. A constructor sets the handle once, and
 * free() releases it and zeroes it. Extension reads go through one native instance call that fills
 * three shared fields, so each extension accessor fetches its entry again.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class SESeal implements Freeable {

	static {
		// Runs once when the class is initialised, before any native method of this class can be
		// called.
		Util.loadJNI();
	}

	/**
	 * Native seal handle. Zero means there is no seal: either the constructor threw or free() has
	 * already released it.
	 */
	private long hSeal = 0;
	/**
	 * Fields written by the native getExtension call, which is the only non-static native method,
	 * so it can reach this object. They hold the last fetched extension, and all three extension
	 * accessors read them.
	 */
	private byte[] extOid = null;
	private int extCritical = 0;
	private byte[] extValue = null;
	
	private static native void freeSeal(long hSeal);
	private static native long newSeal(int format);
	private static native void setVersion(long hSeal, int version);
	private static native void setStamp(long hSeal, long hStamp);
	private static native void setTime(long hSeal, byte[] time);
	private static native void setDataHash(long hSeal, byte[] hashValue);
	private static native void setProperty(long hSeal, byte[] property);
	private static native void addExtension(long hSeal, byte[] oid, boolean critical, byte[] value, int startPostion, int length);
	private static native byte[] sign(long hSeal, int signType, long hCert);
	private static native byte[] signWithCallback(long hSeal, ISign signObj, int signType, long hCert) throws PkiException; 
	private static native long decodeSeal(byte[] data, int startPostion, int length)throws PkiException;
	private static native int getFormat(long hSeal);
	private static native int getVersion(long hSeal);
	private static native long getStamp(long hSeal);
	private static native byte[] getTime(long hSeal);
	private static native byte[] getDataHash(long hSeal);
	private static native byte[] getProperty(long hSeal);
	private static native int getExtensionCount(long hSeal);
	/**
	 * Returns nothing itself. The result lands in extOid, extCritical and extValue, overwriting
	 * whatever an earlier call stored there.
	 */
	private native void getExtension(long hSeal, int index)throws PkiException;
	private static native long getSignCert(long hSeal);
	private static native int getSignAlgorithm(long hSeal);
	private static native boolean verify(long hSeal, byte[] time);
	private static native byte[] attachTimeStamp(long hSeal, int hashAlgorithm, byte[] url);
	private static native boolean hasTimeStamp(long hSeal);
	private static native boolean verifyTimeStamp(long hSeal, long hCert);
	private static native long getTimeStamp(long hSeal);
	private static native byte[] encode(long hSeal);
	private static native void setEmptyExtension(long hSeal);

	private static native byte[] getGMT0031TimeInfo(long hSeal);
	private static native void setGMT0031TimeInfo(long hSeal, byte[] GMT0031TimeInfo);
	
    public static final int GMT_0031 = 1;
    public static final int GBT_38540 = 2;
	
	private final Logger logger = LoggerFactory.getLogger(SEStamp.class);
	
	/**
	 * Creates an empty native seal. newSeal returning zero is turned into a PkiException, so a
	 * successfully built object always starts with a nonzero handle.
	 */
	public SESeal(int format) throws PkiException {
		logger.debug("Enter SESeal(int format),format={}", format);
		hSeal = newSeal(format);
		if (hSeal == 0) {
			logger.debug("Leave SESeal(int format),newSeal return null");
			throw new PkiException("New SESeal Fail");
		}
		logger.debug("Leave SESeal(int format),hSeal={}", hSeal);
	}
	
	/**
	 * Decodes length bytes of data starting at startPostion. decodeSeal may throw on its own, and
	 * a zero handle is also turned into a PkiException.
	 */
	public SESeal(byte[] data, int startPostion, int length) throws PkiException {
		logger.debug("Enter SESeal(byte[] data,int offset,int length),offset={},length={}",
				startPostion, length);
		hSeal = decodeSeal(data, startPostion, length);
		if (hSeal == 0) {
			logger.debug("Leave SESeal(byte[] data,int offset,int length),decodeStamp return null");
			throw new PkiException("New SESeal Fail");
		}
		logger.debug("Leave SESeal(byte[] data,int offset,int length),hSeal={}", hSeal);
	}

	public SESeal(byte[] data) throws PkiException {
		// Decodes the whole array. A null array fails with NullPointerException at data.length,
		// before any native code runs.
		this(data, 0, data.length);
	}

	public void setVersion(int version) throws PkiException {
		logger.debug("Enter setVersion(int version),hSeal={},version={}", hSeal, version);
		setVersion(hSeal, version);
		logger.debug("Leave setVersion(int version)");
	}

	public void setStamp(SEStamp seStamp) throws PkiException {
		logger.debug("Enter setStamp(SEStamp stamp),hSeal={},hStamp={}", hSeal, seStamp.hStamp);
		setStamp(hSeal, seStamp.hStamp);
		logger.debug("Leave setStamp(SEStamp stamp)");
	}

	public void setTime(java.util.Date time) throws PkiException {
		logger.debug("Enter setTime(Date time),hSeal={},time={}", hSeal, time);
		// The Date crosses the native boundary as bytes produced by Util.EncodeUTCTime. getTime()
		// turns them back into a Date with Util.UTCTimeDecode.
		setTime(hSeal, Util.EncodeUTCTime(time));
		logger.debug("Leave setTime(Date time)");
	}

	public void setDataHash(byte[] hashValue) throws PkiException {
		logger.debug("Enter setDataHash(byte[] hashValue),hSeal={}", hSeal);
		setDataHash(hSeal, hashValue);
		logger.debug("Leave setDataHash(byte[] hashValue)");
	}

	/**
	 * The property is passed to native code as UTF-8 bytes, and getProperty() decodes it the same
	 * way. Every Java platform must support UTF-8, so the catch branch is not expected to run.
	 */
	public void setProperty(String property) throws PkiException {
		logger.debug("Enter setProperty(String property),hSeal={},property={}", hSeal, property);
		byte[] data = null;
		try {
			data = property.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("setProperty(String property) throw exception", e);
			logger.debug("Leave setProperty(String property)");
			throw new PkiException(e);
		}
		setProperty(hSeal, data);
		logger.debug("Leave setProperty(String property)");
	}

	/**
	 * The OID string is converted to UTF-8 bytes. The value array, offset and length are forwarded
	 * unchanged, so any range check happens in native code.
	 */
	public void addExtension(String oid, boolean critical, byte[] value, int startPostion, int length) throws PkiException {
		logger.debug("Enter addExtension(String oid,boolean critical,byte[] value,int offset,int length),hSeal={},oid={},critical={},offset={},length={}",
				new Object[]{hSeal, oid, critical, startPostion, length});
		byte[] data = null;
		try {
			data = oid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(
					"addExtension(String oid,boolean critical,byte[] value,int offset,int length) throw exception",
					e);
			logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
			throw new PkiException(e);
		}
		addExtension(hSeal, data, critical, value, startPostion, length);
		logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
	}

	public void addExtension(String oid, boolean critical, byte[] value) throws PkiException {
		// Uses the whole value array, from offset 0 to value.length.
		addExtension(oid, critical, value, 0, value.length);
	}

	/**
	 * Signs the built seal using signType and the certificate's native handle, and returns the
	 * bytes the native call produces.
	 */
	public byte[] sign(int signType, Certificate cert) throws PkiException {
		logger.debug("Enter sign(int algo,Certificate cert),hSeal={},algo={}", hSeal,
				signType);
		if (cert != null) {
			cert.log(logger);
		}
		byte[] result = sign(hSeal, signType, cert.hCert);
		logger.debug("Leave sign(int algo,Certificate cert)");
		return result;
	}

	/**
	 * Like sign(int, Certificate), except the signature itself is produced through the signObj
	 * callback, which native code invokes.
	 */
	public byte[] sign(ISign signObj, int signType, Certificate cert) throws PkiException {
		logger.debug("Enter sign(ISign signObj,int algo,Certificate cert),hSeal={},algo={}",
				hSeal, signType);
		if (cert != null) {
			cert.log(logger);
		}
		byte[] result = null;
		try {
			result = signWithCallback(hSeal, signObj, signType, cert.hCert);
		} catch (PkiException e) {
			logger.error("sign(ISign signObj,int algo,Certificate cert) throw exception", e);
			logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
			// -168: the sign callback reported an error
			if (Util.getLastError() == -168) {
				// If the callback also implements IGetErrorMessage, its own message replaces the
				// native exception, so the caller sees the callback's reason. For any other error
				// code, or any other callback type, the original exception is rethrown below.
				if (signObj instanceof IGetErrorMessage) {
					IGetErrorMessage getErrorMessage = (IGetErrorMessage) signObj;
					throw new PkiException(getErrorMessage.getErrorMessage());
				}
			}
			throw e;
		}
		logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
		return result;
	}

	public int getFormat() throws PkiException {
		logger.debug("Enter getFormat(),hSeal={}", hSeal);
		int format = getFormat(hSeal);
		logger.debug("Leave getFormat(),return {}", format);
		return format;
	}

	public int getVersion() throws PkiException {
		logger.debug("Enter getVersion(),hSeal={}", hSeal);
		int version = getVersion(hSeal);
		logger.debug("Leave getVersion(),return {}", version);
		return version;
	}

	/**
	 * Returns null in two cases: native code reports no stamp (handle zero), or SEStamp rejects
	 * the handle. In the second case the exception is only logged at debug level.
	 */
	public SEStamp getStamp() {
		logger.debug("Enter getStamp(),hSeal={}", hSeal);
		long hStamp = getStamp(hSeal);
		if (hStamp == 0) {
			logger.debug("Leave getStamp(),return null");
			return null;
		}
		SEStamp seStamp = null;
		try {
			seStamp = new SEStamp(hStamp);
			logger.debug("Leave getStamp(),hStamp={}", hStamp);
		} catch (Exception e) {
			//SEStamp不支持的电子印章数据格式
			logger.debug("getStamp() catch exception", e);
			logger.debug("Leave getStamp(),return null");
		}
		return seStamp;
	}

	/**
	 * Decodes the raw time bytes into a Date. getTimeInfo() below returns the same bytes without
	 * decoding them.
	 */
	public Date getTime()throws PkiException{
		logger.debug("Enter getTime(),hSeal={}",hSeal);
		byte[] data=getTime(hSeal);
		Date time =Util.UTCTimeDecode(data);
		logger.debug("Leave getTime(),return {}",time);
		return time;
	}
	public byte[] getTimeInfo()throws PkiException{
		logger.debug("Enter getTimeInfo(),hSeal={}",hSeal);
		byte[] timeInfo =getTime(hSeal);
		logger.debug("Leave getTimeInfo()");
		return timeInfo;
	}
	public byte[] getDataHash() throws PkiException {
		logger.debug("Enter getDataHash(),hSeal={}", hSeal);
		byte[] hashValue = getDataHash(hSeal);
		logger.debug("Leave getDataHash()");
		return hashValue;
	}
	/**
	 * The bytes are decoded as UTF-8, matching the encoding used by setProperty.
	 */
	public String getProperty() throws PkiException {
		logger.debug("Enter getProperty(),hSeal={}", hSeal);
        byte[] data=getProperty(hSeal);
        String property = null;
		try {
			property = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getProperty() throw exception",e);
			logger.debug("Leave getProperty()");
			throw new PkiException(e);
		}
		logger.debug("Leave getProperty(),return {}", property);

		return property;
	}

	public int getExtensionCount() throws PkiException {
		logger.debug("Enter getExtensionCount(),hStamp={}", hSeal);
		int count = getExtensionCount(hSeal);
		logger.debug("Leave getExtensionCount(),return {}", count);
		return count;
	}

	/**
	 * Every call fetches entry index again through the native call. Reading the OID, critical flag
	 * and value of one entry therefore takes three native calls, each overwriting the same three
	 * fields.
	 */
	public String getExtensionOid(int index) throws PkiException {
		logger.debug("Enter getExtensionOid(int index),hSeal={},index={}", hSeal, index);
		getExtension(hSeal, index);
		String oid = null;
		try {
			oid = new String(extOid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getExtensionOid(int index) throw exception", e);
			logger.debug("Leave getExtensionOid(int index)");
			throw new PkiException(e);
		}
		logger.debug("Leave getExtensionOid(int index),return {}", oid);
		return oid;
	}

	public boolean isExtensionCritical(int index) throws PkiException {
		logger.debug("Enter isExtensionCritical(int index),hSeal={},index={}", hSeal, index);
		getExtension(hSeal, index);
		// Any nonzero value stored by the native call counts as critical. For example, 1 gives
		// true and 0 gives false.
		boolean critical = (extCritical != 0);
		logger.debug("Leave isExtensionCritical(int index),return {}", critical);
		return critical;
	}

	public byte[] getExtensionValue(int index) throws PkiException {
		logger.debug("Enter getExtensionValue(int index),hSeal={},index={}", hSeal, index);
		getExtension(hSeal, index);
		logger.debug("Leave getExtensionValue(int index)");
		// Returns the array held in extValue, which is the one stored by the fetch just made for
		// this index.
		return extValue;
	}

	/**
	 * Same pattern as getStamp(): the result is null when the native handle is zero or when the
	 * Certificate constructor throws.
	 */
	public Certificate getSignCert() {
		logger.debug("Enter getSignCert(),hSeal={}", hSeal);
		long hCert = getSignCert(hSeal);
		if (hCert == 0) {
			logger.debug("Leave getSignCert(),return null");
			return null;
		}
		Certificate cert = null;
		try {
			cert = new Certificate(hCert);
			logger.debug("Leave getSignCert(),hCert={}", hCert);
		} catch (Exception e) {
			logger.debug("getSignCert() catch exception", e);
			logger.debug("Leave getSignCert(),return null");
		}
		return cert;
	}

	public int getSignAlgorithm() throws PkiException {
		logger.debug("Enter getSignAlgorithm(),hSeal={}", hSeal);
		int signAlgorithm = getSignAlgorithm(hSeal);
		logger.debug("Leave getSignAlgorithm(),return {}", signAlgorithm);
		return signAlgorithm;
	}
	
	/**
	 * A null time means verify at the current clock time, so verify() checks the seal against now.
	 * Either way the moment is encoded with Util.EncodeUTCTime before the native check.
	 */
	public boolean verify(java.util.Date time) throws PkiException {
		logger.debug("Enter verify(Date time),hSeal={},time={}", hSeal, time);
		byte[] TimeDate;
		if (time == null) {
			TimeDate = Util.EncodeUTCTime(new java.util.Date());
		} else {
			TimeDate = Util.EncodeUTCTime(time);
		}
		boolean result = verify(hSeal, TimeDate);
		logger.debug("Leave verify(Date time),return {}", result);
		return result;
	}
	
	public boolean verify() throws PkiException{
		return verify(null);
	}
	
	@Override
	public void free() {
		logger.debug("Enter free()");		
		if(hSeal != 0) {		
			logger.debug("hSeal={}", hSeal);			
			freeSeal(hSeal);
			hSeal = 0;
		}	
		logger.debug("Leave free()");
	}
	
	/**
	 * The URL is passed as UTF-8 bytes together with hashAlgorithm. The method returns whatever
	 * bytes the native call yields.
	 */
	public byte[] attachTimeStamp(int hashAlgorithm, String url) throws PkiException{
		logger.debug("Enter attachTimeStamp(int hashAlgo,String url),hSeal={},hashAlgo={}\uff0curl={}",new Object[]{hSeal,hashAlgorithm,url}); 
		byte[] data=null;
		try {
			data = url.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("attachTimeStamp(int hashAlgo,String url) catch exception",e);		
			logger.debug("Leave attachTimeStamp(int hashAlgo,String url)");
			throw new PkiException("UTF-8 Encode fail", e);
		}  
		byte[] result = attachTimeStamp(hSeal, hashAlgorithm, data);  
		logger.debug("Leave attachTimeStamp(int hashAlgo,String url)");
		return result;
	}
	
	public boolean hasTimeStamp() {
		logger.debug("Enter hasTimeStamp(),hSeal={}", hSeal);
		boolean result = hasTimeStamp(hSeal);
		logger.debug("Leave hasTimeStamp(),return {}", result);
		return result;
	}
	
	/**
	 * With a null cert, native code receives handle 0 in place of a certificate handle.
	 * verifyTimeStamp() uses that path.
	 */
	public boolean verifyTimeStamp(Certificate cert) throws PkiException {
		logger.debug("Enter verifyTimeStamp(Certificate cert),hSeal={}", hSeal);
		boolean result;
		if (cert != null) {
			cert.log(logger);
			result = verifyTimeStamp(hSeal, cert.hCert);
		} else {
			result = verifyTimeStamp(hSeal, 0);
		}
		logger.debug("Leave verifyTimeStamp(Certificate cert),return {}", result);
		return result;
	}
	
	public boolean verifyTimeStamp()throws net.belrerix.pki.PkiException{
		return verifyTimeStamp(null);
	}
	
	/**
	 * Returns null when the seal has no time stamp. In that case it returns before the leave log
	 * line.
	 */
	public TimeStamp getTimeStamp() throws PkiException {
		logger.debug("Enter getTimeStamp(),hSeal={}", hSeal);
		long hTimeStamp = getTimeStamp(hSeal);
		if (hTimeStamp == 0) {
			return null;
		}
		TimeStamp timeStamp = null;
		try {
			timeStamp = new TimeStamp(hTimeStamp);
		} catch (PkiException e) {
			//bad hTimeStamp
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave getTimeStamp(),bad hTimeStamp");
			throw e;
		}
		logger.debug("Leave getTimeStamp(),hTimeStamp={}", hTimeStamp);
		return timeStamp;
	}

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
	 * Static native helper that needs no seal handle. It takes a sign algorithm number such as
	 * getSignAlgorithm() returns.
	 */
	public static native int getHashAlgorithmFromSignAlgorithm(int signAlgorithm);
	
	/**
	 * Returns the seal serialised by native code. This is the step after building and signing.
	 */
	public byte[] encode() throws PkiException  {
		logger.debug("Enter byte[] encode(),hSeal={}", hSeal);
		byte[] result = encode(hSeal);
		logger.debug("Leave byte[] encode()");
		return result;
	}
	
	/**
	 * Forwards to native code with only the handle; no Java-side state changes.
	 */
	public void setEmptyExtension() throws PkiException {
		logger.debug("Enter setEmptyExtension(),hSeal={}", hSeal);
		setEmptyExtension(hSeal);
		logger.debug("Leave setEmptyExtension()");
	}
	
	/**
	 * Returns the raw bytes from native code, with no decoding on the Java side, unlike getTime().
	 */
	public byte[] getGMT0031TimeInfo() throws PkiException {
		logger.debug("Enter getGMT0031TimeInfo(),hSeal={}", hSeal);
		byte[] GMT0031TimeInfo = getGMT0031TimeInfo(hSeal);
		logger.debug("Leave getGMT0031TimeInfo()");
		return GMT0031TimeInfo;
	}
	
	/**
	 * The bytes are passed through to native code exactly as given.
	 */
	public void setGMT0031TimeInfo(byte[] GMT0031TimeInfo) throws PkiException {
		logger.debug("Enter setGMT0031TimeInfo(byte[] timeInfo),hSeal={}", hSeal);
		setGMT0031TimeInfo(hSeal, GMT0031TimeInfo);
		logger.debug("Leave setGMT0031TimeInfo(byte[] timeInfo)");
	}
}
