/*
 * Wraps a native electronic-seal object held as a long handle, created empty for a given format or
 * decoded from bytes. Callers fill it through the setters, then sign it into encoded bytes or
 * encode it. Readers use the getters, verify and the time-stamp methods, each forwarding hSeal to
 * a native call. Extension queries go through a native instance call that writes the extOid,
 * extCritical and extValue fields, which the public getters then read. free releases the handle
 * and zeroes it, and finalize calls free for objects never freed explicitly.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class SESeal implements Freeable{ 

	static{
		// Loads the native library when the class is initialised, so the native methods are bound
		// before the first constructor runs.
		Util.loadJNI();
	}

	private static native void freeSeal(long hSeal);
	private static native long newSeal(int format);
	private static native void setVersion(long hSeal,int version);
	private static native void setStamp(long hSeal,long hStamp);
	private static native void setTime(long hSeal,byte[] time);
	private static native void setDataHash(long hSeal,byte[] hashValue);
	private static native void setProperty(long hSeal,byte[] property);
	
	/**
	 * offset and length select the slice of value that native code reads, so callers can pass part
	 * of a larger buffer.
	 */
	private static native void addExtension(long hSeal,byte[] oid,boolean critical,byte[] value,int offset,int length);
	
	private static native byte[] sign(long hSeal,int algo,long hCert);
	private static native byte[] signWithCallback(long hSeal,ISign signObj,int algo,long hCert) throws PkiException;
	private static native long decodeSeal(byte[] data,int offset,int length) throws PkiException;
	private static native int getFormat(long hSeal);
	private static native int getVersion(long hSeal);
	private static native long getStamp(long hSeal);
	private static native byte[] getTime(long hSeal);
	private static native byte[] getDataHash(long hSeal);
	private static native byte[] getProperty(long hSeal);
	private static native int getExtensionCount(long hSeal);
	/**
	 * Not static, unlike the other natives, because it stores its results in this object's
	 * extension fields instead of returning them.
	 */
	private native void getExtension(long hSeal,int index) throws PkiException;
	private static native long getSignCert(long hSeal);
	private static native int getSignAlgorithm(long hSeal);
	private static native boolean verify(long hSeal,byte[] time);
	private static native byte[] attachTimeStamp(long hSeal,int algo,byte[] url);
	private static native boolean hasTimeStamp(long hSeal);
	private static native boolean verifyTimeStamp(long hSeal,long hCert);
	private static native long getTimeStamp(long hSeal);
	private static native byte[] encode(long hSeal);
	private static native void setEmptyExtension(long hSeal);
	private static native byte[] getGMT0031TimeInfo(long hSeal);
	private static native void setGMT0031TimeInfo(long hSeal,byte[] timeData);

	/**
	 * 0 means no native seal. Both constructors throw rather than leave it 0, and free resets it
	 * to 0 so a second free does nothing.
	 */
	private long hSeal=0;

	/**
	 * Hold the extension last fetched by getExtension. Each public getter refetches by index
	 * before reading, so values from an earlier index are overwritten. extCritical is an int and
	 * counts as critical when non-zero.
	 */
	private byte[] extOid=null;
	private int extCritical=0;
	private byte[] extValue=null;

	private final Logger logger = LoggerFactory.getLogger(SEStamp.class);


	public static final int GMT_0031 = 1;
	public static final int GBT_38540 = 2;

	public SESeal(int format) throws PkiException{
		logger.debug("Enter SESeal(int format),format={}",new Integer(format));		
		// A handle of 0 means native creation failed, so the constructor throws and no object with
		// an empty handle is returned.
		hSeal=newSeal(format);
		if(hSeal==0){
			logger.debug("Leave SESeal(int format),newSeal return null");
			throw new PkiException("New SESeal Fail");
		}
		logger.debug("Leave SESeal(int format),hSeal={}",new Long(hSeal));
	}

	public SESeal(byte[] data,int offset,int length) throws PkiException{
		logger.debug("Enter SESeal(byte[] data,int offset,int length),offset={},length={}",new Integer(offset),new Integer(length));
		// offset..offset+length must lie within data; a decoding failure either returns 0, handled
		// below, or throws PkiException from native code.
		hSeal=decodeSeal(data,offset,length);
		if(hSeal==0){
			logger.debug("Leave SESeal(byte[] data,int offset,int length),decodeStamp return null");
			throw new PkiException("New SESeal Fail");
		}
		logger.debug("Leave SESeal(byte[] data,int offset,int length),hSeal={}",new Long(hSeal));
	}

	public SESeal(byte[] data) throws PkiException{
		// Decodes the whole array; a null data raises NullPointerException on data.length.
		this(data,0,data.length);	
	}
	
	public void setVersion(int version) throws PkiException{
		logger.debug("Enter setVersion(int version),hSeal={},version={}",new Long(hSeal),new Integer(version));
		setVersion(hSeal,version);
		logger.debug("Leave setVersion(int version)");
	}
	
	public void setStamp(SEStamp stamp) throws PkiException{
		// stamp must be non-null because its handle is read directly.
		logger.debug("Enter setStamp(SEStamp stamp),hSeal={},hStamp={}",new Long(hSeal),new Long(stamp.hStamp));
		setStamp(hSeal,stamp.hStamp);
		logger.debug("Leave setStamp(SEStamp stamp)");
	}
	
	public void setTime(Date time) throws PkiException{
		logger.debug("Enter setTime(Date time),hSeal={},time={}",new Long(hSeal),time);
		// The date is converted to UTC time bytes by Util before native code sees it.
		setTime(hSeal,Util.EncodeUTCTime(time));
		logger.debug("Leave setTime(Date time)");
	}
	
	public void setDataHash(byte[] hashValue) throws PkiException{
		logger.debug("Enter setDataHash(byte[] hashValue),hSeal={}",new Long(hSeal));
		setDataHash(hSeal,hashValue);
		logger.debug("Leave setDataHash(byte[] hashValue)");
	}
	
	public void setProperty(String property) throws PkiException{
		logger.debug("Enter setProperty(String property),hSeal={},property={}",new Long(hSeal),property);
		byte[] data=null;
		try{
			// Property text is stored as UTF-8 bytes, and getProperty decodes it the same way.
			data=property.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			logger.error("setProperty(String property) throw exception",e);
			logger.debug("Leave setProperty(String property)");
			throw new PkiException(e);
		}
		setProperty(hSeal,data);
		logger.debug("Leave setProperty(String property)");
	}
	
	
	public void addExtension(String oid,boolean critical,byte[] value,int offset,int length) throws PkiException{
		logger.debug("Enter addExtension(String oid,boolean critical,byte[] value,int offset,int length),hSeal={},oid={},critical={},offset={},length={}",new Object[]{new Long(hSeal),oid,Boolean.valueOf(critical),new Integer(offset),new Integer(length)});
		byte[] oidArray=null;
		try{
			oidArray=oid.getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			logger.error("addExtension(String oid,boolean critical,byte[] value,int offset,int length) throw exception",e);
			logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
			throw new PkiException(e);
		}
		addExtension(hSeal,oidArray,critical,value,offset,length);
		logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
	}
	
	
	public void addExtension(String oid,boolean critical,byte[] value) throws PkiException{
		// Adds the whole value array, from offset 0 for value.length bytes; value must be
		// non-null.
		addExtension(oid,critical,value,0,value.length);	
	}
	
	
	public byte[] sign(int algo,Certificate cert) throws PkiException{
		logger.debug("Enter sign(int algo,Certificate cert),hSeal={},algo={}",new Long(hSeal),new Integer(algo));
		if(cert!=null)
			cert.log(logger);
		// cert must be non-null here because its handle is read directly.
		byte[] data=sign(hSeal,algo,cert.hCert);
		logger.debug("Leave sign(int algo,Certificate cert)");
		return data;
	}
	
	public byte[] sign(ISign signObj,int algo,Certificate cert) throws PkiException{
		logger.debug("Enter sign(ISign signObj,int algo,Certificate cert),hSeal={},algo={}",new Long(hSeal),new Integer(algo));
		if(cert!=null)
			cert.log(logger);
		byte[] data=null;
		try{
			// Native signing calls back into signObj to produce the signature.
			data= signWithCallback(hSeal,signObj,algo,cert.hCert);
		}catch(PkiException e){
			logger.error("sign(ISign signObj,int algo,Certificate cert) throw exception",e);
			logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
			// When the native last error is -168 and the callback object can report its own
			// message, the exception is replaced by one carrying that message. Any other failure
			// is rethrown unchanged.
			if(Util.getLastError()==-168
				&&signObj instanceof IGetErrorMessage){
				IGetErrorMessage msg=(IGetErrorMessage) signObj;
				throw new PkiException(msg.getErrorMessage());
			}
			throw e;
		}
		logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
		return data;
	}
	
	public int getFormat() throws PkiException{
		logger.debug("Enter getFormat(),hSeal={}",new Long(hSeal));
		int format=getFormat(hSeal);
		logger.debug("Leave getFormat(),return {}",new Integer(format));
		return format;
	}
	
	public int getVersion() throws PkiException{
		logger.debug("Enter getVersion(),hSeal={}",new Long(hSeal));
		int version=getVersion(hSeal);
		logger.debug("Leave getVersion(),return {}",new Integer(version));
		return version;
	}
	
	public SEStamp getStamp(){
		logger.debug("Enter getStamp(),hSeal={}",new Long(hSeal));
		// 0 means the seal holds no stamp.
		long hStamp=getStamp(hSeal);
		if(hStamp==0){
			logger.debug("Leave getStamp(),return null");
			return null;
		}
		try{
			SEStamp stamp=new SEStamp(hStamp);			
			logger.debug("Leave getStamp(),hStamp={}",new Long(hStamp));
			return stamp;
		}
		catch(Exception e){
			logger.debug("getStamp() catch exception",e);
		}
		logger.debug("Leave getStamp(),return null");
		return null;
	}
	
	
	public Date getTime() throws PkiException{
		logger.debug("Enter getTime(),hSeal={}",new Long(hSeal));
		byte[] time=getTime(hSeal);
		// getTime decodes the native time bytes into a Date; getTimeInfo below returns the same
		// bytes undecoded.
		Date t=Util.UTCTimeDecode(time);
		logger.debug("Leave getTime(),return {}",t);
		return t;
	}
	
	public byte[] getTimeInfo() throws PkiException{
		logger.debug("Enter getTimeInfo(),hSeal={}",new Long(hSeal));		
		byte[] time=getTime(hSeal);
		logger.debug("Leave getTimeInfo()");
		return time;
	}
	
	public byte[] getDataHash() throws PkiException{
		logger.debug("Enter getDataHash(),hSeal={}",new Long(hSeal));
		byte[] hash=getDataHash(hSeal);
		logger.debug("Leave getDataHash()");
		return hash;
	}
	
	public String getProperty() throws PkiException{
		logger.debug("Enter getProperty(),hSeal={}",new Long(hSeal));
		byte[] data=getProperty(hSeal);
		String str=null;
		try{
			str=new String(data,"UTF-8");
		}catch(UnsupportedEncodingException e){
			logger.error("getProperty() throw exception",e);
			logger.debug("Leave getProperty()");
			throw new PkiException(e);
		}
		logger.debug("Leave getProperty(),return {}",str);
		return str;
	}
	
	
	public int getExtensionCount() throws PkiException{
		logger.debug("Enter getExtensionCount(),hStamp={}",new Long(hSeal));
		int count=getExtensionCount(hSeal);
		logger.debug("Leave getExtensionCount(),return {}",new Integer(count));
		return count;
	}
	
	public String getExtensionOid(int index) throws PkiException{
		logger.debug("Enter getExtensionOid(int index),hSeal={},index={}",new Long(hSeal),new Integer(index));
		// Fills extOid, extCritical and extValue for this index; the OID bytes are then read as
		// UTF-8 text.
		getExtension(hSeal,index);
		String oid=null;
		try{
			oid=new String(extOid,"UTF-8");
		}catch(UnsupportedEncodingException e){
			logger.error("getExtensionOid(int index) throw exception",e);
			logger.debug("Leave getExtensionOid(int index)");
			throw new PkiException(e);
		}
		logger.debug("Leave getExtensionOid(int index),return {}",oid);
		return oid;
	}

	public boolean isExtensionCritical(int index) throws PkiException{
		logger.debug("Enter isExtensionCritical(int index),hSeal={},index={}",new Long(hSeal),new Integer(index));
		getExtension(hSeal,index);
		boolean b=(extCritical!=0);
		logger.debug("Leave isExtensionCritical(int index),return {}",Boolean.valueOf(b));
		return b;
	}

	public byte[] getExtensionValue(int index) throws PkiException{
		logger.debug("Enter getExtensionValue(int index),hSeal={},index={}",new Long(hSeal),new Integer(index));
		getExtension(hSeal,index);
		logger.debug("Leave getExtensionValue(int index)");
		return extValue;
	}
	
	public Certificate getSignCert(){
		logger.debug("Enter getSignCert(),hSeal={}",new Long(hSeal));
		// Follows the same pattern as getStamp: a 0 handle or a wrapping failure both yield null.
		long hCert=getSignCert(hSeal);
		if(hCert==0){
			logger.debug("Leave getSignCert(),return null");
			return null;
		}
		try{
			Certificate cert=new Certificate(hCert);			
			logger.debug("Leave getSignCert(),hCert={}",new Long(hCert));
			return cert;
		}
		catch(Exception e){
			logger.debug("getSignCert() catch exception",e);
		}
		logger.debug("Leave getSignCert(),return null");
		return null;
	}
	
	public int getSignAlgorithm() throws PkiException{
		logger.debug("Enter getSignAlgorithm(),hSeal={}",new Long(hSeal));
		int algo=getSignAlgorithm(hSeal);
		logger.debug("Leave getSignAlgorithm(),return {}",new Integer(algo));
		return algo;
	}
	
	
	public boolean verify(Date time) throws PkiException{
		logger.debug("Enter verify(Date time),hSeal={},time={}",new Long(hSeal),time);
		byte[] t;
		// A null time means verification at the current moment; either way the date is encoded as
		// UTC time bytes.
		if(time==null)
			t=Util.EncodeUTCTime(new Date());
		else	
			t=Util.EncodeUTCTime(time);
		boolean b=verify(hSeal,t);
		logger.debug("Leave verify(Date time),return {}",Boolean.valueOf(b));
		return b;
	}

	public boolean verify() throws PkiException{
		return verify(null);
	}
	
	public void free(){
		logger.debug("Enter free()");
		// Only a non-zero handle is freed and then zeroed, so finalize after an explicit free does
		// not release the handle twice.
		if(hSeal!=0){
			logger.debug("hSeal={}",new Long(hSeal));
			freeSeal(hSeal);
			hSeal=0;
		}
		logger.debug("Leave free()");
	}
	
	public byte[] attachTimeStamp(int hashAlgo,String url) throws PkiException{
		logger.debug("Enter attachTimeStamp(int hashAlgo,String url),hSeal={},hashAlgo={}，url={}",new Object[]{new Long(hSeal),new Integer(hashAlgo),url});
		byte[] urlEncode=null;
		try {
			// url must be non-null; it goes to native code as UTF-8 bytes together with the hash
			// algorithm, and the returned bytes come straight from native code.
			urlEncode=url.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e){
			logger.debug("attachTimeStamp(int hashAlgo,String url) catch exception",e);
			logger.debug("Leave attachTimeStamp(int hashAlgo,String url)");
			throw new PkiException("UTF-8 Encode fail",e);
		}

		byte[] data=attachTimeStamp(hSeal,hashAlgo,urlEncode);
		logger.debug("Leave attachTimeStamp(int hashAlgo,String url)");
		return data;
	}
	
	public boolean hasTimeStamp(){
		logger.debug("Enter hasTimeStamp(),hSeal={}",new Long(hSeal));
		boolean b=hasTimeStamp(hSeal);
		logger.debug("Leave hasTimeStamp(),return {}",Boolean.valueOf(b));
		return b;
	}

	public boolean verifyTimeStamp(Certificate cert) throws PkiException{
		logger.debug("Enter verifyTimeStamp(Certificate cert),hSeal={}",new Long(hSeal));
		boolean b=false;
		if(cert!=null)
		{
			cert.log(logger);
			b=verifyTimeStamp(hSeal,cert.hCert);
		}
		else
		{
			// Without a certificate, handle 0 is passed to the native verification.
			b=verifyTimeStamp(hSeal,0L);
		}
		logger.debug("Leave verifyTimeStamp(Certificate cert),return {}",Boolean.valueOf(b));
		return b;
	}

	public boolean verifyTimeStamp() throws PkiException{
		return verifyTimeStamp(null);
	}

	public TimeStamp getTimeStamp() throws PkiException{
		logger.debug("Enter getTimeStamp(),hSeal={}",new Long(hSeal));		
		long hTimeStamp=getTimeStamp(hSeal);
		// 0 means the seal has no time stamp; null is returned before the leave log.
		if(hTimeStamp==0)
		{
			return null;
		}
		TimeStamp ts=null;
		try{
			ts=new TimeStamp(hTimeStamp);
		}
		catch(PkiException e){
			// The raw handle is freed here because no TimeStamp object took ownership of it; the
			// exception is then rethrown.
			TimeStamp.freeTimeStamp(hTimeStamp);
			logger.debug("Leave getTimeStamp(),bad hTimeStamp");
			throw e;
		}		
		logger.debug("Leave getTimeStamp(),hTimeStamp={}",new Long(hTimeStamp));
		return ts;
	}

	protected void finalize() throws Throwable {
		try{
		synchronized(this){
			// Runs under this object's lock; super.finalize still runs in the finally block even
			// if free throws.
			free();
		}
		}finally{super.finalize();}
	}
		
	/**
	* 从签名算法获得响应的HASH算法
	*/	
	public static native int getHashAlgorithmFromSignAlgorithm(int signAlgo);
	
	
	
	/**
	* 将印章编码成DER编码格式
	*/	
	public byte[] encode() throws PkiException{
		logger.debug("Enter byte[] encode(),hSeal={}",new Long(hSeal));
		// Returns the bytes produced by the native encoder for the current seal contents.
		byte[] data=encode(hSeal);
		logger.debug("Leave byte[] encode()");
		return data;
	}


	
	/**
	* 设置一个空的扩展
	*/
	public void setEmptyExtension() throws PkiException{
		logger.debug("Enter setEmptyExtension(),hSeal={}",new Long(hSeal));
		setEmptyExtension(hSeal);
		logger.debug("Leave setEmptyExtension()");
	}
	
	
	public byte[] getGMT0031TimeInfo() throws PkiException {
		logger.debug("Enter getGMT0031TimeInfo(),hSeal={}",new Long(hSeal));
		// Returns the raw time-info bytes from native code without decoding them.
		byte[] data = getGMT0031TimeInfo(hSeal);
		logger.debug("Leave getGMT0031TimeInfo()");
		return data;
	}
	
	
	public void setGMT0031TimeInfo(byte[] timeInfo) throws PkiException {
		logger.debug("Enter setGMT0031TimeInfo(byte[] timeInfo),hSeal={}",new Long(hSeal));
		// timeInfo is handed to native code as is, with no conversion or check on the Java side.
		setGMT0031TimeInfo(hSeal,timeInfo);
		logger.debug("Leave setGMT0031TimeInfo(byte[] timeInfo)");
	}
	
	
}
