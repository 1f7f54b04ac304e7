/*
 * Wraps a native stamp object that is reached only through the handle in hStamp, which every
 * method passes to a matching native call. An instance is created empty from a format code, or by
 * decoding encoded bytes; the handle is 0 only after free. Setters turn Java values into bytes
 * before handing them over: strings as UTF-8, dates via Util.EncodeUTCTime. The sign methods and
 * encode then return encoded bytes. Getters read values back, and three non-static natives write
 * results into private fields that the public getters then return. free releases the handle, and
 * finalize calls it as a last resort.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class SEStamp implements Freeable {
	/**
	 * Format codes; the int constructor passes its argument to newStamp unchanged.
	 */
	public static final int GMT_0031 = 1;
	public static final int GBT_38540 = 2;     
	/**
	 * Certificate-list kinds; addCert and addCertDigest are the two ways to fill that list.
	 */
	public static final int CERTLIST_TYPE_CERT       = 1;
	public static final int CERTLIST_TYPE_CERTDIGEST = 2;

	static {
		// Runs once at class initialization, before any constructor or native method of this class
		// can run.
		Util.loadJNI();
	}

	/**
	 * Native handle owned by this object; 0 means no object, either after free or before
	 * construction succeeds. It is package-visible, and the package constructor sets it directly.
	 */
	long hStamp = 0;
	/**
	 * Filled only by the native getPicture; a non-null value is the marker every picture getter
	 * uses to skip the native call.
	 */
	private byte[] pictureType = null;
	private byte[] pictureData = null;
	/**
	 * Stay at -1 until the native getPicture has written them.
	 */
	private int pictureWidth = -1;
	private int pictureHeigth = -1;
	/**
	 * Scratch fields rewritten by each native getExtension call; they hold the last index asked
	 * for, not a per-index cache.
	 */
	private byte[] extOid = null;
	/**
	 * Nonzero means critical; isExtensionCritical converts this to a boolean.
	 */
	private int extCritical = 0;
	private byte[] extValue = null;
	/**
	 * Scratch fields rewritten by each native getCertDigest call, holding the digest type name and
	 * digest bytes of the last index read.
	 */
	private byte[] certDigestType = null;
    private byte[] certDigestValue = null;
    
    private final Logger logger = LoggerFactory.getLogger(SEStamp.class);
	
	private static native void freeStamp(long hStamp);

	private static native long newStamp(int format);

	private static native void setVersion(long hStamp, int version);

	private static native void setVid(long hStamp, byte[] vid);

	private static native void setId(long hStamp, byte[] id);

	private static native void setType(long hStamp, int type);

	private static native void setName(long hStamp, byte[] name);

	private static native void addCert(long hStamp, long hCert);
	
	private static native void addCertDigest(long hStamp, int hashAlgo, long hCert);

	private static native void setCreateDate(long hStamp, byte[] time);

	private static native void setValidStart(long hStamp, byte[] time);

	private static native void setValidEnd(long hStamp, byte[] time);

	/**
	 * Reads only data[offset .. offset+length), so callers can pass a slice of a larger buffer.
	 */
	private static native void setPicture(long hStamp, byte[] type, byte[] data, int offset, int length, int width, int heigth);

	private static native void addExtension(long hStamp, byte[] oid, boolean critical, byte[] value, int offset, int length);

	private static native byte[] sign(long hStamp, int algo, long hCert);

	/**
	 * Signs through the caller's ISign object instead of inside native code, and throws
	 * PkiException when that path fails.
	 */
	private static native byte[] signWithCallback(long hStamp, ISign signObj, int algo, long hCert) throws PkiException;

	/**
	 * Returns 0 instead of a handle when decoding fails; the byte constructors turn that into a
	 * PkiException.
	 */
	private static native long decodeStamp(byte[] data, int offset, int length) throws PkiException;

	private static native int getFormat(long hStamp);

	private static native int getVersion(long hStamp);

	private static native byte[] getVid(long hStamp);

	private static native byte[] getId(long hStamp);

	private static native int getType(long hStamp);

	private static native byte[] getName(long hStamp);

	private static native int getCertListType(long hStamp);

	private static native int getCertCount(long hStamp);

	private static native long getCert(long hStamp, int index);
	
	private static native int getCertDigestCount(long hStamp);
	
	/**
	 * Non-static so native code can write certDigestType and certDigestValue on this instance; the
	 * same holds for getPicture and getExtension below.
	 */
	private native void getCertDigest(long hStamp, int index) throws PkiException;

	private static native byte[] getCreateDate(long hStamp);

	private static native byte[] getValidStart(long hStamp);

	private static native byte[] getValidEnd(long hStamp);

	private native void getPicture(long hStamp) throws PkiException;

	private static native int getExtensionCount(long hStamp);

	private native void getExtension(long hStamp, int index) throws PkiException;

	private static native long getSignCert(long hStamp);

	private static native int getSignAlgorithm(long hStamp);

	/**
	 * Checks the stamp against the given encoded time, which verify(Date) always supplies.
	 */
	private static native boolean verify(long hStamp, byte[] time);

	private static native byte[] encode(long hStamp);

	private static native void setEmptyExtension(long hStamp);

	/**
	 * Allocates a fresh native object for the format; a zero handle from newStamp becomes a
	 * PkiException, so a constructed instance always starts with a live handle.
	 */
	public SEStamp(int format) throws PkiException {
		logger.debug("Enter SEStamp(int format),format={}", format);
		hStamp = newStamp(format);
		if (hStamp == 0) {
			logger.debug("Leave SEStamp(int format),newStamp return null");
			throw new PkiException("New SEStamp Fail");
		}
		logger.debug("Leave SEStamp(int format),hStamp={}",hStamp);
	}

	/**
	 * Takes ownership of an existing handle without checking it; free on this instance will
	 * release it, so the caller must not free it elsewhere.
	 */
	SEStamp(long hStamp) {
		this.hStamp = hStamp;
	}

	/**
	 * Decodes data[offset .. offset+length) into a new native object; a failed decode yields
	 * handle 0 and a PkiException.
	 */
	public SEStamp(byte[] data, int offset, int length) throws PkiException {
		logger.debug("Enter SEStamp(byte[] data,int offset,int length),offset={},length={}", offset, length);
		hStamp = decodeStamp(data, offset, length);
		if (hStamp == 0) {
			logger.debug("Leave SEStamp(byte[] data,int offset,int length),decodeStamp return null");
			throw new PkiException("New SEStamp Fail");
		}
		logger.debug("Leave SEStamp(byte[] data,int offset,int length),hStamp={}",hStamp);
	}

	public SEStamp(byte[] data) throws PkiException {
		// Decodes the whole array; a null array fails with NullPointerException on data.length.
		this(data, 0, data.length);
	}

	public void setVersion(int version) throws PkiException {
		logger.debug("Enter setVersion(int version),hStamp={},version={}",hStamp,version);
		setVersion(hStamp, version);
		logger.debug("Leave setVersion(int version)");
	}

	public void setVid(String vid) throws PkiException {
		logger.debug("Enter setVid(String vid),hStamp={},vid={}",hStamp,vid);
		byte[] data = null;
		try {
		    // UTF-8 is a charset every JVM must support, so this catch is not expected to run in
		    // practice; the same applies to each UTF-8 conversion below.
		    data = vid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		    logger.error("setVid(String vid) throw exception",e);
			logger.debug("Leave setVid(String vid)");
	        throw new PkiException(e);
		}

		setVid(hStamp, data);
		logger.debug("Leave setVid(String vid)");
	}

	public void setId(String id) throws PkiException{
		logger.debug("Enter setId(String id),hStamp={},id={}",hStamp,id);
		byte[] data = null;
		try {
		    data = id.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		    logger.error("setId(String id) throw exception",e);
			logger.debug("Leave setId(String id)");
	        throw new PkiException(e);
		}

		setId(hStamp, data);
		logger.debug("Leave setId(String id)");
	}

	public void setType(int type) throws PkiException{
		logger.debug("Enter setType(int type),hStamp={},type={}",hStamp,type);
		setType(hStamp, type);
		logger.debug("Leave setType(int type)");
	}

	public void setName(String name) throws PkiException{
		logger.debug("Enter setName(String name),hStamp={},name={}",hStamp,name);
		byte[] data = null;
		try {
		    data = name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		    logger.error("setName(String name) throw exception",e);
			logger.debug("Leave setName(String name)");
	        throw new PkiException(e);
		}

		setName(hStamp, data);
		logger.debug("Leave setName(String name)");
	}

	public void addCert(Certificate cert) throws PkiException{
		logger.debug("Enter addCert(Certificate cert),hStamp={}",hStamp);
		// The null check only skips logging; cert.hCert is still read, so cert must be non-null.
		if (cert != null)
			cert.log(logger);
		addCert(hStamp, cert.hCert);
		logger.debug("Leave addCert(Certificate cert)");
	}

	public void addCertDigest(int hashAlgo, Certificate cert) throws PkiException{
		logger.debug("Enter addCertDigest(int hashAlgo,Certificate cert),hStamp={},hashAlgo={}",hStamp,hashAlgo);
		if (cert != null)
			cert.log(logger);
		// Adds a digest of the certificate computed with hashAlgo rather than the certificate
		// itself, as addCert does.
		addCertDigest(hStamp, hashAlgo, cert.hCert);
		logger.debug("Leave addCertDigest(int hashAlgo,Certificate cert)");
	}

	public void setCreateDate(Date time) throws PkiException{
		logger.debug("Enter setCreateDate(Date time),hStamp={},time={}",hStamp,time);
		// The Date is turned into encoded time bytes by Util.EncodeUTCTime before native code sees
		// it; the validity setters do the same.
		byte[] data = Util.EncodeUTCTime(time);
		setCreateDate(hStamp, data);
		logger.debug("Leave setCreateDate(Date time)");
	}

	public void setValidStart(Date time) throws PkiException{
		logger.debug("Enter setValidStart(Date time),hStamp={},time={}",hStamp,time);
		byte[] data = Util.EncodeUTCTime(time);
		setValidStart(hStamp, data);
		logger.debug("Leave setValidStart(Date time)");
	}

	public void setValidEnd(Date time) throws PkiException{
		logger.debug("Enter setValidEnd(Date time),hStamp={},time={}",hStamp,time);
		byte[] data = Util.EncodeUTCTime(time);
		setValidEnd(hStamp, data);
		logger.debug("Leave setValidEnd(Date time)");
	}

	public void setPicture(String type, byte[] data, int offset, int length, int width, int heigth) throws PkiException {
		logger.debug("Enter setPicture(String type,byte[] data,int offset,int length,int width,int heigth),hStamp={},offset={},length={},width={},heigth={}",
				new Object[]{hStamp,offset,length,width,heigth});
		byte[] typeArray = null;
		try {
		    // The picture type string goes over as UTF-8 bytes, while the image bytes are passed
		    // through with their offset and length.
		    typeArray = type.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		    logger.error("setPicture(String type,byte[] data,int offset,int length,int width,int heigth) throw exception",e);
			logger.debug("Leave setPicture(String type,byte[] data,int offset,int length,int width,int heigth)");
	        throw new PkiException(e);
		}
		setPicture(hStamp, typeArray, data, offset, length, width, heigth);
		logger.debug("Leave setPicture(String type,byte[] data,int offset,int length,int width,int heigth)");
	}

	public void setPicture(String type, byte[] data, int width, int heigth) throws PkiException {
		// Uses the whole array as picture data; data must be non-null.
		setPicture(type, data, 0, data.length, width, heigth);
	}

	public void addExtension(String oid, boolean critical, byte[] value, int offset, int length) throws PkiException{
		logger.debug("Enter addExtension(String oid,boolean critical,byte[] value,int offset,int length),hStamp={},oid={},critical={},offset={},length={}",
				new Object[]{hStamp,oid,critical,offset,length});
		byte[] oidArray = null;
		try {
		    // The OID travels as the UTF-8 text of the string, not as encoded ASN.1: "1.2.3"
		    // becomes the five bytes '1', '.', '2', '.', '3'.
		    oidArray = oid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("addExtension(String oid,boolean critical,byte[] value,int offset,int length) throw exception",e);
			logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
			throw new PkiException(e);
		}

		addExtension(hStamp, oidArray, critical, value, offset, length);
		logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
	}

	public void addExtension(String oid, boolean critical, byte[] value) throws PkiException {
		// Passes the whole value array, so value must be non-null.
		addExtension(oid, critical, value, 0, value.length);
	}

	public byte[] sign(int algo, Certificate cert) throws PkiException{
		logger.debug("Enter sign(int algo,Certificate cert),hStamp={},algo={}",hStamp,algo);
		if (cert != null)
			cert.log(logger);

		// cert supplies the signer's handle; the encoded result comes straight from native code.
		byte[] data = sign(hStamp, algo, cert.hCert);
		logger.debug("Leave sign(int algo,Certificate cert)");
		return data;
	}

	public byte[] sign(ISign signObj, int algo, Certificate cert) throws PkiException{
		logger.debug("Enter sign(ISign signObj,int algo,Certificate cert),hStamp={},algo={}",hStamp,algo);
		if (cert != null)
			cert.log(logger);

		byte[] data = null;
		try {
			// Same as sign(int, Certificate), except native code calls back into signObj to
			// produce the signature.
			data = signWithCallback(hStamp, signObj, algo, cert.hCert);
		}
		catch (PkiException e) {
			logger.error("sign(ISign signObj,int algo,Certificate cert) throw exception",e);
			logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
			// When the last error code equals -167 and signObj implements IGetErrorMessage, its
			// message replaces the original exception. The new PkiException carries only that text
			// and not the original as a cause. In every other case the original exception is
			// rethrown.
			if (Util.getLastError() == -167) {
				if (signObj instanceof IGetErrorMessage) {
					IGetErrorMessage msg = (IGetErrorMessage) signObj;
					throw new PkiException(msg.getErrorMessage());
				}
			}
			throw e;
		}
		logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
		return data;
	}

	public int getFormat() throws PkiException{
		logger.debug("Enter getFormat(),hStamp={}",hStamp);
		int format = getFormat(hStamp);
		logger.debug("Leave getFormat(),return {}",format);
		return format;
	}

	public int getVersion() throws PkiException{
		logger.debug("Enter getVersion(),hStamp={}",hStamp);
		int version = getVersion(hStamp);
		logger.debug("Leave getVersion(),return {}",version);
		return version;
	}

	public String getVid() throws PkiException {
		logger.debug("Enter getVid(),hStamp={}",hStamp);
		byte[] vid = getVid(hStamp);
		String str = null;
		try {
			// The native value is read as UTF-8, the same encoding setVid uses, so a value set
			// here reads back unchanged.
			str = new String(vid, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			logger.error("getVid() throw exception",e);
			logger.debug("Leave getVid()");
	        throw new PkiException(e);
		}
		logger.debug("Leave getVid(),return {}",str);
		return str;
	}

	public String getId() throws PkiException {
		logger.debug("Enter getId(),hStamp={}",hStamp);
		byte[] id = getId(hStamp);
		String str = null;
		try {
			str = new String(id, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			logger.error("getId() throw exception",e);
			logger.debug("Leave getId()");
	        throw new PkiException(e);
		}
		logger.debug("Leave getId(),return {}",str);
		return str;
	}

	public int getType() throws PkiException {
		logger.debug("Enter getType(),hStamp={}",hStamp);
		int type = getType(hStamp);
		logger.debug("Leave getType(),return {}",type);
		return type;
	}

	public String getName() throws PkiException {
		logger.debug("Enter getName(),hStamp={}",hStamp);
		byte[] name = getName(hStamp);
		String str = null;
		try {
			str = new String(name, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			logger.error("getName() throw exception",e);
			logger.debug("Leave getName()");
			throw new PkiException(e);
		}
		logger.debug("Leave getName(),return {}",str);
		return str;
	}

	public int getCertListType() throws PkiException {
		logger.debug("Enter getCertListType(),hStamp={}",hStamp);
		int type = getCertListType(hStamp);
		logger.debug("Leave getCertListType(),return {}",type);
		return type;
	}

	public int getCertCount() throws PkiException {
		logger.debug("Enter getCertCount(),hStamp={}",hStamp);
		int count = getCertCount(hStamp);
		logger.debug("Leave getCertCount(),return {}",count);
		return count;
	}

	public Certificate getCert(int index) {
		logger.debug("Enter getCert(int index),hStamp={},index={}",hStamp,index);
		// A zero handle means no certificate at that index, and null is returned without throwing.
		long hCert = getCert(hStamp, index);
		if (hCert == 0) {
			logger.debug("Leave getCert(int index),return null");
			return null;
		}
		try {
			// Any failure while wrapping the handle is swallowed and logged at debug level only,
			// so callers see null both for a missing certificate and for a failed wrap.
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave getCert(int index),hCert={}",hCert);
			return cert;
		}
		catch (Exception e) {
			logger.debug("getCert(int index) catch exception",e);
			logger.debug("Leave getCert(int index),return null");
			return null;
		}
	}

	public int getCertDigestCount() throws PkiException {
		logger.debug("Enter getCertDigestCount(),hStamp={}",hStamp);
		int count = getCertDigestCount(hStamp);
		logger.debug("Leave getCertDigestCount(),return {}",count);
		return count;
	}

	public byte[] getCertDigestValue(int index) throws PkiException {
		logger.debug("Enter getCertDigestValue(int index),hStamp={},index={}",hStamp,index);
		// Each call queries native code again, even for the same index. The returned array is the
		// field itself, so it is shared with later calls that overwrite the field.
		this.getCertDigest(hStamp, index);
		logger.debug("Leave getCertDigestValue(int index)");
		return certDigestValue;
	}

	public String getCertDigestType(int index) throws PkiException {
		logger.debug("Enter getCertDigestValue(int index),hStamp={},index={}",hStamp,index);
		// Issues the same native call as getCertDigestValue, then decodes the type bytes; calling
		// both getters for one index therefore makes two native calls.
		this.getCertDigest(hStamp, index);
		logger.debug("Leave getCertDigestValue(int index)");
		String type = null;
		try {
			type = new String(certDigestType, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getCertDigestValue(int index) throw exception",e);
			logger.debug("Leave getCertDigestValue(int index)");
			throw new PkiException(e);
		}
		logger.debug("Leave getCertDigestValue(int index),return {}",type);
		return type;
	}

	public Date getCreateDate() throws PkiException {
		logger.debug("Enter getCreateDate(),hStamp={}",hStamp);
		byte[] time = getCreateDate(hStamp);
		// Turns the native time bytes back into a Date, the reverse of Util.EncodeUTCTime used by
		// setCreateDate.
		Date t = Util.UTCTimeDecode(time);
		logger.debug("Leave getCreateDate(),return {}",t);
		return t;
	}

	public Date getValidStart() throws PkiException {
		logger.debug("Enter getValidStart(),hStamp={}",hStamp);
		byte[] time = getValidStart(hStamp);
		Date t = Util.UTCTimeDecode(time);
		logger.debug("Leave getValidStart(),return {}",t);
		return t;
	}

	public Date getValidEnd() throws PkiException {
		logger.debug("Enter getValidEnd(),hStamp={}",hStamp);
		byte[] time = getValidEnd(hStamp);
		Date t = Util.UTCTimeDecode(time);
		logger.debug("Leave getValidEnd(),return {}",t);
		return t;
	}

	public String getPictureType() throws PkiException {
		logger.debug("Enter getPictureType(),hStamp={}",hStamp);
		String type = null;
		// A non-null pictureType means getPicture already ran, so the cached bytes are decoded
		// without a native call.
		if (pictureType != null) {
			try {
				type = new String(pictureType, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				logger.error("getPictureType() throw exception",e);
				logger.debug("Leave getPictureType()");
				throw new PkiException(e);
			}
			logger.debug("Leave getPictureType(),return {}",type);
			return type;
		}
		// The first picture getter called on an instance loads all four picture fields at once;
		// later calls to any of the four use these values.
		getPicture(hStamp);

		try {
			type = new String(pictureType, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getPictureType() throw exception",e);
			logger.debug("Leave getPictureType()");
			throw new PkiException(e);
		}
		logger.debug("Leave getPictureType(),return {}",type);
		return type;
	}

	public byte[] getPictureData() throws PkiException {
		logger.debug("Enter getPictureData(),hStamp={}",hStamp);
		// Tests pictureType rather than pictureData, because one native call fills all four fields
		// together.
		if (pictureType != null) {
			logger.debug("Leave getPictureData()");
			return pictureData;
		}
		getPicture(hStamp);
		logger.debug("Leave getPictureData()");
		return pictureData;
	}

	public int getPictureWidth() throws PkiException {
		logger.debug("Enter getPictureWidth(),hStamp={}",hStamp);
		// Returns -1 only if the native call leaves the width unset; the height getter below works
		// the same way.
		if (pictureType != null) {
			logger.debug("Leave getPictureWidth(),return {}",pictureWidth);
			return pictureWidth;
		}
		getPicture(hStamp);
		logger.debug("Leave getPictureWidth(),return {}",pictureWidth);
		return pictureWidth;
	}

	public int getPictureHeigth() throws PkiException {
		logger.debug("Enter getPictureHeigth(),hStamp={}",hStamp);
		// setPicture does not touch these fields, so values cached before a later setPicture are
		// what keep being returned.
		if (pictureType != null) {
			logger.debug("Leave getPictureHeigth(),return {}",pictureHeigth);
			return pictureHeigth;
		}
		getPicture(hStamp);
		logger.debug("Leave getPictureHeigth(),return {}",pictureHeigth);
		return pictureHeigth;
	}

	public int getExtensionCount() throws PkiException {
		logger.debug("Enter getExtensionCount(),hStamp={}",hStamp);
		int count = getExtensionCount(hStamp);
		logger.debug("Leave getExtensionCount(),return {}",count);
		return count;
	}

	public String getExtensionOid(int index) throws PkiException {
		logger.debug("Enter getExtensionOid(int index),hStamp={},index={}",hStamp,index);
		// Refills extOid, extCritical and extValue for this index; this getter then reads only
		// extOid.
		getExtension(hStamp, index);

		String oid = null;
		try {
			oid = new String(extOid, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			logger.error("getExtensionOid(int index) throw exception",e);
			logger.debug("Leave getExtensionOid(int index)");
			throw new PkiException(e);
		}

		logger.debug("Leave getExtensionOid(int index),return {}",oid);
		return oid;
	}

	public boolean isExtensionCritical(int index) throws PkiException {
		logger.debug("Enter isExtensionCritical(int index),hStamp={},index={}",hStamp,index);
		getExtension(hStamp, index);

		// Any nonzero native flag counts as critical; for example, both 1 and 255 give true.
		boolean b = (extCritical != 0);
		logger.debug("Leave isExtensionCritical(int index),return {}",b);
		return b;
	}

	public byte[] getExtensionValue(int index) throws PkiException {
		logger.debug("Enter getExtensionValue(int index),hStamp={},index={}",hStamp,index);
		getExtension(hStamp, index);

		logger.debug("Leave getExtensionValue(int index)");
		// Returns the shared field array, which the next getExtension call for any index replaces.
		return extValue;
	}

	public Certificate getSignCert() {
		logger.debug("Enter getSignCert(),hStamp={}",hStamp);
		// Same pattern as getCert: handle 0 or a wrapping failure both give null rather than an
		// exception.
		long hCert = getSignCert(hStamp);
		if (hCert == 0) {
			logger.debug("Leave getSignCert(),return null");
			return null;
		}
		try {
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave getSignCert(),hCert={}",hCert);
			return cert;
		}
		catch (Exception e) {
			logger.debug("getSignCert() catch exception",e);
			logger.debug("Leave getSignCert(),return null");
			return null;
		}
	}

	public int getSignAlgorithm() throws PkiException {
		logger.debug("Enter getSignAlgorithm(),hStamp={}",hStamp);
		int algo = getSignAlgorithm(hStamp);
		logger.debug("Leave getSignAlgorithm(),return {}",algo);
		return algo;
	}

	public boolean verify(Date time) throws PkiException {
		logger.debug("Enter verify(Date time),hStamp={},time={}",hStamp,time);
		 byte[] t;
		// A null time means now, taken when this line runs; for example, verify() checks validity
		// at the moment of the call.
		if (time == null){
			t = Util.EncodeUTCTime(new Date());
		}else{
			t = Util.EncodeUTCTime(time);
		}
		// Returns the native result directly; false covers every failed check without saying which
		// one.
		boolean b = verify(hStamp, t);
		logger.debug("Leave verify(Date time),return {}",b);
		return b;
	}

	public boolean verify() throws PkiException {
		// Shorthand for checking against the current time.
		return verify(null);
	}

	public void free() {
	    logger.debug("Enter free()");
		// Zeroing the handle after release makes a repeated free a no-op, so an explicit free
		// followed by finalize releases the native object only once.
		if (hStamp != 0) {
		    logger.debug("hStamp={}",hStamp);
			freeStamp(hStamp);
			hStamp = 0;
		}
		logger.debug("Leave free()");
	}

	protected void finalize() throws Throwable {
		try {
			// Locks on this instance while releasing; free itself takes no lock.
			synchronized (this) {
				free();
			}
		}
		finally {
			super.finalize();
		}
	}

	public byte[] encode() throws PkiException {
		logger.debug("Enter byte[] encode(),hStamp={}",hStamp);
		// Serializes the current native object, whether it came from the setters and signing or
		// from decoding.
		byte[] data = encode(hStamp);
		logger.debug("Leave byte[] encode()");
		return data;
	}

	public void setEmptyExtension() throws PkiException {
		logger.debug("Enter setEmptyExtension(),hStamp={}",hStamp);
		// Forwards to native code with no Java-side state change.
		setEmptyExtension(hStamp);
		logger.debug("Leave setEmptyExtension()");
	}

}
