/*
 * Wraps a native SEStamp object, reached through the long handle hStamp, so that Java code can
 * build, sign, encode, decode and inspect it. A stamp is either created empty from a format code
 * or decoded from bytes. Setters then fill it in, sign returns signed bytes, and the getters,
 * verify and encode read it back. Each public method converts its Java values to native form
 * (strings to UTF-8 bytes, dates through Util's UTC time helpers, certificates to their hCert
 * handles) and forwards them, with the handle, to a private native method of the same name.
 * Picture, extension and certificate-digest lookups return their results through private fields on
 * the instance, and free releases the handle, with finalize as a fallback.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class SEStamp implements Freeable {

	static {
		// Runs once when the class initialises, so Util.loadJNI() has run before any native method
		// below can be invoked.
		Util.loadJNI();
	}

	/**
	 * Native entry points. Each one takes the stamp handle first and is wrapped by a public method
	 * that converts the arguments and logs entry and exit.
	 */
	private static native void freeStamp(long hStamp);

	private static native long newStamp(int format);

	private static native void setVersion(long hStamp, int version);

	private static native void setVid(long hStamp, byte[] vid);

	private static native void setId(long hStamp, byte[] id);

	private static native void setType(long hStamp, int type);

	private static native void setName(long hStamp, byte[] name);

	private static native void addCert(long hStamp, long hCert);

	private static native void addCertDigest(long hStamp, int hashAlgo,
			long hCert);

	private static native void setCreateDate(long hStamp, byte[] date);

	private static native void setValidStart(long hStamp, byte[] date);

	private static native void setValidEnd(long hStamp, byte[] date);

	private static native void setPicture(long hStamp, byte[] type,
			byte[] data, int offset, int length, int width, int heigth);

	private static native void addExtension(long hStamp, byte[] oid,
			boolean critical, byte[] buf, int offset, int length);

	private static native byte[] sign(long hStamp, int hashAlgo, long hCert);

	private static native byte[] signWithCallback(long hStamp, ISign signObj,
			int hashAlgo, long hCert) throws PkiException;

	private static native long decodeStamp(byte[] data, int offset, int length)
			throws PkiException;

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
	 * Unlike most natives here, this one is not static, so the native side receives this object.
	 * The Java code never assigns certDigestType or certDigestValue, yet the callers read them
	 * right after this call, so their values come from the native side.
	 */
	private native void getCertDigest(long hStamp, int index)
			throws PkiException;

	private static native byte[] getCreateDate(long hStamp);

	private static native byte[] getValidStart(long hStamp);

	private static native byte[] getValidEnd(long hStamp);

	/**
	 * Not static, like getCertDigest. The picture getters read pictureType, pictureData,
	 * pictureWidth and pictureHeigth after this call, and the Java code never assigns them.
	 */
	private native void getPicture(long hStamp) throws PkiException;

	private static native int getExtensionCount(long hStamp);

	/**
	 * Not static. Its callers read extOid, extCritical and extValue afterwards, and the Java code
	 * never assigns any of them.
	 */
	private native void getExtension(long hStamp, int index) throws PkiException;

	private static native long getSignCert(long hStamp);

	private static native int getSignAlgorithm(long hStamp);

	private static native boolean verify(long hStamp, byte[] timeBuf);

	private static native byte[] encode(long hStamp);

	private static native void setEmptyExtension(long hStamp);

	/**
	 * Handle of the native object. Zero means there is none, either because free() has already run
	 * or because a wrapped handle was zero. It is package-private, in the same way this class
	 * reads cert.hCert from Certificate.
	 */
	long hStamp = 0;

	/**
	 * Creates an empty native stamp for a format code such as GMT_0031 or GBT_38540. A zero handle
	 * from newStamp becomes a PkiException, so an instance built here always starts with a nonzero
	 * handle.
	 */
	public SEStamp(int format) throws PkiException {
		logger.debug("Enter SEStamp(int format),format={}", new Integer(format));
		hStamp = newStamp(format);
		if (hStamp == 0) {
			logger.debug("Leave SEStamp(int format),newStamp return null");
			throw new PkiException("New SEStamp Fail");
		}
		logger.debug("Leave SEStamp(int format),hStamp={}", new Long(hStamp));
	}

	/**
	 * Wraps a handle made elsewhere in the package, without the zero check the public constructors
	 * perform. This object's free() and finalize will release that handle.
	 */
	SEStamp(long hStamp) {
		this.hStamp = hStamp;
	}

	/**
	 * Decodes the bytes selected by offset and length into a native stamp. decodeStamp may throw
	 * PkiException itself, and a zero handle it returns is also reported as a PkiException.
	 */
	public SEStamp(byte[] data, int offset, int length) throws PkiException {
		logger.debug(
				"Enter SEStamp(byte[] data,int offset,int length),offset={},length={}",
				new Integer(offset), new Integer(length));
		hStamp = decodeStamp(data, offset, length);
		if (hStamp == 0) {
			logger.debug("Leave SEStamp(byte[] data,int offset,int length),decodeStamp return null");
			throw new PkiException("New SEStamp Fail");
		}
		logger.debug(
				"Leave SEStamp(byte[] data,int offset,int length),hStamp={}",
				new Long(hStamp));
	}

	/**
	 * Decodes the whole array: a 300-byte array becomes offset 0, length 300. A null array throws
	 * NullPointerException at data.length, before any native call.
	 */
	public SEStamp(byte[] data) throws PkiException {
		this(data, 0, data.length);
	}

	/**
	 * Format codes for SEStamp(int). getFormat() reports the code of an existing stamp.
	 */
	public static final int GMT_0031 = 0x01;
	public static final int GBT_38540 = 0x02;

	public void setVersion(int version) throws PkiException {
		logger.debug("Enter setVersion(int version),hStamp={},version={}",
				new Long(hStamp), new Integer(version));
		setVersion(hStamp, version);
		logger.debug("Leave setVersion(int version)");
	}

	/**
	 * The string crosses to native code as UTF-8 bytes. Every Java platform must support UTF-8, so
	 * the catch only turns the checked exception into a PkiException. setId, setName, setPicture
	 * and addExtension follow the same pattern.
	 */
	public void setVid(String vid) throws PkiException {
		logger.debug("Enter setVid(String vid),hStamp={},vid={}", new Long(
				hStamp), vid);
		byte[] vid_;
		try {
			vid_ = vid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("setVid(String vid) throw exception", e);
			logger.debug("Leave setVid(String vid)");
			throw new PkiException(e);
		}
		setVid(hStamp, vid_);
		logger.debug("Leave setVid(String vid)");
	}

	public void setId(String id) throws PkiException {
		logger.debug("Enter setId(String id),hStamp={},id={}", new Long(hStamp),
				id);
		byte[] id_;
		try {
			id_ = id.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("setId(String id) throw exception", e);
			logger.debug("Leave setId(String id)");
			throw new PkiException(e);
		}
		setId(hStamp, id_);
		logger.debug("Leave setId(String id)");
	}

	public void setType(int type) throws PkiException {
		logger.debug("Enter setType(int type),hStamp={},type={}", new Long(
				hStamp), new Integer(type));
		setType(hStamp, type);
		logger.debug("Leave setType(int type)");
	}

	public void setName(String name) throws PkiException {
		logger.debug("Enter setName(String name),hStamp={},name={}", new Long(
				hStamp), name);
		byte[] name_;
		try {
			name_ = name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("setName(String name) throw exception", e);
			logger.debug("Leave setName(String name)");
			throw new PkiException(e);
		}
		setName(hStamp, name_);
		logger.debug("Leave setName(String name)");
	}

	/**
	 * Only the certificate's native handle, cert.hCert, reaches native code; the Certificate
	 * object itself is used here just for logging. addCertDigest passes the same handle together
	 * with hashAlgo.
	 */
	public void addCert(Certificate cert) throws PkiException {
		logger.debug("Enter addCert(Certificate cert),hStamp={}", new Long(
				hStamp));
		if (cert != null) {
			cert.log(logger);
		}
		addCert(hStamp, cert.hCert);
		logger.debug("Leave addCert(Certificate cert)");
	}

	public void addCertDigest(int hashAlgo, Certificate cert)
			throws PkiException {
		logger.debug(
				"Enter addCertDigest(int hashAlgo,Certificate cert),hStamp={},hashAlgo={}",
				new Long(hStamp), new Integer(hashAlgo));
		if (cert != null) {
			cert.log(logger);
		}
		addCertDigest(hStamp, hashAlgo, cert.hCert);
		logger.debug("Leave addCertDigest(int hashAlgo,Certificate cert)");
	}

	/**
	 * Each date setter encodes its Date with Util.EncodeUTCTime before the native call.
	 * getCreateDate, getValidStart and getValidEnd reverse this with Util.UTCTimeDecode.
	 */
	public void setCreateDate(Date time) throws PkiException {
		logger.debug("Enter setCreateDate(Date time),hStamp={},time={}",
				new Long(hStamp), time);

		byte[] timeBuf = Util.EncodeUTCTime(time);
		setCreateDate(hStamp, timeBuf);
		logger.debug("Leave setCreateDate(Date time)");
	}

	public void setValidStart(Date time) throws PkiException {
		logger.debug("Enter setValidStart(Date time),hStamp={},time={}",
				new Long(hStamp), time);
		byte[] timeBuf = Util.EncodeUTCTime(time);
		setValidStart(hStamp, timeBuf);
		logger.debug("Leave setValidStart(Date time)");
	}

	public void setValidEnd(Date time) throws PkiException {
		logger.debug("Enter setValidEnd(Date time),hStamp={},time={}",
				new Long(hStamp), time);
		byte[] timeBuf = Util.EncodeUTCTime(time);
		setValidEnd(hStamp, timeBuf);
		logger.debug("Leave setValidEnd(Date time)");
	}

	/**
	 * The picture bytes are passed with offset and length unchanged, alongside the UTF-8 type
	 * string, width and heigth. The four-argument overload passes 0 and data.length.
	 */
	public void setPicture(String type, byte[] data, int offset, int length,
			int width, int heigth) throws PkiException {
		logger.debug(
				"Enter setPicture(String type,byte[] data,int offset,int length,int width,int heigth),hStamp={},offset={},length={},width={},heigth={}",
				new Object[] { new Long(hStamp), new Integer(offset),
						new Integer(length), new Integer(width),
						new Integer(heigth) });
		byte[] type_;
		try {
			type_ = type.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(
					"setPicture(String type,byte[] data,int offset,int length,int width,int heigth) throw exception",
					e);
			logger.debug("Leave setPicture(String type,byte[] data,int offset,int length,int width,int heigth)");
			throw new PkiException(e);
		}
		setPicture(hStamp, type_, data, offset, length, width, heigth);
		logger.debug("Leave setPicture(String type,byte[] data,int offset,int length,int width,int heigth)");
	}

	/**
	 * Uses the whole array, so a 5000-byte image becomes offset 0, length 5000.
	 */
	public void setPicture(String type, byte[] data, int width, int heigth)
			throws PkiException {
		setPicture(type, data, 0, data.length, width, heigth);
	}

	/**
	 * The oid travels as the UTF-8 bytes of its dotted text, so "1.2.3" becomes 5 bytes. critical
	 * is passed as it is, and buf goes with its offset and length.
	 */
	public void addExtension(String oid, boolean critical, byte[] buf,
			int offset, int length) throws PkiException {
		logger.debug(
				"Enter addExtension(String oid,boolean critical,byte[] value,int offset,int length),hStamp={},oid={},critical={},offset={},length={}",
				new Object[] { new Long(hStamp), oid, new Boolean(critical),
						new Integer(offset), new Integer(length) });
		byte[] oid_;
		try {
			oid_ = oid.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(
					"addExtension(String oid,boolean critical,byte[] value,int offset,int length) throw exception",
					e);
			logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
			throw new PkiException(e);
		}
		addExtension(hStamp, oid_, critical, buf, offset, length);
		logger.debug("Leave addExtension(String oid,boolean critical,byte[] value,int offset,int length)");
	}

	public void addExtension(String oid, boolean critical, byte[] buf)
			throws PkiException {
		addExtension(oid, critical, buf, 0, buf.length);
	}

	/**
	 * Hands the stamp handle, hashAlgo and the signer certificate's handle to the native signer
	 * and returns its bytes as they are. This overload needs no ISign object.
	 */
	public byte[] sign(int hashAlgo, Certificate signCert) throws PkiException {
		logger.debug("Enter sign(int algo,Certificate cert),hStamp={},algo={}",new Long(hStamp),new Integer(hashAlgo));
		if(signCert != null){
			signCert.log(logger);
		}
		byte[] rv = sign(hStamp, hashAlgo, signCert.hCert);
		logger.debug("Leave sign(int algo,Certificate cert)");
		return rv;
	}

	/**
	 * Passes signObj to the native signer along with the other arguments. If that throws
	 * PkiException while Util.getLastError() equals -167 and signObj also implements
	 * IGetErrorMessage, a new PkiException carrying signObj.getErrorMessage() is thrown instead.
	 * In every other failure, for example an ISign that lacks IGetErrorMessage, the original
	 * exception is rethrown.
	 */
	public byte[] sign(ISign signObj, int hashAlgo, Certificate signCert) throws PkiException {
		logger.debug("Enter sign(ISign signObj,int algo,Certificate cert),hStamp={},algo={}",new Long(hStamp),new Integer(hashAlgo));
		if(signCert != null){
			signCert.log(logger);
		}
		byte[] rv = null;
		try {
			rv = signWithCallback(hStamp, signObj, hashAlgo, signCert.hCert);
		} catch (PkiException e) {
			logger.error("sign(ISign signObj,int algo,Certificate cert) throw exception",e);
			logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
			if(Util.getLastError() == -167 && signObj instanceof IGetErrorMessage){
				IGetErrorMessage sp = (IGetErrorMessage)signObj;
				throw new PkiException(sp.getErrorMessage());
			}
			throw e;
		}
		logger.debug("Leave sign(ISign signObj,int algo,Certificate cert)");
		return rv;
	}

	/**
	 * The returned code can be compared with GMT_0031 and GBT_38540.
	 */
	public int getFormat() throws PkiException {
		logger.debug("Enter getFormat(),hStamp={}", new Long(hStamp));
		int rv = getFormat(hStamp);
		logger.debug("Leave getFormat(),return {}", new Integer(rv));
		return rv;
	}

	public int getVersion() throws PkiException {
		logger.debug("Enter getVersion(),hStamp={}", new Long(hStamp));
		int rv = getVersion(hStamp);
		logger.debug("Leave getVersion(),return {}", new Integer(rv));
		return rv;
	}

	/**
	 * Native bytes are read back as UTF-8, mirroring setVid. getId and getName work the same way.
	 */
	public String getVid() throws PkiException {
		logger.debug("Enter getVid(),hStamp={}", new Long(hStamp));
		byte[] vid = getVid(hStamp);
		String rv;
		try {
			rv = new String(vid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getVid() throw exception", e);
			logger.debug("Leave getVid()");
			throw new PkiException(e);
		}
		logger.debug("Leave getVid(),return {}", rv);
		return rv;
	}

	public String getId() throws PkiException {
		logger.debug("Enter getId(),hStamp={}", new Long(hStamp));
		byte[] id = getId(hStamp);
		String rv;
		try {
			rv = new String(id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getId() throw exception", e);
			logger.debug("Leave getId()");
			throw new PkiException(e);
		}
		logger.debug("Leave getId(),return {}", rv);
		return rv;
	}

	public int getType() throws PkiException {
		logger.debug("Enter getType(),hStamp={}", new Long(hStamp));
		int rv = getType(hStamp);
		logger.debug("Leave getType(),return {}", new Integer(rv));
		return rv;
	}

	public String getName() throws PkiException {
		logger.debug("Enter getName(),hStamp={}", new Long(hStamp));
		byte[] name = getName(hStamp);
		String rv;
		try {
			rv = new String(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getName() throw exception", e);
			logger.debug("Leave getName()");
			throw new PkiException(e);
		}
		logger.debug("Leave getName(),return {}", rv);
		return rv;
	}

	/**
	 * Values to compare with getCertListType(). The names match the two ways entries are added:
	 * addCert for whole certificates and addCertDigest for digests.
	 */
	public static final int CERTLIST_TYPE_CERT = 0x01;
	public static final int CERTLIST_TYPE_CERTDIGEST = 0x02;

	public int getCertListType() throws PkiException {
		logger.debug("Enter getCertListType(),hStamp={}", new Long(hStamp));
		int rv = getCertListType(hStamp);
		logger.debug("Leave getCertListType(),return {}", new Integer(rv));
		return rv;
	}

	public int getCertCount() throws PkiException {
		logger.debug("Enter getCertCount(),hStamp={}", new Long(hStamp));
		int rv = getCertCount(hStamp);
		logger.debug("Leave getCertCount(),return {}", new Integer(rv));
		return rv;
	}

	/**
	 * Declares no checked exception. A zero handle from native code, or any exception from the
	 * Certificate constructor, comes out as null, so callers must check for null.
	 */
	public Certificate getCert(int index) {
		logger.debug("Enter getCert(int index),hStamp={},index={}", new Long(
				hStamp), new Integer(index));
		long hCert = getCert(hStamp, index);
		if (hCert == 0) {
			logger.debug("Leave getCert(int index),return null");
			return null;
		}

		// 屏蔽异常，失败时返回 null
		try {
			Certificate rv = new Certificate(hCert);
			logger.debug("Leave getCert(int index),hCert={}", new Long(hCert));
			return rv;
		} catch (Exception e) {
			logger.debug("getCert(int index) catch exception", e);
		}
		logger.debug("Leave getCert(int index),return null");
		return null;
	}

	public int getCertDigestCount() throws PkiException {
		logger.debug("Enter getCertDigestCount(),hStamp={}", new Long(hStamp));
		int rv = getCertDigestCount(hStamp);
		logger.debug("Leave getCertDigestCount(),return {}", new Integer(rv));
		return rv;
	}

	/**
	 * Each call fetches entry index again through getCertDigest and then returns certDigestValue
	 * as that call left it.
	 */
	public byte[] getCertDigestValue(int index) throws PkiException {
		logger.debug(
				"Enter getCertDigestValue(int index),hStamp={},index={}",
				new Long(hStamp), new Integer(index));
		getCertDigest(hStamp, index);
		logger.debug("Leave getCertDigestValue(int index)");
		return certDigestValue;
	}

	/**
	 * Fetches the same entry as getCertDigestValue and decodes certDigestType as UTF-8. Reading
	 * both the type and the value of one index therefore calls the native side twice.
	 */
	public String getCertDigestType(int index) throws PkiException {
		logger.debug(
				"Enter getCertDigestValue(int index),hStamp={},index={}",
				new Long(hStamp), new Integer(index));
		getCertDigest(hStamp, index);
		logger.debug("Leave getCertDigestValue(int index)");
		String rv;
		try {
			rv = new String(certDigestType, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getCertDigestValue(int index) throw exception", e);
			logger.debug("Leave getCertDigestValue(int index)");
			throw new PkiException(e);
		}
		logger.debug("Leave getCertDigestValue(int index),return {}", rv);
		return rv;
	}

	public Date getCreateDate() throws PkiException {
		logger.debug("Enter getCreateDate(),hStamp={}", new Long(hStamp));
		byte[] time = getCreateDate(hStamp);
		Date rv = Util.UTCTimeDecode(time);
		logger.debug("Leave getCreateDate(),return {}", rv);
		return rv;
	}

	public Date getValidStart() throws PkiException {
		logger.debug("Enter getValidStart(),hStamp={}", new Long(hStamp));
		byte[] time = getValidStart(hStamp);
		Date rv = Util.UTCTimeDecode(time);
		logger.debug("Leave getValidStart(),return {}", rv);
		return rv;
	}

	public Date getValidEnd() throws PkiException {
		logger.debug("Enter getValidEnd(),hStamp={}", new Long(hStamp));
		byte[] time = getValidEnd(hStamp);
		Date rv = Util.UTCTimeDecode(time);
		logger.debug("Leave getValidEnd(),return {}", rv);
		return rv;
	}

	/**
	 * pictureType doubles as the loaded flag. While it is null, each picture getter calls
	 * getPicture; once it is set, all four getters answer from these fields without calling native
	 * code again. Width and heigth stay at -1 until a load.
	 */
	private byte[] pictureType = null;
	private byte[] pictureData = null;
	private int pictureWidth = -1;
	private int pictureHeigth = -1;

	public String getPictureType() throws PkiException {
		logger.debug("Enter getPictureType(),hStamp={}", new Long(hStamp));
		String rv;
		if (pictureType != null) {
			try {
				rv = new String(pictureType, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("getPictureType() throw exception", e);
				logger.debug("Leave getPictureType()");
				throw new PkiException(e);
			}
			logger.debug("Leave getPictureType(),return {}", rv);
			return rv;
		}
		// First request: load the picture fields through the native call, then decode the type
		// bytes as UTF-8.
		getPicture(hStamp);
		try {
			rv = new String(pictureType, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getPictureType() throw exception", e);
			logger.debug("Leave getPictureType()");
			throw new PkiException(e);
		}
		logger.debug("Leave getPictureType(),return {}", rv);
		return rv;
	}

	public byte[] getPictureData() throws PkiException {
		logger.debug("Enter getPictureData(),hStamp={}", new Long(hStamp));
		// Keyed on pictureType, like the other picture getters, so after a load pictureData is
		// returned as getPicture left it, without a second native call.
		if (pictureType != null) {
			logger.debug("Leave getPictureData()");
			return pictureData;
		}
		getPicture(hStamp);
		logger.debug("Leave getPictureData()");
		return pictureData;
	}

	public int getPictureWidth() throws PkiException {
		logger.debug("Enter getPictureWidth(),hStamp={}", new Long(hStamp));
		if (pictureType != null) {
			logger.debug("Leave getPictureWidth(),return {}", new Integer(
					pictureWidth));
			return pictureWidth;
		}
		getPicture(hStamp);
		logger.debug("Leave getPictureWidth(),return {}", new Integer(
				pictureWidth));
		return pictureWidth;
	}

	public int getPictureHeigth() throws PkiException {
		logger.debug("Enter getPictureHeigth(),hStamp={}", new Long(hStamp));
		if (pictureType != null) {
			logger.debug("Leave getPictureHeigth(),return {}", new Integer(
					pictureHeigth));
			return pictureHeigth;
		}
		getPicture(hStamp);
		logger.debug("Leave getPictureHeigth(),return {}", new Integer(
				pictureHeigth));
		return pictureHeigth;
	}

	public int getExtensionCount() throws PkiException {
		logger.debug("Enter getExtensionCount(),hStamp={}", new Long(hStamp));
		int rv = getExtensionCount(hStamp);
		logger.debug("Leave getExtensionCount(),return {}", new Integer(rv));
		return rv;
	}

	/**
	 * Hold the results of the last getExtension call. Unlike the picture fields they are not
	 * reused: each of the three extension getters fetches its index again before reading the field
	 * it needs.
	 */
	private byte[] extOid = null;
	private int extCritical = 0;
	private byte[] extValue = null;

	public String getExtensionOid(int index) throws PkiException {
		logger.debug(
				"Enter getExtensionOid(int index),hStamp={},index={}",
				new Long(hStamp), new Integer(index));
		getExtension(hStamp, index);
		String rv;
		try {
			rv = new String(extOid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getExtensionOid(int index) throw exception", e);
			logger.debug("Leave getExtensionOid(int index)");
			throw new PkiException(e);
		}
		logger.debug("Leave getExtensionOid(int index),return {}", rv);
		return rv;
	}

	/**
	 * Any nonzero extCritical counts as critical: 1 or 255 gives true, and only 0 gives false.
	 */
	public boolean isExtensionCritical(int index) throws PkiException {
		logger.debug(
				"Enter isExtensionCritical(int index),hStamp={},index={}",
				new Long(hStamp), new Integer(index));
		getExtension(hStamp, index);
		boolean rv = !(extCritical == 0);
		logger.debug("Leave isExtensionCritical(int index),return {}",
				new Boolean(rv));
		return rv;
	}

	public byte[] getExtensionValue(int index) throws PkiException {
		logger.debug(
				"Enter getExtensionValue(int index),hStamp={},index={}",
				new Long(hStamp), new Integer(index));
		getExtension(hStamp, index);
		logger.debug("Leave getExtensionValue(int index)");
		return extValue;
	}

	/**
	 * Behaves like getCert: a zero handle, or any exception from the Certificate constructor,
	 * yields null rather than an exception.
	 */
	public Certificate getSignCert() {
		logger.debug("Enter getSignCert(),hStamp={}", new Long(hStamp));
		long hCert = getSignCert(hStamp);
		if (hCert == 0) {
			logger.debug("Leave getSignCert(),return null");
			return null;
		}

		// 屏蔽异常，失败时返回 null
		try {
			Certificate rv = new Certificate(hCert);
			logger.debug("Leave getSignCert(),hCert={}", new Long(hCert));
			return rv;
		} catch (Exception e) {
			logger.debug("getSignCert() catch exception", e);
		}
		logger.debug("Leave getSignCert(),return null");
		return null;
	}

	public int getSignAlgorithm() throws PkiException {
		logger.debug("Enter getSignAlgorithm(),hStamp={}", new Long(hStamp));
		int rv = getSignAlgorithm(hStamp);
		logger.debug("Leave getSignAlgorithm(),return {}", new Integer(rv));
		return rv;
	}

	/**
	 * The point in time is encoded with Util.EncodeUTCTime before the native check. A null time is
	 * replaced by new Date(), so verify() checks the stamp at the moment of the call.
	 */
	public boolean verify(Date time) throws PkiException {
		logger.debug("Enter verify(Date time),hStamp={},time={}", new Long(
				hStamp), time);
		byte[] timeBuf;
		if (time == null) {
			timeBuf = Util.EncodeUTCTime(new Date());
		} else {
			timeBuf = Util.EncodeUTCTime(time);
		}
		boolean rv = verify(hStamp, timeBuf);
		logger.debug("Leave verify(Date time),return {}", new Boolean(rv));
		return rv;
	}

	public boolean verify() throws PkiException {
		return verify(null);
	}

	/**
	 * Hold the type and value of the digest entry most recently fetched by the native
	 * getCertDigest.
	 */
	private byte[] certDigestType = null;
	private byte[] certDigestValue = null;

	/**
	 * Releases the native object at most once. Setting hStamp to 0 afterwards makes any further
	 * free() call do nothing, including the one from finalize.
	 */
	public void free() {
		logger.debug("Enter free()");
		if (hStamp != 0) {
			logger.debug("hStamp={}", new Long(hStamp));
			freeStamp(hStamp);
			hStamp = 0;
		}
		logger.debug("Leave free()");
	}

	/**
	 * Fallback release when the object is collected. It holds this object's monitor while freeing,
	 * and the finally block makes super.finalize() run even if free() throws.
	 */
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
	 * Returns the bytes the native encoder produces for this handle, passing them on without
	 * checking them.
	 */
	public byte[] encode() throws PkiException {
		logger.debug("Enter byte[] encode(),hStamp={}", new Long(hStamp));
		byte[] rv = encode(hStamp);
		logger.debug("Leave byte[] encode()");
		return rv;
	}

	/**
	 * Forwards to the native setEmptyExtension for this handle. No value from Java is passed
	 * besides the handle.
	 */
	public void setEmptyExtension() throws PkiException {
		logger.debug("Enter setEmptyExtension(),hStamp={}", new Long(hStamp));
		setEmptyExtension(hStamp);
		logger.debug("Leave setEmptyExtension()");
	}

	/**
	 * Although this instance field is declared last, Java runs field initialisers before any
	 * constructor body, so the constructors' first debug call already has a logger. Each log line
	 * carries hStamp, which ties a run of calls to one native object.
	 */
	private final Logger logger = LoggerFactory.getLogger(SEStamp.class);
}
